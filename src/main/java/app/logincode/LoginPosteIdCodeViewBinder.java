/*
 * Butter Knife style binder. It fills a LoginPosteIdCodeFragment's view fields through a Finder
 * and a source object, and sends clicks on the user-password text to onButtonPressed. unbind
 * clears every field, removes that click listener and drops the target, so a second unbind throws.
 */
package app.logincode;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.PinEntryEditText;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginposteidcode.LoginPosteIdCodeFragment;

public class LoginPosteIdCodeViewBinder<T extends LoginPosteIdCodeFragment> implements Unbinder {
  public T target;

  public View sourceView;

  /**
   * findRequiredView throws an exception naming the field when an id is missing, so every one of
   * these views must exist in the source.
   */
  public LoginPosteIdCodeViewBinder(final T target, Finder paramViewBinder, Object paramObject) {
    this.target = target;

    target.titleloginPosteIDCodeTV = paramViewBinder.castView(paramViewBinder.findRequiredView(paramObject, R.id.title_login_poste_id_code_ctv, "field 'titleloginPosteIDCodeTV'"), R.id.title_login_poste_id_code_ctv, "field 'titleloginPosteIDCodeTV'", CustomTextView.class);
    target.codeLoginPosteIDCodePET = paramViewBinder.castView(paramViewBinder.findRequiredView(paramObject, R.id.code_login_poste_id_code_pet, "field 'codeLoginPosteIDCodePET'"), R.id.code_login_poste_id_code_pet, "field 'codeLoginPosteIDCodePET'", PinEntryEditText.class);
    target.qrCodeLoginPosteIDCodeLL = paramViewBinder.castView(paramViewBinder.findRequiredView(paramObject, R.id.qr_code_login_poste_id_code_ll, "field 'qrCodeLoginPosteIDCodeLL'"), R.id.qr_code_login_poste_id_code_ll, "field 'qrCodeLoginPosteIDCodeLL'", LinearLayout.class);
    target.textContentLoginPosteIDCodeTV = paramViewBinder.castView(paramViewBinder.findRequiredView(paramObject, R.id.text_content_login_poste_id_code_tv, "field 'textContentLoginPosteIDCodeTV'"), R.id.text_content_login_poste_id_code_tv, "field 'textContentLoginPosteIDCodeTV'", TextView.class);
    View view = paramViewBinder.findRequiredView(paramObject, R.id.to_user_password_login_poste_id_code_tv, "field 'toUserPasswordLoginPosteIDCodeTV' and method 'onButtonPressed'");
    target.toUserPasswordLoginPosteIDCodeTV = paramViewBinder.castView(view, R.id.to_user_password_login_poste_id_code_tv, "field 'toUserPasswordLoginPosteIDCodeTV'", TextView.class);
    // The clicked view is kept so that unbind can remove its listener.
    this.sourceView = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a quick double tap calls
    // onButtonPressed once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View paramAnonymousView) {
        target.onButtonPressed();
      }
    });
  }


  @Override
  public void unbind() {
    T target = this.target;
    // target is null only after an earlier unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.titleloginPosteIDCodeTV = null;
    target.codeLoginPosteIDCodePET = null;
    target.qrCodeLoginPosteIDCodeLL = null;
    target.textContentLoginPosteIDCodeTV = null;
    target.toUserPasswordLoginPosteIDCodeTV = null;

    this.sourceView.setOnClickListener(null);
    this.sourceView = null;

    this.target = null;
  }
}
