/*
 * Connects ButterKnife to FingerprintAuthenticationDialogFragment: bind hands the target, finder
 * and source to a FingerprintDialogBinding, which is the Unbinder the fragment keeps.
 */
package sybevel.posteapp.appposteid.fingerprint;

import butterknife.Unbinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import app.fingerprint.FingerprintDialogBinding;

public final class FingerprintAuthenticationDialogFragment_ViewBinder implements ViewBinder<FingerprintAuthenticationDialogFragment> {
  @Override public Unbinder bind(final Finder finder, final FingerprintAuthenticationDialogFragment
      target, Object source) {
    return new FingerprintDialogBinding<>(target, finder, source);
  }
}
