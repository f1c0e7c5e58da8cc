/*
 * Looks up the confirm button, the forgotten-PUK link and the PUK field by id and assigns them to
 * the fragment's fields, casting each to its widget type. unbind clears the three fields and then
 * the target, so this binding no longer refers to either.
 */
package sybevel.posteapp.appposteid.settings;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.PosteEditPassword;

import sybevel.posteapp.appposteid.R;

/**
 * View bindings of {@link UnlockWithPUKFragment}, made by its ViewBinder: the confirm button, the
 * forgotten-PUK link and the PUK field.
 */
public class UnlockWithPUKFragment_ViewBinding<T extends UnlockWithPUKFragment> implements Unbinder {
    protected T target;

    public UnlockWithPUKFragment_ViewBinding(T target, Finder finder, Object source) {
        this.target = target;

        // One View local is reused for each lookup. Each view is found and cast into its target
        // field before the next lookup starts.
        View view;
        view = finder.findRequiredView(source, R.id.sblocConfermaBtn, "field 'sblocConfermaBtn'");
        target.sblocConfermaBtn = finder.castView(view, R.id.sblocConfermaBtn, "field 'sblocConfermaBtn'", CustomButton.class);
        view = finder.findRequiredView(source, R.id.sblocForgotTV, "field 'sblocForgotTV'");
        target.sblocForgotTV = finder.castView(view, R.id.sblocForgotTV, "field 'sblocForgotTV'", CustomTextView.class);
        view = finder.findRequiredView(source, R.id.sblocPUKCodePEP, "field 'sblocPUKCodePEP'");
        target.sblocPUKCodePEP = finder.castView(view, R.id.sblocPUKCodePEP, "field 'sblocPUKCodePEP'", PosteEditPassword.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // The first unbind nulls target, so a second call on this instance throws here. No method
        // sets the target again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // After this, code in the fragment that reads these fields sees null rather than views
        // from the old layout.
        target.sblocConfermaBtn = null;
        target.sblocForgotTV = null;
        target.sblocPUKCodePEP = null;

        this.target = null;
    }
}
