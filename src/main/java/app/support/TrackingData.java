package app.support;

/**
 * The login session held in AppState.trackingData: the access token, how long it lives and when
 * it was received. Every screen that sends the token reads it from here.
 */
public class TrackingData {
    /** The access token sent as "Bearer " + accessToken. */
    public String accessToken;
    /** Lifetime of the token in seconds (0 when the server gave none). */
    public long expiresIn;
    /** System.currentTimeMillis() when the token arrived. */
    public long creationTime;
}
