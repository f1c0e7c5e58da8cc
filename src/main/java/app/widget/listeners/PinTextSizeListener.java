/*
 * Sets the text size of the PIN field's character paint from a float ValueAnimator and redraws the
 * view on every frame.
 */
package app.widget.listeners;

import android.animation.ValueAnimator;

import it.poste.app.toolsanduiaddons.customviews.PinEntryEditText;

public class PinTextSizeListener implements ValueAnimator.AnimatorUpdateListener {

    /**
     * PinEntryEditText instance referring the animated EditText
     */
    public final PinEntryEditText pinEntry;



    public PinTextSizeListener(PinEntryEditText pinEntry) {
        this.pinEntry = pinEntry;
    }



    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        pinEntry.charPaint.setTextSize((Float) valueAnimator.getAnimatedValue());
        // Changing the paint does not redraw the view; invalidate schedules a new draw.
        pinEntry.invalidate();
    }
}
