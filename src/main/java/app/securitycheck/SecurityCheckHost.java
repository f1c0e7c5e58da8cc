/*
 * Navigation callbacks that the activity hosting the security check must implement.
 */
package app.securitycheck;

public interface SecurityCheckHost {
    void onConnectionVerified();
    void openActivation();
    void showSetupRequired();
    void scanQrCode();
    void generateTotp();
    void continueWithoutCheck();
    void proceedAfterSplash();
}
