/*
 * Text input that loads a typeface from the customFont attribute and adds an
 * ErrorResetTextWatcher. It also keeps the background it had right after construction, so callers
 * can read it back later through getDefaultBackGround. Only the attribute constructors run this
 * setup; the single-argument constructor leaves defaultBackground null and sets no font or
 * watcher.
 */
package it.poste.app.toolsanduiaddons.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

import app.widget.listeners.ErrorResetTextWatcher;
import app.ui.util.TypefaceCache;

import it.poste.app.toolsanduiaddons.R;

public class CustomEditText extends TextInputEditText {

    public final static String TAG = CustomEditText.class.getName();
    public Drawable defaultBackground;

    public CustomEditText(Context context) {
        super(context);
    }

    public final void loadAttributes(Context context, AttributeSet attrs) {

        //Reference Atrributes
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);

        //Load attributes
        String font = ta.getString(R.styleable.CustomTextView_customFont);

        //Load fonts
        loadFont(context, font);

        //Recycle
        ta.recycle();

        // The watcher gets the text color as it is at this point, after the font has loaded.
        addTextChangedListener(new ErrorResetTextWatcher(this,getCurrentTextColor()));

    }

    /**
     * Returns the background captured by the attribute constructors, or a value set later by
     * setDefaulBackGround.
     */
    public Drawable getDefaultBackGround() {
        return defaultBackground;
    }

    public void setDefaulBackGround(Drawable background) {
        this.defaultBackground = background;
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
        // The background is captured after loadAttributes, so it reflects this view's state at the
        // end of construction.
        setDefaulBackGround(getBackground());
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
        setDefaulBackGround(getBackground());
    }

    /**
     * Returns true only when TypefaceCache gave a typeface and it was applied. On an exception the
     * current typeface is kept and false is returned.
     */
    public boolean loadFont(Context context, String font) {

        Typeface typeface;
        try {
            typeface = TypefaceCache.loadTypeface(font, context);
        } catch (Exception e) {
            new StringBuilder("Unable to load typeface: ").append(e.getMessage()).toString();
            return false;
        }

        setTypeface(typeface);
        return true;

    }
}
