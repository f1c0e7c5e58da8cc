package sybevel.posteapp.appposteid.fingerprint;

import butterknife.Unbinder;

import e.a.b_2;
import e.a.c_2;

import app.fingerprint.FingerprintDialogBinding;

public final class FingerprintAuthenticationDialogFragment_ViewBinder implements c_2<FingerprintAuthenticationDialogFragment> {
  /**
   * Creates the FingerprintDialogBinding for the target fragment from the given finder and source.
   */
  @Override public Unbinder a(final b_2 finder, final FingerprintAuthenticationDialogFragment
      target, Object source) {
    return new FingerprintDialogBinding<>(target, finder, source);
  }
}
