// Stand-in for org.opencv.android.OpenCVLoader of the OpenCV Android SDK (not served by any registry).
// It hands on to the served org.openpnp:opencv package, whose jar carries the native library for Linux on x86 and Arm.
package org.opencv.android;

import nu.pattern.OpenCV;

public class OpenCVLoader {
    private static Boolean loaded;

    /** Loads the OpenCV native library once; false when it cannot be loaded on this machine. */
    public static synchronized boolean initDebug() {
        if (loaded == null) {
            try {
                OpenCV.loadLocally();
                loaded = Boolean.TRUE;
            } catch (Throwable t) {
                loaded = Boolean.FALSE;
            }
        }
        return loaded;
    }
}
