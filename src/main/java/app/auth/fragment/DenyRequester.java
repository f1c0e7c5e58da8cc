/*
 * Tells the backend that the user rejected a challenge and reports whether the rejection was
 * recorded. sendDenyRequest puts the challenge's jti, a fixed "v4_rejected" signature and the
 * device id into a map. It turns the map into a request string, sets the cluster id and posts the
 * string to the az endpoint. Each path ends in one onDenyResult2 call carrying a success flag, a
 * reason and a status.
 */
package app.auth.fragment;

import android.app.Activity;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.support.AppUtils;
import sca.client.ScaLibrary;

import sybevel.posteapp.appposteid.models.authorizev4.AzV4Res;
import sybevel.posteapp.appposteid.models.authorizev4.ChallengeV4Res;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class DenyRequester {
    /**
     * Held weakly. A collected activity makes the request fail at once with "local_error".
     */
    public WeakReference<Activity> activityRef;
    public DenyListener callback;
    public interface DenyListener{
        void onDenyResult2(boolean success, String failureReason, String statusReason);
    }

    public DenyRequester(Activity a, DenyListener l) {
        activityRef = new WeakReference<>(a);
        callback = l;
    }
    public void sendDenyRequest(ChallengeV4Res challenge){
        Activity activity = activityRef.get();
        if (activity==null){
            callback.onDenyResult2(false,"local_error","app_error_notify_to_be");
            return;
        }
        try {
            Map<String, String> map = new HashMap<>();
            // The jti goes in as returned, so a null jti stays null in the map.
            map.put("jti", challenge.getJti());
            // This fixed value marks the request as a rejection. The response check below looks
            // for the same string.
            map.put("signature", "v4_rejected");
            map.put("appRegisterID", "" + ScaLibrary.getInstance(activity.getApplicationContext()).loadUserData().deviceId);

            String uuid = AppUtils.requestWithParams(activity.getApplicationContext(), "login", map);
            RequestBody jwt = RequestBody.create(MediaType.parse("text/plain"), uuid);
            RetrofitFactory factory = RetrofitFactory.getInstance(activity.getApplicationContext());
            ServerConfig.getInstance().setClusterId(challenge.getClusterID());
            factory.createService("https://service.example", IActionsLogin.class, GsonConverterFactory.create(), false).az(jwt)
                    .enqueue(new Callback<AzV4Res>() {
                        @Override
                        public void onResponse(Call<AzV4Res> call, Response<AzV4Res> response) {
                            getTag();
                            String message = "deny response: " + response.body();
                            // A non-200 response makes result null. A 200 response yields the
                            // body, which may itself be null.
                            AzV4Res result = (response.code()!=200||"".equals(response)) ? null : response.body();
                            // Success needs a non-null result whose status is exactly
                            // "v4_rejected".
                            boolean success = result != null && !"".equals(result) && result.getStatus() != null && result.getStatus().equals("v4_rejected");
                            // A non-null result forwards its reason and status even when success
                            // is false. For example, HTTP 500 gives (false, "be_response",
                            // "app_error").
                            if (result != null)
                                callback.onDenyResult2(success, result.getReason(), result.getStatus());
                            else
                                callback.onDenyResult2(success,"be_response","app_error");
                        }

                        @Override
                        public void onFailure(Call<AzV4Res> call, Throwable t) {
                            getTag();
                            String message = "deny response error : " + t.getLocalizedMessage();
                            // Every transport failure gets reason "net".
                            callback.onDenyResult2(false,"net","app_error_notify_to_be");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            // An exception while building the request reports failure without any network call.
            callback.onDenyResult2(false, "be_request_not_valid", "app_error_notify_to_be");
        }
    }

    public static String getTag() {
        return "k";
    }
}
