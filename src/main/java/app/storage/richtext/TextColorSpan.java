/*
 * Holds one foreground colour with the start and end of the text range it covers; getType reports
 * the foreground kind so code can tell it from other formatters.
 */
package app.storage.richtext;

import it.sybevel.mobile.mrtd.utils.richtextserializable.IRichTextFormatter;

import java.io.Serializable;

/**
 * Formatter that gives a range of the text a foreground colour.
 */
public class TextColorSpan implements IRichTextFormatter, Serializable {
    public int color;
    public int start = -1;
    public int end = -1;

    public TextColorSpan(int color, int startPosition, int endPosition) {
        this.color = color;
        this.start = startPosition;
        this.end = endPosition;
    }

    @Override
    public FormatterType getType() {
        return FormatterType.FOREGROUND_FORMATTER;
    }
}
