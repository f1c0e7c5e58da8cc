/*
 * Robolectric tests that the in-app browser loads fixed page paths on the backend's base URL and
 * that a logout link in a page ends it. Pages are reached by taps on the login screen or by
 * starting the browser with a PAGE extra; page then fetches the loaded URL over HTTP so the
 * backend's reply can be checked along with the address.
 */
package sybevel.posteapp.appposteid.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * The in-app browser opens the app's fixed pages (recover credentials and FAQ from the login
 * screen, registration and complete registration from the intents the app sends) on the server
 * setting's host, here the backend stand-in; the logout address inside a page returns to login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class WebViewActTest {

    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        WelcomeActTest.clearAppState();
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    /** What the page the browser loaded holds. */
    static String page(WebViewAct browser) throws Exception {
        // The WebView shadow only records the last URL, so the page body is fetched again here
        // with java.net.
        String url = shadowOf(browser.webView).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next returns the whole
            // stream as one token; an empty body throws NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void loginScreenOpensRecoverCredentialsAndFaq() throws Exception {
        LoginAct act = AppDriver.startToLogin();
        BaseLoginFragment form = AppDriver.waitForFragment(act, BaseLoginFragment.class);
        AppDriver.tap(form.recoverText);
        WebViewAct recover = AppDriver.start(AppDriver.nextActivity(act));
        assertEquals(backend.baseUrl() + "recuperocredenziali.shtml", shadowOf(recover.webView).getLastLoadedUrl());
        // The reply is expected to hold an h1 with the requested path.
        assertTrue(page(recover).contains("<h1>/recuperocredenziali.shtml</h1>"));

        // The toolbar's right button opens the FAQ from the same login activity.
        AppDriver.tap(act.getToolbarView().rightButton);
        WebViewAct faq = AppDriver.start(AppDriver.nextActivity(act));
        assertEquals(backend.baseUrl() + "faq-app-id.html", shadowOf(faq.webView).getLastLoadedUrl());
        assertTrue(page(faq).contains("<h1>/faq-app-id.html</h1>"));
    }

    @Test
    public void registrationPagesAndLogoutLink() throws Exception {
        // Each pair is the PAGE extra and the path expected after the base URL; an empty path
        // means the base URL itself, with an h1 holding just a slash.
        String[][] pages = {{"REGISTRAZIONE_URL_KEY", "index.shtml"}, {"COMPLETA_REGISTRAZIONE_DIGITALE_URL_KEY", ""}};
        for (String[] p : pages) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewAct.class).putExtra("PAGE", p[0]);
            // Started directly instead of through AppDriver; setup runs create, start and resume.
            WebViewAct browser = Robolectric.buildActivity(WebViewAct.class, intent).setup().get();
            assertEquals(backend.baseUrl() + p[1], shadowOf(browser.webView).getLastLoadedUrl());
            assertTrue(page(browser).contains("<h1>/" + p[1] + "</h1>"));
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewAct.class).putExtra("PAGE", "RECUPERO_CREDENZIALI_PAGE_KEY");
        WebViewAct browser = Robolectric.buildActivity(WebViewAct.class, intent).setup().get();
        assertTrue(shadowOf(browser.webView).getWebViewClient()
                .shouldOverrideUrlLoading(browser.webView, backend.baseUrl() + "logoutidentificazione"));
        assertEquals(LoginAct.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        // The browser finishes after starting login.
        assertTrue(browser.isFinishing());
    }
}
