/*
 * Runs a three-step enrollment chain in which each step starts from the previous step's success
 * callback. First comes an init request carrying a code challenge, tax code and document type.
 * Next, the returned authorization code and public key are uploaded through EidService. Last, a
 * locally encrypted file is uploaded, and its reply yields cid values saved through
 * PosteIDDataHelper. The inherited fields running, lastResult, statusCode and statusMessage carry
 * state between the steps. A failure ends the chain with a CallResult passed to callback.onResult,
 * and success ends it with callback.onFinished.
 */
package app.eid.enrollment;

import android.content.Context;
import android.util.Base64;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import it.sybevel.mobile.mrtd.MRTDDataHelper;
import it.sybevel.mobile.mrtd.http.command.CodeChallengeHelper;
import it.sybevel.mobile.mrtd.http.command.EidConfig;
import it.sybevel.mobile.mrtd.http.command.EidData;
import it.sybevel.mobile.mrtd.http.command.EidService;
import it.sybevel.mobile.mrtd.http.command.EidServiceCallback;
import it.sybevel.mobile.mrtd.http.command.ReturnData;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import app.allavo.util.DisplayUtils;
import app.network.HttpClientOptions;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.sdk.core.SdkFacade;

import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;
import sybevel.posteapp.appposteid.mrtd.PosteIDFileEncrypter;
import sybevel.posteapp.appposteid.restclient.IActionsEidPosteID;
import sybevel.posteapp.appposteid.restclient.JsonResponseParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PosteIdEnrollmentHandler extends BaseCallTask {
    /**
     * Static slot that HandlerSelector fills, so the default handler is built once and reused
     * across selections.
     */
    public static BaseCallTask cachedInstance;

    public PosteIdEnrollmentHandler(Context context) {
        super(context);
    }

    @Override
    public void doCall(CallCallback callback) {
        try {
            running = true;
            // Clearing lastResult matters because every later step runs only while it is null; a
            // result left over from an earlier run would make the response handler skip all its
            // steps and report the stale result.
            lastResult = null;

            String codeChallenge = CodeChallengeHelper.getInstance().getCodeChallenge();
            PosteIDDataHelper mHelper = new PosteIDDataHelper(appContext);

            HashMap<String, Object> parameters = new HashMap<>();
            // Concatenating with "" turns a null value into the text "null" instead of putting
            // null in the map.
            parameters.put("code_challenge", codeChallenge + "");
            parameters.put("cf", mHelper.getCf() + "");
            parameters.put("doc_type", mHelper.getDocType() + "");

            SdkFacade sf = SdkFacade.getInstance(appContext);
            // The string returned for the "init" operation and these parameters is sent as the
            // whole request body.
            String body = sf.core.generateToken("init", parameters);

            RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(appContext);
            ServerConfig.getServerUrls();
            String baseUrl = "https://portal.example";
            IActionsEidPosteID actionService = retrofitFactory.createService(baseUrl, IActionsEidPosteID.class, new HttpClientOptions(), false);
            // The call is kept in the inherited loginCall field, so it always refers to the latest
            // init request.
            loginCall = actionService.init(body);
            // enqueue returns at once; the outcome arrives later in exactly one of the two
            // callbacks below.
            loginCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {
                    t.printStackTrace();
                    running = false;
                    lastResult = new CallResult("MRTD_CALL_99", "Errore generico : " + t.getLocalizedMessage());

                    callback.onResult(lastResult);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // A null response or any status other than 200 sets the error. Each
                        // following step is guarded by lastResult == null, so the first failure
                        // found is the one reported.
                        if (response == null || response.code() != 200) {
                            lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                        }

                        if (lastResult == null) {
                            String responseString;
                            responseString = response.body().toString();

                            if (responseString == null) {
                                lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                            }

                            String jsonStringResponse = "";

                            if (lastResult == null) {
                                JsonResponseParserFactory factory = new JsonResponseParserFactory();
                                // The response headers choose a parser, which turns the raw body
                                // text into the JSON string parsed below.
                                jsonStringResponse = factory.map(response.headers().toMultimap(), appContext).map(responseString);

                                if (jsonStringResponse == null || "".equals(jsonStringResponse)) {
                                    lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                                }

                                if (lastResult == null) {
                                    JSONObject r = new JSONObject(jsonStringResponse);

                                    if (lastResult == null) {
                                        // Expected shape: a "command-result" object with a boolean
                                        // "result", then a "data" object on true or "error-code"
                                        // and "error-description" on false. A missing key throws
                                        // JSONException, which the catch below turns into
                                        // MRTD_CALL_99.
                                        JSONObject commandResultJson = r.getJSONObject("command-result");
                                        boolean result = commandResultJson.getBoolean("result");

                                        if (result) {
                                            JSONObject data = r.getJSONObject("data");
                                            String eidPubKey = data.getString("eid_pub_key");
                                            String eidAzCode = data.getString("eid_az_code");

                                            // Both values must be non-empty; for example, a valid
                                            // key with an empty eid_az_code still ends the chain
                                            // with MRTD_CALL_50.
                                            if (eidPubKey == null || "".equals(eidPubKey) || eidAzCode == null || "".equals(eidAzCode)) {
                                                lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                                            }

                                            if (lastResult == null) {
                                                // UPLOAD PUBLIC EID KEY
                                                statusCode = eidAzCode;
                                                statusMessage = eidPubKey;

                                                // On this path lastResult stays null, so the check
                                                // at the end of this method does not report; the
                                                // chain's outcome comes from the later steps
                                                // instead.
                                                uploadEidKeys(callback);
                                            }
                                        }
                                        else {
                                            String errorCode = commandResultJson.getString("error-code");
                                            String errorDescription = commandResultJson.getString("error-description");

                                            lastResult = new CallResult(errorCode, errorDescription);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        lastResult = new CallResult("MRTD_CALL_99", "Errore generico : " + ex.getLocalizedMessage());
                    }

                    running = false;
                    // onResult fires only when this step itself ended the chain, either by error
                    // or by a server-reported failure.
                    if (lastResult != null) callback.onResult(lastResult);
                }
            });
        }
        catch (Exception ex) {
            // Errors thrown before enqueue, such as while building the token or the service, are
            // reported synchronously as MRTD_CALL_99.
            ex.printStackTrace();
            running = false;
            lastResult = new CallResult("MRTD_CALL_99", "Errore generico : " + ex.getLocalizedMessage());

            callback.onResult(lastResult);
        }
    }

    /**
     * Second step: relies on statusCode and statusMessage having been set by a successful init
     * response, since it sends their current values as the Base64 code and key.
     */
    public void uploadEidKeys(CallCallback callback) {
        EidConfig config = new EidConfig();
        ServerConfig.getServerUrls();
        config.baseUrl = "https://card-service.example";
        config.skipSSL = false;

        EidData eidData = new EidData();
        eidData.setEidAzCodeB64(statusCode);
        eidData.setEidPubKeyB64(statusMessage);

        EidService.Upload upload = new EidService.Upload(appContext, config, eidData, new EidServiceCallback(){
            @Override
            public void onResult(ReturnData result) {
                running = false;
                // Status "0" counts as success and moves on to the file upload; any other status
                // reports the service's own code and message.
                if ("0".equals(result.status)) {
                    uploadFile(callback);
                }
                else {
                    running = false;

                    lastResult = new CallResult(result.code, result.message);
                    callback.onResult(lastResult);
                }
            }
        });

        // execute starts the upload; its result is delivered to the EidServiceCallback above.
        upload.execute();
    }

    /**
     * Final step: encrypts the local data with a fresh key, sends the key and the file together,
     * and stores the cid values from the reply.
     */
    public void uploadFile(CallCallback callback) {
        try {
            MRTDDataHelper mrtdHelper = new MRTDDataHelper(appContext);

            // A random UUID string seeds the key: its digest gives the AES key bytes, and the same
            // bytes, Base64-encoded without line breaks, are sent as portal_id_key_upload so the
            // receiver gets the key used for the file. SecretKeySpec accepts any length, but AES
            // itself accepts only 16, 24 or 32 bytes, so the digest size must be one of those for
            // encryption to work.
            String publicKey = UUID.randomUUID().toString();

            byte[] decoded_mk = DisplayUtils.digest(publicKey.getBytes());
            String mKey = Base64.encodeToString(decoded_mk, Base64.NO_WRAP);
            SecretKeySpec aesKey = new SecretKeySpec(decoded_mk, "AES");

            PosteIDFileEncrypter fileEncrypter = new PosteIDFileEncrypter(appContext);
            // Returns the path of the encrypted file, or null on failure, which the else branch
            // reports.
            String fileToSign = fileEncrypter.encryptToFile(aesKey);

            if (fileToSign != null) {
                PosteIDDataHelper mHelper = new PosteIDDataHelper(appContext);
                HashMap<String, Object> params = new HashMap<>();
                // The access token is read from MRTDDataHelper, and the tax code from
                // PosteIDDataHelper as in the init request.
                params.put("eid_access_token", mrtdHelper.getAccessToken() + "");
                params.put("portal_id_key_upload", mKey);
                params.put("cf", mHelper.getCf() + "");

                SdkFacade sf = SdkFacade.getInstance(appContext);
                String body = sf.core.generateToken("upload", params);

                File file = new File(fileToSign);
                // The whole file becomes the part body, sent with content type
                // multipart/form-data.
                final RequestBody reqBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);

                // MultipartBody.Part is used to send also the actual file name
                MultipartBody.Part multipartBody = MultipartBody.Part.createFormData("file", file.getName(), reqBody);

                RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(appContext);
                ServerConfig.getServerUrls();
                String baseUrl = "https://portal.example";

                IActionsEidPosteID actionService = retrofitFactory.createService(baseUrl, IActionsEidPosteID.class, new HttpClientOptions(), false);
                // Kept in the inherited registrationCall field, so it refers to the latest upload
                // request.
                registrationCall = actionService.upload(body, multipartBody);
                registrationCall.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, Throwable t) {
                        t.printStackTrace();
                        running = false;
                        lastResult = new CallResult("MRTD_CALL_99", "Errore generico : " + t.getLocalizedMessage());

                        callback.onResult(lastResult);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // Same validation chain as the init response: the first failure sets
                            // lastResult and every later step is skipped.
                            if (response == null || response.code() != 200) {
                                lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                            }

                            if (lastResult == null) {
                                String responseString;
                                responseString = response.body().toString();

                                if (responseString == null) {
                                    lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                                }

                                String jsonStringResponse = "";

                                if (lastResult == null) {
                                    JsonResponseParserFactory factory = new JsonResponseParserFactory();
                                    jsonStringResponse = factory.map(response.headers().toMultimap(), appContext).map(responseString);

                                    if (jsonStringResponse == null || "".equals(jsonStringResponse)) {
                                        lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                                    }

                                    if (lastResult == null) {
                                        JSONObject r = new JSONObject(jsonStringResponse);

                                        if (lastResult == null) {
                                            JSONObject commandResultJson = r.getJSONObject("command-result");
                                            boolean result = commandResultJson.getBoolean("result");

                                            if (result) {
                                                JSONObject data = r.getJSONObject("data");
                                                String cid = data.getString("cid");
                                                String cidEnc = data.getString("cid_enc");

                                                // Both cid and cid_enc must be non-empty, otherwise
                                                // the chain ends with MRTD_CALL_50.
                                                if (cid == null || "".equals(cid) || cidEnc == null || "".equals(cidEnc)) {
                                                    lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                                                }

                                                if (lastResult == null) {
                                                    PosteIDDataHelper mHelper = new PosteIDDataHelper(appContext);
                                                    // Both values are stored before onFinished is
                                                    // called, so code reacting to onFinished can read
                                                    // them from PosteIDDataHelper.
                                                    mHelper.setCid(cid);
                                                    mHelper.setCidEnc(cidEnc);
                                                    callback.onFinished();
                                                }
                                            }
                                            else {
                                                String errorCode = commandResultJson.getString("error-code");
                                                String errorDescription = commandResultJson.getString("error-description");

                                                lastResult = new CallResult(errorCode, errorDescription);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            lastResult = new CallResult("MRTD_CALL_99", "Errore generico : " + ex.getLocalizedMessage());
                        }

                        running = false;
                        // After success lastResult stays null, so onFinished is the only callback
                        // on that path.
                        if (lastResult != null) callback.onResult(lastResult);
                    }
                });
            }
            else {
                // An encryption failure is reported without sending any request.
                lastResult = new CallResult("MRTD_CALL_99", "Errore generico :  - Error while encrypting file");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            lastResult = new CallResult("MRTD_CALL_99", "Errore generico : " + ex.getLocalizedMessage());
        }

        // Reports a failure from the synchronous part of this method. After a successful enqueue
        // lastResult is still null here, so reporting is left to the enqueued callback.
        if (lastResult != null) callback.onResult(lastResult);
    }

    public static String getTag() { return "s"; }
}
