/*
 * Binds AuthorizeV4Fragment for ButterKnife by returning a new SpidFragmentBinder over the target
 * and source. The fragment releases it in onDestroyView.
 */
package sybevel.posteapp.appposteid.authorize;

import butterknife.Unbinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import app.auth.fragment.SpidFragmentBinder;

public final class AuthorizeV4Fragment_ViewBinder implements ViewBinder<AuthorizeV4Fragment> {
  @Override public Unbinder bind(Finder finder, AuthorizeV4Fragment target, Object source) {
    return new SpidFragmentBinder<>(target, finder, source);
  }
}
