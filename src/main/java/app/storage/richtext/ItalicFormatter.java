package app.storage.richtext;

import it.sybevel.mobile.mrtd.utils.richtextserializable.IRichTextFormatter;

import java.io.Serializable;

/**
 * Formatter that makes a range of the text italic.
 */
public class ItalicFormatter implements IRichTextFormatter, Serializable {
    /**
     * With no constructor, start and end default to 0, and RichText skips that range because end
     * must be > 0.
     */
    public int start;
    public int end;

    @Override
    public FormatterType getType() {
        return FormatterType.ITALIC_FORMATTER;
    }
}
