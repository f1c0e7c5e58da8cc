/*
 * Dialog button handler that empties the OTP fragment's input so that a new code can be typed.
 */
package app.fragment;

import android.content.DialogInterface;

public class RetryClickListener implements DialogInterface.OnClickListener {
    public final OtpFragment fragment;

    public RetryClickListener(OtpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        OtpFragment.clearOtp(fragment);
    }
}
