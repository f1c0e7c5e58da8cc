package app.rating;

import android.content.DialogInterface;

/**
 * Listener della dialog di rating.
 * Aggiorna il timestamp di ultimo prompt per evitare riproposizioni ravvicinate.
 */
public class RateNowClickListener implements DialogInterface.OnClickListener{
    public final RateAppHelper helper;

    public RateNowClickListener(RateAppHelper helper) {
        this.helper = helper;
    }

    /**
     * which is ignored. Any button wired here stores the current time, which postpones the next
     * prompt by the configured interval.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Memorizza il timestamp dell'ultima richiesta di valutazione.
        helper.markRatingShown();
    }
}
