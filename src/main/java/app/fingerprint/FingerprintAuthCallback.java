/*
 * Runs one fingerprint scan on behalf of the fingerprint dialog fragment. The availability checks
 * gate startListening, which creates a cancellation signal and starts system authentication with
 * this object as its callback. The framework then reports success, failure, help or error. Each
 * handler updates the shared icon and status views and, after 1600 ms, restores the prompt, resets
 * the dialog or finishes the flow through the dialog and its parent host. The static authErrored
 * flag and cancelledByUser record why a scan ended, so later delayed tasks and cancel-caused
 * errors are skipped. The handlers cast callback to the dialog fragment and use the views
 * directly, so the five-argument constructor must supply them.
 */
package app.fingerprint;

import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.fingerprint.FingerprintAuthenticationDialogFragment;

public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

    public final static String logTag = FingerprintAuthCallback.class.getSimpleName();

    /**
     * Static, so every instance shares it. startListening clears it, and a real error sets it.
     * While it is set, the delayed try-again prompt in onAuthenticationFailed is skipped.
     */
    public static volatile boolean authErrored = false;

    /**
     * Implementata dal dialog dell'impronta
     */
    public interface FingerprintCallback {
    }

    public FingerprintManager fingerprintManager = null;

    public KeyguardManager keyguardManager;

    /**
     * Non-null only while a scan is running. cancelAuthentication sets it to null, and
     * onAuthenticationFailed checks it before restoring the prompt.
     */
    public android.os.CancellationSignal cancellationSignal;

    public ImageView iconView = null;

    public TextView statusView = null;

    public FingerprintCallback callback = null;

    /**
     * Set before the signal is cancelled, so the error the framework reports for that cancel is
     * ignored. Each startListening clears it.
     */
    public boolean cancelledByUser;

    public FingerprintAuthCallback(KeyguardManager km, FingerprintManager fingerprintManager) {
        // Leaves the icon, status and callback null. That suits the availability checks only,
        // because the authentication handlers use those references without checks.
        this(km, fingerprintManager, null, null, null);
    }

    public FingerprintAuthCallback(KeyguardManager km, FingerprintManager fingerprintManager, ImageView icon, TextView status, FingerprintCallback callback) {

        this.fingerprintManager = fingerprintManager;
        this.keyguardManager = km;
        this.iconView = icon;
        this.statusView = status;
        this.callback = callback;
    }

    /* Autenticazione impronta disponibile sul device?
    *
    * @return
    * @throws SecurityException
    */
    public boolean isAvailable() throws SecurityException {
        // True only when hardware is detected, the keyguard is secure and at least one fingerprint
        // is enrolled. Hardware is checked first, so the enrollment query is skipped when hardware
        // is absent.
        return isHardwareAvailable() && isKeyguardSecureAndEnrolled();
    }

    /**
     * @return se c'è l'hardware
     */
    public boolean isHardwareAvailable() {
        // Any exception, including a missing permission, is reported as no hardware, so the caller
        // just gets false.
        try {
            return fingerprintManager.isHardwareDetected();
        } catch (SecurityException ex) {
            String line = "" + ex.getLocalizedMessage();
        } catch (Exception ex) {
            String line = "" + ex.getLocalizedMessage();
        }
        return false;
    }

    /**
     * @return true se il dispositivo è protetto e ci sono impronte registrate
     */
    public boolean isKeyguardSecureAndEnrolled() {
        boolean isavailable;
        // Only SecurityException is caught here; other exceptions reach the caller.
        try {
            isavailable = keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            e.printStackTrace();
            isavailable = false;
        }
        return isavailable;
    }

    public void cancelAuthentication() throws SecurityException {
        // When no scan is running this does nothing, so a second call in a row is a no-op.
        if (null != cancellationSignal) {

            // Must be set before cancel() so the error callback caused by the cancel is recognised
            // and ignored.
            cancelledByUser = true;
            cancellationSignal.cancel();

            try {
                fingerprintManager.authenticate(null, cancellationSignal, 0, this, null);
            } catch (Exception ex) {
                String line = "" + ex.getLocalizedMessage();
            }

            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgid, CharSequence message) {
        // Errors that follow a user cancel are dropped. Otherwise the scan is stopped, the message
        // shown and the dialog reset 1600 ms later.
        if (!cancelledByUser) {
            authErrored = true;

            // This sets cancelledByUser, so an error reported for this same cancel is not handled
            // a second time.
            cancelAuthentication();

            showMessage(message);

            final String triedaction = String.valueOf(errMsgid) + ": "
                    + message;

            /** reinizio */
            iconView.postDelayed(new Runnable() {
                public void run() {
                    ((FingerprintAuthenticationDialogFragment) callback).reset();
                }
            }, 1600);
        }
    }

    @Override
    public void onAuthenticationFailed() {

        // Shows the failure text at once. After 1600 ms the normal icon and try-again text return,
        // but only if no error occurred and the scan is still active.
        showMessage(statusView.getResources().getString(R.string.com_connect_biometric_fail));

        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!authErrored && null != cancellationSignal) {
                    iconView.setImageResource(R.drawable.com_poste_fingerprint_svg);
                    statusView.setText(statusView.getContext().getString(R.string.biometric_tryagain));
                }
            }
        }, 1600);
    }

    @Override
    public void onAuthenticationHelp(int msgId, CharSequence message) {
        // Shows the hint, then restores the prompt after 1600 ms. Unlike the failure handler, it
        // does not check authErrored or the signal.
        showMessage(message);
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                iconView.setImageResource(R.drawable.com_poste_fingerprint_svg);
                statusView.setText(statusView.getContext().getString(R.string.biometric_tryagain));
            }
        }, 1600);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Shows success at once. After 1600 ms, the dialog fragment's mode decides what follows.
        statusView.setText(statusView.getResources().getString(R.string.com_connect_bio_autenticator_success));

        iconView.setImageResource(R.drawable.com_poste_fingerprint_success_svg);
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                FingerprintAuthenticationDialogFragment myFragment = ((FingerprintAuthenticationDialogFragment) callback);

                // In PIN mode the OK button replaces Cancel, and the parent fragment, which must
                // implement FingerprintHost, is told the PIN step passed.
                if (myFragment.mode == FingerprintAuthenticationDialogFragment.FingerprintMode.FINGERPRINT_PIN) {
                    if (myFragment.fingerprintUserAuthCancelBtn != null)
                        myFragment.fingerprintUserAuthCancelBtn.setVisibility(View.GONE);
                    if (myFragment.fingerprintUserAuthOkBtn != null)
                        myFragment.fingerprintUserAuthOkBtn.setVisibility(View.VISIBLE);
                    if (myFragment.fingerprintIcon != null)
                        myFragment.fingerprintIcon.setImageResource(R.drawable.com_poste_fingerprint_success_svg);

                    ((FingerprintHost) myFragment.getParentFragment()).onPinAuthenticated();
                } else if (myFragment.mode == FingerprintAuthenticationDialogFragment.FingerprintMode.FINGERPRINT_ENROLL) {
                    if (myFragment.fingerprintUserAuthOkBtn != null)
                        myFragment.fingerprintUserAuthOkBtn.setVisibility(View.VISIBLE);
                    if (myFragment.fingerprintUserAuthCancelBtn != null)
                        myFragment.fingerprintUserAuthCancelBtn.setVisibility(View.GONE);

                    // In enroll mode, fingerprint is stored as enabled only if the host still
                    // offers enrollment; otherwise the host is told it was declined. Any other
                    // mode just dismisses.
                    if (((FingerprintHost) myFragment.getParentFragment()).shouldOfferEnroll()) {
                        FingerprintHelper.markFingerprintEnabled(myFragment.getContext());
                    } else {
                        ((FingerprintHost) myFragment.getParentFragment()).onFingerprintDeclined();
                    }
                }

                // Every mode ends by running the dialog's OK handler, and a failure there is
                // ignored.
                try {
                    myFragment.dismissFingerprintOKClick();
                } catch (Exception ex) {
                    String line = "" + ex.getLocalizedMessage();
                }
            }
        }, 1600);
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) throws SecurityException {

        // Cleared before the availability check, so an error from an earlier scan cannot suppress
        // this scan's retry prompts.
        authErrored = false;

        if (!isAvailable()) {
            return;
        }
        // Each scan gets a new signal, because a cancelled signal stays cancelled.
        cancellationSignal = new CancellationSignal();
        cancelledByUser = false;

        try {
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            // If authenticate throws, this icon update is skipped as well and the exception is
            // ignored.
            iconView.setImageResource(R.drawable.com_poste_fingerprint_svg);
        } catch (Exception ex) {
            String line = "" + ex.getLocalizedMessage();
        }
    }

    /**
     * Mostra un messaggio a video
     *
     * @param errorMsg
     */
    public final void showMessage(CharSequence errorMsg) {
        CharSequence sequence;

        // Only an empty message falls back to the generic failure text. Anything else, including
        // null, is passed to the view as given.
        if ("".equals(errorMsg)) {
            sequence = statusView.getResources().getString(R.string.com_connect_biometric_fail);
        } else {
            sequence = errorMsg;
        }

        iconView.setImageResource(R.drawable.com_poste_fingerprint_error_svg);
        statusView.setText(sequence);
    }
}
