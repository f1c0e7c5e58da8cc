package app.ui.settings;

/**
 * Interface used to notify all actions related to Fingerprint setting screen operations
 */
public interface FingerprintListener {
    void onFingerprintAction(FingerprintAction action);
    /**
     * The PIN arrives together with the action it confirms.
     */
    void onPinConfirmed(char[] pin, FingerprintAction action);
    void onBackPressed2();
    /**
     * Show and hide are separate calls, so each show needs a matching hide.
     */
    void showProgress();
    void hideProgress();
}
