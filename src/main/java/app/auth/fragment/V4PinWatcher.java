/*
 * Watches the V4 PIN field and acts only when its text is exactly 6 characters long. Then it
 * stores the text in the fragment's pinCode, hides the keyboard and submits the PIN through the
 * listener's onPinSubmit with exit set to false. After 400 ms it clears the field. A failure on
 * that path reports "pin_error" through onError when a listener is set.
 */
package app.auth.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

import sybevel.posteapp.appposteid.authorize.AuthorizeV4Fragment;

public class V4PinWatcher implements TextWatcher {
    public final AuthorizeV4Fragment fragment;

    public V4PinWatcher(AuthorizeV4Fragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // the PIN is submitted once 6 characters have been typed
        if (s==null || s.length()!=6) return;
        fragment.pinCode = s.toString();

            try{
                // The listener is cast to Activity to reach the input service; a listener that is
                // not an Activity takes the error path.
                InputMethodManager inputManager = (InputMethodManager) ((Activity)fragment.listener).getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(fragment.pinEntry.getWindowToken(), 0);

                if (fragment.listener != null) fragment.listener.onPinSubmit(fragment.pinCode, false);
                // Clearing fires this watcher again, but empty text returns early. Typing "123456"
                // submits once; "12345" does nothing.
                new Handler().postDelayed(() -> fragment.pinEntry.setText(""), 400);
            }catch(Exception e){
                String tag = AuthorizeV4Fragment.TAG;
                if (fragment.listener !=  null) fragment.listener.onError(false , "pin_error", "app_error_notify_to_be");
            }

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
