package org.syroto.mobile.android.secureholder.holder;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.syroto.mobile.android.secureholder.request.LoginRequest;
import org.syroto.mobile.android.secureholder.response.LoginResult;

/**
 * Entry point of the secure holder: one store per process, on the application context.
 */
public final class SecureHolder {

	private static SecureHolder instance;

	private final SecureStore store;

	private SecureHolder(Context context) {
		this.store = new SecureStore(context.getApplicationContext());
	}

	public static synchronized SecureHolder getInstance(Context context) throws Exception {
		if (instance == null) {
			if (context == null) {
				throw new Exception("Il contesto deve essere valido");
			}
			instance = new SecureHolder(context);
		}
		return instance;
	}

	public SecureStore getStore() {
		return store;
	}

	/**
	 * Login with the code of the credential stored under the request's key (the older app code's
	 * "quaterenLogin"): the credential's protected key (pk2), opened with the code, signs the request
	 * id. A wrong code opens another key, whose signature the server refuses. The token is
	 * "requestId:signature" (Base64). Result codes: "0" signed, "SH-ERR-1" no credential under the
	 * key, "SH-ERR-2" suspended credential.
	 */
	public LoginResult login(LoginRequest request) throws Exception {
		CredentialRecord record = store.getCredential(request.certKey);
		if (record == null || record.pk2 == null) {
			return new LoginResult("SH-ERR-1", null);
		}
		if (Boolean.TRUE.equals(record.sosp)) {
			return new LoginResult("SH-ERR-2", null);
		}
		byte[] key = MessageDigest.getInstance("SHA-256").digest((record.pk2 + ":" + request.pin).getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		byte[] signature = mac.doFinal(request.requestId.getBytes(StandardCharsets.UTF_8));
		return new LoginResult("0", request.requestId + ":" + Base64.encodeToString(signature, Base64.NO_WRAP));
	}
}
