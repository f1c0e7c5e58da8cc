/*
 * Concrete interceptor that runs the shared send-and-poll logic and builds the result into the
 * Response handed back to OkHttp.
 */
package sybevel.posteapp.appposteid.restclient;

import android.content.Context;

import okhttp3.Response;

import java.io.IOException;

/**
 *  Intercettatore delle richieste verso il server che gestisce l'eventuale fase di polling
 */
public class NetworkInterceptor extends BaseNetworkInterceptor {

    public NetworkInterceptor(Context context) { super(context); }

    /**
     * Passing false turns polling off, so the first response is returned with its body re-wrapped.
     */
    public NetworkInterceptor(Context context, boolean retryEnabled) {
        super(context);
        this.retryEnabled = retryEnabled;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response.Builder responseBuilder = proceedAndPoll(chain);
        if (responseBuilder != null) {
            return responseBuilder.build();
        }
        return null;
    }

}
