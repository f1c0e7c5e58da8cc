package sybevel.posteapp.appposteid.home;

import butterknife.Unbinder;

import binding.api.ViewBinder;
import binding.api.Binder;

import app.home.support.HomeFragmentUnbinder;

/**
 * HomeFragment views are bound through HomeFragmentUnbinder, which also undoes the binding.
 */
public final class HomeFragment_ViewBinder implements Binder<HomeFragment> {
  @Override
  public Unbinder bind(ViewBinder finder, HomeFragment target, Object source) {
    return new HomeFragmentUnbinder<>(target, finder, source);
  }
}
