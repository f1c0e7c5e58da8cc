package app.network;

/**
 * Holds the listener that the current screen registers for its network session; a screen that
 * starts its own calls resets it (setListener(null)) so no earlier screen is notified.
 */
public class NetworkSession {

    public static NetworkSession instance;

    public Object listener;

    public static synchronized NetworkSession getInstance() {
        if (instance == null) {
            instance = new NetworkSession();
        }
        return instance;
    }

    public void setListener(Object listener) {
        this.listener = listener;
    }
}
