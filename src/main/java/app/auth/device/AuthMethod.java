/*
 * Lists three authentication methods, each paired with a lowercase string label.
 */
package app.auth.device;

public enum AuthMethod {
    POSTEID("posteid"),
    FINGER("finger"),
    FACEID("face");

    AuthMethod(String value) {}
}
