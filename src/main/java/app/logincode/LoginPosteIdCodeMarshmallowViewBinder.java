/*
 * Binds views for a LoginPosteIdCodeMarshmallowFragment. The parent constructor binds all five
 * views and the click handler, and then the title and PIN entry fields are bound again from the
 * same ids.
 */
package app.logincode;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.PinEntryEditText;

import butterknife.internal.Finder;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginposteidcode.LoginPosteIdCodeMarshmallowFragment;

public class LoginPosteIdCodeMarshmallowViewBinder<T extends LoginPosteIdCodeMarshmallowFragment> extends LoginPosteIdCodeViewBinder<T> {

  public LoginPosteIdCodeMarshmallowViewBinder(T target, Finder paramViewBinder, Object paramObject) {
    super(target, paramViewBinder, paramObject);

    target.titleloginPosteIDCodeTV = paramViewBinder.castView(paramViewBinder.findRequiredView(paramObject, R.id.title_login_poste_id_code_ctv, "field 'titleloginPosteIDCodeTV'"), R.id.title_login_poste_id_code_ctv, "field 'titleloginPosteIDCodeTV'", CustomTextView.class);
    target.codeLoginPosteIDCodePET = paramViewBinder.castView(paramViewBinder.findRequiredView(paramObject, R.id.code_login_poste_id_code_pet, "field 'codeLoginPosteIDCodePET'"), R.id.code_login_poste_id_code_pet, "field 'codeLoginPosteIDCodePET'", PinEntryEditText.class);
  }


  @Override
  public void unbind() {
    // The target is read before super.unbind because the parent sets this.target to null. The
    // parent also throws if the bindings were already cleared.
    LoginPosteIdCodeMarshmallowFragment target = (LoginPosteIdCodeMarshmallowFragment) this.target;
    super.unbind();
    target.titleloginPosteIDCodeTV = null;
    target.codeLoginPosteIDCodePET = null;
  }
}
