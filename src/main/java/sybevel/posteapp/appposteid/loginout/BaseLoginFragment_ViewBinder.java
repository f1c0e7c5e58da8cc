/*
 * Binds BaseLoginFragment's views by passing the fragment, finder and source to
 * LoginFragmentBinder and returning its Unbinder.
 */
package sybevel.posteapp.appposteid.loginout;

import butterknife.Unbinder;

import app.commercial.LoginFragmentBinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class BaseLoginFragment_ViewBinder
  implements ViewBinder<BaseLoginFragment>
{
  @Override
  public Unbinder bind(Finder finder, BaseLoginFragment fragment, Object source)
  {
    return new LoginFragmentBinder<>(fragment, finder, source);
  }
}
