/*
 * OkHttp interceptor base that sends the request and reads the whole response body as text. While
 * retry is enabled, it keeps polling as long as the JSON response header reports status
 * INPROGRESS. Each poll keeps the original request's URL and content type but posts a body built
 * from the last response, with that response's request id copied into the header, and a fresh OTP
 * from SdkFacade as X-KEY. The final text is wrapped in a new body on a Response builder, which
 * subclasses turn into the Response.
 */
package sybevel.posteapp.appposteid.restclient;

import android.content.Context;

import app.sdk.core.SdkFacade;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.RealInterceptorChain;

import okio.Buffer;

import sybevel.posteapp.appposteid.models.BaseJODResponse;
import sybevel.posteapp.appposteid.models.JODRequest;

public abstract class BaseNetworkInterceptor  implements Interceptor {

    /**
     * When false, the loop is skipped and the first response is returned as read.
     */
    public boolean retryEnabled = true;
    public Context context;

    public BaseNetworkInterceptor(Context context) {
        this.context = context;
    }

    /**
     * Writes the body of a rebuilt copy into a buffer and decodes it with the platform default
     * charset, returning a fixed placeholder text on IOException; here it is only called for POST
     * requests.
     */
    public static String bodyToString(final Request request){
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readString(Charset.defaultCharset());
        } catch (final IOException e) {
            return "did not work";
        }
    }

    public Response.Builder proceedAndPoll(Chain chain) throws IOException {
        Response response;
        Request request = chain.request();
        String responseString = "";
        String output;

        // The copy is sent first; the original stays as the template that each poll request is
        // built from.
        Request requestCopy = request.newBuilder().build();
        long t1 = System.nanoTime();

        output = String.format("Sending request %s on %s%n%s",
                request.url(), ((RealInterceptorChain)chain).connection(), request.headers());

        // The match ignores case, so "post" and "POST" both add the body to the output text.
        boolean isPost = request.method().compareToIgnoreCase("post") == 0;
        if (isPost) {
            output = new StringBuilder("").append("\n").append(output).append("\n").append(bodyToString(request)).toString();
        }

        output = "request" + "\n" + output;


        response = chain.proceed(requestCopy);

        long t2 = System.nanoTime();

        boolean polling = retryEnabled;

        try {

            // string() reads and consumes the body, so the text is kept in responseString and a
            // new body is built from it at the end.
            responseString = response.body().string();

            String msg = "Received %s\n" +
                    " response for %s in %.1fms%n%s";

            // Elapsed time is the nanosecond difference divided by 1e6; for example, 12,345,678 ns
            // is printed as 12.3ms.
            msg = String.format(msg, String.valueOf(response.code()), response.request().url(), (t2 - t1) / 1e6d, response.headers());

            output = "response" + "\n" + msg + "\n" + responseString;


            /*
            Gestore del polling

            Si tratta della fase all'interno della quale se e' stata gestita la richiesta ed e' stato restituito
            uno stato INPROGRESS (che determina la fase di polling) allora non restituisco come risposta qanto ricevuto.

            In questa fase si attende lo stato finale da parte del metodo e ad associarlo alle precedenti response
             */

            while (polling) {
                BaseJODResponse baseJODResponse = new Gson().fromJson(responseString, BaseJODResponse.class);

                // Gson returns null for empty input, so an empty body ends polling.
                if (baseJODResponse == null) {
                    polling = false;
                    continue;
                }

                baseJODResponse.getResponseHeaderJODCommand();

                // Any status other than INPROGRESS, including null, ends the loop with the current
                // text.
                if (!"INPROGRESS".equals(baseJODResponse.getResponseHeaderJODCommand().getStatus())) {
                    polling = false;
                    continue;
                }

                String requestid = baseJODResponse.getResponseHeaderJODCommand().getRequestid();
                MediaType mediaType = request.body().contentType();
                // The poll body is the last response JSON mapped onto JODRequest, with only the
                // request id in its header overwritten.
                JODRequest jodRequest = new Gson().fromJson(responseString, JODRequest.class);
                jodRequest.getHeader().setRequestid(requestid);
                Request.Builder builderReq = request.newBuilder();
                RequestBody requestBodyReq = RequestBody.create(mediaType, new Gson().toJson(jodRequest));
                builderReq.method("POST", requestBodyReq);
                // The old X-KEY is dropped and a newly generated OTP is set for every poll.
                builderReq.removeHeader("X-KEY");
                builderReq.header("X-KEY", SdkFacade.getInstance(context).generateOtp());
                Request pollRequest = builderReq.build();

                t1 = System.nanoTime();

                msg = String.format("Sending request %s on %s%n%s",
                        pollRequest.url(), ((RealInterceptorChain)chain).connection(), pollRequest.headers());

                isPost = pollRequest.method().compareToIgnoreCase("post") == 0;
                if (isPost) {
                    msg = new StringBuilder("").append("\n").append(msg).append("\n").append(bodyToString(pollRequest)).toString();
                }

                output = "request" + "\n" + msg;

                // Each poll response replaces the previous one, so the code and headers returned
                // come from the last poll.
                response = chain.proceed(pollRequest);

                t2 = System.nanoTime();

                responseString = response.body().string();

                msg = "Received %s\n" +
                        " response for %s in %.1fms%n%s";

                msg = String.format(msg, String.valueOf(response.code()), response.request().url(), (t2 - t1) / 1e6d, response.headers());

                output = "response" + "\n" + msg + "\n"+ responseString;

            }

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Other exceptions, such as Gson failing on malformed JSON, end the loop here without
            // being rethrown.
            String errorMessage = "" + e.getMessage();
        }

        // The original content type is kept. An I/O error is thrown to the caller; if another
        // exception stopped the loop, the body is the last text read, or empty if none was read.
        return response.newBuilder().body(ResponseBody.create(response.body().contentType(), responseString.getBytes()));
    }
}
