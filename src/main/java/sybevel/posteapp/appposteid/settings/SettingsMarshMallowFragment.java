/*
 * Settings screen for devices with the platform fingerprint API, adding a fingerprint row and
 * switch to the parent settings fragment. On each resume it checks fingerprint support and
 * readiness to decide whether the row shows, whether the switch is usable, and whether a stored
 * key must be dropped. A PID key passed in the arguments triggers the fingerprint dialog.
 * verifyPidKey later stores that key as the PIN and enables fingerprint. The fingerprint callbacks
 * then keep the switch, the enabled flag and the host activity in step. Enabling always goes
 * through the host's ENABLE_FINGERPRINT action, while disabling also deletes the PIN key.
 */
package sybevel.posteapp.appposteid.settings;

import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.authorize.AuthorizationHost;
import sybevel.posteapp.appposteid.fingerprint.FingerprintAuthListener;
import sybevel.posteapp.appposteid.fingerprint.FingerprintAvailability;
import sybevel.posteapp.appposteid.fingerprint.FingerprintHelper;
import sybevel.posteapp.appposteid.fingerprint.FingerprintStateListener;
import sybevel.posteapp.appposteid.fingerprint.PinKeyGenerator;
import sybevel.posteapp.appposteid.utils.AnalyticsTracker;

public class SettingsMarshMallowFragment extends SettingsFragment implements FingerprintAuthListener, FingerprintStateListener {
    @BindView(R.id.setTitleAccEAuLL)
    LinearLayout setTitleAccEAuLL;
    @BindView(R.id.setTitleAccEAuTV)
    TextView setTitleAccEAuTV;
    @BindView(R.id.switch_fingerprint)
    Switch switchFingerprint;
    /**
     * Holds the class name; nothing in the shown methods reads it.
     */
    private String tag = SettingsMarshMallowFragment.class.getName();
    /**
     * Key taken from the "PID_KEY" argument; a non-null, non-empty value makes onResume show the
     * fingerprint dialog, and verifyPidKey consumes it once.
     */
    private char[] pidKey;

    @Override
    public final void onFingerprintHelp() {
    }

    @Override
    public final void onFingerprintStarted() {
    }

    @Override
    public final void onFingerprintStopped() {
    }

    @Override
    public final void onFingerprintReset() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent call must run first, since the view returned below is the parent's rootView
        // field.
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.pidKey = args.getCharArray("PID_KEY");
        } else {
            this.pidKey = null;
        }
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // "keyguard" and "fingerprint" are the platform service names for KeyguardManager and
        // FingerprintManager; both are needed to judge availability.
        KeyguardManager keyguardManager = (KeyguardManager) getContext().getSystemService("keyguard");
        try {
            FingerprintManager fingerprintManager = (FingerprintManager) getContext().getSystemService("fingerprint");
            FingerprintAvailability fingerprintAvailability = new FingerprintAvailability(keyguardManager, fingerprintManager);
            // Supported hardware shows the row (visibility 0 is VISIBLE); the switch reflects the
            // stored enabled flag, and readiness then decides whether it can be toggled.
            if (fingerprintAvailability.isSupported()) {
                this.setTitleAccEAuTV.setVisibility(0);
                this.setTitleAccEAuLL.setVisibility(0);
                updateFingerprintSwitch(FingerprintHelper.isFingerprintEnabled(getContext()));
                if (fingerprintAvailability.isReady()) {
                    this.switchFingerprint.setEnabled(true);
                    this.setTitleAccEAuTV.setVisibility(0);
                    this.setTitleAccEAuLL.setVisibility(0);
                    this.setTitleAccEAuLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // Tapping the row acts on the switch's current state: checked means
                            // turn off and delete the key, unchecked means open the enable flow;
                            // the switch is then flipped without firing its listener.
                            if (SettingsMarshMallowFragment.this.switchFingerprint.isChecked()) {
                                FingerprintHelper.disableFingerprint(SettingsMarshMallowFragment.this.getContext());
                                PinKeyGenerator.deleteKey(SettingsMarshMallowFragment.this.getActivity());
                            } else {
                                FingerprintHelper.disableFingerprint(SettingsMarshMallowFragment.this.getContext());
                                ((SettingsHost) SettingsMarshMallowFragment.this.getActivity()).open(SettingsAction.ENABLE_FINGERPRINT);
                            }
                            SettingsMarshMallowFragment.this.updateFingerprintSwitch(!SettingsMarshMallowFragment.this.switchFingerprint.isChecked());
                        }
                    });
                } else {
                    // Supported but not ready (for example no screen lock or no enrolled finger)
                    // leaves the switch greyed, removes the row's tap handler and clears both the
                    // flag and the stored key, so a stale key cannot stay enabled.
                    this.switchFingerprint.setEnabled(false);
                    this.setTitleAccEAuTV.setVisibility(0);
                    this.setTitleAccEAuLL.setVisibility(0);
                    this.setTitleAccEAuLL.setOnClickListener(null);
                    FingerprintHelper.disableFingerprint(getContext());
                    PinKeyGenerator.deleteKey(getActivity());
                }
            } else {
                // Unsupported hardware hides the row completely (8 is GONE) and detaches its tap
                // handler.
                this.setTitleAccEAuTV.setVisibility(8);
                this.setTitleAccEAuLL.setVisibility(8);
                this.setTitleAccEAuLL.setOnClickListener(null);
            }
        } catch (Throwable th) {
        }
        try {
            // An absent or empty key ends onResume here, so the dialog and the analytics states
            // below fire only while a key is pending.
            if (this.pidKey == null || this.pidKey.length <= 0) {
                return;
            }
            // Any exception from the dialog or tracking is reported to the host as an
            // authorization error after its loading indicator is hidden, so the host must extend
            // BaseAct and implement AuthorizationHost.
            FingerprintHelper.showFingerprintDialog(getContext(), getChildFragmentManager(), this);
            AnalyticsTracker.trackState(getString(R.string.IMP02), getString(R.string.IMP02v));
            AnalyticsTracker.trackAdobeState(getString(R.string.IMP02), getString(R.string.IMP02v), getString(R.string.adobe_group_impostazioni));
        } catch (Exception e) {
            ((BaseAct) getActivity()).showLoading(false);
            ((AuthorizationHost) getActivity()).onAuthorizationError();
        }
    }

    // Sets the switch state without triggering the change listener
    final void updateFingerprintSwitch(boolean checked) {
        this.switchFingerprint.setOnCheckedChangeListener(null);
        this.switchFingerprint.setChecked(checked);
        // The listener goes back on after setChecked, so only user toggles run it: checking opens
        // the host's enable flow, unchecking clears the flag and deletes the key.
        this.switchFingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    FingerprintHelper.disableFingerprint(SettingsMarshMallowFragment.this.getContext());
                    ((SettingsHost) SettingsMarshMallowFragment.this.getActivity()).open(SettingsAction.ENABLE_FINGERPRINT);
                    return;
                }
                FingerprintHelper.disableFingerprint(SettingsMarshMallowFragment.this.getContext());
                PinKeyGenerator.deleteKey(SettingsMarshMallowFragment.this.getActivity());
            }
        });
    }

    @Override
    public final boolean verifyPidKey() {
        boolean b = false;
        // The key is cleared even when storePin fails, so a second call always returns false; for
        // example, a 6-char key gives one storePin call, and later calls skip it.
        if (this.pidKey != null && this.pidKey.length > 0) {
            b = FingerprintHelper.getInstance().storePin(new String(this.pidKey));
            this.pidKey = null;
            if (b) {
                FingerprintHelper.enableFingerprint(getContext());
            }
        }
        return b;
    }

    @Override
    public final boolean hasFingerprintEnrolled() {
        // Enrollment is judged by whether the helper holds a valid key, not by the enabled flag.
        return FingerprintHelper.getInstance().hasValidKey();
    }

    @Override
    public final void onFingerprintError() {
        FingerprintHelper.disableFingerprint(getContext());
        // An error turns fingerprint off and unchecks the switch silently, so no key deletion runs
        // from the listener.
        updateFingerprintSwitch(false);
    }

    @Override
    public final void onFingerprintSuccess() {
        FingerprintHelper.enableFingerprint(getContext());
        // On success the flag and switch are set before the host is told, so the host sees the
        // enabled state.
        updateFingerprintSwitch(true);
        ((SettingsHost) getActivity()).onFingerprintEnabled();
    }
}
