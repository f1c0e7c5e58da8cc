/*
 * Stores a plain string with an ordered list of formatters and renders them as a SpannableString.
 * addFormatter fills the list, and toSpannableString walks it, picks a span class from each
 * formatter's getType, casts the formatter to the matching class to read its fields, and checks
 * and clamps its range. Text size and font formatters also need a positive size or a non-blank
 * asset path, and fonts are loaded through the Context passed to toSpannableString.
 */
package app.storage.richtext;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import it.sybevel.mobile.mrtd.utils.richtextserializable.IRichTextFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Text with a list of formatters that can be turned into a SpannableString.
 */
public class RichText implements Serializable {
    public String text = null;
    public List<IRichTextFormatter> formatters = null;
    /**
     * Holds the font path of the most recently added TypeFaceFormatter, or null if none was added.
     */
    public String typefacePath = null;
    
    public RichText(String richText) {
        this.text = richText;
        // The list starts empty; the text itself may be null, which toSpannableString treats as
        // nothing to render.
        this.formatters = new ArrayList<IRichTextFormatter>();
    }

    /**
     * add a new Formatter.
     *
     * @param formatter formatter to be added
     */
    public void addFormatter(final IRichTextFormatter formatter) {
        // Null formatters are dropped silently, so the list never holds null.
        if (formatter != null) {
            formatters.add(formatter);

            // A later TypeFaceFormatter overwrites typefacePath, so it always reflects the last
            // one added.
            if (formatter instanceof TypeFaceFormatter) {
                typefacePath = ((TypeFaceFormatter) formatter).fontPath;
            }
        }
    }

    /**
     * Return the rich text object.
     *
     * @param context The context
     * @return the SpannableString rich text object
     */
    public SpannableString toSpannableString(Context context) {
        SpannableString str = null;
        
        // Returns null rather than an empty SpannableString for null or whitespace-only text, e.g.
        // "   " gives null, so callers must handle null.
        if (this.text == null || "".equals(this.text.trim())) {
            return str;
        }
        
        str = new SpannableString(this.text);

        // Used to clamp every range so an end past the text cannot make setSpan fail.
        final int length = this.text.length();
        int start = -1;
        int end = -1;
        
        // Formatters are applied in list order; overlapping ranges each get their own span, so
        // both styles show.
        for (final IRichTextFormatter formatter : formatters) {
            // Each case casts to the class matching the reported type; a formatter whose type
            // disagrees with its class raises ClassCastException.
            switch (formatter.getType()) {
                
                case FOREGROUND_FORMATTER:
                    start = ((TextColorSpan) formatter).start;
                    end = ((TextColorSpan) formatter).end;

                    // Worked example on a 5-character text: start 2, end 8 is kept and clamped to
                    // 2..5; start 7, end 9 becomes an empty span at 5; start 0, end 0 is rejected
                    // because end must be positive.
                    if (start >= 0 && end > 0 && end >= start) {
                        final ForegroundColorSpan span = 
                                new ForegroundColorSpan(((TextColorSpan) formatter).color);
                        start = (start > length ? length : start);
                        end = (end > length ? length : end);
                        // SPAN_INCLUSIVE_INCLUSIVE makes text inserted later at either boundary
                        // take on the span.
                        str.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        
                    }
                    break;

                case BACKGROUND_FORMATTER:
                    start = ((BackgroundColorFormatter) formatter).start;
                    end = ((BackgroundColorFormatter) formatter).end;
                    
                    if (start >= 0 && end > 0 && end >= start) {
                        final BackgroundColorSpan span = 
                                new BackgroundColorSpan(((BackgroundColorFormatter) formatter).color);
                        start = (start > length ? length : start);
                        end = (end > length ? length : end);
                        str.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        
                    }
                    break;

                case BOLD_FORMATTER:
                    start = ((BoldFormatter) formatter).start;
                    end = ((BoldFormatter) formatter).end;

                    if (start >= 0 && end > 0 && end >= start) {
                        final StyleSpan span = new StyleSpan(Typeface.BOLD);
                        start = (start > length ? length : start);
                        end = (end > length ? length : end);
                        str.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    break;

                case ITALIC_FORMATTER:
                    start = ((ItalicFormatter) formatter).start;
                    end = ((ItalicFormatter) formatter).end;

                    if (start >= 0 && end > 0 && end >= start) {
                        final StyleSpan span = new StyleSpan(Typeface.ITALIC);
                        start = start > length ? length : start;
                        end = (end > length ? length : end);
                        str.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    break;

                case TEXT_SIZE_FORMATTER:
                    int size = ((TextSizeFormatter) formatter).size;
                    start = ((TextSizeFormatter) formatter).start;
                    end = ((TextSizeFormatter) formatter).end;

                    // Besides the range check, a size of zero or less skips the formatter; the
                    // true flag makes AbsoluteSizeSpan read size in density-independent pixels.
                    if (size > 0 && start >= 0 && end > 0 && end >= start) {
                        final AbsoluteSizeSpan span = new AbsoluteSizeSpan(size, true);
                        start = (start > length ? length : start);
                        end = (end > length ? length : end);
                        str.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    break;

                case TYPE_FACE_FORMATTER:
                    final String fontTypePath = ((TypeFaceFormatter) formatter).fontPath;
                    start = ((TypeFaceFormatter) formatter).start;
                    end = ((TypeFaceFormatter) formatter).end;

                    if (fontTypePath != null && !"".equals(fontTypePath.trim()) && start >= 0 
                            && end > 0 && end >= start) {
                        // The typeface is loaded from the app's assets anew for each matching
                        // formatter on every call.
                        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), 
                                fontTypePath);
                        // This is the TypefaceSpan class declared in this package, which keeps the
                        // paint's current style, not android.text.style.TypefaceSpan.
                        final TypefaceSpan spanTF = new TypefaceSpan(typeface);
                        start = (start > length ? length : start);
                        end = (end > length ? length : end);
                        str.setSpan(spanTF, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    break;
                    
                // Any other type is ignored and leaves the text unchanged.
                default:
                    break;
            }
        }
        
        return str;
    }
}
