/*
 * Closes the owning fragment's warning dialog on click; the field is read at click time, and a
 * null or hidden dialog is ignored.
 */
package app.ui.capture;

import android.app.Dialog;
import android.view.View;

public class DismissDialogListener implements View.OnClickListener {

    public final TemplatePreviewFragment owner;

    public DismissDialogListener(TemplatePreviewFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onClick(View v) {
        Dialog dialog = owner.warningDialog;
        if (dialog != null && dialog.isShowing()) {
            owner.warningDialog.dismiss();
        }
    }

}
