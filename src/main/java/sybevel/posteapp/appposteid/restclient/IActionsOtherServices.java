/*
 * Retrofit GET declarations for a static JSON list of app messages and for a commercial
 * communication page selected by the pagename query parameter.
 */
package sybevel.posteapp.appposteid.restclient;

import sybevel.posteapp.appposteid.models.commercialcommunication.CommercialCommunicationContent;
import sybevel.posteapp.appposteid.models.messages.GetMessagesRes;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IActionsOtherServices {

    @GET("poste-apps/messaggi-app-spid.json")
    Call<GetMessagesRes> getMessages();

    @GET("sites/Satellite")
    Call<CommercialCommunicationContent> getCommercialCommunication(@Query("pagename") String pagename);
}
