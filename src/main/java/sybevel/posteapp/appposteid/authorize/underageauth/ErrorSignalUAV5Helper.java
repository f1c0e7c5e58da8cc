/*
 * Sends an "error" signal for an underage authorization flow to the server and does not wait for
 * or use the answer. The payload holds the request id, the reason and, when present, a randK value
 * and a server signature, taken from either a transaction or a challenge response. Whichever of
 * those two supplies randK also supplies the cluster ID, which is written to the shared
 * ServerConfig before the call is built. The request carries an OTP from SdkFacade. Any exception
 * while building it is caught, so callers never see a failure.
 */
package sybevel.posteapp.appposteid.authorize.underageauth;

import android.content.Context;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.HashMap;
import java.util.Map;

import app.sdk.core.SdkFacade;

import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.support.AppUtils;

import sybevel.posteapp.appposteid.models.authorizeunderage.challenge.ChallengeUAgeRes;
import sybevel.posteapp.appposteid.models.authorizeunderage.error.ErrorUAgeRes;
import sybevel.posteapp.appposteid.models.transactionsv4.Transaction;
import sybevel.posteapp.appposteid.restclient.IActionsUnderage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class ErrorSignalUAV5Helper {

    public Context context = null;

    public ErrorSignalUAV5Helper(Context pContext) {
        this.context = pContext;
    }

    /**
     * Returns at once with nothing sent if the helper was built with a null context. The clusterID
     * argument is used only when neither the transaction nor the challenge has a non-empty randK.
     */
    public void sendErrorSignal(String rid, String reason, String clusterID, Transaction transaction, String signedChallenge, ChallengeUAgeRes challengeResV5) {
        if (this.context == null) {
            return;
        } else {
            try {
                final Map<String, Object> buildPayloadMap = new HashMap();
                buildPayloadMap.put("rid", rid);
                // Concatenating with "" turns a null reason into the text "null" rather than a
                // null map value.
                buildPayloadMap.put("reason", "" + reason);
                SdkFacade localSdkFacade = SdkFacade.getInstance(this.context);
                
                // An empty randK counts as absent, so the transaction's cluster ID is used only
                // together with its randK.
                if (transaction != null && transaction.getRandK() != null && !"".equals(transaction.getRandK())) {
                    buildPayloadMap.put("randK", transaction.getRandK());
                    String transactionMessage = "randK_transaction: " + transaction.getRandK();
                    clusterID = transaction.getClusterID();
                } 
                // This check runs after the transaction one, so the challenge wins when both have
                // randK. For example, transaction randK "A" and challenge randK "B" put "B" into
                // the payload and take the cluster ID from the challenge.
                if (challengeResV5 != null && challengeResV5.getRandK() != null && !"".equals(challengeResV5.getRandK())) {
                    buildPayloadMap.put("randK", "" + challengeResV5.getRandK());
                    String challengeMessage = "randK_chall: " + challengeResV5.getRandK();
                    clusterID = challengeResV5.getClusterID();
                }
                if (signedChallenge != null && !"".equals(signedChallenge)) {
                    buildPayloadMap.put("signatureSrv", signedChallenge);
                    String signatureMessage = "signedChallenge: " + signedChallenge;
                }
                // The map is turned into the request text under the "error" action name and sent
                // as a text/plain body.
                final String buildPayload = AppUtils.requestWithParams(context, "error", buildPayloadMap);
                final RequestBody body = RequestBody.create(MediaType.parse("text/plain"), buildPayload);
                final RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(this.context);
                // The cluster ID is stored on the process-wide ServerConfig before the service is
                // created and the call is enqueued.
                ServerConfig.getInstance().setClusterId(clusterID);
                retrofitFactory
                        .createService("https://auth.example", IActionsUnderage.class, GsonConverterFactory.create(), false)
                        .error(localSdkFacade.generateOtp(), body)
                        .enqueue(new Callback<ErrorUAgeRes>() {
                            @Override
                            public void onFailure(Call<ErrorUAgeRes> call, Throwable throwable) {
                                String logMessage = "errorSignal response error : " + throwable.getLocalizedMessage();
                            }

                            @Override
                            public void onResponse(Call<ErrorUAgeRes> call, Response<ErrorUAgeRes> response) {
                                if ((response != null) && (response.body() != null)) {
                                    String logMessage = "errorSignal response: " + response.body();
                                }
                            }
                        });
            } catch (Exception e) {
                String logMessage = "" + e.getMessage();
            }
        }
    }

}
