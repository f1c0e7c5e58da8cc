/*
 * Reports a transaction error to the server in the background, as a best-effort signal that
 * returns nothing to the caller. sendErrorSignal builds a map with the jti, a fixed "v4_error"
 * signature, the device id from ScaLibrary and the reason. AppUtils turns the map into a request
 * string, which is posted as text/plain through the az call of IActionsLogin. The response or
 * failure is only logged. Any exception while building or enqueuing the request is caught and
 * logged as well.
 */
package sybevel.posteapp.appposteid.authorize;

import android.content.Context;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.HashMap;
import java.util.Map;

import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.support.AppUtils;
import common.util.text.log.AppLog;
import sca.client.ScaLibrary;

import sybevel.posteapp.appposteid.models.authorizev4.AzV4Res;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class ErrorSignalV4Helper {

    public Context context;

    public ErrorSignalV4Helper(Context parentContext) {
        this.context = parentContext;
    }

    public void sendErrorSignal(String reason, String jti, String urlConfigName) {

        // With a null context the call does nothing and reports nothing.
        if (this.context != null) {
            try {
                Map map = new HashMap<>();
                map.put("jti", jti);

                map.put("signature", "v4_error");
                // The "" + prefix turns a null device id or reason into the text "null" instead of
                // failing.
                map.put("appRegisterID", "" + ScaLibrary.getInstance(this.context).loadUserData().deviceId);
                map.put("reason", "" + reason);

                String objectToJson = AppUtils.requestWithParams(this.context, "login", map);

                RequestBody body = RequestBody.create(MediaType.parse("text/plain"), objectToJson);

                final RetrofitFactory rFactory = RetrofitFactory.getInstance(this.context);

                // This changes the shared ServerConfig singleton, not a per-request value. It is
                // set before the service is created.
                ServerConfig.getInstance().setClusterId(urlConfigName);

                IActionsLogin iAzions = rFactory.
                        createService("https://idp.example", IActionsLogin.class,
                                GsonConverterFactory.create(), false);

                // enqueue returns at once, and the callbacks run later, after sendErrorSignal has
                // returned.
                iAzions.az(body).enqueue(new Callback<AzV4Res>() {
                    @Override
                    public void onResponse(Call<AzV4Res> call, Response<AzV4Res> response) {

                        if (response != null && response.body() != null) {

                            AppLog.newBuilder("errorSignal response: ").append(response.body()).toString();
                        }
                    }

                    @Override
                    public void onFailure(Call<AzV4Res> call, Throwable t) {

                        AppLog.newBuilder("errorSignal response error : ").append(t.getLocalizedMessage()).toString();
                    }
                });

            } catch (Exception ex) {

                AppLog.appendError(ex, AppLog.newBuilder(""));
            }
        }
    }
}
