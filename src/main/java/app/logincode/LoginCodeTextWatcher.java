/*
 * Watches the PIN entry of a LoginPosteIdCodeFragment. Once six characters are present, it stores
 * them as the fragment's pin, hides the keyboard and, if AppState reports the dialog as shown,
 * asks the fragment for a challenge.
 */
package app.logincode;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import app.support.AppState;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.loginposteidcode.LoginPosteIdCodeFragment;

public class LoginCodeTextWatcher implements TextWatcher {

    public final LoginPosteIdCodeFragment fragment;

    public LoginCodeTextWatcher(LoginPosteIdCodeFragment loginPosteIdCodeFragment) {
        fragment = loginPosteIdCodeFragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Acts only when the text is exactly six characters long. It fires on every change that
        // leaves six characters, including a paste. Null, shorter or longer text is ignored.
        if (s != null && s.length() == 6) {
            fragment.pin = s.toString();
            InputMethodManager inputMethodManager = (InputMethodManager) fragment.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(fragment.codeLoginPosteIDCodePET.getWindowToken(), 0);
            try {
                // Continue the authentication process...
                if (AppState.getInstance().dialogShown) {
                    // No challenge is requested while dialogShown is false; the pin is still
                    // stored.
                    fragment.requestChallenge(false);
                }
            } catch (Exception e) {
                // On failure the error is logged under the fragment's tag and the activity, cast
                // to BaseAct, hides its progress indicator.
                String tag = LoginPosteIdCodeFragment.TAG;
                Log.e(tag, "Challenge request failed", e);
                ((BaseAct) fragment.getActivity()).showProgress(false);
                // Bring the keyboard back so the code can be edited and submitted again.
                inputMethodManager.showSoftInput(fragment.codeLoginPosteIDCodePET, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
