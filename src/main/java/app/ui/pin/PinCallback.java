package app.ui.pin;

/**
 * The hosting activity of PinEntryFragment must implement this, because the submit click casts to
 * it.
 */
public interface PinCallback {
    /**
     * This callback is invoked when the PIN code is submitted.
     * @param pin The PIN code.
     */
    void onPinSubmitted(final String pin);
}
