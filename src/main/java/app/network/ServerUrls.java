package app.network;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Definisce l'URL base corrente dell'applicazione e la lista degli host ammessi.
 */
public class ServerUrls {
    public final List<String> hosts;

    public ServerUrls() {
        resolveBaseUrl("0");
        // getHost() keeps only the host, so a trailing slash makes no difference.
        this.hosts = new ArrayList<>(
                Arrays.asList(
                        Uri.parse("https://auth.service.example").getHost(),
                        Uri.parse("https://vault.service.example/").getHost(),
                        Uri.parse("https://catalog.service.example/").getHost()
                )
        );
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
