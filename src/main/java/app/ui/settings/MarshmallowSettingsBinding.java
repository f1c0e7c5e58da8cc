/*
 * Extends the base settings binding with three views of a SettingsMarshMallowSH3Fragment: the
 * fingerprint switch and the account title row and its text. The superclass constructor binds all
 * of the shared fields first. Only then are the three extra views looked up by id and cast.
 */
package app.ui.settings;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.internal.Finder;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.settings.SettingsMarshMallowSH3Fragment;

/**
 * View bindings of {@link SettingsMarshMallowSH3Fragment}
 */
public class MarshmallowSettingsBinding<T extends SettingsMarshMallowSH3Fragment> extends SettingsBinding<T> {

  public MarshmallowSettingsBinding(T target, Finder viewBinder, Object source) {
    super(target, viewBinder, source);

    View view;
    view = viewBinder.findRequiredView(source, R.id.switch_fingerprint, "field 'switchFingerprint'");
    target.switchFingerprint = viewBinder.castView(view, R.id.switch_fingerprint, "field 'switchFingerprint'", Switch.class);
    view = viewBinder.findRequiredView(source, R.id.setTitleAccEAuLL, "field 'setTitleAccEAuLL'");
    target.setTitleAccEAuLL = viewBinder.castView(view, R.id.setTitleAccEAuLL, "field 'setTitleAccEAuLL'", LinearLayout.class);
    view = viewBinder.findRequiredView(source, R.id.setTitleAccEAuTV, "field 'setTitleAccEAuTV'");
    target.setTitleAccEAuTV = viewBinder.castView(view, R.id.setTitleAccEAuTV, "field 'setTitleAccEAuTV'", TextView.class);
  }

  @Override
  public void unbind() {
    // Kept in a local before super.unbind(), because the superclass sets this.target to null and
    // reading the field afterwards would give null. On a second unbind the superclass throws
    // before any of these fields are touched.
    T target = this.target;
    super.unbind();

    target.switchFingerprint = null;
    target.setTitleAccEAuLL = null;
    target.setTitleAccEAuTV = null;
  }
}
