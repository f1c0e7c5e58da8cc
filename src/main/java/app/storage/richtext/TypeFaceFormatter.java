package app.storage.richtext;

import it.sybevel.mobile.mrtd.utils.richtextserializable.IRichTextFormatter;

import java.io.Serializable;

/**
 * Formatter that applies a font, loaded from the assets, to a range of the text.
 */
public class TypeFaceFormatter implements IRichTextFormatter, Serializable {
    
    /**
     * This is an asset path. RichText skips null or blank paths, and addFormatter copies the path
     * into RichText.typefacePath, where the last one added wins.
     */
    public String fontPath = null;
    public int start = -1;
    public int end = -1;
    public TypeFaceFormatter(String fontPath, int startPosition, int endPosition) {
        super();
        this.fontPath = fontPath;
        this.start = startPosition;
        this.end = endPosition;
    }

    @Override
    public FormatterType getType() {
        return FormatterType.TYPE_FACE_FORMATTER;
    }
}
