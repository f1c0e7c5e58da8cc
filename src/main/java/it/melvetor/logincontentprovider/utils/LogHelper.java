/*
 * Static pass-throughs to android.util.Log for debug lines and for errors with a throwable; the
 * private constructor blocks instances.
 */
package it.melvetor.logincontentprovider.utils;

import android.util.Log;

/**
 * Log lines of the login-state provider.
 */
public final class LogHelper {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    private LogHelper() {
    }
}
