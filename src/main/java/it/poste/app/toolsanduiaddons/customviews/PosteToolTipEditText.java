/*
 * Same tooltip behaviour as the password variant, on PosteEditText. When enabled, the text from
 * the toolTipText attribute is shown through setError; setError(null) removes it.
 */
package it.poste.app.toolsanduiaddons.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import it.poste.app.toolsanduiaddons.R;

/**
 * PosteEditText whose field can show a tooltip (the toolTipText attribute) as its error hint.
 * setToolTipShowEnabled(true) shows it, false or hideToolTip() clears it.
 */
public class PosteToolTipEditText extends PosteEditText {

    public String toolTipText;
    public boolean toolTipShowEnabled;

    /**
     * No attributes are read here, so toolTipText stays null and enabling shows nothing.
     */
    public PosteToolTipEditText(Context context) {
        super(context);
    }

    public PosteToolTipEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PosteToolTip);
        toolTipText = typedArray.getString(R.styleable.PosteToolTip_toolTipText);
        typedArray.recycle();
    }

    public void setToolTipShowEnabled(boolean enabled) {
        toolTipShowEnabled = enabled;
        // Null or empty text falls through to hideToolTip, so enabling without a text only sets
        // the flag.
        if (enabled && toolTipText != null && !"".equals(toolTipText)) {
            setError(toolTipText);
        } else {
            hideToolTip();
        }
    }

    public void hideToolTip() {
        setError(null);
    }

    public void resetToolTip() {
        toolTipShowEnabled = false;
        hideToolTip();
    }
}
