/*
 * Binds the PIN entry field and the forgot-code text view of an InsertPIDFragment from a view
 * source, and clears them again on unbind. The constructor looks up each required view by id
 * through the butterknife Finder and casts it to the field's type. unbind nulls both fields and
 * then the target itself, so a second unbind finds target null and throws IllegalStateException
 * instead of touching the fragment.
 */
package app.ui.settings;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Finder;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.PinEntryEditText;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.settings.InsertPIDFragment;

/**
 * View bindings of {@link InsertPIDFragment}
 */
public class InsertPidBinding<T extends InsertPIDFragment> implements Unbinder {
  public T target;

  public InsertPidBinding(T target, Finder viewBinder, Object source) {
    this.target = target;

    View view;
    view = viewBinder.findRequiredView(source, R.id.codeLoginPosteIDCodePET, "field 'codeLoginPosteIDCodePET'");
    target.codeLoginPosteIDCodePET = viewBinder.castView(view, R.id.codeLoginPosteIDCodePET, "field 'codeLoginPosteIDCodePET'", PinEntryEditText.class);
    view = viewBinder.findRequiredView(source, R.id.codeForgotTV, "field 'codeForgotTV'");
    target.codeForgotTV = viewBinder.castView(view, R.id.codeForgotTV, "field 'codeForgotTV'", CustomTextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.codeLoginPosteIDCodePET = null;
    target.codeForgotTV = null;

    this.target = null;
  }
}
