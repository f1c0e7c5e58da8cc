/*
 * Dialog button listener that does nothing, leaving the dialog to close by its default behavior;
 * the fragment argument is ignored.
 */
package app.eid.enrollment;

import android.content.DialogInterface;

import sybevel.posteapp.appposteid.mrtd.InsertCodiceFiscaleFragment;

public class NoOpDialogListener implements DialogInterface.OnClickListener {
    public NoOpDialogListener(InsertCodiceFiscaleFragment f){}
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
};
