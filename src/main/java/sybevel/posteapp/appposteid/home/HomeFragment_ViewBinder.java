/*
 * Binds HomeFragment's views by returning a new HomeFragmentUnbinder built from the finder, the
 * fragment and the source.
 */
package sybevel.posteapp.appposteid.home;

import butterknife.Unbinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import app.home.support.HomeFragmentUnbinder;

public final class HomeFragment_ViewBinder implements ViewBinder<HomeFragment> {
  @Override
  public Unbinder bind(Finder finder, HomeFragment target, Object source) {
    return new HomeFragmentUnbinder<>(target, finder, source);
  }
}
