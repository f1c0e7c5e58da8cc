/*
 * Runs a three-step eID registration: an init request, then a chip and PIN upload, then a submit
 * request, each step started only from the previous step's success. doCall clears state and sends
 * a token carrying a code challenge, cf and document type. The init reply's eid_az_code and
 * eid_pub_key are kept in the inherited statusCode and statusMessage fields and read back by
 * uploadChipAndPin. A "0" upload status leads to submitEid, whose reply values cid and cid_enc are
 * stored before callback.onFinished. A failing step stops the chain and reports a CallResult
 * through callback.onResult: MRTD_CALL_50 for unusable replies, MRTD_CALL_99 for exceptions and
 * transport failures, or the server's own code.
 */
package app.eid.enrollment;

import android.content.Context;

import common.util.text.log.AppLog;

import app.network.HttpClientOptions;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.sdk.core.SdkFacade;

import it.sybevel.mobile.mrtd.MRTDDataHelper;
import it.sybevel.mobile.mrtd.http.command.CodeChallengeHelper;
import it.sybevel.mobile.mrtd.http.command.EidConfig;
import it.sybevel.mobile.mrtd.http.command.EidData;
import it.sybevel.mobile.mrtd.http.command.EidService;
import it.sybevel.mobile.mrtd.http.command.EidServiceCallback;
import it.sybevel.mobile.mrtd.http.command.ReturnData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;
import sybevel.posteapp.appposteid.restclient.IActionsEidPosteID;
import sybevel.posteapp.appposteid.restclient.JsonResponseParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs init, the chip and pin upload and the submit call in sequence.
 */
public  class EidRegistration extends BaseCallTask {

    public static String getTag(){
        return "r";
    }

    public static BaseCallTask currentTask;

    public EidRegistration(Context context){
        super(context);
    }

    /**
     * Entry point of the chain: it queues the init request and returns, and every outcome arrives
     * later through callback.
     */
    @Override
    public void doCall(CallCallback callback) {


        try{
            // Clearing lastResult makes each later lastResult == null check mean "no failure yet
            // in this run". A value left from an earlier run would otherwise skip every step.
            running = true;
            lastResult = null;

            // The challenge comes from the shared CodeChallengeHelper singleton; appending an
            // empty string sends a null challenge as the text "null".
            String codeChallenge = CodeChallengeHelper.getInstance().getCodeChallenge();

            PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(appContext);
            Map<String, Object> map = new HashMap<>();

            map.put("code_challenge", codeChallenge+"");
            map.put("cf", posteIDDataHelper.getCf()+"");
            map.put("doc_type", posteIDDataHelper.getDocType()+"");

            // The claims are packed into a token for the "init" action, and this token is the only
            // argument the init endpoint gets.
            String payload = SdkFacade.getInstance(appContext).core.generateToken("init", map);

            RetrofitFactory rf = RetrofitFactory.getInstance(appContext);
            ServerConfig.getServerUrls();
            IActionsEidPosteID post = rf.createService("https://identity-api.example", IActionsEidPosteID.class, new HttpClientOptions(), false);
            // The init call is held in the inherited loginCall field, while the submit step uses
            // registrationCall.
            loginCall = post.init(payload);
            loginCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {
                    t.printStackTrace();
                    running = false;
                    String errorMessage = AppLog.newBuilder("Errore generico : ").append(t.getLocalizedMessage()).toString();
                    lastResult = new CallResult("MRTD_CALL_99", errorMessage);
                    callback.onResult(lastResult);
                }

                @Override
                public void onResponse(Call call, Response response) {

                    // Checks run only while lastResult is null, so the first failure fixes the
                    // code. A non-200 status or an empty decoded body gives MRTD_CALL_50. A null
                    // body or a missing JSON key throws and gives MRTD_CALL_99.
                    try {

                        //PRIMA CONTROLLO SE RESPONSE SERIO O ERRORE PRECEDENTE
                        if (response == null || response.code() != 200) {
                            lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                        }

                        //PARSING ERRORE PRECEDENTE
                        if (lastResult == null) {
                            Object bodyResponse = response.body();
                            String jsonEncrypted = bodyResponse.toString();

                            if (jsonEncrypted == null) {
                                lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                            }

                            //PARSING OBJECT WITH THE PARSER CHOSEN FROM THE HEADERS
                            if (lastResult == null) {
                                // The parser chosen from the response headers turns the raw body
                                // text into plain JSON before any key is read.
                                String json = new JsonResponseParserFactory().map(response.headers().toMultimap(), appContext).map(jsonEncrypted);
                                if (json == null || "".equals(json)) {
                                    lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                                }

                                //PARSING COMMAND RESULT
                                if (lastResult == null) {

                                    JSONObject obj = new JSONObject(json);

                                    if (lastResult == null) {

                                        // On success "data" must carry eid_pub_key and
                                        // eid_az_code; on failure the command-result object itself
                                        // holds error-code and error-description.
                                        JSONObject object = obj.getJSONObject("command-result");
                                        boolean result = object.getBoolean("result");
                                        if (result) {

                                            object = obj.getJSONObject("data");
                                            String eidPubKey = object.getString("eid_pub_key");
                                            String eidAzCode = object.getString("eid_az_code");

                                            getTag();
                                            String eidPubKeyLog = "eidPubKey: " + eidPubKey;
                                            String eidAzCodeLog = "eidAzCode: " + eidAzCode;

                                            // Both values must be non-empty, or the reply gets
                                            // MRTD_CALL_50 and the upload is not started.
                                            if (eidPubKey == null || "".equals(eidPubKey) || eidAzCode == null || "".equals(eidAzCode)) {
                                                lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                                            }

                                            //ok UPLOAD CHIP E PIN
                                            if (lastResult == null) {

                                                // The two init values reach uploadChipAndPin through
                                                // the inherited status fields: the az code goes in
                                                // statusCode and the public key in statusMessage.
                                                // uploadChipAndPin reads them back in that same
                                                // pairing, so both sides must change together.
                                                statusCode = eidAzCode;
                                                statusMessage = eidPubKey;
                                                // The upload starts from inside this handler and
                                                // lastResult stays null, so the onResult check below
                                                // does not fire. running is still set false when
                                                // this handler ends, while the upload goes on.
                                                uploadChipAndPin(callback);
                                            }

                                        } else {
                                            String errorCode = object.getString("error-code");
                                            String errorMessage = object.getString("error-description");
                                            lastResult = new CallResult(errorCode, errorMessage);
                                        }
                                    }
                                }
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        String errorMessage = AppLog.newBuilder("Errore generico : ").append(ex.getLocalizedMessage()).toString();
                        lastResult = new CallResult("MRTD_CALL_99", errorMessage);
                    }

                    running = false;

                    if (lastResult != null) {
                        callback.onResult(lastResult);
                    }
                }
            });

        }
        catch (Exception ex){
            // An exception while building the init request is reported at once, since no callback
            // was queued that could report it.
            ex.printStackTrace();
            running = false;
            String errorMessage = AppLog.newBuilder("Errore generico : ").append(ex.getLocalizedMessage()).toString();
            lastResult = new CallResult("MRTD_CALL_99", errorMessage);
            callback.onResult(lastResult);
        }
    }


    /**
     * Sends the chip and PIN data to a separate fixed base URL through EidService, using the init
     * values left in statusCode and statusMessage, so it must run after a successful init reply.
     * Its outcome comes back through EidServiceCallback rather than Retrofit.
     */
    public final void uploadChipAndPin(CallCallback callback){

        EidConfig config = new EidConfig();
        ServerConfig.getServerUrls();
        config.baseUrl = "https://chip-upload.example";
        config.skipSSL = false;

        EidData httpData = new EidData();
        httpData.setEidAzCodeB64(statusCode);
        httpData.setEidPubKeyB64(statusMessage);

        new EidService.UploadChipAndPin(appContext, config, httpData, new EidServiceCallback() {

            @Override
            public void onResult(ReturnData result) {

                running = false;

                getTag();
                String resultLog = "result:" + result.code + " " + result.status + " " + result.message;

                // Only a status of exactly "0" counts as success and starts submitEid. Any other
                // status, including null, ends the chain with the service's own code and message.
                if ("0".equals(result.status)) {
                    AppLog.concat("access token:", new MRTDDataHelper(appContext).getAccessToken());
                    submitEid(callback);
                }
                else {
                    running = false;
                    lastResult = new CallResult(result.code, result.message);
                    callback.onResult(lastResult);
                }
            }

        }).execute();
    }


    /**
     * Final step: it sends the access token read from MRTDDataHelper, together with cf and
     * document type, in a "submit" token. It does not clear lastResult and relies on the value
     * still being null from doCall, because each reply check is gated on it.
     */
    public final void submitEid(CallCallback callback){


        try {

            MRTDDataHelper helper = new MRTDDataHelper(appContext);
            PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(appContext);
            Map<String, Object> map = new HashMap<>();

            // An empty string is appended to each value, so a null token, cf or document type is
            // sent as the text "null".
            map.put("eid_access_token", helper.getAccessToken()+"");
            map.put("cf", posteIDDataHelper.getCf()+"");
            map.put("doc_type", posteIDDataHelper.getDocType()+"");

            String payload = SdkFacade.getInstance(appContext).core.generateToken("submit", map);
            RetrofitFactory rf = RetrofitFactory.getInstance(appContext);
            ServerConfig.getServerUrls();
            IActionsEidPosteID post = rf.createService("https://identity-api.example", IActionsEidPosteID.class, new HttpClientOptions(), false);
            // The submit call is held in registrationCall, separate from the init call kept in
            // loginCall.
            registrationCall = post.submit(payload);
            registrationCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {
                    t.printStackTrace();
                    running = false;
                    String errorMessage = AppLog.newBuilder("Errore generico : ").append(t.getLocalizedMessage()).toString();
                    lastResult = new CallResult("MRTD_CALL_99", errorMessage);
                    callback.onResult(lastResult);
                }

                @Override
                public void onResponse(Call call, Response response) {

                    try {

                        //PRIMA CONTROLLO SE RESPONSE SERIO O ERRORE PRECEDENTE
                        if (response == null || response.code() != 200) {
                            lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                        }

                        //PARSING ERRORE PRECEDENTE
                        if (lastResult == null) {
                            Object bodyResponse = response.body();
                            String jsonEncrypted = bodyResponse.toString();

                            if (jsonEncrypted == null) {
                                lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                            }

                            //PARSING OBJECT WITH THE PARSER CHOSEN FROM THE HEADERS
                            if (lastResult == null) {
                                String json = new JsonResponseParserFactory().map(response.headers().toMultimap(), appContext).map(jsonEncrypted);
                                if (json == null || "".equals(json)) {
                                    lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                                }

                                //PARSING COMMAND RESULT
                                if (lastResult == null) {

                                    JSONObject obj = new JSONObject(json);

                                    if (lastResult == null) {

                                        // Same reply shape as init, except that on success "data"
                                        // must hold cid and cid_enc; a missing key throws and is
                                        // reported as MRTD_CALL_99.
                                        JSONObject object = obj.getJSONObject("command-result");
                                        boolean result = object.getBoolean("result");
                                        if (result) {

                                            object = obj.getJSONObject("data");
                                            String cid = object.getString("cid");
                                            String cidEnc = object.getString("cid_enc");

                                            getTag();
                                            String cidLog = "cid: " + cid;
                                            String cidEncLog = "cid_enc: " + cidEnc;

                                            // Both identifiers must be non-empty; if either is
                                            // empty the reply gets MRTD_CALL_50 and nothing is
                                            // stored.
                                            if (cid == null || "".equals(cid) || cidEnc == null || "".equals(cidEnc)) {
                                                lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                                            }

                                            //ok saving it
                                            if (lastResult == null) {
                                                // The pair is persisted before onFinished.
                                                // lastResult stays null, so onResult is not also
                                                // called for this reply.
                                                PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(appContext);
                                                posteIDDataHelper.setCid(cid);
                                                posteIDDataHelper.setCidEnc(cidEnc);
                                                callback.onFinished();
                                            }

                                        } else {
                                            String errorCode = object.getString("error-code");
                                            String errorMessage = object.getString("error-description");
                                            lastResult = new CallResult(errorCode, errorMessage);
                                        }
                                    }
                                }
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        String errorMessage = AppLog.newBuilder("Errore generico : ").append(ex.getLocalizedMessage()).toString();
                        lastResult = new CallResult("MRTD_CALL_99", errorMessage);
                    }

                    running = false;

                    if (lastResult != null) {
                        callback.onResult(lastResult);
                    }
                }
            });
        }
        catch (Exception ex){
            // An exception while building the submit request is not delivered here but by the
            // check that follows.
            ex.printStackTrace();
            String errorMessage = AppLog.newBuilder("Errore generico : ").append(ex.getLocalizedMessage()).toString();
            lastResult = new CallResult("MRTD_CALL_99", errorMessage);
        }

        // enqueue returns before any reply, so this check reports only errors set while preparing
        // the request; the callbacks above deliver reply outcomes.
        if(lastResult!=null){
            callback.onResult(lastResult);
        }
    }
}
