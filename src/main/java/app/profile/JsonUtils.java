/*
 * Reads values from org.json objects without letting exceptions escape, returning a fallback when
 * a key is missing, a value has the wrong type or the object is null.
 */
package app.profile;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    public static String getStringOrDefault(JSONObject jsonObject, String key, String defValue) {
        String out = defValue;
        try {
            // A missing key throws JSONException and a null jsonObject throws
            // NullPointerException; both are caught and out keeps defValue, while non-string
            // values come back as text.
            out = jsonObject.getString(key);
            if (out == null) {
                out = "";
            }
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }
        return out;
    }

    public static String getStringUpperCase(JSONObject jsonObject, String key, String defValue, boolean toUppercase) {
        String out = defValue;
        try {
            // When the key is missing and defValue is null, toUpperCase throws, the catch keeps
            // out as null, and null is returned.
            out = getStringOrDefault(jsonObject, key, defValue);
            if (toUppercase) {
                out = out.toUpperCase();
            }
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }
        return out;
    }

    /**
     * Returns the enabled flag of the first services entry whose id equals serviceId; with
     * services [{"id":"a","enabled":true}], "a" gives true and "b" gives false.
     */
    public static boolean isServiceEnabled(JSONObject profile, String serviceId) {
        boolean isEnabled = false;
        if (profile != null && serviceId != null) {
            try {
                if (!"".equals(serviceId) && profile.has("services")) {
                    JSONArray services = profile.getJSONArray("services");
                    boolean foundService = false;
                    if (services != null) {
                        for (int i = 0; i < services.length() && !foundService; i++) {
                            // A non-object element, or a matching entry without a boolean enabled,
                            // throws and ends the scan with false, even if a later element would
                            // match.
                            JSONObject jsonObject = services.getJSONObject(i);
                            if (jsonObject != null && jsonObject.has("id")) {
                                if (serviceId.equals(jsonObject.getString("id"))) {
                                    isEnabled = jsonObject.getBoolean("enabled");
                                    foundService = true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }

        return isEnabled;
    }

}
