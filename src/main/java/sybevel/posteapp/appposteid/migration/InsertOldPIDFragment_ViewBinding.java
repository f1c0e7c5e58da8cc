/*
 * Binds the fragment's one password field and later clears it. The constructor looks up the view
 * by id in source, casts it to PosteEditPassword and stores it in the target; unbind nulls that
 * field and then the target.
 */
package sybevel.posteapp.appposteid.migration;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import it.poste.app.toolsanduiaddons.customviews.PosteEditPassword;

import sybevel.posteapp.appposteid.R;

/**
 * View binding of {@link InsertOldPIDFragment}, made by its ViewBinder: the old code's field.
 */
public class InsertOldPIDFragment_ViewBinding<T extends InsertOldPIDFragment> implements Unbinder {
    protected T target;

    public InsertOldPIDFragment_ViewBinding(T target, Finder finder, Object source) {
        this.target = target;

        View view = finder.findRequiredView(source, R.id.codeLoginPosteIDCodePET, "field 'codeLoginPosteIDCodePET'");
        target.codeLoginPosteIDCodePET = finder.castView(view, R.id.codeLoginPosteIDCodePET, "field 'codeLoginPosteIDCodePET'", PosteEditPassword.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // The first unbind nulls target, so a second call throws here. The Marshmallow subclass
        // clears its own field before it calls this method.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.codeLoginPosteIDCodePET = null;

        this.target = null;
    }
}
