/*
 * Binds the views of an EditNFCAuthDataFragment in Butterknife style. The constructor looks up
 * each required view by id, casts it to the field's type and stores it on the fragment. It also
 * attaches a debouncing click listener that calls onClickEditAuthNFCAuthContinueBtn. unbind undoes
 * this and may run only once.
 */
package app.ui.nfcauth;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.google.android.material.appbar.AppBarLayout;

import it.poste.app.toolsanduiaddons.customviews.PosteEditDate;
import it.poste.app.toolsanduiaddons.customviews.PosteEditText;
import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.mrtd.nfcauthdataeditor.EditNFCAuthDataFragment;

public class EditNFCAuthDataFragmentBinding<T extends EditNFCAuthDataFragment> implements Unbinder {
    public T target;

    public View continueView;

    public EditNFCAuthDataFragmentBinding(final T target, Finder finder, Object source) {
        this.target = target;

        View view;
        // findRequiredView throws if source has no view with this id. The quoted text names the
        // field in that error message, and castView uses it the same way when the type does not
        // match.
        view = finder.findRequiredView(source, R.id.editAuthNFCAuthBirthDatePET, "field 'editAuthNFCAuthBirthDatePET'");
        target.editAuthNFCAuthBirthDatePET = finder.castView(view, R.id.editAuthNFCAuthBirthDatePET, "field 'editAuthNFCAuthBirthDatePET'", PosteEditDate.class);
        view = finder.findRequiredView(source, R.id.editAuthNFCAuthDocNumberPET, "field 'editAuthNFCAuthDocNumberPET'");
        target.editAuthNFCAuthDocNumberPET = finder.castView(view, R.id.editAuthNFCAuthDocNumberPET, "field 'editAuthNFCAuthDocNumberPET'", PosteEditText.class);
        view = finder.findRequiredView(source, R.id.editAuthNFCAuthExpDatePET, "field 'editAuthNFCAuthExpDatePET'");
        target.editAuthNFCAuthExpDatePET = finder.castView(view, R.id.editAuthNFCAuthExpDatePET, "field 'editAuthNFCAuthExpDatePET'", PosteEditDate.class);
        view = finder.findRequiredView(source, R.id.editAuthNFCAuthAB, "field 'editAuthNFCAuthAB'");
        target.editAuthNFCAuthAB = finder.castView(view, R.id.editAuthNFCAuthAB, "field 'editAuthNFCAuthAB'", AppBarLayout.class);
        view = finder.findRequiredView(source, R.id.editAuthNFCAuthPTB, "field 'editAuthNFCAuthPTB'");
        target.editAuthNFCAuthPTB = finder.castView(view, R.id.editAuthNFCAuthPTB, "field 'editAuthNFCAuthPTB'", PosteToolbar.class);
        // Kept in continueView so that unbind can detach the listener again, because the anonymous
        // listener holds a reference to target.
        view = finder.findRequiredView(source, R.id.editAuthNFCAuthContinueBtn, "method 'onClickEditAuthNFCAuthContinueBtn'");
        continueView = view;
        // Butterknife's DebouncingOnClickListener ignores further clicks until it re-enables
        // itself, so a fast double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClickEditAuthNFCAuthContinueBtn();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind finds target null and throws here, before continueView, which was
        // already cleared, is dereferenced.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.editAuthNFCAuthBirthDatePET = null;
        target.editAuthNFCAuthDocNumberPET = null;
        target.editAuthNFCAuthExpDatePET = null;
        target.editAuthNFCAuthAB = null;
        target.editAuthNFCAuthPTB = null;

        // Removing the listener drops the view's reference to the anonymous listener and, through
        // it, to the fragment.
        continueView.setOnClickListener(null);
        continueView = null;

        this.target = null;
    }
}
