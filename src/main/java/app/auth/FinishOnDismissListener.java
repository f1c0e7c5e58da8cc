/*
 * Closes the given activity by calling finish whenever the dialog this listener is set on is
 * dismissed.
 */
package app.auth;

import android.content.DialogInterface;

import sybevel.posteapp.appposteid.CommonBaseAct;

public class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    public final CommonBaseAct activity;

    public FinishOnDismissListener(CommonBaseAct activity) {
        this.activity = activity;
    }


    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        activity.finish();
    }
}
