package app.network;

import android.content.Context;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import sybevel.posteapp.appposteid.restclient.NetworkInterceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Singleton Factory per costruire istanze di Retrofit configurando:
 * - URL base passato dal chiamante
 * - CookieJar condiviso (SharedCookieJar)
 * - Interceptor di rete personalizzato
 * - Timeout espliciti
 * - Certificate Pinning per dominio principale
 */
public class RetrofitFactory {
    public static RetrofitFactory instance;
    /**
     * Taken from the first getInstance() call only. Contexts passed later are ignored.
     */
    public static Context appContext;

    public static synchronized RetrofitFactory getInstance(Context context) {
        if (instance == null) {
            instance = new RetrofitFactory();
            appContext = context;
        }

        return instance;
    }

    /**
     * Crea il service Retrofit per l'endpoint specificato.
     *
     * @param url url specifica del servizio;
     * @param clazz classe di implementazione del serviceClient;
     * @param factory converter usato dal service, aggiunto solo se non null;
     * @param needsRetry flag passato al NetworkInterceptor;
     * @return il service, oppure null in caso di errore.
     */
    public <S> S createService(String url, Class<S> clazz, Converter.Factory factory, boolean needsRetry) {
        // Every call builds a new OkHttpClient. Clients share only the cookie jar.
        try {
            // Runs and tests point every host named in the code at one base URL (ServerUrls).
            url = ServerUrls.resolve(url);

            //
            // Certificate Pinning
            //
            CertificatePinner.Builder builder = new CertificatePinner.Builder();
            ServerConfig.getServerUrls();

            //
            // Ricavo lo host di riferimento
            //
            String host = new URL("https://auth.service.example/").getHost();

            //
            // Il pinning viene applicato solo se lo URL in lavorazione contiene lo host.
            //
            if (url.contains(host)) {
                // Pins apply only when url contains the host as a substring. A certificate
                // matching either pin passes.
                builder.add(host, "sha256/kUTQoSshNYgbXDpPprPp51rXx1t7Onjw+1d605cGNbU=");
                builder.add(host, "sha256/hETpgVvaLC0bvcGG3t0cuqiHvr4XyP2MTwCiqhgRWwU=");
            }

            // When no pin was added, the pinner checks nothing.
            CertificatePinner certificatePinner = builder.build();

            //
            // Network Interceptor, con il flag di retry.
            //
            NetworkInterceptor networkInterceptor = new NetworkInterceptor(appContext, needsRetry);

            OkHttpClient.Builder oltb = new OkHttpClient.Builder();

            //
            // Configuro il cookie jar e il certificate pinner.
            //
            SharedCookieJar cookieJar = SharedCookieJar.getInstance();
            if (cookieJar == null) {
                throw new NullPointerException("cookieJar == null");
            }
            // The shared jar lets session cookies flow between services, and a 401 clears them for
            // all of them.
            oltb.cookieJar(cookieJar);
            oltb.certificatePinner(certificatePinner);

            //
            // Registro l'interceptor.
            //
            oltb.addInterceptor(networkInterceptor);

            //
            // Esplicitiamo i timeout - in questo caso sono a 60".
            //
            oltb.connectTimeout(60L, TimeUnit.SECONDS);
            // Each timeout covers its own phase separately: connect, read and write, 60 seconds
            // each.
            oltb.readTimeout(60L, TimeUnit.SECONDS);
            oltb.writeTimeout(60L, TimeUnit.SECONDS);

            //
            // Disabilitiamo i redirect.
            //
            oltb.followRedirects(false);
            // 3xx responses are not followed and reach the callback as they are.
            oltb.followSslRedirects(false);

            OkHttpClient okHttpClient = oltb.build();

            //
            // Builder finale di Retrofit con tutti i valori impostati precedentemente.
            //
            Retrofit.Builder builder1 = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(okHttpClient);

            //
            // Il converter viene aggiunto solo se presente.
            //
            if (factory != null) {
                // Without a converter, Retrofit only handles its built-in body types.
                builder1.addConverterFactory(factory);
            }

            //
            // Generazione del serviceClient.
            //
            return builder1.build().create(clazz);
        } catch (Exception e) {
            String notUsed = e.getLocalizedMessage();
            // Any failure returns null, for example a base URL Retrofit rejects or an invalid
            // service interface. Callers must check for null.
            return null;
        }
    }
}
