/*
 * Binds AuthorizeLOA4Fragment for ButterKnife by returning a new LoaFragmentBinder over the target
 * and source. The fragment later calls unbind on it.
 */
package sybevel.posteapp.appposteid.authorize;

import butterknife.Unbinder;

import app.auth.fragment.LoaFragmentBinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class AuthorizeLOA4Fragment_ViewBinder implements ViewBinder<AuthorizeLOA4Fragment> {
  @Override public Unbinder bind(Finder finder, AuthorizeLOA4Fragment target, Object source) {
    return new LoaFragmentBinder<>(target, finder, source);
  }
}
