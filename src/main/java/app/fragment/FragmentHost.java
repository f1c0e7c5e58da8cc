package app.fragment;

/**
 * The activity hosting PasswordFragment and OtpFragment must implement this, since both cast
 * getActivity() to it.
 */
public interface FragmentHost {
    // metodo chiamato sull'host parent per confermare la password
    void onPasswordConfirmed(String password);
    void onRetryRequested();
    /**
     * Called when the OTP screen's alternative link is tapped.
     */
    void onResendRequested();
    // metodo chiamato sull'host parent per tornare indietro
    void onBackRequested();
    // metodo chiamato sull'host parent quando il login è andato a buon fine
    void onLoginSuccess();
}
