package app.cie.nfc;

import android.util.Log;

/**
 * Debug log of the CIE reader.
 */
public final class DebugLog {

    public static final String TAG = "CieReader";

    private DebugLog() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
