/*
 * Dialog button listener that only dismisses the dialog; the activity passed to the constructor is
 * not kept.
 */
package app.eid.enrollment;

import android.content.DialogInterface;

import sybevel.posteapp.appposteid.mrtd.CompleteMainRegistrationActivity;

public class DismissListener implements DialogInterface.OnClickListener {

    public DismissListener(CompleteMainRegistrationActivity activity){

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
};
