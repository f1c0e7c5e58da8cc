package app.ui.common.navigation;

import android.os.SystemClock;

/**
 * Notes when the app hands the user over to an external viewer (a browser or a PDF reader).
 */
public final class NavigationHelper {

    /** Elapsed-realtime of the last hand-over to an external link, 0 if none. */
    public static volatile long lastExternalLink;

    private NavigationHelper() {
    }

    public static void beforeExternalLink() {
        lastExternalLink = SystemClock.elapsedRealtime();
    }
}
