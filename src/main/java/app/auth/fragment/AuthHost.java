package app.auth.fragment;

/**
 * Implemented by the activity hosting the authorization fragments.
 */
public interface AuthHost {
    public void onPinRequired();

    /**
     * exit is true when FingerprintAuthFragment submits and false when V4PinWatcher submits.
     */
    public void onPinSubmit(String pin, boolean exit);

    /**
     * In caso di errore
     */
    public void onError(boolean showLogout, String code, String ticketID);

    public void onPinAccepted(String pin);

    public void onAuthorized();

    public void onCancelled();

}
