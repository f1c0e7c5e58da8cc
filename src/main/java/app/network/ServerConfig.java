package app.network;

/**
 * Classe di configurazione globale server.
 * Fornisce il metodo factory getServerUrls() per ottenere la lista degli host consentiti.
 */
public class ServerConfig {

    public enum Environment {
        PROD
    }

    // Ambiente corrente.
    public static Environment environment = Environment.PROD;

    /**
     * With a single environment, every call takes the default branch and builds a new ServerUrls.
     */
    public static ServerUrls getServerUrls() {
        switch (environment) {
            default:
                break;
        }

        return new ServerUrls();
    }
}
