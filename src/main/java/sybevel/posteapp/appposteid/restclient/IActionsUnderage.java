/*
 * Retrofit declarations for parental-control requests. Challenge, az, deny and error post a
 * prebuilt RequestBody, and error also carries X-KEY. Listing children and updating a request's
 * status both need the X-KEY and Authorization headers.
 */
package sybevel.posteapp.appposteid.restclient;

import okhttp3.RequestBody;

import java.util.List;

import sybevel.posteapp.appposteid.models.authorizeunderage.az.AzUAgeRes;
import sybevel.posteapp.appposteid.models.authorizeunderage.challenge.ChallengeUAgeRes;
import sybevel.posteapp.appposteid.models.authorizeunderage.deny.DenyUAgeRes;
import sybevel.posteapp.appposteid.models.authorizeunderage.error.ErrorUAgeRes;
import sybevel.posteapp.appposteid.models.underage.Underage;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IActionsUnderage {

    @POST("jod-securelogin-schema/parental-control/v1/challenge")
    Call<ChallengeUAgeRes> getChallenge(@Body RequestBody challenge);

    @POST("jod-securelogin-schema/parental-control/v1/az")
    Call<AzUAgeRes> az(@Body RequestBody authorizeBody);

    @POST("jod-securelogin-schema/parental-control/v1/deny")
    Call<DenyUAgeRes> deny(@Body RequestBody denyBody);

    @POST("jod-securelogin-schema/parental-control/v1/error")
    Call<ErrorUAgeRes> error(@Header("X-KEY") String xkeyHeader, @Body RequestBody denyBody);

    /**
     * A null req is left out of the query string; otherwise it is sent as true or false.
     */
    @GET("jod-securelogin-schema/parental-control/v1/children")
    Call<List<Underage>> getUnderageList(@Query("req") Boolean req, @Header("X-KEY") String xkey, @Header("Authorization") String authorization);

    /**
     * The request id is URL-encoded into the path segment, and the PUT expects no response body.
     */
    @PUT("jod-securelogin-schema/parental-control/v1/requests/{requestid}/status")
    Call<Void> updateRequest(@Path("requestid") String requestId, @Header("X-KEY") String xkey, @Header("Authorization") String authorization, @Body RequestBody body);
}
