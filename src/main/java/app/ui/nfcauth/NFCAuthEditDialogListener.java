/*
 * Dialog click listener built from an EditNFCAuthDataFragment. Pressing any dialog button runs no
 * code.
 */
package app.ui.nfcauth;

import android.content.DialogInterface;

import sybevel.posteapp.appposteid.mrtd.nfcauthdataeditor.EditNFCAuthDataFragment;

public class NFCAuthEditDialogListener implements DialogInterface.OnClickListener {

    public NFCAuthEditDialogListener(EditNFCAuthDataFragment activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
