/*
 * Animates one PIN character: each frame stores the animated float in charSizes at a fixed index
 * and asks the view to redraw.
 */
package app.widget.listeners;

import android.animation.ValueAnimator;

import it.poste.app.toolsanduiaddons.customviews.PinEntryEditText;

public class PinCharAnimationListener implements ValueAnimator.AnimatorUpdateListener {

    /**
     * PinEntryEditText instance referring the animated EditText
     */
    public final PinEntryEditText pinEntry;


    /**
     * Index in the EditText text
     */
    public final int index;



    public PinCharAnimationListener(PinEntryEditText pinEntry, int index) {

        this.pinEntry = pinEntry;
        this.index = index;
    }



    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {

        // The animator must produce Float values, as ofFloat does.
        Float value = (Float) valueAnimator.getAnimatedValue();
        // index must lie inside charSizes, else ArrayIndexOutOfBoundsException.
        pinEntry.charSizes[index] = value;

        pinEntry.invalidate();
    }
}
