/*
 * Robolectric tests that boot the host device, start a BackendStandIn server and clear stored app
 * state before each test, then drive the app through password login and activation to reach the
 * login screen's CommercialFragment. Each test sets up the server's card data or the notification
 * setting before activating, because the fragment reads them when it loads. Assertions read the
 * fragment's fields and views directly, and follow taps through AppDriver.nextActivity or
 * AppDriver.waitForFragment. The server is stopped after each test, so the next test starts on a
 * fresh one.
 */
package app.commercial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.support.AppState;
import app.ui.dialog.CheckableDialogFragment;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.scan.PosteIDCaptureAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * On the activated device the login screen opens on the landing card the server serves, its
 * image loaded through Glide; the card opens its link, the other buttons open the QR scanner, the
 * one-time code and the logout. With notifications off, the notice on the card opens the
 * advice, whose "don't show again" is kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class LandingCardTest {

    // Server for one test: created in setUp, stopped in tearDown, seeded through addCard and
    // queried through called.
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

    // Reaches the activated login screen: password login yields the enrolment intent, and activate
    // completes it against this test's backend with the app code; call it only after seeding the
    // backend, so that the served data is in place when the screen loads.
    LoginAct activated() throws Exception {
        Intent enroll = AppDriver.loginWithPassword(AppDriver.startToLogin(), AppDriver.USER, AppDriver.PASSWORD);
        return AppDriver.activate(enroll, backend, AppDriver.USER, AppDriver.APP_CODE);
    }

    @Test
    public void servedCardShowsAndOpensItsLink() throws Exception {
        // Seeded before activation because the card is fetched when the login screen's fragment
        // loads.
        backend.core.addCard("Novità nell'app", "https://www.example.org/novita");
        LoginAct act = activated();
        final CommercialFragment card = AppDriver.waitForFragment(act, CommercialFragment.class);
        // The placeholder flag going false marks the end of the image request, so the image
        // assertions below do not race it.
        AppDriver.waitFor("the card's image", () -> !card.showPlaceholder);
        assertEquals("Novità nell'app", card.titleText.getText().toString());
        assertEquals("Scopri", card.ctaButton.getText().toString());
        assertNotNull(card.imageView.getDrawable());
        // Confirms that the drawable came from the server's card-image endpoint.
        assertTrue(backend.called(backend.core.CARD_IMAGE));

        // The call-to-action area opens the seeded link as an ACTION_VIEW intent.
        AppDriver.tap(card.ctaLayout);
        Intent link = AppDriver.nextActivity(act);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.org/novita", link.getDataString());
    }

    @Test
    public void withoutCardTheAppShowsItsOwn() throws Exception {
        // No card is seeded here, so the server has none to serve.
        LoginAct act = activated();
        final CommercialFragment card = AppDriver.waitForFragment(act, CommercialFragment.class);
        // The progress bar hiding marks the end of loading; the title is then the app's own
        // fallback string resource.
        AppDriver.waitFor("the fallback card", () -> card.progressBar.getVisibility() != View.VISIBLE);
        assertEquals(act.getString(R.string.commercial_fallback_title), card.titleText.getText().toString());
        // With the fallback shown the container is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, card.cardContainer.getVisibility());
        AppDriver.tap(card.ctaLayout);
        assertEquals("https://www.spid.gov.it", AppDriver.nextActivity(act).getDataString());
    }

    @Test
    public void buttonsOpenScannerOneTimeCodeAndLogout() throws Exception {
        LoginAct act = activated();
        CommercialFragment card = AppDriver.waitForFragment(act, CommercialFragment.class);
        // The content area starts the scanner activity, which is identified by its component class
        // name.
        AppDriver.tap(card.contentLayout);
        assertEquals(PosteIDCaptureAct.class.getName(), AppDriver.nextActivity(act).getComponent().getClassName());

        AppDriver.tap(card.actionLayout);
        // The action area shows the one-time-code fragment inside the same activity.
        assertNotNull(AppDriver.waitForFragment(act, TotpFragment.class));

        card = AppDriver.waitForFragment(act, CommercialFragment.class);
        // Logout must return to the base login fragment, clear the shown-dialog flag and store the
        // enrolment flag as false; because it is read with a default of true, a missing key fails
        // the assertion.
        AppDriver.tap(card.logoutText);
        AppDriver.waitForFragment(act, BaseLoginFragment.class);
        assertFalse(AppState.getInstance().dialogShown);
        assertFalse(act.getSharedPreferences("cert_preferences", Context.MODE_PRIVATE).getBoolean("SH3_ENROLLMENT_COMPLETED", true));
    }

    @Test
    public void notificationAdviceDontShowAgainIsKept() throws Exception {
        // Notifications are switched off through the Robolectric shadow before activation, because
        // the card decides on the notice when it loads.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        LoginAct act = activated();
        final CommercialFragment card = AppDriver.waitForFragment(act, CommercialFragment.class);
        // The notice counts as shown once the card container becomes VISIBLE.
        AppDriver.waitFor("the notice", () -> card.cardContainer.getVisibility() == View.VISIBLE);

        // Tapping skipText on the notice opens the advice dialog.
        AppDriver.tap(card.skipText);
        CheckableDialogFragment advice = AppDriver.waitForFragment(act, CheckableDialogFragment.class);
        assertEquals(act.getString(R.string.notifications_off_message), advice.subtitleView.getText().toString());
        assertEquals(View.VISIBLE, advice.checkBox.getVisibility());
        assertEquals(act.getString(R.string.promo_dont_show_again), advice.checkBox.getText().toString());
        // Ticking the box stores the preference at once; the default of false means that only a
        // stored true passes.
        AppDriver.tap(advice.checkBox);
        assertTrue(act.getSharedPreferences("general_preferences", Context.MODE_PRIVATE)
                .getBoolean("USER_CHECKED_DONT_SHOW_ENERGY_SAVINGS_NOTIFICATION_RESTRICTED_INFO", false));

        // the next start no longer shows the notice
        CommercialFragment again = AppDriver.waitForFragment(AppDriver.startToLogin(), CommercialFragment.class);
        // Idling the main looper for one second lets any delayed showing of the notice happen
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, again.cardContainer.getVisibility());
    }
}
