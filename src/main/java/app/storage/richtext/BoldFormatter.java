/*
 * Carries a start/end character range that RichText turns into a bold StyleSpan when getType
 * reports BOLD_FORMATTER.
 */
package app.storage.richtext;

import it.sybevel.mobile.mrtd.utils.richtextserializable.IRichTextFormatter;

import java.io.Serializable;

/**
 * Formatter that makes a range of the text bold.
 */
public class BoldFormatter implements IRichTextFormatter, Serializable{
    /**
     * No clamping happens here; RichText cuts an end past the text length down to that length.
     */
    public int start = -1;
    public int end = -1;

    public BoldFormatter(int startPosition, int endPosition) {
        super();
        this.start = startPosition;
        this.end = endPosition;
    }

    @Override
    public FormatterType getType() {
        return FormatterType.BOLD_FORMATTER;
    }
}
