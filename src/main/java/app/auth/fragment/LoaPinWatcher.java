/*
 * Watches the PIN field and acts only when its text is exactly 8 characters long. Then it stores
 * the text in the fragment's pinCode, hides the keyboard and passes the PIN to the listener's
 * onPinAccepted. After 400 ms it clears the field. Any failure on that path is reported to the
 * listener's onError as "pin_error".
 */
package app.auth.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

import sybevel.posteapp.appposteid.authorize.AuthorizeLOA4Fragment;

public class LoaPinWatcher implements TextWatcher {
    public final AuthorizeLOA4Fragment fragment;

    public LoaPinWatcher(AuthorizeLOA4Fragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // the PIN is submitted once 8 characters have been typed
        if (s==null || s.length()!=8) return;
        fragment.pinCode = s.toString();

            try{
                // The listener is cast to Activity to reach the input service; a listener that is
                // not an Activity fails the cast and takes the error path.
                InputMethodManager inputManager = (InputMethodManager) ((Activity)fragment.listener).getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(fragment.pinEntry.getWindowToken(), 0);
                fragment.listener.onPinAccepted(fragment.pinCode);
                // Clearing the field fires this watcher again, but the empty text returns early.
                // For example, "12345678" submits once, then the field empties.
                new Handler().postDelayed(() -> fragment.pinEntry.setText(""), 400);
            }catch(Exception e){
                String className = fragment.className;
                fragment.listener.onError(false , "pin_error", "app_error_notify_to_be");
            }

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
