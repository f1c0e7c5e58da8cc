package sybevel.posteapp.appposteid.authorize;

import butterknife.Unbinder;

import binding.internal.BindingProvider;
import binding.internal.ViewBinder;

import app.auth.fragment.SpidFragmentBinder;

/**
 * Binding provider for AuthorizeV4Fragment.
 */
public final class AuthorizeV4Fragment_ViewBinder implements BindingProvider<AuthorizeV4Fragment> {
  @Override public Unbinder bind(ViewBinder finder, AuthorizeV4Fragment target, Object source) {
    // The returned Unbinder is the one onDestroyView releases.
    return new SpidFragmentBinder<>(target, finder, source);
  }
}
