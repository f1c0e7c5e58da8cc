/*
 * Butter Knife binder for LoginPosteIdCodeFragment. bind passes the target, finder and source to
 * LoginPosteIdCodeViewBinder and returns it as the Unbinder.
 */
package sybevel.posteapp.appposteid.loginposteidcode;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import app.logincode.LoginPosteIdCodeViewBinder;

public final class LoginPosteIdCodeFragment_ViewBinder implements ViewBinder<LoginPosteIdCodeFragment> {
  @Override
  public Unbinder bind(final Finder finder,
      final LoginPosteIdCodeFragment target, Object source) {
    return new LoginPosteIdCodeViewBinder<>(target, finder, source);
  }
}
