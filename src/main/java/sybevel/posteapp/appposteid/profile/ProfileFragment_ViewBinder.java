/*
 * Butter Knife binder for ProfileFragment: bind casts the target to ProfileFragment and returns a
 * new ProfileFragment_ViewBinding built from the finder and source.
 */
package sybevel.posteapp.appposteid.profile;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ProfileFragment_ViewBinder implements ViewBinder {
  @Override public final Unbinder bind(Finder finder, Object target, Object source) {
    ProfileFragment fragment = (ProfileFragment) target;
    return new ProfileFragment_ViewBinding<>(fragment, finder, source);
  }
}
