package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import backend.standin.BackendStandIn;
import okhttp3.mockwebserver.MockResponse;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;
import sybevel.posteapp.appposteid.models.JODRequest;
import sybevel.posteapp.appposteid.restclient.IActionsAppRegistry;

/**
 * J14 rule: a 401 on a call made through AuthCallback ends the session (shared cookies cleared,
 * host told); other replies reach handleResponse. Also: production hosts are mapped to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionExpiryTest {

    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        backend.route("/session/cookie", r -> new MockResponse().setResponseCode(200)
                .addHeader("Set-Cookie", "JODSESSIONPI=abc; Path=/").setBody("{}"));
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    @Test
    public void resolveKeepsPathAndReplacesHost() {
        assertEquals(backend.baseUrl() + "jod-app-registry/v1/x",
                ServerUrls.resolve("https://appregistry.example/jod-app-registry/v1/x"));
        ServerUrls.setBaseUrl(null);
        assertEquals("https://appregistry.example/a", ServerUrls.resolve("https://appregistry.example/a"));
        ServerUrls.setBaseUrl(backend.baseUrl());
    }

    @Test
    public void unauthorizedEndsTheSession() throws Exception {
        IActionsAppRegistry api = RetrofitFactory.getInstance(RuntimeEnvironment.getApplication())
                .createService("https://appregistry.example/", IActionsAppRegistry.class, GsonConverterFactory.create(), false);
        assertNotNull(api);

        // a session cookie from the server
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder().cookieJar(SharedCookieJar.getInstance()).build();
        client.newCall(new okhttp3.Request.Builder().url(ServerUrls.resolve("https://auth.service.example/session/cookie")).build()).execute().close();
        assertEquals("abc", SharedCookieJar.getInstance().getCookie("JODSESSIONPI"));

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger expired = new AtomicInteger();
        final AtomicInteger handled = new AtomicInteger();
        app.auth.AuthCallback host = new app.auth.AuthCallback() {
            @Override
            public void onSessionExpired() {
                expired.incrementAndGet();
                done.countDown();
            }
        };
        // no valid X-KEY: the registry answers 401
        api.doAppConfig("not-a-key", new JODRequest()).enqueue(new AuthCallback<sybevel.posteapp.appposteid.models.appregistry.appconfig.AppConfigRes>(host) {
            @Override
            public void handleFailure(Call call, Throwable t) {
                done.countDown();
            }

            @Override
            public void handleResponse(Call call, Response response) {
                handled.incrementAndGet();
                done.countDown();
            }
        });
        // Retrofit hands the reply to the main thread: let its looper run while waiting
        long end = System.currentTimeMillis() + 20000;
        while (!done.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        assertEquals(0, done.getCount());
        assertEquals(1, expired.get());
        assertEquals(0, handled.get());
        assertNull(SharedCookieJar.getInstance().getCookie("JODSESSIONPI"));
    }
}
