/*
 * Click handler for the fragment's content layout: each tap first sends a QR code tracking event
 * and then forwards the click to the host through loginListener.onQrCodeClicked.
 */
package app.commercial;

import android.view.View;

import app.support.AppUtils;

import sybevel.posteapp.appposteid.R;

public class ConfirmClickListener implements View.OnClickListener {

    private final CommercialFragment fragment;

    public ConfirmClickListener(CommercialFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        AppUtils.sendTrackingEvent(fragment.getString(R.string.ga_qrcode_category),
                fragment.getString(R.string.ga_qrcode_action), fragment.getString(R.string.ga_screen_qrcode_enroll));

        fragment.loginListener.onQrCodeClicked();
    }
}
