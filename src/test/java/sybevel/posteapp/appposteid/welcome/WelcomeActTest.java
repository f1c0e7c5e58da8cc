/*
 * Each test drives WelcomeAct from a launcher or shortcut intent and reads where it stops: the
 * next started activity, the message of a showing alert dialog, or a DualButtonFragment left in
 * the container. setUp boots the host device, starts a fresh backend and empties the app's
 * singletons, so every test begins like a new process; tearDown stops the backend. The static
 * helpers startFromLauncher, dialogMessage and clearAppState are shared with AppDriver and the
 * other screen tests. Tests that need an activated device call startOnceAndEnrol first, then
 * change the backend's answers before launching again.
 */
package sybevel.posteapp.appposteid.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.jwt.security.SecurityHolder;
import app.sdk.core.AppManager;
import app.sdk.core.SdkFacade;
import app.securitycheck.SecurityCheckFragment;
import app.ui.dialog.DualButtonFragment;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sca.client.ScaLibrary;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.LoginAct;

/**
 * From the launcher: WelcomeAct runs the security check and the start-up tasks against the
 * backend stand-in, then opens the intro carousel (first start; its last page opens login) or the
 * login screen; the server's answers (pending action, server error, forced update, revoked
 * enrolment) show the code's own dialogs; the two shortcuts pass the same check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class WelcomeActTest {

    // A new backend per test; tests change its registry, sca and failure rules before the launch
    // whose reaction they check.
    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        clearAppState();
    }

    /** A new process: the app's singletons start empty. */
    public static void clearAppState() throws Exception {
        // These singletons are reached by reflection; set(null, null) works only because instance
        // is static, and a renamed field throws NoSuchFieldException out of setUp.
        for (Class<?> type : new Class<?>[] {app.support.AppState.class, app.support.SessionData.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The initialized flag is reset along with the instance, and the enrolment tasks and
        // cached handler are cleared too, so nothing from the previous test is found as current.
        SdkFacade.instance = null;
        AppManager.instance = null;
        AppManager.initialized = false;
        SecurityHolder.instance = null;
        ScaLibrary.instance = null;
        app.eid.enrollment.EidRegistration.currentTask = null;
        app.eid.enrollment.BonificoUploader.currentTask = null;
        app.eid.enrollment.PosteIdEnrollmentHandler.cachedInstance = null;
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    static Intent launcherIntent() {
        // No component is set: buildActivity names WelcomeAct itself, and the action and category
        // only match what the launcher sends.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    static WelcomeAct launch(Intent intent) {
        // setup() takes the activity through create, start and resume; the start-up tasks it
        // begins are left for the caller to wait on.
        return Robolectric.buildActivity(WelcomeAct.class, intent).setup().get();
    }

    /** Starts the app from the launcher; the screen it opens next, or null if it stops at a dialog. */
    public static Intent startFromLauncher() throws InterruptedException {
        return waitForNextActivity(launch(launcherIntent()));
    }

    /** Lets the start-up tasks (executor thread) finish and their result reach the UI thread. */
    static Intent waitForNextActivity(WelcomeAct act) throws InterruptedException {
        // 600 rounds with a 100 ms sleep bound the wait at about a minute of real time, since the
        // executor thread advances only with real time while idle() delivers what it posted.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(act).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // Both stops return null, so callers tell a dialog from the activation offer with
            // their own checks, as revokedEnrolmentOffersActivationThenLogin does with the
            // container.
            if (dialogMessage() != null || act.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DualButtonFragment) {
                return null;
            }
            Thread.sleep(100);
        }
        // A timeout also returns null; callers that expect a screen put dialogMessage() into the
        // failure text to show why it stopped.
        return null;
    }

    /** The message of the dialog the screen shows, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog already closed, so only a showing AlertDialog
        // counts; tests call ShadowDialog.reset between launches for the same reason.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return null;
        }
        // A dialog whose layout has no android.R.id.message view gives null, as if no dialog
        // showed.
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : null;
    }

    /** A first start registers the device; then the user activates the app through its screens. */
    void startOnceAndEnrol() throws Exception {
        AppDriver.activate(AppDriver.loginWithPassword(AppDriver.startToLogin(), AppDriver.USER, AppDriver.PASSWORD),
                backend, AppDriver.USER, AppDriver.APP_CODE);
        // The reset keeps the activation's dialogs from being read as the latest dialog by the
        // launch that follows.
        ShadowDialog.reset();
    }

    @Test
    public void firstStartShowsSecurityCheckThenCarousel() throws Exception {
        WelcomeAct act = launch(launcherIntent());
        // Checked straight after setup, before any looper idle, so the security check is the first
        // fragment shown.
        assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SecurityCheckFragment);

        Intent next = waitForNextActivity(act);
        assertNotNull("the security check did not move on: " + dialogMessage(), next);
        assertEquals(CarouselAct.class.getName(), next.getComponent().getClassName());
        assertTrue(act.isFinishing());
        // The first start registered exactly one app with the backend and fetched its
        // configuration.
        assertEquals(1, backend.registry.apps.size());
        assertTrue(backend.called("appconfig"));
    }

    @Test
    public void carouselPagesThroughAndOpensLogin() throws Exception {
        Intent started = startFromLauncher();
        CarouselAct act = Robolectric.buildActivity(CarouselAct.class, started).setup().get();
        ViewPager pager = act.findViewById(R.id.carouselViewPager);
        Button next = act.findViewById(R.id.carouselNextBtn);
        // Four pages, so three clicks move the pager 0 to 1, 2 and 3; on the last page the button
        // reads carousel_start and the fourth click opens login.
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 0; page < 3; page++) {
            // CustomButton drops a click that follows the previous one within 500 ms
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // the display would draw the pager during the smooth scroll; here one step finishes it
            pager.computeScroll();
            assertEquals(page + 1, pager.getCurrentItem());
        }
        assertEquals(act.getString(R.string.carousel_start), next.getText().toString());
        next.performClick();
        assertEquals(LoginAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());
    }

    @Test
    public void carouselAlreadySeenGoesToLogin() throws Exception {
        // commit() writes synchronously, so the flag is already false when WelcomeAct reads it
        // during the launch below.
        RuntimeEnvironment.getApplication().getSharedPreferences("general_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("CAROUSEL_TO_SHOW_KEY", false).commit();
        Intent next = startFromLauncher();
        assertNotNull(dialogMessage(), next);
        assertEquals(LoginAct.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void noConnectionOffersRetry() throws Exception {
        HostDevice.connectToInternet(false);
        WelcomeAct act = launch(launcherIntent());
        // One idle of the main looper is enough for the no-connection dialog, and no activity is
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogMessage().contains(act.getString(R.string.no_connection)));
        assertEquals(null, shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void serverAnswersShowTheirDialogs() throws Exception {
        backend.registry.pendingCode = "AC01";
        backend.registry.pendingAction = "Aggiorna i tuoi dati";
        WelcomeAct act = launch(launcherIntent());
        // A pending code with its action stops the start at a dialog whose message is the action's
        // text.
        assertEquals(null, waitForNextActivity(act));
        assertEquals("Aggiorna i tuoi dati", dialogMessage());

        backend.registry.pendingCode = null;
        backend.registry.pendingAction = null;
        backend.failAlways("appregistry/appconfig", 500);
        // Clears the first launch's dialog so the second launch's error is the one read.
        ShadowDialog.reset();
        act = launch(launcherIntent());
        assertEquals(null, waitForNextActivity(act));
        // Passing the message as the assertion text shows the actual dialog text if the prefix
        // differs.
        assertTrue(dialogMessage(), dialogMessage().startsWith(act.getString(R.string.error_loading)));
    }

    @Test
    public void forcedUpdateStopsAtTheUpdateMessage() throws Exception {
        startOnceAndEnrol();
        // On an activated device the forced-update flag plus a 403 from checkRegisterApp stops the
        // start at the urgent update message.
        backend.registry.forceUpdate = true;
        backend.failAlways("checkRegisterApp", 403);
        WelcomeAct act = launch(launcherIntent());
        assertEquals(null, waitForNextActivity(act));
        assertEquals(act.getString(R.string.urgent_update_message), dialogMessage());
    }

    @Test
    public void revokedEnrolmentOffersActivationThenLogin() throws Exception {
        startOnceAndEnrol();
        // With every enrolment revoked on the server, the start stops at the activation offer
        // instead of a dialog.
        backend.sca.revokeAll();
        WelcomeAct act = launch(launcherIntent());
        assertEquals(null, waitForNextActivity(act));
        Fragment offer = act.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(offer instanceof DualButtonFragment);
        assertEquals(act.getString(R.string.activation_title),
                ((TextView) offer.getView().findViewById(R.id.titleTextView)).getText().toString());

        ((Button) offer.getView().findViewById(R.id.button)).performClick();
        // Read without waiting: the test relies on the button's click starting login at once.
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(LoginAct.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void shortcutsPassTheCheckAndOpenLogin() throws Exception {
        // Both shortcut actions run in turn through the same check and must each reach login.
        for (String action : new String[] {"USER_NEED_TO_GENERATE_TOTP_FROM_SHORTCUT", "USER_NEED_TO_SCAN_QR_CODE_FROM_SHORTCUT"}) {
            Intent shortcut = new Intent(Intent.ACTION_VIEW);
            shortcut.putExtra("KEY_SHORTCUT_ACTION_REQUESTED", action);
            WelcomeAct act = launch(shortcut);
            SecurityCheckFragment check = (SecurityCheckFragment) act.getSupportFragmentManager().findFragmentById(R.id.container);
            // The flag is set on the security check fragment already at creation, from the
            // shortcut extra.
            assertTrue(check.comeFromShortcut);
            Intent next = waitForNextActivity(act);
            assertNotNull(dialogMessage(), next);
            assertEquals(LoginAct.class.getName(), next.getComponent().getClassName());
            // The requested action reaches login as a true boolean extra named after it; the
            // assertion message names the failing shortcut.
            assertTrue(action, next.getBooleanExtra(action, false));
        }
    }
}
