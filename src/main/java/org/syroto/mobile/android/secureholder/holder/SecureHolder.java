package org.syroto.mobile.android.secureholder.holder;

import android.content.Context;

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
}
