package app.support;

/**
 * Analytics entry used by the login, scan and authorization screens; it forwards to
 * AnalyticsTracker. Arguments are (type, name, label) as in AppUtils.sendTrackingEvent.
 * PosteIDApplication holds it as its analytics config.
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
        AnalyticsTracker.getInstance().track(new AnalyticsTracker.TrackedEvent(label, type, name));
    }

    /** A state (screen) is updated. */
    public void trackStateUpdate(String type, String name, String label) {
        AnalyticsTracker.getInstance().track(new AnalyticsTracker.TrackedEvent(label, type, name));
    }

    /** A conversion (completed step). */
    public void trackConversion(String type, String name, String label) {
        AnalyticsTracker.getInstance().trackWithType(new AnalyticsTracker.TrackedEvent(label, type, name),
                "ConversionEvent");
    }
}
