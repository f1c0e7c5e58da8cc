/*
 * Dialog button listener that hands the StartOtherDocsActivity given at construction to its static
 * launchFrameShotFor method on every click, whatever button was pressed.
 */
package app.ui.otherdocs;

import android.content.DialogInterface;

import sybevel.posteapp.appposteid.mrtd.others.StartOtherDocsActivity;

public class StartOtherDocsListener implements DialogInterface.OnClickListener {

    public final StartOtherDocsActivity activity;

    public StartOtherDocsListener(StartOtherDocsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        StartOtherDocsActivity.launchFrameShotFor(activity);
    }
}
