/*
 * Dialog button listener that, on any button, tells the given fragment's listener that login is
 * required. It does nothing if that listener is null.
 */
package app.logincode;

import android.content.DialogInterface;

import sybevel.posteapp.appposteid.loginposteidcode.LoginPosteIdCodeFragment;

public class LoginCodeConfirmListener implements DialogInterface.OnClickListener {

    public final LoginPosteIdCodeFragment fragment;

    public LoginCodeConfirmListener(LoginPosteIdCodeFragment loginPosteIdCodeFragment) {
        fragment = loginPosteIdCodeFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (fragment.listener != null) {
            fragment.listener.onLoginRequired();
        }
    }
}
