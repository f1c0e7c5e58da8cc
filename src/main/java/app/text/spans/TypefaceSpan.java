/*
 * Renders spanned text in a given Typeface while keeping any bold or italic style already on the
 * paint; drawing and measuring both go through applyTypeface.
 */
package app.text.spans;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {

    /**
     * Typeface to apply
     */
    public Typeface typeface;


    public TypefaceSpan(Typeface typeface){
        this.typeface = typeface;
    }


    public final void applyTypeface(TextPaint paint) {

        // Get actual typeface
        Typeface old = paint.getTypeface();
        // A paint with no typeface counts as style 0, the normal style.
        int oldStyle = old != null ? old.getStyle() : 0;

        // Apply new typeface
        paint.setTypeface(Typeface.create(typeface, oldStyle));
    }


    @Override
    public void updateDrawState(TextPaint tp) {
        applyTypeface(tp);
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        applyTypeface(tp);
    }
}
