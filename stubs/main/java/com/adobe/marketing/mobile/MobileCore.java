// Stand-in for the Adobe Experience Platform Mobile SDK class com.adobe.marketing.mobile.MobileCore
// (not served by any registry here). Only the members the app calls; events are kept in memory
// and written to the log instead of being sent.
package com.adobe.marketing.mobile;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Differs from the Adobe SDK in that nothing leaves the process: configureWithAppID only stores
 * the id rather than fetching remote configuration, and lifecycle and track calls reach the
 * in-memory list only once start has run, while earlier ones are dropped.
 */
public class MobileCore {
    private static final String TAG = "AdobeStandIn";
    private static Application application;
    private static LoggingMode logLevel = LoggingMode.ERROR;
    private static String appId;
    private static boolean started;
    private static boolean lifecycleRunning;
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void setApplication(Application app) {
        application = app;
    }

    public static void setLogLevel(LoggingMode mode) {
        logLevel = mode;
    }

    /** Starts the SDK after the extensions are registered; the callback runs once. */
    public static void start(AdobeCallback callback) {
        if (application == null) {
            Log.e(TAG, "Context must be set before calling SDK methods");
            return;
        }
        started = true;
        if (callback != null) {
            callback.call(null);
        }
    }

    public static void configureWithAppID(String id) {
        if (application == null) {
            Log.e(TAG, "Failed to set Adobe App ID (Context must be set before calling SDK methods)");
            return;
        }
        appId = id;
    }

    public static void lifecycleStart(Map<String, String> additionalContextData) {
        if (application == null) {
            Log.e(TAG, "Failed to start lifecycle session (Context must be set before calling SDK methods)");
            return;
        }
        lifecycleRunning = true;
        record("lifecycleStart", null, additionalContextData);
    }

    public static void lifecyclePause() {
        if (application == null) {
            Log.e(TAG, "Failed to pause lifecycle session (Context must be set before calling SDK methods)");
            return;
        }
        lifecycleRunning = false;
        record("lifecyclePause", null, null);
    }

    public static void trackState(String state, Map<String, String> contextData) {
        record("state", state, contextData);
    }

    public static void trackAction(String action, Map<String, String> contextData) {
        record("action", action, contextData);
    }

    private static void record(String kind, String name, Map<String, String> data) {
        if (!started) return;
        String line = kind + (name != null ? ":" + name : "") + (data != null ? " " + data : "");
        events.add(line);
        if (logLevel == LoggingMode.DEBUG || logLevel == LoggingMode.VERBOSE) {
            Log.d(TAG, line);
        }
    }

    /** What the stand-in received (for tests). */
    public static List<String> recordedEvents() {
        return new ArrayList<>(events);
    }
}
