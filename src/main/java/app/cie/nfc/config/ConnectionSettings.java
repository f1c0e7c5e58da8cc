/*
 * Exposes a static VERSION field; its constructor accepts connection settings but keeps none of
 * them.
 */
package app.cie.nfc.config;

public class ConnectionSettings {
    public static int VERSION;

    public ConnectionSettings(int httpPort, String remoteIpAddress, boolean loggerEnabled,
                              String clientId, String secret) {
    }
}
