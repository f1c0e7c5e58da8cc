/*
 * Drives a fingerprint dialog through three modes. It starts in FINGERPRINT_ASK_ENABLE, showing
 * the enroll layout; enableFingerPrintClick switches to FINGERPRINT_ENROLL and starts listening
 * with cryptoObject, while FINGERPRINT_PIN shows the same authentication layout. The cancel and OK
 * handlers report to listener, and on cancel in enroll mode to the parent fragment, according to
 * the current mode, then dismiss. Listening stops in onPause and restarts in onResume for the two
 * authenticating modes, so mode and cryptoObject must be set before the dialog is shown.
 */
package sybevel.posteapp.appposteid.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.fingerprint.FingerprintAuthCallback;
import app.fingerprint.FingerprintEventListener;
import app.fingerprint.FingerprintHost;
import common.util.text.log.AppLog;

public class FingerprintAuthenticationDialogFragment extends AppCompatDialogFragment implements FingerprintAuthCallback.FingerprintCallback  {

    public static final String TAG = FingerprintAuthenticationDialogFragment.class.getSimpleName();


    /**
     * The view fields are filled by ButterKnife.bind in onCreateView, so they can be used only
     * after it.
     */
    public RelativeLayout fingerprintContainer;

    public Button enableFingerprintBtn;

    public ImageView fingerprintIcon;

    // dialog layout
    public RelativeLayout fingerprintEnrollRL;
    public RelativeLayout fingerprintUserAuthRL;

    public TextView fingerprintUserAuthTV;
    public Button fingerprintUserAuthCancelBtn;
    public Button fingerprintUserAuthOkBtn;

    public Unbinder unbinder;

    public FingerprintAuthCallback fingerprintHelper;

    public FingerprintEventListener listener;

    /**
     * Handed to fingerprintHelper.startListening. It must be set before the dialog enters an
     * authenticating mode.
     */
    public FingerprintManager.CryptoObject cryptoObject;

    public enum FingerprintMode {
        FINGERPRINT_ASK_ENABLE,
        FINGERPRINT_ENROLL,
        FINGERPRINT_PIN
    }

    public FingerprintMode mode = FingerprintMode.FINGERPRINT_ASK_ENABLE;



    public void enableFingerPrintClick(){
        mode = FingerprintMode.FINGERPRINT_ENROLL;
        updateViewForMode();
        // prepare fingerprint
        fingerprintHelper.startListening(cryptoObject);
    }

    /**
     * In FINGERPRINT_ENROLL the parent fragment must implement FingerprintHost, because it is cast
     * without a check and told the fingerprint was declined; listener then gets
     * onFingerprintDeleted. In FINGERPRINT_PIN listener gets onFingerprintEnabled. Any other mode
     * only dismisses.
     */
    public void dismissFingerprintCancelClick(){
        if (FingerprintMode.FINGERPRINT_ENROLL == mode) {
            ((FingerprintHost)this.getParentFragment()).onFingerprintDeclined();

            if (listener != null) {
                listener.onFingerprintDeleted();
            }
        }


        if (FingerprintMode.FINGERPRINT_PIN == mode) {

            if (listener != null) {
                listener.onFingerprintEnabled();
            }
        }
        // dismiss
        try {
            // dismiss can throw, for example once the fragment state is saved. The failure is
            // logged so the click handler does not crash.
            this.dismiss();
        } catch (Exception e) {
            AppLog.log(e, AppLog.message(""));
        }

    }

    /**
     * Mirrors the cancel handler with other callbacks: FINGERPRINT_ENROLL calls
     * listener.onPinRequested and FINGERPRINT_PIN calls listener.onCancelled. The dialog is
     * dismissed in every mode.
     */
    public void dismissFingerprintOKClick(){
        if (FingerprintMode.FINGERPRINT_ENROLL == mode) {
            if (listener != null) {
                listener.onPinRequested();
            }
        }

        if (FingerprintMode.FINGERPRINT_PIN == mode) {

            if (listener != null) {
                listener.onCancelled();
            }
        }
        // dismiss
        try {
            this.dismiss();
        } catch (Exception e) {
            AppLog.log(e, AppLog.message(""));
        }
    }

    /**
     * Needs the bound views, so it can run only after onCreateView. ENROLL and PIN produce the
     * same view.
     */
    public final void updateViewForMode() {
        switch (this.mode) {
            case FINGERPRINT_ASK_ENABLE:
                fingerprintEnrollRL.setVisibility(View.VISIBLE);
                fingerprintUserAuthRL.setVisibility(View.GONE);
                fingerprintUserAuthTV.setText(2131755504);
                break;
            case FINGERPRINT_ENROLL:
                // authenticate user
                fingerprintEnrollRL.setVisibility(View.GONE);
                fingerprintUserAuthRL.setVisibility(View.VISIBLE);
                fingerprintUserAuthTV.setText(2131755508);

                break;
            case FINGERPRINT_PIN:
                // authenticate user
                fingerprintEnrollRL.setVisibility(View.GONE);
                fingerprintUserAuthRL.setVisibility(View.VISIBLE);
                fingerprintUserAuthTV.setText(2131755508);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(2131492939, container, false);
        unbinder = ButterKnife.bind(this, view);


        KeyguardManager keyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintHelper = new FingerprintAuthCallback(
                keyguardManager,
                (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE),
                fingerprintIcon,
                fingerprintUserAuthTV,
                this);
        updateViewForMode();

        // Dismisses at once when the helper reports fingerprint authentication unavailable; the
        // view is still returned.
        if (!this.fingerprintHelper.isAvailable()) this.dismiss();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.fingerprintHelper.cancelAuthentication();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the authenticating modes listen, matching the cancel in onPause, so the sensor is
        // not held while the dialog is hidden.
        if (this.mode == FingerprintMode.FINGERPRINT_ENROLL || this.mode == FingerprintMode.FINGERPRINT_PIN) {
            this.fingerprintHelper.startListening(this.cryptoObject);
        }

    }

    public void reset() {
    }


}
