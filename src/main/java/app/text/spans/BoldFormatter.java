package app.text.spans;

import java.io.Serializable;

/**
 * Object representing the bold formatter
 */
public class BoldFormatter implements TextFormatter, Serializable{

    /**
     * Start index of the char sequence affected by the formatting
     */
    public int start = -1;


    /**
     * End index of the char sequence affected by the formatting
     */
    public int end = -1;



    /**
     * Create a new instance of BoldFormatter
     */
    public BoldFormatter(int start, int end){
        // Negative start, end at or below 0, or end before start makes FormattedText skip this
        // formatter.
        this.start = start;
        this.end = end;
    }



    @Override
    public FormatterType getType() {
        return FormatterType.BOLD_FORMATTER;
    }
}
