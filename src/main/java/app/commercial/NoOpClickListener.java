/*
 * Dialog button listener whose onClick does nothing, for buttons that need a listener but no
 * action.
 */
package app.commercial;

import android.content.DialogInterface;

import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;

public class NoOpClickListener implements DialogInterface.OnClickListener{

    public NoOpClickListener(BaseLoginFragment fragment) {

    }

    public void onClick(DialogInterface dialog, int which) {}
}
