/*
 * Connects ProfileFragmentV4 to ButterKnife: bind hands the fragment, finder and source to a new
 * ProfileFragmentV4Binding, which is returned as the Unbinder.
 */
package sybevel.posteapp.appposteid.profile;

import app.profile.ProfileFragmentV4Binding;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ProfileFragmentV4_ViewBinder implements ViewBinder<ProfileFragmentV4> {

  @Override
  public Unbinder bind(Finder finder, ProfileFragmentV4 target, Object source) {
    return new ProfileFragmentV4Binding<>(target, finder, source);
  }
}
