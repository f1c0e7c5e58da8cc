/*
 * Defines the contract for rich-text formatters: each one reports which of six styling kinds it
 * applies through getType.
 */
package it.sybevel.mobile.mrtd.utils.richtextserializable;

public interface IRichTextFormatter {
    FormatterType getType();

    public enum FormatterType{
        FOREGROUND_FORMATTER,
        BACKGROUND_FORMATTER,
        BOLD_FORMATTER,
        ITALIC_FORMATTER,
        TEXT_SIZE_FORMATTER,
        TYPE_FACE_FORMATTER,
    }
}
