/*
 * Click handler that only dismisses the StatusDialog it was built with and calls no callback.
 */
package app.dialog;

import android.view.View;

public class CancelClickListener implements View.OnClickListener {
    public final StatusDialog dialog;

    public CancelClickListener(StatusDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
