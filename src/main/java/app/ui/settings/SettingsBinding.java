/*
 * Looks up eleven views of a SettingsSH3Fragment by id, stores them in its fields, and nulls them
 * all again on unbind. The target is kept in a public field so that MarshmallowSettingsBinding can
 * extend the same pass with its own views, reading the target before this class clears it. A
 * second unbind on the same instance throws rather than doing anything.
 */
package app.ui.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Finder;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.settings.SettingsSH3Fragment;

/**
 * View bindings of {@link SettingsSH3Fragment}
 */
public class SettingsBinding<T extends SettingsSH3Fragment> implements Unbinder {
  /**
   * Set to null by unbind; that null is how a repeated unbind is detected.
   */
  public T target;

  public SettingsBinding(T target, Finder viewBinder, Object source) {
    this.target = target;

    View view;
    // Each view is found by id and then cast to the field's declared type; the description string
    // names the field it feeds.
    view = viewBinder.findRequiredView(source, R.id.appVersionTV, "field 'appVersionTV'");
    target.appVersionTV = viewBinder.castView(view, R.id.appVersionTV, "field 'appVersionTV'", CustomTextView.class);
    // The field name differs from the layout id here, so it is the id that must match the layout.
    view = viewBinder.findRequiredView(source, R.id.dispositivoASSOCIATOCTV, "field 'dispoAssociatoTV'");
    target.dispoAssociatoTV = viewBinder.castView(view, R.id.dispositivoASSOCIATOCTV, "field 'dispoAssociatoTV'", CustomTextView.class);
    view = viewBinder.findRequiredView(source, R.id.imageCheckDispoAssociato, "field 'imageCheckDispoAssociato'");
    target.imageCheckDispoAssociato = viewBinder.castView(view, R.id.imageCheckDispoAssociato, "field 'imageCheckDispoAssociato'", ImageView.class);
    view = viewBinder.findRequiredView(source, R.id.linearLayoutAreaPhone, "field 'linearLayoutAreaPhone'");
    target.linearLayoutAreaPhone = viewBinder.castView(view, R.id.linearLayoutAreaPhone, "field 'linearLayoutAreaPhone'", LinearLayout.class);
    view = viewBinder.findRequiredView(source, R.id.linearLayoutSbloccaPID, "field 'linearLayoutSbloccaPID'");
    target.linearLayoutSbloccaPID = viewBinder.castView(view, R.id.linearLayoutSbloccaPID, "field 'linearLayoutSbloccaPID'", LinearLayout.class);
    // The two separators are plain View fields, so they are stored without castView.
    view = viewBinder.findRequiredView(source, R.id.unlockDisableSeparatorV, "field 'unlockDisableSeparatorV'");
    target.unlockDisableSeparatorV = view;
    view = viewBinder.findRequiredView(source, R.id.unlockDisableBlankSeparatorV, "field 'unlockDisableBlankSeparatorV'");
    target.unlockDisableBlankSeparatorV = view;
    view = viewBinder.findRequiredView(source, R.id.linearLayoutDisattivaPID, "field 'linearLayoutDisattivaPID'");
    target.linearLayoutDisattivaPID = viewBinder.castView(view, R.id.linearLayoutDisattivaPID, "field 'linearLayoutDisattivaPID'", LinearLayout.class);
    view = viewBinder.findRequiredView(source, R.id.textViewDisattivaPID, "field 'textViewDisattivaPID'");
    target.textViewDisattivaPID = viewBinder.castView(view, R.id.textViewDisattivaPID, "field 'textViewDisattivaPID'", TextView.class);
    view = viewBinder.findRequiredView(source, R.id.textViewDeviceName, "field 'textViewDeviceName'");
    target.textViewDeviceName = viewBinder.castView(view, R.id.textViewDeviceName, "field 'textViewDeviceName'", CustomTextView.class);
    view = viewBinder.findRequiredView(source, R.id.setTitlePushTV, "field 'setTitlePushTV'");
    target.setTitlePushTV = viewBinder.castView(view, R.id.setTitlePushTV, "field 'setTitlePushTV'", CustomTextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second call finds target already null and throws instead of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.appVersionTV = null;
    target.dispoAssociatoTV = null;
    target.imageCheckDispoAssociato = null;
    target.linearLayoutAreaPhone = null;
    target.linearLayoutSbloccaPID = null;
    target.unlockDisableSeparatorV = null;
    target.unlockDisableBlankSeparatorV = null;
    target.linearLayoutDisattivaPID = null;
    target.textViewDisattivaPID = null;
    target.textViewDeviceName = null;
    target.setTitlePushTV = null;

    // Cleared last, so the check above fires on any later call.
    this.target = null;
  }
}
