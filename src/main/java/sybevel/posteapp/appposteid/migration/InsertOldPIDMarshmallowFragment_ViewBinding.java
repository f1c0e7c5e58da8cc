package sybevel.posteapp.appposteid.migration;

import android.view.View;

import butterknife.internal.Finder;

import it.poste.app.toolsanduiaddons.customviews.PosteEditPassword;

import sybevel.posteapp.appposteid.R;

/**
 * View binding of {@link InsertOldPIDMarshmallowFragment}: the form's field as its parent binds it,
 * then the same field under the subclass's own name.
 */
public class InsertOldPIDMarshmallowFragment_ViewBinding<T extends InsertOldPIDMarshmallowFragment> extends InsertOldPIDFragment_ViewBinding<T> {

    public InsertOldPIDMarshmallowFragment_ViewBinding(T target, Finder finder, Object source) {
        super(target, finder, source);

        View view = finder.findRequiredView(source, R.id.codeLoginPosteIDCodePET, "field 'codeLoginPosteIDCodePET'");
        target.codeLoginPosteIDCodePET = finder.castView(view, R.id.codeLoginPosteIDCodePET, "field 'codeLoginPosteIDCodePET'", PosteEditPassword.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.codeLoginPosteIDCodePET = null;

        super.unbind();
    }
}
