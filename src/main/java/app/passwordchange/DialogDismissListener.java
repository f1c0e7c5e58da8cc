/*
 * Positive-button listener for the change-password error dialog; its empty onClick leaves closing
 * to AlertDialog, which dismisses itself after the press.
 */
package app.passwordchange;

import android.content.DialogInterface;

import sybevel.posteapp.appposteid.passwordchange.ChangePasswdFragment;

public class DialogDismissListener implements DialogInterface.OnClickListener {
    public DialogDismissListener(ChangePasswdFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
