/*
 * Adds fingerprint login on top of the PIN login fragment. onCreateView starts fingerprint
 * authentication through FingerprintHelper. onPinAuthenticated loads the decrypted stored code
 * into pin, and onCancelled starts requestChallenge(true), so the signature is sent with the
 * FINGER authzTool. After a successful login, notifyListener may show an enrollment prompt before
 * the base completion callback runs. A wrong code additionally resets the stored fingerprint key
 * in sh3Mobile mode and asks the host for a PIN retry.
 */
package sybevel.posteapp.appposteid.loginposteidcode;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import common.util.text.log.AppLog;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.PinEntryEditText;

import app.fingerprint.FingerprintHelper;
import app.fingerprint.FingerprintHost;
import app.support.AppUtils;
import app.support.SessionData;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.fingerprint.PinKeyGenerator;

public class LoginPosteIdCodeMarshmallowFragment extends LoginPosteIdCodeFragment implements FingerprintHost, app.fingerprint.FingerprintEventListener {

    public static final String MARSHMALLOW_TAG = LoginPosteIdCodeMarshmallowFragment.class.getSimpleName();

    public CustomTextView titleloginPosteIDCodeTV;

    public PinEntryEditText codeLoginPosteIDCodePET;

    @Override
    public void onPinAuthenticated() {
        if(getActivity() != null){
            // Decrypts the value stored under "posteid", or "" if absent, with the shared
            // pinKeyGenerator. When detached, pin keeps its earlier value.
            pin = FingerprintHelper.pinKeyGenerator.decrypt(getActivity().getSharedPreferences("fp_preferences", Context.MODE_PRIVATE).getString("posteid", ""));
        }
    }

    @Override
    public void onFingerprintEnabled() {
        LoginPosteIdCodeFragment.FragmentListener fragmentListener = LoginPosteIdCodeMarshmallowFragment.this.listener;
        if (fragmentListener != null) {
            fragmentListener.onPinRetry();
        }
    }

    @Override
    public void onCancelled() {
        // Any exception from requestChallenge, such as one from a detached activity, is swallowed
        // without a dialog.
        try {
            requestChallenge(true);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public boolean shouldOfferEnroll() {
        // Offering enrollment depends on whether the current pin could be encrypted for storage.
        return FingerprintHelper.pinKeyGenerator.encrypt(pin);
    }

    @Override
    public void onPinRequested() {
        // Calls the base version, not this class's override, so completion does not loop back into
        // the enrollment check.
        super.notifyListener();
    }

    @Override
    public void onFingerprintDeleted() {
        super.notifyListener();
    }

    @Override
    public boolean onFingerprintDeclined() {
        // Declining enrollment removes the key, and the result of that deletion is returned.
        return FingerprintHelper.pinKeyGenerator.deleteKey();
    }

    @Override
    public void onFingerprintUnavailable() {
        super.notifyListener();
    }

    /**
     * Shows the enrollment prompt when FingerprintHelper asks for it, and completes immediately
     * otherwise. On an exception it hides the spinner and completes anyway, so the login is not
     * left hanging.
     */
    @Override
    public void notifyListener() {
        try {
            if (FingerprintHelper.shouldShowEnrollPrompt(getContext())) {
                AppUtils.sendTrackingEvent(getString(2131755030), getString(2131755031), getString(2131755284));
                FingerprintHelper.startFingerprintEnroll(getContext(), getChildFragmentManager(), this);
            } else {
                AppUtils.sendTrackingEvent(getString(2131755026), getString(2131755029), getString(2131755284));
                super.notifyListener();
            }

        } catch (Exception e) {
            ((BaseAct) getActivity()).showProgress(false);
            super.notifyListener();
            AppLog.logException(e, AppLog.makeTag(""));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Binds again for this subclass, replacing the unbinder stored by the base onCreateView.
        unbinder = ButterKnife.bind(LoginPosteIdCodeMarshmallowFragment.this, rootView);

        try {
            FingerprintHelper.authenticateWithFingerprint(getContext(), getChildFragmentManager(), this);

            AppUtils.sendTrackingEvent(getString(2131755026), getString(2131755029), getString(2131755284));
        } catch (Exception e) {
            AppLog.logException(e, AppLog.makeTag(""));
        }

        return rootView;
    }

    @Override
    public void showErrorDialog(int errorCode, LoginPosteIdCodeFragment.ErrorType errorType) {
        // The fingerprint reset happens only in sh3Mobile mode, but every wrong code triggers
        // onPinRetry. The base class then still shows its dialog.
        if (errorType == ErrorType.POSTEID_CODE_WRONG) {
            if (SessionData.getInstance().sh3Mobile) {
                FingerprintHelper.disableFingerprintKeepEnroll(getContext());
                PinKeyGenerator.deleteStoredKey(getActivity());
            }

            LoginPosteIdCodeFragment.FragmentListener fragmentListener = LoginPosteIdCodeMarshmallowFragment.this.listener;
            if (fragmentListener != null) {
                fragmentListener.onPinRetry();
            }
        }
        super.showErrorDialog(errorCode, errorType);
    }
}
