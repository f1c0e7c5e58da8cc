package sybevel.posteapp.appposteid.migration;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.customviews.PosteEditPassword;

import sybevel.posteapp.appposteid.R;
import app.fingerprint.FingerprintAuthCallback;
import app.fingerprint.FingerprintEventListener;
import app.fingerprint.FingerprintHelper;
import app.fingerprint.FingerprintHost;

/**
 * Variant for API 23 and up that also offers fingerprint login through FingerprintHelper. Results
 * still reach the host through InsertOldPIDCallback.
 */
public class InsertOldPIDMarshmallowFragment extends InsertOldPIDFragment implements FingerprintHost, FingerprintEventListener {

    private String marshmallowTag = InsertOldPIDMarshmallowFragment.class.getName();

    /**
     * Separate Unbinder for this class's own binding, released after the parent's in
     * onDestroyView.
     */
    protected Unbinder fingerprintUnbinder;
    @BindView(R.id.codeLoginPosteIDCodePET)
    PosteEditPassword codeLoginPosteIDCodePET;

    public InsertOldPIDMarshmallowFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The parent builds the form and its button listeners first; only then are this class's
        // views bound to the same layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        fingerprintUnbinder = ButterKnife.bind(this, view);

        try {
            // A failing fingerprint setup is caught, so the typed-code form stays usable.
            FingerprintHelper.authenticateWithFingerprint(getContext(), getChildFragmentManager(), this);
        } catch (Exception e) {
            String e1 = e.getLocalizedMessage();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        fingerprintUnbinder.unbind();
    }

    @Override
    public final boolean shouldOfferEnroll() {
        //Check with the helper if there is a fingerprint related to the entered PosteID
        return FingerprintHelper.isFingerprintEnabled(getContext());
    }

    @Override
    public final void onPinAuthenticated() {
        //Load the PosteID stored in preferences through the helper
        if (getActivity() != null) {
            // Overwrites enteredPid, which onCancelled (the OK after the finger) later reports; while detached this
            // is skipped and enteredPid is left as it was.
            enteredPid = FingerprintHelper.pinKeyGenerator.decrypt(getActivity().getSharedPreferences("fp_preferences", Context.MODE_PRIVATE).getString("posteid", ""));
        }
    }

    @Override
    public final boolean onFingerprintDeclined() {
        //Check with the helper if the device supports the fingerprint feature
        return new FingerprintAuthCallback((android.app.KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE), (android.hardware.fingerprint.FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE)).isAvailable();
    }

    @Override
    public final void onFingerprintDeleted() {
        // Cancelling the fingerprint prompt is treated as a logout request.
        final InsertOldPIDCallback callback = (InsertOldPIDCallback) getActivity();
        callback.onLogoutRequested();
    }

    @Override
    public final void onCancelled() {
        final InsertOldPIDCallback callback = (InsertOldPIDCallback) getActivity();
        // Reports enteredPid, whether it was typed or set by onPinAuthenticated.
        callback.onPidConfirmed(enteredPid);
    }

    @Override
    public final void onPinRequested() {
    }

    @Override
    public final void onFingerprintUnavailable() {
    }

    @Override
    public final void onFingerprintEnabled() {
        final InsertOldPIDCallback callback = (InsertOldPIDCallback) getActivity();
        // The host replaces this form with the plain one, without fingerprint.
        callback.onUseFallback();
    }
}
