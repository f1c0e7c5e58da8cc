/*
 * Header carrying only a name string, with no checks or defaults.
 */
package app.model.envelope;

public final class Header {
    public String       name;
}
