package sybevel.posteapp.appposteid.passwordchange;

import butterknife.Unbinder;

import app.passwordchange.ChangePasswdFragmentBinding;

import e.a.b_2;
import e.a.c_2;

/**
 * Hands binding of ChangePasswdFragment to ChangePasswdFragmentBinding, returned as the Unbinder.
 */
public final class ChangePasswdFragment_ViewBinder implements c_2<ChangePasswdFragment> {
  @Override public Unbinder a(b_2 finder, ChangePasswdFragment target, Object source) {
    return new ChangePasswdFragmentBinding<>(target, finder, source);
  }
}
