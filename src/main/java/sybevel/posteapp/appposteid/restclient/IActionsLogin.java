/*
 * Retrofit declarations for the login flows. Challenge, authorize and deny calls take a prebuilt
 * RequestBody, while the login calls pass credentials in the Authorization, X-KEY and X-LEVEL
 * headers or in form fields. There is a secureholder v4 set and a native v5 set, each with its own
 * challenge and authorize endpoint.
 */
package sybevel.posteapp.appposteid.restclient;

import okhttp3.RequestBody;

import sybevel.posteapp.appposteid.models.authorizev4.AzV4Res;
import sybevel.posteapp.appposteid.models.authorizev4.ChallengeV4Res;
import sybevel.posteapp.appposteid.models.deactivatepid.DeactivateV4Res;
import sybevel.posteapp.appposteid.models.login.NativeAzV4Res;
import sybevel.posteapp.appposteid.models.transactionsv4.TransactionsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface IActionsLogin {

    @POST("jod-login-schema/secureholder/v4/challenge")
    Call<ChallengeV4Res> getChallenge(@Body RequestBody challenge);

    @POST("jod-securelogin-schema/native/v5/challenge")
    Call<ChallengeV4Res> getNativeChallenge(@Body RequestBody challenge);

    @POST("jod-login-schema/secureholder/v4/deny")
    Call<AzV4Res> deny(@Body RequestBody deny);

    /**
     * Same path as the two form posts below: this GET carries only the Authorization header, while
     * the POSTs send form fields.
     */
    @GET("jod-securelogin-schema/v4/xmobileauthjwt")
    Call<Void> doLoginJWT(@Header("Authorization") String authorization);

    /**
     * X-LEVEL is sent as the decimal text of the int.
     */
    @GET("jod-securelogin-schema/xmobileauth")
    Call<Void> doLogin(@Header("X-LEVEL") int level, @Header("X-KEY") String xkeyHeader, @Header("Authorization") String authorization);

    @FormUrlEncoded
    @POST("jod-securelogin-schema/v4/xmobileauthjwt")
    Call<Void> doLoginChangePwdPost(@Field("JwtParameter") String processJwtParameter);

    /**
     * Form-encoded body with two fields, each value URL-encoded by Retrofit.
     */
    @FormUrlEncoded
    @POST("jod-securelogin-schema/v4/xmobileauthjwt")
    Call<Void> doLoginPost(@Field("JwtParameter") String processJwtParameter, @Field("secureToken") String secureTokenString);

    @POST("jod-securelogin-schema/native/v5/az")
    Call<NativeAzV4Res> nativeAz(@Body RequestBody authorizeBody);

    @POST("jod-login-schema/secureholder/v4/az")
    Call<AzV4Res> az(@Body RequestBody authorizeBody);

    /**
     * A POST with no body parameter; the reply is returned as a string.
     */
    @POST("jod-securelogin-schema/native/v5/profile")
    Call<String> profile(@Header("Authorization") String authorization);

    @POST("jod-securelogin-schema/native/v5/delete-posteid")
    Call<DeactivateV4Res> deleteCertSH3(@Header("Authorization") String authorization);

    /**
     * Needs both the Authorization header and a request body.
     */
    @POST("jod-securelogin-schema/native/v5/list-transaction")
    Call<TransactionsResponse> listTransaction(@Header("Authorization") String authorization,@Body RequestBody transactionV4Req);

}
