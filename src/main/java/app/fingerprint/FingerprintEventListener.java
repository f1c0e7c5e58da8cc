/*
 * Outcomes the fingerprint flow reports back to the screen that started it.
 */
package app.fingerprint;

public interface FingerprintEventListener {

    void onFingerprintEnabled();

    void onCancelled();

    void onPinRequested();

    void onFingerprintDeleted();

    void onFingerprintUnavailable();
}
