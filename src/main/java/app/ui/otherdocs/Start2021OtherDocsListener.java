/*
 * Dialog button listener that passes the Start2021OtherDocsActivity given at construction to its
 * static startCaptureFor method on every click, whatever button was pressed.
 */
package app.ui.otherdocs;

import android.content.DialogInterface;

import sybevel.posteapp.appposteid.mrtd.others.Start2021OtherDocsActivity;

public class Start2021OtherDocsListener implements DialogInterface.OnClickListener {

    public final Start2021OtherDocsActivity activity;

    public Start2021OtherDocsListener(Start2021OtherDocsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Start2021OtherDocsActivity.startCaptureFor(activity);
    }
}
