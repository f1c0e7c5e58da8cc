/*
 * Maps each of the two authentication modes to a string value and finds a mode from a string,
 * ignoring case.
 */
package app.authmodel;

public enum AuthMode {
    LOGIN("login"), UNDERAGE("parent-authz");

    public String value;

    private AuthMode(String value) {

        this.value = value;
    }

    public static AuthMode fromValue(String value) {
        AuthMode output = null;

        // Null, empty or unmatched input returns null. The loop never stops early, so if several
        // constants matched, the last one would win.
        if (value != null && !"".equals(value)) {
            for (AuthMode mode : AuthMode.values()) {
                if (mode.value.equalsIgnoreCase(value)) {
                    output = mode;
                }
            }
        }

        return output;
    }
}
