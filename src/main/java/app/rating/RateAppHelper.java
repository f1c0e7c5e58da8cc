package app.rating;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.support.AppState;

/**
 * Utility per gestire la logica che decide quando proporre il prompt di valutazione dell'app.
 * Usa SharedPreferences per memorizzare l'ultimo timestamp di mostrato (show) e confronta
 * con un intervallo definito in AppState.getTimestamp() (default 180 giorni).
 */
public class RateAppHelper {
    public Activity activity;

    public RateAppHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Controlla se mostrare la dialog di rating.
     * Confronta il timestamp corrente con l'ultimo memorizzato e l'intervallo configurato.
     * @return true se è il momento di riproporre la richiesta di valutazione.
     */
    public boolean shouldShowRating(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("general_preferences", Context.MODE_PRIVATE);
        // A default of 0 means never shown. The delta then equals the current epoch seconds, so
        // the first check returns true.
        long lastRateTS =  sharedPreferences.getLong("APP_RATE_TO_SHOW_KEY", 0);

        long currentTS = System.currentTimeMillis() / 1000;
        long delta = currentTS - lastRateTS;
        // The interval is in seconds. A non-positive value falls back to 180 days, that is 180 ×
        // 24 × 3600 = 15,552,000 seconds.
        long timestampDays = AppState.getInstance().getTimestamp() > 0 ? AppState.getInstance().getTimestamp() : 180L * 24L * 3600L;

        // The comparison is strict, so a delta exactly equal to the interval still returns false.
        return delta > timestampDays;
    }

    /**
     * Aggiorna il timestamp di ultima "show/prompt" della rating request.
     */
    public void markRatingShown() {
        long currentTS = System.currentTimeMillis() / 1000;
        // The same file, key and unit (seconds) as shouldShowRating(). commit() writes
        // synchronously on the calling thread.
        activity.getSharedPreferences("general_preferences", Context.MODE_PRIVATE).edit().putLong("APP_RATE_TO_SHOW_KEY", currentTS).commit();
    }
}
