/*
 * Connects ButterKnife to ChangePasswdFragment. bind delegates to ChangePasswdFragmentBinding with
 * the target, finder and source. The returned Unbinder is stored by the fragment and released in
 * onDestroyView.
 */
package sybevel.posteapp.appposteid.passwordchange;

import butterknife.Unbinder;

import app.passwordchange.ChangePasswdFragmentBinding;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ChangePasswdFragment_ViewBinder implements ViewBinder<ChangePasswdFragment> {
  @Override public Unbinder bind(Finder finder, ChangePasswdFragment target, Object source) {
    return new ChangePasswdFragmentBinding<>(target, finder, source);
  }
}
