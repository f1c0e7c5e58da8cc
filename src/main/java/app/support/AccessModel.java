package app.support;

/**
 * The access token of the app-code (PIN) login. It is a TrackingData and is stored in
 * AppState.getInstance().trackingData, where the home and profile screens read it.
 */
public class AccessModel extends TrackingData {
}
