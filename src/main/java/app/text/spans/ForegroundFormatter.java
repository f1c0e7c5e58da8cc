package app.text.spans;

import java.io.Serializable;

/**
 * Object representing the foreground color formatter
 */
public class ForegroundFormatter implements TextFormatter, Serializable{

    /**
     * Foreground color
     */
    public int color;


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
        // FormattedText casts by this value, so it must stay FOREGROUND_FORMATTER. Fields default
        // to 0, and an end of 0 makes the formatter skipped.
        return FormatterType.FOREGROUND_FORMATTER;
    }
}
