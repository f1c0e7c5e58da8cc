/*
 * Keeps reply headers per base URL so HttpClient can send them again on later requests to that
 * URL. One shared instance comes from getInstance, and its get and put methods are synchronized on
 * it.
 */
package app.sdk.core.net;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HeaderStore {

    public static HeaderStore instance;
    public Map<String, Map<String, List<String>>> headersByUrl;

    public HeaderStore() {
        headersByUrl = new HashMap<String, Map<String, List<String>>>();
    }

    public static HeaderStore getInstance() {
        if (instance == null) {
            instance = new HeaderStore();
        }
        return instance;
    }

    /**
     * Returns the stored map itself, not a copy, or null for a URL with nothing stored.
     */
    public final synchronized Map<String, List<String>> getHeaders(String url) {
        return headersByUrl.get(url);
    }

    public final synchronized void putHeader(String url, String headerKey, List<String> headerValue) {
        // Null or empty keys and value lists are ignored; a new list for an existing key replaces
        // the old one.
        if (headerKey != null && !"".equals(headerKey) && headerValue != null && !headerValue.isEmpty()) {
            Map<String, List<String>> headers = headersByUrl.get(url);
            if (headers != null) {
                headers.remove(headerKey);
                headers.put(headerKey, headerValue);
            } else {
                headers = new HashMap<String, List<String>>();
                headers.put(headerKey, headerValue);
                headersByUrl.put(url, headers);
            }
        }
    }

}
