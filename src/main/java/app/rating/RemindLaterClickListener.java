package app.rating;

import android.content.DialogInterface;

/**
 * "Remind me later" button of the rating dialog: stores the time of this prompt, so the next one
 * comes after the configured interval.
 */
public class RemindLaterClickListener implements DialogInterface.OnClickListener {
    public final RateAppHelper helper;

    public RemindLaterClickListener(RateAppHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        helper.markRatingShown();
    }
}
