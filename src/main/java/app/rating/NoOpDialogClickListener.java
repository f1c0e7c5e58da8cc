package app.rating;

import android.content.DialogInterface;

/**
 * Listener che non esegue alcuna azione.
 */
public class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * The helper is ignored. This click leaves the last-prompt timestamp unchanged, so the prompt
     * stays eligible.
     */
    public NoOpDialogClickListener(RateAppHelper helper) {
        // Il parametro non è usato.
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nessuna azione.
    }
}
