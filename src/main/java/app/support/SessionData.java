package app.support;

/**
 * Per-login data of the app-code (PIN) login. The access token itself lives in
 * AppState.getInstance().trackingData.
 */
public class SessionData {
    private static SessionData instance;

    /** True when the PIN screen was opened to unlock a locked SH3 certificate on this phone. */
    public boolean sh3Mobile;
    /** The messages JWT loaded after login. */
    public String messageJwt;
    /** Cached inbox; cleared at each login. */
    public Object inboxModel;
    /** The profile has the parent-control service. */
    public boolean parentControl;

    public static synchronized SessionData getInstance() {
        if (instance == null) {
            instance = new SessionData();
        }
        return instance;
    }
}
