/*
 * Robolectric tests feed push payloads through PushDelivery and follow them to the posted
 * notification, its tap target and the home list. push builds the data map of a request push from
 * a backend request, and waitForNotification polls the notification manager until notification
 * 12369 shows the wanted title. tap fires that notification's content intent and returns the
 * activity it started. setUp boots the device, starts the backend, clears app state and looks up
 * the NotificationManager once, and all the waits share that manager; tearDown stops the backend.
 */
package sybevel.posteapp.appposteid.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.authmodel.AuthTransaction;
import backend.standin.AuthStandIn;
import backend.standin.BackendStandIn;
import backend.standin.RegistryStandIn;
import host.HostDevice;
import host.firebase.PushDelivery;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.authorize.AuthorizeActV4;
import sybevel.posteapp.appposteid.authorize.underageauth.AuthorizeUnderAgeAct;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.home.HomeFlowTest;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * A push delivered by Play services reaches PosteIdFirebaseMessagingService, which posts the
 * notification whose tap opens AuthorizeActV4 (AuthorizeUnderAgeAct for a minor's request) with the
 * request, and tells the home screen to load its list again; a message without a request is an
 * information notification. A new push token reaches the app registry (updateNotificationToken).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class PushFlowTest {

    BackendStandIn backend;
    // Taken from the Robolectric application, so its shadow lists what the app posted.
    NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        WelcomeActTest.clearAppState();
        notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    // transactionID and clusterID come from the request, so the opened screen can be matched with
    // it; type chooses the screen, as the tests show with login and parent-authz.
    static Map<String, String> push(AuthStandIn.Request r, String type) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Richiesta di accesso");
        // For example "Servizio di prova chiede l'accesso".
        data.put("body", r.service + " chiede l'accesso");
        data.put("transactionID", r.jti);
        data.put("clusterID", r.clusterID);
        data.put("type", type);
        return data;
    }

    /** Waits for the app's notification (id 12369) to show this title. */
    Notification waitForNotification(final String title) throws Exception {
        // A later post with the same id replaces the earlier one, so the title is what tells
        // successive notifications apart.
        HomeFlowTest.waitFor("the notification " + title, () -> {
            Notification n = shadowOf(notifications).getNotification(12369);
            return n != null && title.equals(n.extras.getString(Notification.EXTRA_TITLE));
        });
        // Read again after the wait, because the lambda cannot hand its result out.
        return shadowOf(notifications).getNotification(12369);
    }

    /** Taps the notification: the screen it opens. */
    static Intent tap(Notification n) throws Exception {
        // Fires the PendingIntent the way a tap would; it throws if the intent was cancelled.
        n.contentIntent.send();
        // The start is recorded on the application's shadow, because the PendingIntent starts the
        // activity outside any activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void pushShowsTheRequestWhoseTapOpensItsAuthorization() throws Exception {
        HomeAct home = HomeFlowTest.logIn(backend).get();
        // Home is reached with no cards before the push, so the card expected later comes from the
        // reload the push triggers.
        HomeFlowTest.waitForCards(home, 0);

        // The request exists in the backend before the push, so the reload finds it.
        AuthStandIn.Request r = backend.core.addPending("Servizio di prova");
        PushDelivery.deliver(push(r, "login"));
        Notification n = waitForNotification("Richiesta di accesso");
        assertEquals("Autorizzazione", n.getChannelId());
        // the home loads its list again and shows the request
        HomeFlowTest.waitForCards(home, 1);

        Intent open = tap(n);
        assertEquals(AuthorizeActV4.class.getName(), open.getComponent().getClassName());
        // The request comes back as the serialized AuthTransaction under pushBean, and its jti and
        // clusterID must equal the push's transactionID and clusterID.
        AuthTransaction t = (AuthTransaction) open.getSerializableExtra("pushBean");
        assertEquals(r.jti, t.getJti());
        assertEquals(r.clusterID, t.getClusterID());
    }

    @Test
    public void minorsRequestOpensTheParentsScreenAndOtherMessagesInform() throws Exception {
        // No login here: the notification is posted and tapped without a home screen.
        AuthStandIn.Request r = backend.core.addParental("Servizio per minori");
        PushDelivery.deliver(push(r, "parent-authz"));
        Intent open = tap(waitForNotification("Richiesta di accesso"));
        assertEquals(AuthorizeUnderAgeAct.class.getName(), open.getComponent().getClassName());
        assertEquals(r.jti, ((AuthTransaction) open.getSerializableExtra("pushBean")).getJti());

        // No transactionID, clusterID or type, so the service treats it as an information message.
        Map<String, String> info = new HashMap<>();
        info.put("title", "Novità");
        info.put("body", "Scopri le novità dell'app");
        PushDelivery.deliver(info);
        Notification n = waitForNotification("Novità");
        assertEquals("Informazione", n.getChannelId());
        // With no content intent, tapping this notification opens nothing.
        assertNull(n.contentIntent);
    }

    @Test
    public void newPushTokenReachesTheAppRegistry() throws Exception {
        // Starting the app up to the login is enough to register it with the registry.
        AppDriver.startToLogin();
        final RegistryStandIn.App app = backend.registry.apps.values().iterator().next();
        PushDelivery.refreshToken("nuovo-token-push");
        // The token is sent asynchronously, so the test polls the registry record instead of
        // checking once.
        HomeFlowTest.waitFor("the new token", () -> "nuovo-token-push".equals(app.notificationToken));
    }
}
