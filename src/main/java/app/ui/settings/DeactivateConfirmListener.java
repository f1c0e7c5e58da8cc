/*
 * Handles the negative button of the OTP retry dialog. It clears the shared cookie store and then
 * asks the hosting deactivation activity to exit the flow.
 */
package app.ui.settings;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.network.SharedCookieJar;

import sybevel.posteapp.appposteid.settings.DeactivateSH3ByOTPAct;

/**
 * On confirm deactivation
 */
public class DeactivateConfirmListener implements DialogInterface.OnClickListener {

    public final OtpFragment fragment;

    public DeactivateConfirmListener(OtpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        SharedCookieJar.getInstance().clear();
        // A detached fragment returns null here, so exit is skipped, but the cookies are cleared
        // either way. The cast throws ClassCastException if the host is not a
        // DeactivateSH3ByOTPAct.
        FragmentActivity act = fragment.getActivity();
        if (act != null) {
            DeactivateSH3ByOTPAct deactivatePidAct = (DeactivateSH3ByOTPAct) act;
            deactivatePidAct.exitDeactivation();
        }
    }
}
