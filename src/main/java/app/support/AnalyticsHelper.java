package app.support;

/**
 * Analytics entry used by the login, scan and authorization screens; it forwards to
 * AnalyticsTracker. Arguments are (type, name, label) as in AppUtils.sendTrackingEvent.
 */
public class AnalyticsHelper {
    private static AnalyticsHelper instance;

    public static synchronized AnalyticsHelper getInstance() {
        if (instance == null) {
            instance = new AnalyticsHelper();
        }
        return instance;
    }

    /** A state (screen) is shown. */
    public void trackStateSet(String type, String name, String label) {
        AppUtils.sendTrackingEvent(type, name, label);
    }

    /** A state (screen) is updated. */
    public void trackStateUpdate(String type, String name, String label) {
        AppUtils.sendTrackingEvent(type, name, label);
    }

    /** A conversion (completed step). */
    public void trackConversion(String type, String name, String label) {
        AppUtils.sendConversionEvent(type, name, label);
    }
}
