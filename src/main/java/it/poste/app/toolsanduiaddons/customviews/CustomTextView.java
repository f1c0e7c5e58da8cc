/*
 * Text view whose attribute constructors read customFont and apply that typeface through
 * TypefaceCache. The single-argument constructor sets no font.
 */
package it.poste.app.toolsanduiaddons.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.ui.util.TypefaceCache;

import it.poste.app.toolsanduiaddons.R;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context) {
        super(context);
    }

    /**
     * Returns false when TypefaceCache throws, leaving the current typeface in place; otherwise
     * applies the typeface and returns true. PosteEditDate calls this on its label.
     */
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

    public CustomTextView(Context context, AttributeSet attrs) {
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

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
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
