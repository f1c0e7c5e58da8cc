/*
 * Click listener for the retry button of EnrollAct's QUATEREN-3 dialog; it holds the activity but
 * takes no action on click.
 */
package sybevel.posteapp.appposteid.enroll;

import android.content.DialogInterface;

final class RetryDialogListener implements DialogInterface.OnClickListener {

    final EnrollAct act;

    RetryDialogListener(EnrollAct act) {
        this.act = act;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // the dialog is only dismissed
    }
}
