/*
 * Lazily creates one shared controller on the first getInstance call; applyConfig accepts an
 * ApiConfig and has an empty body.
 */
package app.net;

public class NetworkController {
    public static NetworkController instance;

    public static NetworkController getInstance() {
        if (instance == null) {
            instance = new NetworkController();
        }
        return instance;
    }

    public void applyConfig(ApiConfig config) {
    }
}
