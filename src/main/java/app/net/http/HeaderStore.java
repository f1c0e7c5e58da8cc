/*
 * Remembers response headers per URL so HttpUploader can send them again on later requests to the
 * same base URL. setHeader replaces one header's values in a URL's map and creates that map on
 * first use. getHeaders returns the stored map itself, or null for an unknown URL.
 */
package app.net.http;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeaderStore {

    public static HeaderStore instance;

    public Map<String, Map<String, List<String>>> headerInfo = new HashMap<String, Map<String, List<String>>>();

    public static HeaderStore getInstance() {
        if (instance == null)
            instance = new HeaderStore();
        return instance;
    }

    synchronized public Map<String, List<String>> getHeaders(String url) {
        return headerInfo.get(url);
    }

    synchronized public void setHeader(String url, String name, List<String> values) {
        // Null or empty names and values are ignored, so this method never clears a header.
        if (name == null || "".equals(name) || values == null || values.isEmpty()) return;
        Map<String, List<String>> headers = headerInfo.get(url);
        if (headers != null) {
            headers.remove(name);
            headers.put(name, values);
        } else {
            headers = new HashMap<String, List<String>>();
            headers.put(name, values);
            headerInfo.put(url, headers);
        }
    }

}
