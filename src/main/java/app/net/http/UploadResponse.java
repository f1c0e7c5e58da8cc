/*
 * Result of an upload: the status or synthetic code, the body text, and the reply headers on a 2xx
 * with a body.
 */
package app.net.http;

import java.util.List;
import java.util.Map;

public class UploadResponse {

    public int code;
    public String body;
    public Map<String, List<String>> headers;

}
