/*
 * Holds a publicKey and a privateKey as plain strings.
 */
package app.config;

public class KeyPair2 {
    public String publicKey;
    public String privateKey;
}
