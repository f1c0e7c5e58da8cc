package app.text.spans;

import java.io.Serializable;

/**
 * Object representing the text size formatter
 */
public class TextSizeFormatter implements TextFormatter, Serializable{

    /**
     * Size of the text
     */
    public int size = -1;


    /**
     * Start index of the char sequence affected by the formatting
     */
    public int start = -1;


    /**
     * End index of the char sequence affected by the formatting
     */
    public int end = -1;



    /**
     * Create a new instance of TextSizeFormatter
     */
    public TextSizeFormatter(int size, int start, int end){
        // size is read as dp at build time. size <= 0, start < 0, end <= 0 or end before start
        // makes FormattedText skip this formatter.
        this.size = size;
        this.start = start;
        this.end = end;
    }



    @Override
    public FormatterType getType() {
        return FormatterType.TEXT_SIZE_FORMATTER;
    }
}
