/*
 * Status code and body text of one HttpClient call, errors included.
 */
package app.sdk.core.net;

public final class HttpResponse {
    public int statusCode;
    public String body;
}
