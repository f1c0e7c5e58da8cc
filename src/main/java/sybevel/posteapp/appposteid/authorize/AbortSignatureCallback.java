/*
 * Builds and sends a server request that aborts a transaction once a signature over it is ready.
 * The signature helper calls onSignatureReady with the result. The callback then reads the
 * context, transaction ID and certificate common name held by its AbortTransactionHelper, wraps
 * them with the signature in a JODRequest, and enqueues the call asynchronously.
 */
package sybevel.posteapp.appposteid.authorize;

import org.syroto.mobile.android.secureholder.response.SignatureResult;

import sybevel.posteapp.appposteid.models.JODRequest;
import sybevel.posteapp.appposteid.models.authorizearcotransaction.AbortSH3TransactionBody;
import sybevel.posteapp.appposteid.restclient.IActionsPosteID;
import sybevel.posteapp.appposteid.restclient.RetrofitFactory;
import sybevel.posteapp.appposteid.restclient.ServerConfig;
import sybevel.posteapp.appposteid.signing.SignatureHelper;
import sybevel.posteapp.appposteid.utils.AnalyticsTracker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

// Sends the abort request for the helper's transaction once the signature is available
final class AbortSignatureCallback implements SignatureHelper.SignatureCallback {

    /**
     * Source of the shared state. transactionItem must be assigned on it before a signature
     * arrives, because its transaction ID is read unconditionally. shCommonName is null when the
     * helper's certificate lookup failed, and is then sent as null.
     */
    private final AbortTransactionHelper helper;


    AbortSignatureCallback(AbortTransactionHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onSignatureError(String errorCode, String errorMessage) {
        // signature errors are not handled
    }

    @Override
    public final void onSignatureReady(SignatureResult signature) {
        // RetrofitFactory is initialised with the context before createService, the same order
        // AuthorizeFragment uses.
        RetrofitFactory.init(this.helper.context);
        IActionsPosteID abortService = RetrofitFactory.createService(ServerConfig.getInstance().getSecureHolderBaseUrl(), IActionsPosteID.class, GsonConverterFactory.create(), true);
        String analyticsKey = AnalyticsTracker.getAnalyticsKey(this.helper.context);
        JODRequest jodRequest = new JODRequest();
        AbortSH3TransactionBody body = new AbortSH3TransactionBody();
        body.setTransactionID(this.helper.transactionItem.getTransactionId());
        body.setShCommonName(this.helper.shCommonName);
        body.setKuName("sh2Transaction");
        body.setShSignature(signature.getSignature());
        jodRequest.setBody(body);
        Call abortCall = abortService.abortKeyUsageTransaction(analyticsKey, jodRequest);
        abortCall.enqueue(new Callback() {
            @Override
            public final void onResponse(Call call, Response response) {
                // the outcome of the abort request is not handled
            }

            @Override
            public final void onFailure(Call call, Throwable t) {
                // the outcome of the abort request is not handled
            }
        });
    }

}
