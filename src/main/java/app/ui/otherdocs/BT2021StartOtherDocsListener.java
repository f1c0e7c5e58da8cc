/*
 * Dialog button listener that passes the BT2021StartOtherDocsActivity given at construction to its
 * static launchFrameShot method on every click, whatever button was pressed.
 */
package app.ui.otherdocs;

import android.content.DialogInterface;

import sybevel.posteapp.appposteid.mrtd.others.BT2021StartOtherDocsActivity;

public class BT2021StartOtherDocsListener implements DialogInterface.OnClickListener {

    public final BT2021StartOtherDocsActivity activity;

    public BT2021StartOtherDocsListener(BT2021StartOtherDocsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BT2021StartOtherDocsActivity.launchFrameShot(activity);
    }
}
