/*
 * Dialog button listener that hands the BTStartOtherDocsActivity given at construction to its
 * static launchFrameShot method on every click, whatever button was pressed.
 */
package app.ui.otherdocs;

import android.content.DialogInterface;

import sybevel.posteapp.appposteid.mrtd.others.BTStartOtherDocsActivity;

public class BTStartOtherDocsListener implements DialogInterface.OnClickListener {

    public final BTStartOtherDocsActivity activity;

    public BTStartOtherDocsListener(BTStartOtherDocsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BTStartOtherDocsActivity.launchFrameShot(activity);
    }
}
