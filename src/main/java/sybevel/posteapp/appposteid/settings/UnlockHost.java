package sybevel.posteapp.appposteid.settings;

/**
 * The screen that holds UnlockWithPUKFragment (UnlockWithPukAct): the fragment hands it the
 * customer-service link, the outcome of the unlock and the request to close.
 */
public interface UnlockHost {
    void showCustomerServiceDialog();

    void showUnlockResult(boolean success);

    void onCloseRequested();
}
