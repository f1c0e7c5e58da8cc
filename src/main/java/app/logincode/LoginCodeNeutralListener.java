/*
 * Dialog button listener that ignores the fragment it is given and does nothing on any click.
 */
package app.logincode;

import android.content.DialogInterface;

import sybevel.posteapp.appposteid.loginposteidcode.LoginPosteIdCodeFragment;

public class LoginCodeNeutralListener implements DialogInterface.OnClickListener {

    public LoginCodeNeutralListener(LoginPosteIdCodeFragment loginPosteIdCodeFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
