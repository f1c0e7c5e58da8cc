/*
 * Asks the backend for an authorization challenge for a transaction and reports the outcome to a
 * listener. requestChallenge builds a parameter map from the transaction's jti and the stored
 * device id, and turns it into a request string with AppUtils.requestWithParams. It then sets the
 * cluster id and posts that string as plain text through a Retrofit service. The call is
 * asynchronous, and each path ends in one listener call: onChallengeReceived with a pending
 * challenge, or onChallengeFailed with a code and status. showLogout is false on every path.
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

import sybevel.posteapp.appposteid.models.authorizev4.ChallengeV4Res;
import sybevel.posteapp.appposteid.models.transactionsv4.Transaction;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class ChallengeRequester {
    /**
     * Held weakly so a pending request does not keep the activity alive.
     */
    public WeakReference<Activity> activityRef;
    public ChallengeListener callback;
    public interface ChallengeListener{
        void onChallengeReceived(ChallengeV4Res result);
        void onChallengeFailed(boolean showLogout, String code, String ticketID);
    }

    public ChallengeRequester(Activity a, ChallengeListener l) {
        activityRef = new WeakReference<>(a);
        callback = l;
    }

    public void requestChallenge(Transaction auth) {
        Activity activity = activityRef.get();
        // If the activity has been collected, the request fails at once without any network call.
        if (activity == null) {
            callback.onChallengeFailed(false,"generic_error","app_error");//!!contesto null
            return;
        }
        try {
            Map<String, String> map = new HashMap<>();
            // String concatenation turns a null jti into the text "null" rather than a null map
            // value.
            map.put("jti", "" + auth.getJti());
            map.put("appRegisterID", "" + ScaLibrary.getInstance(activity.getApplicationContext()).loadUserData().deviceId);
            String uuid = AppUtils.requestWithParams(activity.getApplicationContext(), "login", map);
            RetrofitFactory factory = RetrofitFactory.getInstance(activity.getApplicationContext());
            // Sets the cluster id on the shared ServerConfig instance before the service is
            // created.
            ServerConfig.getInstance().setClusterId(auth.getClusterID());
            RequestBody jwt = RequestBody.create(MediaType.parse("text/plain"), uuid);
            factory.createService("https://service.example", IActionsLogin.class, GsonConverterFactory.create(), false)
                    .getChallenge(jwt)
                    .enqueue(new Callback<ChallengeV4Res>() {
                        @Override
                        public void onResponse(Call<ChallengeV4Res> call, Response<ChallengeV4Res> response) {
                            // Any status other than 200, or a missing body, fails here. For
                            // example, HTTP 500 gives code "be_response_not_valid".
                            if (response == null||response.body()==null|| response.code() != 200){
                                callback.onChallengeFailed(false,"be_response_not_valid","app_error_notify_to_be");
                                return;
                            }
                            ChallengeV4Res result = response.body();
                            // Only status "v4_pending" counts as success. Any other status,
                            // including null, forwards the server's reason as code and its status
                            // as ticketID.
                            if (result.getStatus() == null || "".equals(result.getStatus()) || !"v4_pending".equals(result.getStatus())) {
                                callback.onChallengeFailed(false,result.getReason(),result.getStatus());
                                return;
                            }
                            callback.onChallengeReceived(result);
                        }

                        @Override
                        public void onFailure(Call<ChallengeV4Res> call, Throwable t) {
                            getTag();
                            String message = "get challenge ERROR " + t.getLocalizedMessage();
                            // Every transport failure gets code "net", whatever the exception.
                            callback.onChallengeFailed(false,"net","app_error_notify_to_be");
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
            // An exception while building or sending the request, for example from loadUserData or
            // requestWithParams, is reported as "be_request".
            callback.onChallengeFailed(false, "be_request", "app_error");
        }// Fine catch
    }

    public static String getTag() {
        return "i";
    }
}
