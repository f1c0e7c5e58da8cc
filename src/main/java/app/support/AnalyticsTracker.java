package app.support;

import com.adobe.marketing.mobile.MobileCore;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's tracking events to the analytics SDK (Adobe MobileCore). Nothing is sent until
 * PosteIDApplication has started the SDK and set enabled.
 */
public class AnalyticsTracker {
    private static AnalyticsTracker instance;

    /** Set once the analytics SDK is started. */
    public boolean enabled = false;

    /** One event: label = group, type = state/action name, name = readable value. */
    public static class TrackedEvent {
        public String label;
        public String type;
        public String name;

        public TrackedEvent(String label, String type, String name) {
            this.label = label;
            this.type = type;
            this.name = name;
        }

        Map<String, String> contextData() {
            HashMap<String, String> data = new HashMap<>();
            if (name != null) data.put("poste_app.nome", name);
            if (label != null) data.put("poste_app.gruppo", label);
            return data;
        }
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /** A screen/state view. */
    public void track(TrackedEvent event) {
        if (!enabled || event == null) return;
        MobileCore.trackState(event.type, event.contextData());
    }

    /** An action of the given kind (e.g. "ConversionEvent"). */
    public void trackWithType(TrackedEvent event, String eventType) {
        if (!enabled || event == null) return;
        Map<String, String> data = event.contextData();
        data.put("poste_app.tipo", eventType);
        MobileCore.trackAction(event.type, data);
    }

    /** An action carrying a value (e.g. a title). */
    public void trackWithValue(TrackedEvent event, String value) {
        if (!enabled || event == null) return;
        Map<String, String> data = event.contextData();
        if (value != null) data.put("poste_app.valore", value);
        MobileCore.trackAction(event.type, data);
    }
}
