package sybevel.posteapp.appposteid.authorize;

import butterknife.Unbinder;

import app.auth.fragment.LoaFragmentBinder;

import binding.internal.BindingProvider;
import binding.internal.ViewBinder;

/**
 * Binding provider for AuthorizeLOA4Fragment.
 */
public final class AuthorizeLOA4Fragment_ViewBinder implements BindingProvider<AuthorizeLOA4Fragment> {
  @Override public Unbinder bind(ViewBinder finder, AuthorizeLOA4Fragment target, Object source) {
    // The returned Unbinder is the one onDestroyView releases.
    return new LoaFragmentBinder<>(target, finder, source);
  }
}
