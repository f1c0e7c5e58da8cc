/*
 * A shared flag that HttpUploader reads to decide whether HTTPS connections get a custom SSL
 * context. It is created lazily and is false by default.
 */
package app.net.http;

public class TrustSettings {
    public static TrustSettings instance;
    public boolean trustAll = false;


    public static synchronized TrustSettings getInstance() {
        if (instance == null)
            instance = new TrustSettings();
        return instance;
    }

    public boolean isTrustAll() {
        return trustAll;
    }

}
