/*
 * Dialog button listener that sends the user to the login screen. On any button it starts LoginAct
 * from the given registration activity and then finishes that activity, so back does not return to
 * it.
 */
package app.eid.enrollment;

import android.content.DialogInterface;
import android.content.Intent;

import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.mrtd.CompleteMainRegistrationActivity;

public class LoginRedirectListener implements DialogInterface.OnClickListener {

    public final CompleteMainRegistrationActivity activity;

    public LoginRedirectListener(CompleteMainRegistrationActivity act){
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, LoginAct.class);
        activity.startActivity(intent);
        activity.finish();
    }
};
