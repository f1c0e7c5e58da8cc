/*
 * Authorization fragment that adds fingerprint handling to AuthorizeV4Fragment. On each resume it
 * starts fingerprint authentication and sends a tracking event. When authentication succeeds, the
 * stored encrypted PIN is decrypted into pinCode, which onCancelled then submits to the AuthHost
 * activity with exit set to true. routeToNextStep is replaced by a fingerprint enrollment step.
 * The enrollment and availability callbacks continue with the parent's step, calling it through
 * super so enrollment is not started again.
 */
package app.auth.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.fingerprint.FingerprintEventListener;
import app.fingerprint.FingerprintHelper;
import app.fingerprint.FingerprintHost;
import common.util.text.log.AppLog;
import app.support.AppUtils;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.authorize.AuthorizeV4Fragment;

public class FingerprintAuthFragment extends AuthorizeV4Fragment implements FingerprintHost, FingerprintEventListener {

  public static final String TAG = FingerprintAuthFragment.class.getName();

  @Override
  public void routeToNextStep() {
      try {
          FingerprintHelper.startFingerprintEnroll(getContext(), getChildFragmentManager(), this);
      } catch (Exception e) {
          ((BaseAct) getActivity()).showProgress(false);
          AppLog.appendError(e, new StringBuilder().append(""));
          super.routeToNextStep();
      }
  }

  @Override
  public void onPinAuthenticated() {
    try {
      // The PIN is read from preference "fp_preferences" under key "posteid". If that entry is
      // missing, decrypt receives an empty string.
      String pinEncryptedWithBiometrics = getActivity().getSharedPreferences("fp_preferences", Context.MODE_PRIVATE).getString("posteid", "");
      pinCode = FingerprintHelper.pinKeyGenerator.decrypt(pinEncryptedWithBiometrics);
    } catch (Exception e) {
      // On a decryption failure pinCode becomes null, and onCancelled then submits null.
      pinCode = null;
      AppLog.appendError(e, AppLog.newBuilder(""));
    }
  }

  /**
   * OK of the dialog in PIN mode, after onPinAuthenticated has decrypted the PIN.
   */
  @Override
  public void onCancelled() {
    ((AuthHost) getActivity()).onPinSubmit(pinCode, true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Start fingerprint auth
    try {
      // Runs on every resume, so returning to this fragment restarts authentication. Errors are
      // logged and not rethrown.
      FingerprintHelper.authenticateWithFingerprint(getContext(), getChildFragmentManager(), this);
      AppUtils.sendTrackingEvent(getString(2131755038), getString(2131755039), getString(2131755284));
    } catch (Exception e) {
      AppLog.appendError(e, AppLog.newBuilder(""));
    }
  }

  /**
   * OK of the dialog after the enroll scan: the flow goes on to the parent's next step.
   */
  @Override
  public void onPinRequested() {
    super.routeToNextStep();
  }

  @Override
  public boolean shouldOfferEnroll() {
    // The answer is whatever encrypt returns for the current pinCode.
    return FingerprintHelper.pinKeyGenerator.encrypt(pinCode);
  }

  /**
   * Enrollment declined: the key made for it is deleted.
   */
  @Override
  public boolean onFingerprintDeclined() {
    // Returns whether the helper reports the key as deleted.
    return FingerprintHelper.pinKeyGenerator.deleteKey();
  }

  /**
   * Cancel of the dialog in PIN mode: the code is typed instead.
   */
  @Override
  public void onFingerprintEnabled() {
  }

  @Override
  public void onFingerprintUnavailable() {
    // The super call skips this class's enrollment override.
    super.routeToNextStep();
  }

  @Override
  public void onFingerprintDeleted() {
    super.routeToNextStep();
  }
}
