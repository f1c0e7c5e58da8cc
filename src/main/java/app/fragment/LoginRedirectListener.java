/*
 * Dialog button handler that leaves the OTP flow. It clears the shared cookies, starts the login
 * activity from the OTP fragment, and finishes the given activity.
 */
package app.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.network.SharedCookieJar;

import sybevel.posteapp.appposteid.loginout.LoginAct;

public class LoginRedirectListener implements DialogInterface.OnClickListener {
    public final OtpFragment fragment;
    public final Activity activity;

    public LoginRedirectListener(OtpFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cookies are cleared before the login screen starts, so that screen begins without the
        // previous session's cookies.
        SharedCookieJar.getInstance().clear();
        Intent i = new Intent(fragment.getContext(), LoginAct.class);
        fragment.startActivity(i);
        activity.finish();
    }
}
