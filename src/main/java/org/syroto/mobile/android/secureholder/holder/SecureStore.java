/*
 * Keeps credentials as JSON strings in private SharedPreferences under "cred." plus the username,
 * alongside an "active" username and an "hstatus" boolean. Every method is synchronized on the
 * instance and writes with commit, so each write call returns whether the change reached storage.
 * Reads rebuild a CredentialRecord from the JSON, taking the username from the key rather than
 * from the stored object.
 */
package org.syroto.mobile.android.secureholder.holder;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The secure holder's credential store, one entry per username in the app's private preferences,
 * plus the active user and the holder status flag.
 */
public class SecureStore {

	public static final String PREFS = "secure_holder_store";

	private final SharedPreferences prefs;

	public SecureStore(Context context) {
		this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public synchronized CredentialRecord getCredential(String username) {
		// A null username reads as absent, the same as a missing key.
		String json = username == null ? null : prefs.getString("cred." + username, null);
		if (json == null) {
			return null;
		}
		try {
			JSONObject o = new JSONObject(json);
			CredentialRecord r = new CredentialRecord();
			r.username = username;
			r.cert = o.optString("cert", null);
			// saveCredential leaves a null cert or pk2 out of the JSON (JSONObject.put with null
			// removes the key), so it reads back as null here.
			r.pk2 = o.optString("pk2", null);
			r.sosp = o.optBoolean("sosp", false);
			return r;
		} catch (Exception e) {
			return null;
		}
	}

	public synchronized boolean saveCredential(CredentialRecord record) {
		if (record == null || record.username == null || "".equals(record.username)) {
			return false;
		}
		try {
			JSONObject o = new JSONObject();
			o.put("cert", record.cert);
			o.put("pk2", record.pk2);
			// A null sosp is saved as false.
			o.put("sosp", record.sosp != null && record.sosp);
			return prefs.edit().putString("cred." + record.username, o.toString()).commit();
		} catch (Exception e) {
			return false;
		}
	}

	public synchronized boolean removeCredential(String username) {
		if (username == null || !prefs.contains("cred." + username)) {
			return false;
		}
		SharedPreferences.Editor editor = prefs.edit().remove("cred." + username);
		// Removing the active user's credential also clears the active mark, in the same commit.
		if (username.equals(prefs.getString("active", null))) {
			editor.remove("active");
		}
		return editor.commit();
	}

	/** Makes a stored user the active one. */
	public synchronized boolean activateUser(String username) {
		// Only a user with a stored credential can be made active.
		if (username == null || !prefs.contains("cred." + username)) {
			return false;
		}
		return prefs.edit().putString("active", username).commit();
	}

	public synchronized boolean deactivateAll() {
		return prefs.edit().remove("active").commit();
	}

	/** The active user, or null. */
	public synchronized String getActiveUser() {
		return prefs.getString("active", null);
	}

	public synchronized boolean setHStatus(boolean status) {
		return prefs.edit().putBoolean("hstatus", status).commit();
	}

	public synchronized boolean getHStatus() {
		return prefs.getBoolean("hstatus", false);
	}
}
