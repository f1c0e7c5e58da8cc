/*
 * Defines two AsyncTasks that run the same upload. In the background each one decodes the server's
 * RSA public key and derives a fresh AES key, then sends that key RSA-encrypted along with an
 * encrypted zip built by PayloadEncryptor, posting to baseUrl + "/upload". A successful reply
 * stores the returned access token through MRTDDataHelper. Each outcome is written into one
 * ReturnData: status "0" on success, otherwise "-1" or the transport result code. onPostExecute
 * hands that ReturnData to the EidServiceCallback. getCodeChallenge must have run first, because
 * its stored verifier is sent as code_verify.
 */
package it.sybevel.mobile.mrtd.http.command;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import app.net.http.model.ApiResult;
import app.allavo.util.DisplayUtils;
import app.util.AppUtils;

import it.sybevel.mobile.mrtd.MRTDDataHelper;
import it.sybevel.mobile.mrtd.PayloadEncryptor;

import java.io.File;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class EidService {
	public static final String TAG = "EidService";

	/**
	 * Takes its inputs through the constructor; an AsyncTask instance can be executed only once,
	 * so each upload needs a new task.
	 */
	public static class UploadChipAndPin extends android.os.AsyncTask<Void, Void, ReturnData> {
		public EidConfig config;
		public EidData data;
		public Context context;
		public EidServiceCallback callback;
		public ReturnData returnData;

		public UploadChipAndPin(Context context, EidConfig config,
								EidData data,
								EidServiceCallback callback) {
			// Keeps the application context, so the task holds no reference to an activity context
			// while it runs.
			this.context = context.getApplicationContext();
			this.callback = callback;
			this.config = config;
			this.data = data;
		}

		@Override
		public ReturnData doInBackground(Void... args) {
			// Local result filled in by whichever branch runs and returned on every path.
			ReturnData returnData = new ReturnData();

			try {
				String eidAzCodeB64 = data.getEidAzCodeB64();
				String eidPubKeyB64 = data.getEidPubKeyB64();
				String codeVerify = CodeChallengeHelper.getInstance().getCodeVerify();

				// If the authorization code, the public key or a verifier from an earlier
				// getCodeChallenge call is missing, nothing is sent and the result is status -1
				// with code U01.
				if (eidAzCodeB64 == null || eidPubKeyB64 == null || codeVerify == null) {
					returnData.status = "-1";
					returnData.code = "U01";
					returnData.message = "Upload EID: dati di input mancanti";
				} else {


					// The key arrives as Base64 of an X.509 encoded public key; bad Base64 or bad
					// key bytes throw and end in the catch with status -1.
					byte[] pubKeyBytes = android.util.Base64.decode(eidPubKeyB64.getBytes(), android.util.Base64.NO_WRAP);
					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKeyBytes);
					PublicKey publicKey = keyFactory.generatePublic(keySpec);

					// A fresh random UUID string is digested to get the raw key bytes, so each
					// upload uses a new key. The same bytes serve as the AES key for the payload
					// and, RSA-encrypted and Base64-encoded, as eid_id_key_upload for the server.
					String secret = UUID.randomUUID().toString();
					byte[] keyArray = DisplayUtils.digest(secret.getBytes());

					//encrypting keyArray with RSA key
					SecretKeySpec key = new SecretKeySpec(keyArray, "AES");
					byte[] encKeyArray = AppUtils.rsaEncrypt(keyArray, publicKey);
					String eid_id_key_upload = Base64.encodeToString(encKeyArray, Base64.NO_WRAP);

					PayloadEncryptor payloadHandler = new PayloadEncryptor(context);
					String zipPath = payloadHandler.encryptZippedPayload(key);
					// A null path means zipping or encrypting failed; the result is status -1 with
					// code U02 and no request is made.
					if (zipPath == null) {
						returnData.status = "-1";
						returnData.code = "U02";
						returnData.message = "Upload EID: fallita la compressione o la cifratura del file";
					} else {

						//giving file to http service
						File uploadFile = new File(zipPath);

						//building call body
						Map<String, String> params = new HashMap<>();
						// Form fields: the RSA-wrapped key, the authorization code still in
						// Base64, and the plain verifier whose hex digest getCodeChallenge
						// returned.
						params.put("eid_id_key_upload", eid_id_key_upload);
						params.put("eid_az_code", eidAzCodeB64);
						params.put("code_verify", codeVerify);

						//executing http call
						Map<String, File> fileParts = new HashMap<>();
						fileParts.put("filename", uploadFile);
						// Returns the reply directly rather than through a callback, which is why
						// it runs here on the background thread; the zip goes under the part name
						// "filename".
						ApiResult httpResponse = AppUtils.sendCommand(config.baseUrl, "/upload", params, fileParts);

						// A transport result other than "0" is copied through as the status with
						// the error code, and the task ends at once.
						if (!httpResponse.resultCode.equals("0")) {
							returnData.status = httpResponse.resultCode;
							returnData.code = httpResponse.error.code;
							returnData.message = "HTTP ERROR : " + httpResponse.error.code;
							return returnData;
						}

						// responseOk becomes true only when the body was understood, either as a
						// saved token or as a server-reported failure; anything else falls to the
						// generic failure below.
						boolean responseOk = false;
						String body;
						returnData.status = httpResponse.resultCode;  //processing http response
						body = httpResponse.response;
						// Expected shape: "command-result" with a boolean "result", and on success
						// "data" with "eid_access_token"; a missing key throws JSONException and
						// ends in the catch.
						if (body != null && !"".equals(body)) {
							JSONObject json = new JSONObject(httpResponse.response);  //getting json response
							JSONObject commandResult = json.getJSONObject("command-result");
							// On success the status stays "0" from the copy above; an empty token
							// leaves responseOk false.
							if (commandResult.getBoolean("result")) {
								String accessToken = json.getJSONObject("data").getString("eid_access_token");  //reading eid access token
								String logMessage = "accessToken: " + accessToken;
								if (accessToken != null && !"".equals(accessToken)) {
									MRTDDataHelper mrtdDataHelper = new MRTDDataHelper(context);
									mrtdDataHelper.setAccessToken(accessToken);
									responseOk = true;
								}
							} else {
								// Server-side rejection: status -1 with the server's error-code
								// and error-description, kept as they are by setting responseOk.
								returnData.status = "-1";
								returnData.code = commandResult.getString("error-code");
								returnData.message = commandResult.getString("error-description");
								responseOk = true;
							}
						}

						// Reached for an empty body or an empty token; code and message come from
						// httpResponse.error when present and otherwise stay null.
						if (!responseOk) {
							String logMessage = "errore response eid upload: " + httpResponse.resultCode + " " + httpResponse.error;

							returnData.status = "-1";
							if (httpResponse.error != null) {
								returnData.code = httpResponse.error.code;
								returnData.message = httpResponse.error.message;
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception above ends here as status -1 with its message; code is not set
				// here.
				e.printStackTrace();
				returnData.status = "-1";
				returnData.message = "Upload EID: " + e.getMessage();
			}

			return returnData;
		}

		@Override
		public void onPostExecute(ReturnData result) {
			super.onPostExecute(result);
			// onPostExecute runs on the main thread, so the callback may update the UI; with a
			// null callback the result is dropped.
			if (callback != null) {
				callback.onResult(result);
			}
		}
	}

	/**
	 * Performs the same steps, checks and result codes as UploadChipAndPin.
	 */
	public static class Upload extends android.os.AsyncTask<Void, Void, ReturnData> {
		public EidConfig config;
		public EidData data;
		public Context context;
		public EidServiceCallback callback;
		public ReturnData returnData;

		public Upload(Context context, EidConfig config,
					  EidData data,
					  EidServiceCallback callback) {
			this.context = context.getApplicationContext();
			this.callback = callback;
			this.config = config;
			this.data = data;
		}

		@Override
		public ReturnData doInBackground(Void... args) {
			ReturnData returnData = new ReturnData();

			try {
				String eidAzCodeB64 = data.getEidAzCodeB64();
				String eidPubKeyB64 = data.getEidPubKeyB64();
				String codeVerify = CodeChallengeHelper.getInstance().getCodeVerify();

				// For example, if getCodeChallenge was never called, codeVerify is null and the
				// task returns status -1 with code U01 without contacting the server.
				if (eidAzCodeB64 == null || eidPubKeyB64 == null || codeVerify == null) {
					returnData.status = "-1";
					returnData.code = "U01";
					returnData.message = "Upload EID: dati di input mancanti";
				} else {


					byte[] pubKeyBytes = android.util.Base64.decode(eidPubKeyB64.getBytes(), android.util.Base64.NO_WRAP);
					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKeyBytes);
					PublicKey publicKey = keyFactory.generatePublic(keySpec);

					String secret = UUID.randomUUID().toString();
					// The whole digest output becomes the AES key, so the key size equals the
					// digest length.
					byte[] keyArray = DisplayUtils.digest(secret.getBytes());

					//encrypting keyArray with RSA key
					SecretKeySpec key = new SecretKeySpec(keyArray, "AES");
					byte[] encKeyArray = AppUtils.rsaEncrypt(keyArray, publicKey);
					String eid_id_key_upload = Base64.encodeToString(encKeyArray, Base64.NO_WRAP);

					PayloadEncryptor payloadHandler = new PayloadEncryptor(context);
					String zipPath = payloadHandler.encryptZippedPayload(key);
					if (zipPath == null) {
						returnData.status = "-1";
						returnData.code = "U02";
						returnData.message = "Upload EID: fallita la compressione o la cifratura del file";
					} else {

						//giving file to http service
						File uploadFile = new File(zipPath);

						//building call body
						Map<String, String> params = new HashMap<>();
						params.put("eid_id_key_upload", eid_id_key_upload);
						params.put("eid_az_code", eidAzCodeB64);
						params.put("code_verify", codeVerify);

						//executing http call
						Map<String, File> fileParts = new HashMap<>();
						fileParts.put("filename", uploadFile);
						ApiResult httpResponse = AppUtils.sendCommand(config.baseUrl, "/upload", params, fileParts);

						if (!httpResponse.resultCode.equals("0")) {
							returnData.status = httpResponse.resultCode;
							returnData.code = httpResponse.error.code;
							returnData.message = "HTTP ERROR : " + httpResponse.error.code;
							return returnData;
						}

						boolean responseOk = false;
						String body;
						returnData.status = httpResponse.resultCode;
						body = httpResponse.response;
						// Trace: command-result.result true with eid_access_token "abc" saves
						// "abc" and returns status "0" with null code and message; result false
						// returns status -1 with the server's codes.
						if (body != null && !"".equals(body)) {
							JSONObject json = new JSONObject(httpResponse.response);
							JSONObject commandResult = json.getJSONObject("command-result");
							if (commandResult.getBoolean("result")) {
								String accessToken = json.getJSONObject("data").getString("eid_access_token");  //reading eid access token
								String logMessage = "accessToken: " + accessToken;
								if (accessToken != null && !"".equals(accessToken)) {
									MRTDDataHelper mrtdDataHelper = new MRTDDataHelper(context);
									mrtdDataHelper.setAccessToken(accessToken);
									responseOk = true;
								}
							} else {
								returnData.status = "-1";
								returnData.code = commandResult.getString("error-code");
								returnData.message = commandResult.getString("error-description");
								responseOk = true;
							}
						}

						// Covers an empty body or an empty token, the cases that set neither
						// branch above.
						if (!responseOk) {
							String logMessage = "errore response eid upload: " + httpResponse.resultCode + " " + httpResponse.error;

							returnData.status = "-1";
							if (httpResponse.error != null) {
								returnData.code = httpResponse.error.code;
								returnData.message = httpResponse.error.message;
							}
						}
					}
				}
			} catch (Exception e) {
				// Catches JSON, key, encryption and file errors alike, so the callback always
				// receives a result.
				e.printStackTrace();
				returnData.status = "-1";
				returnData.message = "Upload EID: " + e.getMessage();
			}

			return returnData;
		}

		@Override
		public void onPostExecute(ReturnData result) {
			super.onPostExecute(result);
			// Delivers the result on the main thread, and only when a callback was given.
			if (callback != null) {
				callback.onResult(result);
			}
		}
	}
}
