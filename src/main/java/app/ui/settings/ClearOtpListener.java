/*
 * Dialog click handler that empties the OTP input of the given fragment.
 * OtpFragment.showRetryDialog uses it as the positive button of its retry dialog.
 */
package app.ui.settings;

import android.content.DialogInterface;

import it.poste.app.toolsanduiaddons.customviews.PosteEditText;

/*
 * On cancel input OTP
 */
public class ClearOtpListener implements DialogInterface.OnClickListener {

    public final OtpFragment fragment;

    public ClearOtpListener(OtpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        OtpFragment fragment = this.fragment;
        PosteEditText otpInput = fragment.otpInput;
        // The input is null until the fragment's view has been created, so both the input and its
        // text are checked first.
        if(otpInput!=null && otpInput.getText()!=null)
            fragment.otpInput.getText().clear();
    }
}
