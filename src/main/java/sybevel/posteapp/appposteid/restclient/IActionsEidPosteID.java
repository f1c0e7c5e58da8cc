/*
 * Retrofit declarations for five POST calls under /jod-portal/eid/; the leading slash makes them
 * resolve from the host root, not from the base URL's path. Three send a raw string body, and the
 * two uploads are multipart with an upload_token part and a file part.
 */
package sybevel.posteapp.appposteid.restclient;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface IActionsEidPosteID {

    @POST("/jod-portal/eid/available")
    Call<String> available(@Body String body);

    @POST("/jod-portal/eid/init")
    Call<String> init(@Body String body);

    @POST("/jod-portal/eid/submit")
    Call<String> submit(@Body String body);

    @Multipart
    @POST("/jod-portal/eid/upload")
    Call<String> upload(
            @Part("upload_token")
                    String uploadToken,
            @Part
                    MultipartBody.Part file
    );

    @Multipart
    @POST("/jod-portal/eid/upload-bonifico")
    Call<String> uploadBonifico(
            @Part("upload_token")
                    String uploadToken,
            @Part
                    MultipartBody.Part file
    );
}
