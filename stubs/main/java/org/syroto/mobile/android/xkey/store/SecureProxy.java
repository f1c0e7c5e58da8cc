// Stand-in for the XKey SDK's SecureProxy (org.syroto.mobile.android.xkey.store), which looks up a
// device registration shared by another app of the same maker. No such app is installed on the
// device the app runs on here, so no shared registration is found.
package org.syroto.mobile.android.xkey.store;

import android.app.Activity;

import app.config.KeyPair2;

public class SecureProxy {

    public final Activity activity;

    public SecureProxy(Activity activity) {
        this.activity = activity;
    }

    /**
     * The shared registration (publicKey = unique device id, privateKey = build serial), or null
     * when no other app of the maker holds one.
     */
    public KeyPair2 findRegistration() {
        return null;
    }
}
