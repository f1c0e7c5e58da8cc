/*
 * The constructor takes a port, an API root and a trace flag, but stores nothing.
 */
package app.net;

public class ApiConfig {
    public ApiConfig(int httpPort, String apiRoot, boolean traceEnabled) {
    }
}
