package app.text.spans;

import java.io.Serializable;

/**
 * Object representing the typeface formatter
 */
public class TypeFaceFormatter implements TextFormatter, Serializable{

    /**
     * Typeface path formatter
     */
    public String typefacePath = null;


    /**
     * Start index of the char sequence affected by the formatting
     */
    public int start = -1;


    /**
     * End index of the char sequence affected by the formatting
     */
    public int end = -1;



    /**
     * Create a new instance of TypeFaceFormatter
     */
    public TypeFaceFormatter(String typefacePath, int start, int end){
        // The path is resolved against the app assets when the text is built. A null or blank path
        // makes the formatter skipped.
        this.typefacePath = typefacePath;
        this.start = start;
        this.end = end;
    }



    @Override
    public FormatterType getType() {
        return FormatterType.TYPE_FACE_FORMATTER;
    }
}
