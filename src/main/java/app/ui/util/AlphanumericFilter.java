package app.ui.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter that keeps only letters and digits (the app code is alphanumeric).
 */
public class AlphanumericFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                kept.append(c);
            } else {
                changed = true;
            }
        }
        // null keeps the input as typed
        return changed ? kept.toString() : null;
    }
}
