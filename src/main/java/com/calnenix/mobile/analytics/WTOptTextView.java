package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.awt.font.TextAttribute;
import java.util.List;
import java.util.Map;

/**
 * <p>WTOptTextView is a replacement class for TextView that takes its text and
 * styling from the style registered for its wtIdentifier attribute. Styles may
 * also be applied to ranges of the text.</p>
 */
public class WTOptTextView extends TextView {

    /**
     * The style registered for the wtIdentifier. It stays null when the view was built without an
     * identifier or when none is registered under it.
     */
    private TextStyle style;
    /**
     * Built only when the style has non-null text. The span helpers write into it, and applyStyle
     * hands it to setText as its last step.
     */
    private SpannableString spannable;

/* ** ** ** ** ** ** ** ** CONSTRUCTORS ** ** ** ** ** ** ** */

    /**
     * Constructor to use when creating a WTOptTextView from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public WTOptTextView(Context context) {
        super(context);
        // no additional setup required at this time
    }

    /**
     * Constructor that is called when inflating a WTOptTextView from XML.  This is
     * called when a WTOptTextView is being constructed from an XML file,
     * supplying attributes that were specified in the XML file.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public WTOptTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the custom wtIdentifier attribute. The TypedArray is recycled only after
        // applyStyle returns, so the style is applied before the attributes are released.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.optimize);
        String tmp = a.getString(R.styleable.optimize_wtIdentifier);
        // With no wtIdentifier the view keeps whatever text and styling the XML and theme gave it.
        if(tmp != null){
            applyStyle(tmp);
        }
        a.recycle();
    }

    /**
     * Constructor that is called when inflating a WTOptTextView from XML.  This is
     * called when a WTOptTextView is being constructed from an XML file,
     * supplying attributes that were specified in the XML file.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may
     *                 either be an attribute resource, whose value will be retrieved
     *                 from the current theme, or an explicit style resource.
     */
    public WTOptTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.optimize);
        String tmp = a.getString(R.styleable.optimize_wtIdentifier);
        if(tmp != null){
            applyStyle(tmp);
        }
        a.recycle();
    }

/* ** ** ** ** ** ** ** ** STYLE METHODS ** ** ** ** ** ** ** */

    @SuppressWarnings("unchecked")
    private void applyStyle(String identifier) {
        // Applies the style in a fixed order: view-wide properties, then the spans from
        // "baseAttributes" and "attributes", then gravity, and the spannable last. Resetting
        // spannable first keeps spans from an earlier call out, and makes the span steps skip when
        // the style has no text.
        spannable = null; // make sure this is null, so the non-span stuff can be handled

        // look up the style registered for this identifier
        style = (TextStyle) StyleManager.getInstance().styles.find(identifier);

        // nothing to apply without a style
        if (style == null)
            return;

        // set the style properties
        if (style.getText() != null) {
            // put the text on the view
            String value = style.getText();
            // The plain text shows now and is replaced at the end by the spannable holding the
            // same characters.
            setText(value);

            // create the spannable
            spannable = new SpannableString(value);
        }
        // Zero means "not set" for both colors. A style therefore cannot apply the int 0 (fully
        // transparent black) this way.
        if (style.getBackgroundColor() != 0)
            setBackgroundColor(style.getBackgroundColor());
        if (style.getFontAttributes() != null) {
            // Font attributes must hold an Integer under SIZE and a String under FONT; a missing
            // SIZE entry fails on unboxing. setTextSize reads the value in scaled pixels.
            setTextSize(((Integer) style.getFontAttributes().get(TextAttribute.SIZE)).intValue());
            setTypeface(TextStyle.typefaceFor((String) style.getFontAttributes().get(TextAttribute.FONT)));
        }
        if (style.getTextColor() != 0)
            setTextColor(style.getTextColor());

        // set the attributes we have if we have them
        if (style.getAttributes() != null) {
            // Only "baseAttributes" (one map) and "attributes" (a list of maps) are used, and
            // other keys are ignored. Both are skipped when the style has no text, because spans
            // need the spannable.
            for (Map.Entry<String, Object> e : style.getAttributes().entrySet()) {
                if (e.getKey().equals("baseAttributes")) {
                    if (spannable != null)
                        applySpanAttributes((Map<String, Object>) e.getValue());
                }
                if (e.getKey().equals("attributes")) {
                    if (spannable != null) {
                        List<Map<String, Object>> values = (List<Map<String, Object>>) e.getValue();
                        for (int i = 0; i < values.size(); i++)
                            applyRangeAttributes(values.get(i));
                    }
                }
            }
        }

        // set the alignment for the text on the display
        switch(style.getAlignment()) {
            // Alignment names are matched case-sensitively, so "Center" takes the default branch.
            case "center":
                setGravity(Gravity.CENTER);
                break;
            case "right":
                setGravity(Gravity.RIGHT);
                break;
            case "left":
                setGravity(Gravity.LEFT);
                break;
            default:
                // Any other value, including an empty string, falls back to LEFT and logs a
                // warning.
                setGravity(Gravity.LEFT);
                new StringBuilder("The text alignment ").append(style.getAlignment())
                        .append(" is not valid. Defaulting gravity to 'LEFT'.");
                Logger.warn();
                break;
        }

        // set spannable if we have one, leave this as the last step
        if (spannable != null)
            setText(spannable);
    }

    /**
     * Applies one map of styling to the whole text. Keys: "color" and "backgroundColor" are
     * strings for TextStyle.parseColor. "font" is a map with "fontSize" (must be an Integer) and
     * "fontName". A zero color, a size of 0 or less, or an empty name adds no span.
     */
    @SuppressWarnings("unchecked")
    private void applySpanAttributes(Map<String, Object> values) {
        // Zero marks a value as not given, and a color that parses to 0 is treated the same.
        int color = 0;
        int backColor = 0;
        int fontSize = 0;
        String fontName = null;

        // parse the styling info
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equals("color"))
                color = TextStyle.parseColor((String) e.getValue());
            if (e.getKey().equals("backgroundColor"))
                backColor = TextStyle.parseColor((String) e.getValue());
            if (e.getKey().equals("font"))
                for (Map.Entry<String, Object> f : ((Map<String, Object>) e.getValue()).entrySet()) {
                    if (f.getKey().equals("fontSize"))
                        fontSize = (int) f.getValue();
                    if (f.getKey().equals("fontName"))
                        fontName = (String) f.getValue();
                }
        }

        // apply the spans
        if (color != 0 && spannable != null)
            spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // INCLUSIVE_INCLUSIVE spans cover 0 to length, so text later inserted at either end also
        // takes the style.
        if (backColor != 0 && spannable != null)
            spannable.setSpan(new BackgroundColorSpan(backColor), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // With dip set to true, fontSize is in density-independent pixels. For example, 16 becomes
        // 32 px at density 2.0.
        if (fontSize > 0 && spannable != null)
            spannable.setSpan(new AbsoluteSizeSpan(fontSize, true), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if (fontName != null && fontName.length() > 0 && spannable != null)
            spannable.setSpan(TextStyle.typefaceFor(fontName), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /**
     * Same keys as applySpanAttributes, plus "from" and "to", the first and last character
     * indices, both inclusive and both Integers. Call this only once spannable is set, since its
     * length is read before any null check.
     */
    @SuppressWarnings("unchecked")
    private void applyRangeAttributes(Map<String, Object> values) {
        int color = 0;
        int backColor = 0;
        int fontSize = 0;
        // -1 marks a missing index. A span is added only when both "from" and "to" were given.
        int begin = -1;
        // Example: on "Hello" (length 5), from 1 and to 9 clamps to to 4, and the spans cover [1,
        // 5), which is "ello".
        int stop = -1;
        String fontName = null;

        // parse the styling info
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equals("color"))
                color = TextStyle.parseColor((String) e.getValue());
            if (e.getKey().equals("backgroundColor"))
                backColor = TextStyle.parseColor((String) e.getValue());
            if (e.getKey().equals("from"))
                begin = (int) e.getValue();
            if (e.getKey().equals("to"))
                stop = (int) e.getValue();
            if (e.getKey().equals("font"))
                for (Map.Entry<String, Object> f : ((Map<String, Object>) e.getValue()).entrySet()) {
                    if (f.getKey().equals("fontSize"))
                        fontSize = (int) f.getValue();
                    if (f.getKey().equals("fontName"))
                        fontName = (String) f.getValue();
                }
        }

        // the end index is inclusive; clamp it to the last character of the text
        if(stop >= spannable.toString().length())
            stop = spannable.toString().length() - 1;
        // a start past the end, or past the text, leaves the text unstyled
        if (begin > stop)
            return;

        // apply the spans over the inclusive range
        if (stop >= 0 && begin >= 0 && color != 0 && spannable != null && spannable.toString().length() != 0 && stop < spannable.toString().length())
            spannable.setSpan(new ForegroundColorSpan(color), begin, stop + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // setSpan takes an exclusive end, hence stop + 1. EXCLUSIVE_EXCLUSIVE keeps text inserted
        // at the range edges outside the span.
        if (stop >= 0 && begin >= 0 && backColor != 0 && spannable != null && spannable.toString().length() != 0 && stop < spannable.toString().length())
            spannable.setSpan(new BackgroundColorSpan(backColor), begin, stop + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (stop >= 0 && begin >= 0 && fontSize > 0 && spannable != null && spannable.toString().length() != 0 && stop < spannable.toString().length())
            spannable.setSpan(new AbsoluteSizeSpan(fontSize, true), begin, stop + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (stop >= 0 && begin >= 0 && fontName != null && fontName.length() > 0 && spannable != null && spannable.toString().length() != 0 && stop < spannable.toString().length())
            spannable.setSpan(TextStyle.typefaceFor(fontName), begin, stop + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
