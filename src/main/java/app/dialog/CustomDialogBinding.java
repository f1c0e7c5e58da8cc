/*
 * Copies three views found in a source into fields of a CustomDialogFrag target, and on unbind
 * sets those fields back to null. The constructor has to run before the target touches the fields.
 * unbind can run only once, because it clears its own reference to the target.
 */
package app.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import sybevel.posteapp.appposteid.R;

import sybevel.posteapp.appposteid.customdialog.CustomDialogFrag;

/**
 * Binds the header, content and close views of a CustomDialogFrag.
 */

public class CustomDialogBinding<T extends CustomDialogFrag> implements Unbinder {
    public T target;

    public CustomDialogBinding(T target, Finder finder, Object source) {
        this.target = target;

        View view;
        // Each view is looked up as required and then cast to its expected widget type. The quoted
        // description names the field in the error that ButterKnife raises if the id is missing or
        // the view has the wrong type.
        view = finder.findRequiredView(source, R.id.tv_custom_dialog_header, "field 'customDialogHeaderTV'");
        target.customDialogHeaderTV = finder.castView(view, R.id.tv_custom_dialog_header, "field 'customDialogHeaderTV'", TextView.class);
        view = finder.findRequiredView(source, R.id.tv_custom_dialog_content, "field 'customDialogFragContentTV'");
        target.customDialogFragContentTV = finder.castView(view, R.id.tv_custom_dialog_content, "field 'customDialogFragContentTV'", TextView.class);
        view = finder.findRequiredView(source, R.id.ib_custom_dialog_close, "field 'customDialogFragCloseIV'");
        target.customDialogFragCloseIV = finder.castView(view, R.id.ib_custom_dialog_close, "field 'customDialogFragCloseIV'", ImageView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // The reference to the target is cleared at the end of unbind, so a second call fails here
        // and does not touch the target again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.customDialogHeaderTV = null;
        target.customDialogFragContentTV = null;
        target.customDialogFragCloseIV = null;

        this.target = null;
    }
}
