package app.ui.settings;

/**
 * Available actions related to finger option
 */
public enum FingerprintAction {
    /**
     * Tells FingerprintListener implementations which setting the user is changing.
     */
    ENABLE_FINGERPRINT,          /* Enable fingerprint login */
    ENABLE_FAVOURITE_DEVICE    /* Enable 'favourite device' */
}
