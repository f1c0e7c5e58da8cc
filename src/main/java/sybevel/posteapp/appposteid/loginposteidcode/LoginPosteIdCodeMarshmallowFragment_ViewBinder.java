/*
 * Butter Knife binder for LoginPosteIdCodeMarshmallowFragment. bind wraps the target, finder and
 * source in LoginPosteIdCodeMarshmallowViewBinder, which serves as the returned Unbinder.
 */
package sybevel.posteapp.appposteid.loginposteidcode;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import app.logincode.LoginPosteIdCodeMarshmallowViewBinder;

public final class LoginPosteIdCodeMarshmallowFragment_ViewBinder implements ViewBinder<LoginPosteIdCodeMarshmallowFragment> {
  @Override
  public Unbinder bind(final Finder finder,
      final LoginPosteIdCodeMarshmallowFragment target, Object source) {
    return new LoginPosteIdCodeMarshmallowViewBinder<>(target, finder, source);
  }
}
