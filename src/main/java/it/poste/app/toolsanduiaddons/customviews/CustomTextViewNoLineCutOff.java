/*
 * Text view that loads a customFont typeface and, on each size change, sets its line count to the
 * number of whole lines that fit a stored height. That height is the first non-zero height seen in
 * onSizeChanged. Later resizes, including those caused by setLines, reuse it, so the count does
 * not drift.
 */
package it.poste.app.toolsanduiaddons.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.ui.util.TypefaceCache;

import it.poste.app.toolsanduiaddons.R;

public class CustomTextViewNoLineCutOff extends AppCompatTextView {

    public static final String TAG = CustomTextViewNoLineCutOff.class.getName();
    /**
     * Zero means no height has been recorded yet. It stays zero for as long as onSizeChanged
     * reports a height of 0.
     */
    public float fittingLines = 0.f;

    public CustomTextViewNoLineCutOff(Context context) {
        super(context);
    }

    public boolean loadFont(Context context, String font) {

        Typeface typeface = null;
        try {
            typeface = TypefaceCache.loadTypeface(font, context);
        } catch (Exception e) {
            return false;
        }

        setTypeface(typeface);
        return true;

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only the first non-zero height is kept. Later calls with a new height still divide the
        // original value.
        if (fittingLines == 0.f) {
            this.fittingLines = h;
        }

        // Only the height is divided, by a line height that already includes the spacing extra. A
        // height of 300 over a line height of 40 with no extra gives 7.5, so 7 lines.
        float hf = (float) fittingLines / getLineHeight();

        String message = getTag()
                + " CustomTextView onSizeChanged h, getLineHeight, getLineSpacingExtra fittingLines: "
                + fittingLines + " " + getLineHeight() + " " + getLineSpacingExtra() + " " + hf;

        // With no height recorded, hf is 0 and the line count is left alone. A height less than
        // one line, such as 30 over 40, gives 0.75, and setLines(0).
        if (hf > 0) {
            setLines((int) hf);
        }
    }

    /**
     * Reads customFont and recycles the array after loadFont, whether or not the font loaded.
     */
    public CustomTextViewNoLineCutOff(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Reference Atrributes
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);

        //Load attributes
        String font = ta.getString(R.styleable.CustomTextView_customFont);

        //Load fonts
        loadFont(context, font);

        //Recycle
        ta.recycle();

    }

    public CustomTextViewNoLineCutOff(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        //Reference Atrributes
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);

        //Load attributes
        String font = ta.getString(R.styleable.CustomTextView_customFont);

        //Load fonts
        loadFont(context, font);

        //Recycle
        ta.recycle();

    }
}
