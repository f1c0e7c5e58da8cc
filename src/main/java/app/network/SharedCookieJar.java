package app.network;

import okhttp3.Cookie;
import okhttp3.CookieJar;

/**
 * CookieJar condiviso (Singleton) usato dai client Retrofit.
 * Estende InMemoryCookieJar offrendo un'istanza globale per condividere
 * i cookie (es. JSESSIONID) tra chiamate e tra diversi service.
 */
public class SharedCookieJar extends InMemoryCookieJar implements CookieJar {

    public static SharedCookieJar instance;

    /**
     * Synchronized so concurrent first calls create one jar. Every client from RetrofitFactory
     * shares it, so clearCookies() here empties the cookies of all services.
     */
    public static synchronized SharedCookieJar getInstance() {
        if (instance == null) {
            instance = new SharedCookieJar();
        }

        return instance;
    }

    /**
     * The name callers use for clearCookies().
     */
    public void clear() {
        clearCookies();
    }

    /**
     * Value of the cookie with this name from any host, or null when there is none.
     */
    public String getCookie(String name) {
        Cookie cookie = findCookieByName(name);
        return cookie != null ? cookie.value() : null;
    }

}
