/*
 * On click, asks the dialog's callback to confirm a revocation with a fixed action string. The
 * dialog is then dismissed even when there is no callback.
 */
package app.dialog;

import android.view.View;

import app.underage.ui2.RequestsListFragment;

public class RevokeClickListener implements View.OnClickListener {
    public final StatusDialog dialog;

    public RevokeClickListener(StatusDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if(dialog.callback != null) {
            ((RequestsListFragment) dialog.callback).confirmRevocation("revocare");
        }

        dialog.dismiss();
    }
}
