/*
 * Holds a background color and a start/end character range; RichText casts an instance to this
 * class when getType reports BACKGROUND_FORMATTER and turns it into a BackgroundColorSpan.
 */
package app.storage.richtext;

import it.sybevel.mobile.mrtd.utils.richtextserializable.IRichTextFormatter;

import java.io.Serializable;

/**
 * Formatter that applies a background color to a range of the text.
 */
public class BackgroundColorFormatter implements IRichTextFormatter, Serializable {
    public int color = -1;
    /**
     * The range is stored as given; RichText skips it unless start >= 0, end > 0 and end >= start,
     * so (-1, 5) adds nothing.
     */
    public int start = -1;
    public int end = -1;
    
    public BackgroundColorFormatter(int color, int startPosition, int endPosition) {
        super();
        this.color = color;
        this.start = startPosition;
        this.end = endPosition;
        
    }

    @Override
    public FormatterType getType() {
        return FormatterType.BACKGROUND_FORMATTER;
    }
}
