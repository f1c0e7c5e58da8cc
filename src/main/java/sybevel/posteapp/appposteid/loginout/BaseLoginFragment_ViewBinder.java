package sybevel.posteapp.appposteid.loginout;

import butterknife.Unbinder;

import app.commercial.LoginFragmentBinder;

import e.a.b_2;
import e.a.c_2;

/**
 * Binds BaseLoginFragment views by delegating to LoginFragmentBinder with the given finder and
 * source.
 */
public final class BaseLoginFragment_ViewBinder
  implements c_2<BaseLoginFragment>
{
  @Override
  public Unbinder a(b_2 finder, BaseLoginFragment fragment, Object source)
  {
    return new LoginFragmentBinder<>(fragment, finder, source);
  }
}
