/*
 * Checkbox that takes its typeface from the customFont attribute through TypefaceCache. The
 * single-argument constructor sets no font.
 */
package it.poste.app.toolsanduiaddons.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.ui.util.TypefaceCache;

import it.poste.app.toolsanduiaddons.R;

public class CustomCheckBoxView extends AppCompatCheckBox {

    /**
     * If loading throws, the typeface stays as it was. Both paths recycle the TypedArray before
     * returning.
     */
    public final void loadAttributes(Context context, AttributeSet attrs) {

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        String font = ta.getString(R.styleable.CustomTextView_customFont);
        Typeface typeface;
        try {
            typeface = TypefaceCache.loadTypeface(font,context);
        } catch (Exception e) {
            ta.recycle();
            return;
        }
        setTypeface(typeface);

        ta.recycle();

    }

    public CustomCheckBoxView(Context context) {
        super(context);
    }

    public CustomCheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public CustomCheckBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }
}
