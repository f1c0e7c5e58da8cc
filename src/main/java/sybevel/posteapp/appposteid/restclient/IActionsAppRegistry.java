/*
 * Retrofit declarations for three app registry POST calls; each sends a JODRequest as the body and
 * the caller's X-KEY value as a header. appconfig and appcheck return their own result types,
 * while the token update returns the base response.
 */
package sybevel.posteapp.appposteid.restclient;

import sybevel.posteapp.appposteid.models.BaseJODResponse;
import sybevel.posteapp.appposteid.models.JODRequest;
import sybevel.posteapp.appposteid.models.appregistry.appcheck.AppCheckRes;
import sybevel.posteapp.appposteid.models.appregistry.appconfig.AppConfigRes;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface IActionsAppRegistry {

    @POST("jod-app-registry/v1/appregistry/appconfig")
    Call<AppConfigRes> doAppConfig(@Header("X-KEY") String xkeyHeader, @Body JODRequest config);

    @POST("jod-app-registry/v1/appregistry/appcheck")
    Call<AppCheckRes> doAppCheck(@Header("X-KEY") String xkeyHeader, @Body JODRequest check);

    @POST("jod-app-registry/v1/appregistry/updateNotificationToken")
    Call<BaseJODResponse> doUpdateNotificationToken(@Header("X-KEY") String xkey, @Body JODRequest request);
}
