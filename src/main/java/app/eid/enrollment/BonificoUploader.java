/*
 * Encrypts a local file for the bank-transfer ("bonifico") identification, uploads it, and stores
 * the cid pair from the reply. uploadFile derives an AES key from a digest of a random UUID and
 * encrypts the file with it. The same key, Base64-encoded, goes with the access token, cf and
 * transfer code into a token built by the SDK core, and that token is sent with the file as a
 * multipart request. The reply is decoded by a parser chosen from its headers and checked step by
 * step through the inherited lastResult field: the first failure fixes the CallResult, and success
 * stores the values and calls onFinished.
 */
package app.eid.enrollment;

import android.content.Context;
import android.util.Base64;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import app.allavo.util.DisplayUtils;
import app.network.HttpClientOptions;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.sdk.core.SdkFacade;
import common.util.text.log.AppLog;

import it.sybevel.mobile.mrtd.MRTDDataHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;
import sybevel.posteapp.appposteid.mrtd.PosteIDFileEncrypter;
import sybevel.posteapp.appposteid.restclient.IActionsEidPosteID;
import sybevel.posteapp.appposteid.restclient.JsonResponseParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads the encrypted file for the bank transfer identification and stores the returned cid.
 */
public class BonificoUploader extends PosteIdEnrollmentHandler {

    public static String getTag(){
        return "q";
    }

    public static BaseCallTask currentTask;

    public BonificoUploader(Context context){
        super(context);
    }

    /**
     * Success is reported only through callback.onFinished, and each failure through
     * callback.onResult. Errors raised before the request is queued are reported synchronously by
     * the check at the end of the method. Reply outcomes arrive later, on the Retrofit callback.
     * The gated checks assume lastResult is null on entry, since this method does not clear it.
     */
    @Override
    public void uploadFile(CallCallback callback) {

        try {

            MRTDDataHelper mrtdDataHelper = new MRTDDataHelper(appContext);

            //AES key derived from a random UUID, sent Base64-encoded with the upload
            byte[] digest = DisplayUtils.digest(UUID.randomUUID().toString().getBytes());
            // The string carries the symmetric key bytes themselves, not a public key: the same
            // digest keys the file encryption below and is sent as portal_id_key_upload. NO_WRAP
            // keeps it on one line with no trailing newline.
            String publicKeyBase64 = Base64.encodeToString(digest, Base64.NO_WRAP);

            PosteIDFileEncrypter posteIDFileEncrypter = new PosteIDFileEncrypter(appContext);
            // SecretKeySpec takes the digest as is, so encryption works only if the digest is 16,
            // 24 or 32 bytes long, a valid AES key size.
            SecretKeySpec s = new SecretKeySpec(digest, "AES");
            // A null path means encryption failed; the else branch then sets MRTD_CALL_99 and
            // nothing is sent.
            String encryptedFilePath = posteIDFileEncrypter.encryptToFile(s);

            if(encryptedFilePath!=null) {

                PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(appContext);
                Map<String, Object> map = new HashMap<>();

                // Appending an empty string turns a null token or cf into the literal text "null"
                // rather than a null map value; the transfer code is put unchanged.
                map.put("eid_access_token", mrtdDataHelper.getAccessToken()+"");
                map.put("portal_id_key_upload", publicKeyBase64);
                map.put("cf", posteIDDataHelper.getCf()+"");
                map.put("identification_method", "bonifico");
                map.put("codice_bonifico", posteIDDataHelper.getFourDigitNumber());

                // The claims are packed into a token for the "upload" action, which is passed as
                // the first argument beside the file part.
                String payload = SdkFacade.getInstance(appContext).core.generateToken("upload", map);

                File file = new File(encryptedFilePath);
                RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                // The encrypted file goes in the multipart field "file", with its on-disk name as
                // the part's filename.
                MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                RetrofitFactory rf = RetrofitFactory.getInstance(appContext);
                ServerConfig.getServerUrls();
                IActionsEidPosteID post = rf.createService("https://identity-api.example", IActionsEidPosteID.class, new HttpClientOptions(), false);
                registrationCall = post.uploadBonifico(payload, body);
                // enqueue returns at once and the callbacks run later, so the check at the end of
                // this method never sees reply outcomes; the callbacks report them instead.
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

                        // Each later step runs only while lastResult is still null, so the first
                        // failing check decides the code. Any non-200 status, for example 500,
                        // gives MRTD_CALL_50.
                        try {

                            //PRIMA CONTROLLO SE RESPONSE SERIO O ERRORE PRECEDENTE
                            if (response == null || response.code() != 200) {
                                lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                            }

                            //PARSING ERRORE PRECEDENTE
                            if (lastResult == null) {
                                // A null body throws NullPointerException on toString, which the
                                // catch below turns into MRTD_CALL_99.
                                Object bodyResponse = response.body();
                                String jsonEncrypted = bodyResponse.toString();

                                if (jsonEncrypted == null) {
                                    lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                                }

                                //PARSING OBJECT WITH THE PARSER CHOSEN FROM THE HEADERS
                                if (lastResult == null) {
                                    // The parser chosen from the headers maps the raw body text to
                                    // plain JSON; a null or empty result counts as a server
                                    // problem.
                                    String json = new JsonResponseParserFactory().map(response.headers().toMultimap(), appContext).map(jsonEncrypted);
                                    if (json == null || "".equals(json)) {
                                        lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                                    }

                                    //PARSING COMMAND RESULT
                                    if (lastResult == null) {

                                        JSONObject obj = new JSONObject(json);

                                        if (lastResult == null) {

                                            // The reply needs a "command-result" object with a
                                            // boolean "result". On success "data" holds cid and
                                            // cid_enc; on failure command-result holds error-code
                                            // and error-description. Any missing key throws
                                            // JSONException, which is reported as MRTD_CALL_99.
                                            JSONObject object = obj.getJSONObject("command-result");
                                            boolean result = object.getBoolean("result");
                                            if (result) {

                                                object = obj.getJSONObject("data");
                                                String cid = object.getString("cid");
                                                String cidEnc = object.getString("cid_enc");

                                                getTag();
                                                String cidLog = "cid: " + cid;
                                                getTag();
                                                String cidEncLog = "cid_enc: " + cidEnc;

                                                // Both values must be non-empty; if either is empty
                                                // the reply gets MRTD_CALL_50 and nothing is stored.
                                                if (cid == null || "".equals(cid) || cidEnc == null || "".equals(cidEnc)) {
                                                    lastResult = new CallResult("MRTD_CALL_50", "Problemi nel contattare il server. Riprovare");
                                                }

                                                //ok saving it
                                                if (lastResult == null) {
                                                    // Both values are persisted before onFinished.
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

                        // running is cleared for every reply outcome, before the result is
                        // delivered.
                        running = false;

                        if (lastResult != null) {
                            callback.onResult(lastResult);
                        }
                    }
                });
            }
            else{
                // No request is made here; the final check at the end of the method delivers this
                // error.
                String errorMessage = "Errore generico : " + " - Error while encrypting file";
                lastResult = new CallResult("MRTD_CALL_99", errorMessage);
            }

        }
        catch (Exception e) {
            // An exception from the key, encryption or token step skips the request and is
            // reported by the same final check.
            e.printStackTrace();
            String errorMessage = AppLog.newBuilder("Errore generico : ").append(e.getLocalizedMessage()).toString();
            lastResult = new CallResult("MRTD_CALL_99", errorMessage);
        }

        if(lastResult!=null){
            callback.onResult(lastResult);
        }
    }
}
