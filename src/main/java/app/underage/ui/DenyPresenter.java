/*
 * Sends a deny request for an under-age transaction and reports the outcome through DenyListener.
 * deny2 reads the activity from a weak reference, builds a request whose "rid" parameter is the
 * transaction's jti, and sets the cluster id on the shared ServerConfig. It then enqueues the call
 * on a Retrofit service, and the response is handled asynchronously in the anonymous callback.
 * Each path, whether a missing activity, a request-building exception, a network failure or a
 * server reply, ends in an onDenyResult call.
 */
package app.underage.ui;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.support.AppUtils;

import sybevel.posteapp.appposteid.models.authorizeunderage.deny.DenyUAgeRes;
import sybevel.posteapp.appposteid.models.transactionsv4.Transaction;
import sybevel.posteapp.appposteid.restclient.IActionsUnderage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class DenyPresenter {

    /**
     * The reference is weak so that a presenter kept by a pending request does not hold a finished
     * activity in memory.
     */
    @NonNull
    public WeakReference<Activity> activityRef;

    @NonNull
    public DenyListener listener;

    public DenyPresenter(@NonNull Activity activity, @NonNull DenyListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
    }

    public void deny2(@NonNull Transaction clickData) {
        // The activity may already have been collected; that case is reported as "local_error" in
        // the else branch.
        Activity activity = activityRef.get();

        if (activity != null) {

            try {
                // The transaction's jti goes under "rid". The string that
                // AppUtils.requestWithParams builds from the "deny" action and these parameters is
                // then sent as a plain-text body.
                Map<String, Object> requestData = new HashMap<>();
                requestData.put("rid", clickData.getJti());
                String json = AppUtils.requestWithParams(activity.getApplicationContext(), "deny", requestData);

                RequestBody challengeBody = RequestBody.create(MediaType.parse("text/plain"), json);

                String baseUri = "https://auth.example";

                RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(activity.getApplicationContext());
                // The cluster id is stored on the ServerConfig singleton before the service is
                // created and the call is enqueued.
                ServerConfig.getInstance().setClusterId(clickData.getClusterID());
                retrofitFactory
                        .createService(baseUri, IActionsUnderage.class, GsonConverterFactory.create(), false)
                        .deny(challengeBody)
                        .enqueue(new Callback<DenyUAgeRes>() {
                            @Override
                            public void onFailure(@NonNull Call<DenyUAgeRes> call, @NonNull Throwable t) {
                                DenyPresenter.getTag();
                                String message = "deny response error : " + t.getLocalizedMessage();
                                listener.onDenyResult(false, "net", "app_error_notify_to_be");
                            }

                            @Override
                            public void onResponse(@NonNull Call<DenyUAgeRes> call, @NonNull Response<DenyUAgeRes> response) {
                                DenyPresenter.getTag();
                                String message = "deny response: " + String.valueOf(response.body());
                                boolean result = false;
                                DenyUAgeRes denyUnderAgeRes = null;
                                // Success requires HTTP 200 and status "v4_rejected". For example,
                                // a 200 whose status is "v4_signed" yields result false while
                                // still forwarding the body.
                                if (response.code() == 200) {
                                    if (!"".equals(response)) {
                                        denyUnderAgeRes = response.body();
                                        if (denyUnderAgeRes != null && !"".equals(denyUnderAgeRes) && denyUnderAgeRes.getStatus() != null) {
                                            if (denyUnderAgeRes.getStatus().equals("v4_rejected")) {
                                                result = true;
                                            }
                                        }
                                    }
                                }
                                if (denyUnderAgeRes != null) {
                                    // The status, not a message, is passed as the third argument.
                                    // On success the listener therefore receives "v4_rejected"
                                    // there.
                                    listener.onDenyResult(result, denyUnderAgeRes.getCode(), denyUnderAgeRes.getStatus());
                                } else {
                                    // This branch is reached when there is no parsed body, either
                                    // because the status was not 200 or because the body was
                                    // empty.
                                    listener.onDenyResult(result, "be_response", "app_error");
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception thrown while building or enqueuing the request is reported here
                // with result false. An example is one from requestWithParams or from the factory.
                listener.onDenyResult(false, "be_request_not_valid", "app_error_notify_to_be");
            }

        } else {
            listener.onDenyResult(false, "local_error", "app_error_notify_to_be");
        }

    }


    public static String getTag() {
        return "g";
    }

    /**
     * The result flag is true only when the server answered 200 with status "v4_rejected".
     */
    public interface DenyListener {
        void onDenyResult(boolean result, @Nullable String code, @Nullable String message);

    }
}
