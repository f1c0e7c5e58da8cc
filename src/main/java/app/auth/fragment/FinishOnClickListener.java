/*
 * Finishes the given authorization activity when any dialog button is clicked; the button index is
 * ignored.
 */
package app.auth.fragment;

import android.content.DialogInterface;

import sybevel.posteapp.appposteid.authorize.AuthorizeActV4;

public class FinishOnClickListener implements DialogInterface.OnClickListener {
    public final AuthorizeActV4 activity;

    public FinishOnClickListener(AuthorizeActV4 activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }
}
