package app.text.spans;

/**
 * Object representing a generic text formatter
 */
public interface TextFormatter {


    /**
     * Enum for the possible formatters
     */
    enum FormatterType{
        /**
         * Each constant must be returned by exactly one formatter class, because FormattedText
         * casts to that class based on this value.
         */
        FOREGROUND_FORMATTER,
        BACKGROUND_FORMATTER,
        BOLD_FORMATTER,
        ITALIC_FORMATTER,
        TEXT_SIZE_FORMATTER,
        TYPE_FACE_FORMATTER
    }


    /**
     * Return the type of the formatter
     * @return the formatter type
     */
    FormatterType getType();

}
