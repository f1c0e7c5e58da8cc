/*
 * Click handler for the settings fingerprint switch. Both branches first call
 * FingerprintHelper.disableFingerprintKeepEnroll. When the switch reads unchecked, it then tells
 * the host activity, as a FingerprintListener, to run ENABLE_FINGERPRINT. When it reads checked,
 * it instead deletes the key stored by PinKeyGenerator. In both cases the switch is finally set to
 * the opposite of the state it reads at that point.
 */
package app.ui.settings;

import android.view.View;

import app.fingerprint.FingerprintHelper;

import sybevel.posteapp.appposteid.fingerprint.PinKeyGenerator;
import sybevel.posteapp.appposteid.settings.SettingsMarshMallowSH3Fragment;

/**
 * Listener for enable/disable fingerprint
 */
public class FingerprintSwitchListener implements View.OnClickListener {

    public final SettingsMarshMallowSH3Fragment fragment;

    public FingerprintSwitchListener(SettingsMarshMallowSH3Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if(!fragment.switchFingerprint.isChecked()) {
            FingerprintHelper.disableFingerprintKeepEnroll(fragment.getContext());
            ((FingerprintListener)fragment.getActivity()).onFingerprintAction(FingerprintAction.ENABLE_FINGERPRINT);
        } else {
            FingerprintHelper.disableFingerprintKeepEnroll(fragment.getContext());
            PinKeyGenerator.deleteStoredKey(fragment.getActivity());
        }
        fragment.setFingerprintSwitchChecked(!fragment.switchFingerprint.isChecked());
    }
}
