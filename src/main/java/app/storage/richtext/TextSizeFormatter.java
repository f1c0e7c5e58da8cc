package app.storage.richtext;

import it.sybevel.mobile.mrtd.utils.richtextserializable.IRichTextFormatter;

import java.io.Serializable;

/**
 * Formatter that gives a range of the text an absolute size in dip.
 */
public class TextSizeFormatter implements IRichTextFormatter, Serializable {
    public int size;
    public int start = -1;
    public int end = -1;

    public TextSizeFormatter(int size, int startPosition, int endPosition) {
        this.size = size;
        this.start = startPosition;
        this.end = endPosition;
    }

    @Override
    public FormatterType getType() {
        return FormatterType.TEXT_SIZE_FORMATTER;
    }
}
