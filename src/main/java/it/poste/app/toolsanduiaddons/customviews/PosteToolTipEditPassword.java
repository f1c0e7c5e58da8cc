/*
 * Adds a tooltip to PosteEditPassword by reusing the view's error display. The toolTipText
 * attribute is read once in the two-argument constructor. setToolTipShowEnabled shows the text as
 * the error or clears it, and resetToolTip also clears the flag.
 */
package it.poste.app.toolsanduiaddons.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextWatcher;
import android.util.AttributeSet;

import it.poste.app.toolsanduiaddons.R;

/**
 * PosteEditPassword whose field can show a tooltip (the toolTipText attribute) as its error hint.
 * setToolTipShowEnabled(true) shows it, false or hideToolTip() clears it.
 */
public class PosteToolTipEditPassword extends PosteEditPassword {

    public String toolTipText;
    public boolean toolTipShowEnabled;

    /**
     * No attributes are read here, so toolTipText stays null and the tooltip never shows until the
     * field is set.
     */
    public PosteToolTipEditPassword(Context context) {
        super(context);
    }

    public PosteToolTipEditPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PosteToolTip);
        toolTipText = typedArray.getString(R.styleable.PosteToolTip_toolTipText);
        typedArray.recycle();
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        // passwordEdit comes from PosteEditPassword; if it or the watcher is null, the call does
        // nothing.
        if (passwordEdit != null && textWatcher != null) {
            passwordEdit.addTextChangedListener(textWatcher);
        }
    }

    public void setToolTipShowEnabled(boolean enabled) {
        toolTipShowEnabled = enabled;
        // Null or empty text clears the error instead of showing an empty one, so enabling without
        // a text only sets the flag.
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
