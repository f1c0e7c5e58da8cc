/*
 * Checked exception with a message, thrown by the image helpers when they run out of memory.
 */
package app.allavo.util;

public class ImageException extends Exception {
    public ImageException(String msg)
    {
        super(msg);
    }
}
