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

    public static ServerConfig instance;

    /**
     * With a single environment, every call takes the default branch. The ServerUrls instance is
     * shared, so a cluster id set on it holds for every caller.
     */
    public static ServerUrls getServerUrls() {
        switch (environment) {
            default:
                break;
        }

        return ServerUrls.getInstance();
    }

    public static synchronized ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }
        return instance;
    }

    /**
     * Base URL (with trailing slash) of the cluster last selected. Production hosts as named in the
     * code; RetrofitFactory and the HTTP clients map them through ServerUrls.resolve().
     */
    public String getBaseUrl() {
        ServerUrls urls = getServerUrls();
        return urls.resolveBaseUrl(urls.clusterId) + "/";
    }

    public String getLoginBaseUrl() {
        return getBaseUrl();
    }

    public String getSecureHolderBaseUrl() {
        return "https://vault.service.example/";
    }

    /**
     * Remembers the cluster that served a challenge, so later calls of the same transaction go to
     * the same cluster.
     */
    public void setClusterId(String clusterId) {
        getServerUrls().setClusterId(clusterId);
    }
}
