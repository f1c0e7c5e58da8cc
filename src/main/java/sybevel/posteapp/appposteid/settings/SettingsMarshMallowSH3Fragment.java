/*
 * Runs the fingerprint login switch on the settings screen, on top of the base settings layout.
 * onResume checks hardware and lock-screen state, shows or hides the row and syncs the switch with
 * FingerprintHelper's stored flag. Turning the switch on asks the activity for a PIN. Once the PIN
 * is verified, the activity recreates this fragment with the PIN under "PID_KEY", onResume starts
 * enrollment, and FingerprintHelper calls back into the listener methods here.
 */
package sybevel.posteapp.appposteid.settings;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.fingerprint.FingerprintAuthCallback;
import app.fingerprint.FingerprintEventListener;
import app.fingerprint.FingerprintHelper;
import app.fingerprint.FingerprintHost;
import app.ui.settings.FingerprintAction;
import app.ui.settings.FingerprintListener;
import app.ui.settings.FingerprintSwitchListener;
import app.support.AppUtils;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.fingerprint.PinKeyGenerator;

public class SettingsMarshMallowSH3Fragment extends SettingsSH3Fragment implements FingerprintHost, FingerprintEventListener {

    public String logTag2 = SettingsMarshMallowSH3Fragment.class.getName();

    public TextView setTitleAccEAuTV;

    public Switch switchFingerprint;

    public LinearLayout setTitleAccEAuLL;

    /**
     * PIN characters read from the "PID_KEY" argument in onCreateView; null or empty means no
     * enrollment is started.
     */
    public char[] pidKey;


    public final void setFingerprintSwitchChecked(boolean fpFlag) {

        // Detaching the listener first keeps this programmatic change from running the branches
        // below, which would open the PIN screen or delete the stored key.
        switchFingerprint.setOnCheckedChangeListener(null);

        switchFingerprint.setChecked(fpFlag);

        switchFingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Both branches clear the enabled flag. The on branch leaves setting it again to
                // the enrollment callbacks, and the off branch also deletes the stored key.
                if (isChecked) {
                    FingerprintHelper.disableFingerprintKeepEnroll(getContext());

                    ((FingerprintListener) getActivity()).onFingerprintAction(FingerprintAction.ENABLE_FINGERPRINT);
                } else {
                    FingerprintHelper.disableFingerprintKeepEnroll(getContext());
                    PinKeyGenerator.deleteStoredKey(getActivity());
                }
            }
        });
    }

    @Override
    public boolean shouldOfferEnroll() {
        // Returns whether encrypting the PIN through pinKeyGenerator worked; with no PIN it
        // returns false and changes nothing.
        boolean encrytpSuccessFp = false;

        if (pidKey != null && pidKey.length > 0) {

            encrytpSuccessFp = FingerprintHelper.pinKeyGenerator.encrypt(new String(pidKey));

            // The PIN is dropped from the field and the arguments whatever the result, so a later
            // onCreateView or onResume cannot start a second enrollment with it.
            pidKey = null;
            if (getArguments() != null) {
                getArguments().remove("PID_KEY");
            }

            if (encrytpSuccessFp) {
                FingerprintHelper.markFingerprintEnabled(getContext());
            }
        }

        return encrytpSuccessFp;
    }

    /**
     * Marks fingerprint enabled and ticks the switch without firing its listener, then has the
     * activity replace this fragment with a fresh one that has no PIN argument.
     */
    @Override
    public void onPinRequested() {
        FingerprintHelper.markFingerprintEnabled(getContext());

        setFingerprintSwitchChecked(true);
        ((FingerprintListener) getActivity()).onBackPressed2();


    }

    /**
     * Unticks the switch silently so that the off branch, which deletes the stored key, does not
     * run.
     */
    @Override
    public void onFingerprintDeleted() {
        FingerprintHelper.disableFingerprintKeepEnroll(getContext());
        setFingerprintSwitchChecked(false);
    }

    @Override
    public boolean onFingerprintDeclined() {
        return FingerprintHelper.pinKeyGenerator.deleteKey();
    }

    @Override
    public void onPinAuthenticated() {

    }

    @Override
    public void onFingerprintEnabled() {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onFingerprintUnavailable() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (getArguments() != null) {
            // showSettingsWithPid supplies "PID_KEY"; the fragment built by onBackPressed2 has no
            // arguments, so pidKey stays null.
            pidKey = getArguments().getCharArray("PID_KEY");
        } else {
            pidKey = null;
        }


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //controllo validità accesso con impronta
        KeyguardManager mKeyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);

        try {

            FingerprintAuthCallback fpAuthCb = new FingerprintAuthCallback(mKeyguardManager, (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE));


            if (fpAuthCb.isHardwareAvailable()) {

                setTitleAccEAuTV.setVisibility(View.VISIBLE);
                setTitleAccEAuLL.setVisibility(View.VISIBLE);


                //check fingerprint
                setFingerprintSwitchChecked(FingerprintHelper.isFingerprintEnabled(getContext()));

                if (fpAuthCb.isKeyguardSecureAndEnrolled()) {

                    switchFingerprint.setEnabled(true);
                    setTitleAccEAuTV.setVisibility(View.VISIBLE);
                    setTitleAccEAuLL.setVisibility(View.VISIBLE);
                    setTitleAccEAuLL.setOnClickListener(new FingerprintSwitchListener(this));

                } else {

                    // Without a secure lock screen and enrolled fingerprints, the switch is
                    // disabled, the row's click handler is removed, and the flag and stored key
                    // are cleared, so fingerprint stays off.
                    switchFingerprint.setEnabled(false);
                    setTitleAccEAuTV.setVisibility(View.VISIBLE);
                    setTitleAccEAuLL.setVisibility(View.VISIBLE);
                    setTitleAccEAuLL.setOnClickListener(null);
                    FingerprintHelper.disableFingerprintKeepEnroll(getContext());
                    PinKeyGenerator.deleteStoredKey(getActivity());

                }
            } else {

                setTitleAccEAuTV.setVisibility(View.GONE);
                setTitleAccEAuLL.setVisibility(View.GONE);
                setTitleAccEAuLL.setOnClickListener(null);
            }


        } catch (Throwable e) {
            // Failures in these checks, including from the system services, are only logged; the
            // views keep their previous state.
            e.printStackTrace();
        }

        //abilito la registrazione delle impronte solo se arrivo qui dalla pagina digitazione pid
        //che ha salvato il pid nel chiamante
        try {
            // Enrollment starts only while a PIN is held, and shouldOfferEnroll clears it. If
            // starting throws, progress is hidden and the error dialog is shown, which needs
            // SettingsSH3Act as the host.
            if (pidKey != null && pidKey.length > 0) {

                FingerprintHelper.startFingerprintEnroll(getContext(), getChildFragmentManager(), this);


                AppUtils.sendAnalyticsEvent(getString(R.string.event_category_enroll), getString(R.string.setlabauth_c), getString(R.string.popup_name_noaction));

            }
        } catch (Exception e) {
            ((BaseAct) getActivity()).showProgress(false);
            ((SettingsSH3Act) getActivity()).showErrorDialog();
            e.printStackTrace();
        }


    }

}
