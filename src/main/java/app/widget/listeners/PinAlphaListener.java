/*
 * Copies each frame of an integer ValueAnimator into the alpha of the PIN field's character paint.
 */
package app.widget.listeners;

import android.animation.ValueAnimator;

import it.poste.app.toolsanduiaddons.customviews.PinEntryEditText;

public class PinAlphaListener implements ValueAnimator.AnimatorUpdateListener {

    /**
     * PinEntryEditText instance referring the animated EditText
     */
    public final PinEntryEditText pinEntry;



    public PinAlphaListener(PinEntryEditText pinEntry) {
        this.pinEntry = pinEntry;
    }



    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must produce Integer values, as ofInt does; otherwise this cast throws
        // ClassCastException.
        Integer value = (Integer) valueAnimator.getAnimatedValue();
        pinEntry.charPaint.setAlpha(value);
    }
}
