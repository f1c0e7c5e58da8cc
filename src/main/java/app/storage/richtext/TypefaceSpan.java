/*
 * Span that swaps the paint's font for a given Typeface while keeping the paint's current style;
 * it is applied both when drawing and when measuring, so measured widths match the drawn glyphs.
 */
package app.storage.richtext;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that applies a custom typeface, keeping the current style of the paint.
 */
public class TypefaceSpan extends MetricAffectingSpan {
    public Typeface typeface;
    public TypefaceSpan(final Typeface typeface) {
        super();
        this.typeface = typeface;
        
    }

    public final void applyTypeface(TextPaint textPaint) {
        Typeface old = textPaint.getTypeface();
        int oldStyle = 0;
        if (old != null) {
            oldStyle = old.getStyle();
        }
        
        // Typeface.create merges the custom font with the old style, e.g. bold set by a StyleSpan
        // stays bold; with no current typeface the style is 0, meaning normal.
        textPaint.setTypeface(Typeface.create(this.typeface, oldStyle));
    }
    
    @Override
    public void updateDrawState(TextPaint textPaint) {
        applyTypeface(textPaint);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        applyTypeface(textPaint);
    }
}
