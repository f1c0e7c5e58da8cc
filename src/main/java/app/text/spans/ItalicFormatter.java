package app.text.spans;

import java.io.Serializable;

/**
 * Object representing the italic formatter
 */
public class ItalicFormatter implements TextFormatter, Serializable{

    /**
     * Start index of the char sequence affected by the formatting
     */
    public int start;


    /**
     * End index of the char sequence affected by the formatting
     */
    public int end;



    @Override
    public FormatterType getType() {
        // FormattedText casts by this value, so it must stay ITALIC_FORMATTER.
        return FormatterType.ITALIC_FORMATTER;
    }
}
