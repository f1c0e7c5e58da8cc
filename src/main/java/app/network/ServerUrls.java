package app.network;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Definisce l'URL base corrente dell'applicazione e la lista degli host ammessi.
 *
 * The one server setting: every URL the code names (the production *.example hosts) goes through
 * resolve(). While no base URL is set (production), URLs are used as written; runs and tests set
 * one (setBaseUrl, or the system property app.server.base) and every scheme, host and port is then
 * replaced by it, keeping the path and query.
 */
public class ServerUrls {
    public static ServerUrls instance;
    public static volatile String baseUrl = System.getProperty("app.server.base");

    public final List<String> allowedHosts;
    public String clusterId;

    public ServerUrls() {
        resolveBaseUrl("0");
        // getHost() keeps only the host, so a trailing slash makes no difference.
        this.allowedHosts = new ArrayList<>(
                Arrays.asList(
                        Uri.parse("https://auth.service.example").getHost(),
                        Uri.parse("https://vault.service.example/").getHost(),
                        Uri.parse("https://catalog.service.example/").getHost()
                )
        );
    }

    public static synchronized ServerUrls getInstance() {
        if (instance == null) {
            instance = new ServerUrls();
        }
        return instance;
    }

    /**
     * Points every server URL at this base, e.g. "http://127.0.0.1:8080/"; null restores the
     * production hosts.
     */
    public static void setBaseUrl(String base) {
        baseUrl = base;
    }

    /**
     * Maps a URL named in the code to the configured base: with base http://127.0.0.1:8080/,
     * https://appregistry.example/jod-app-registry/v1/x becomes http://127.0.0.1:8080/jod-app-registry/v1/x.
     * Without a base, or for a null or relative URL, the URL is returned unchanged.
     */
    public static String resolve(String url) {
        String base = baseUrl;
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', scheme + 3);
        String rest = pathStart < 0 ? "" : url.substring(pathStart + 1);
        return (base.endsWith("/") ? base : base + "/") + rest;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    /**
     * Returns the same base URL for every id. A null or empty id skips parsing, and a non-numeric
     * id is only logged.
     */
    public String resolveBaseUrl(String currentBaseUrlID) {
        try {
            if (currentBaseUrlID != null && !"".equals(currentBaseUrlID)) {
                Integer.parseInt(currentBaseUrlID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "https://auth.service.example";
    }

    /**
     * Like resolveBaseUrl(), the result does not depend on the id.
     */
    public String resolveFallbackUrl(String currentBaseUrlID) {
        try {
            if (currentBaseUrlID != null && !"".equals(currentBaseUrlID)) {
                Integer.parseInt(currentBaseUrlID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "https://auth.service.example";
    }
}
