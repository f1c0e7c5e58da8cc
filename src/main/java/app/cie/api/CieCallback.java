package app.cie.api;

import app.cie.model.CieCard;

/**
 * What CieReadingThread asks of its host while it reads a CIE chip, and where it hands the result.
 */
public interface CieCallback {

    /**
     * True when the card's authentication certificate is to be read after the PIN is verified.
     */
    boolean isError();

    /**
     * Hex of the data (a DigestInfo) the card signs after the PIN is verified; null or empty signs
     * nothing.
     */
    String getErrorCode();

    /** The card PIN, as typed. */
    String getPin();

    /** Called once at the end of the read, on the reading thread; the card is null if it never started. */
    void onCardRead(CieCard cieCard);
}
