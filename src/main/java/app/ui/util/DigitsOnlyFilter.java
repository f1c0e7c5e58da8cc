package app.ui.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter that keeps only the digits of the typed text (the LOA4 code is numeric).
 */
public class DigitsOnlyFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isDigit(c)) {
                kept.append(c);
            } else {
                changed = true;
            }
        }
        // null keeps the typed text as it is
        return changed ? kept.toString() : null;
    }
}
