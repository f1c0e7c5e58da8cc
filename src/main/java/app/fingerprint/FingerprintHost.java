package app.fingerprint;

public interface FingerprintHost {
    /**
     * Asked after a successful enroll scan; true enables fingerprint, false reports a decline.
     */
    boolean shouldOfferEnroll();

    /**
     * fingerprint enroll rifiutato
     */
    boolean onFingerprintDeclined();

    /**
     * fingerprint accettato con pin
     */
    void onPinAuthenticated();
}
