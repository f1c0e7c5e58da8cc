/*
 * Robolectric tests that drive the registration start screen the way a user reaches it: from the
 * launcher, through the login form, to the card menu. They check the backend's availability call,
 * the limit screen, the phone without NFC and NFC switched off. The static helpers (nfc, idle,
 * waitFor, openFromLogin, start, topMessage, pressPrimary, choosePassport) are public or
 * package-level so other flow tests can reuse them. Each test gets a freshly booted host, a new
 * backend and cleared app state, with NFC present and on. Any other NFC setting must be applied
 * before openFromLogin.
 */
package sybevel.posteapp.appposteid.mrtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import app.eid.enrollment.MoreServiceFragment;
import app.eid.enrollment.ServicesMenuFragment;
import app.ui.dialog.MessageFragment;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.customdialog.CustomDialogFrag;
import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * The login screen's register button opens the registration start; each card asks the eID
 * portal (JWE "available") before its information dialogs; a full portal shows the limit screen;
 * a phone without NFC is offered the other identification; NFC switched off asks for the settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class StartRegistrationFlowTest {

    // Started in setUp and stopped in tearDown, so each test has its own instance. Tests change
    // its eid capacity, make its next call fail, and ask which paths were called.
    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        // The host is booted before the backend starts and the app state is cleared. NFC is set to
        // present and on as the default that the individual tests override.
        HostDevice.boot();
        backend = BackendStandIn.start();
        WelcomeActTest.clearAppState();
        nfc(true, true);
    }

    @After
    public void tearDown() throws Exception {
        // Stopping after every test keeps one test's backend state and failures out of the next.
        backend.stop();
    }

    /** The phone's NFC chip: present or not, switched on or off. */
    public static void nfc(boolean present, boolean enabled) {
        // The NFC hardware flag and FEATURE_NFC are set from the same value so both agree. Enabled
        // is applied only when present is true, so with present false the enabled argument is
        // ignored.
        ShadowNfcAdapter.setNfcHardwareExists(present);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, present);
        if (present) {
            shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(enabled);
        }
    }

    public static void idle() {
        // Runs main looper tasks due within 600 ms of simulated time, so UI work posted with
        // shorter delays completes; anything scheduled later stays pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    // Polls done at most 300 times with a 100 ms real sleep between rounds, about 30 s in all,
    // idling the main looper each round so callbacks from background work can run. It does not
    // fail on timeout: it idles once more and returns, leaving the caller's assertions to fail.
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        idle();
    }

    /** From the launcher to the login form, then its register button: the registration start. */
    public static StartRegistrationActivity openFromLogin() throws Exception {
        // commit writes synchronously, so the flag is stored before the launcher start below reads
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("general_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("CAROUSEL_TO_SHOW_KEY", false).commit();
        Intent next = WelcomeActTest.startFromLauncher();
        // startFromLauncher gives the intent that start-up asked for next; null means start-up
        // never got as far as the login screen.
        assertNotNull("start-up did not reach the login screen", next);
        LoginAct login = Robolectric.buildActivity(LoginAct.class, next).setup().get();
        idle();
        // The login form is the fragment in R.id.container; its register button only requests an
        // activity, which start below then builds.
        BaseLoginFragment form = (BaseLoginFragment) login.getSupportFragmentManager().findFragmentById(R.id.container);
        form.registerButton.performClick();
        return start(login, StartRegistrationActivity.class);
    }

    /** Starts the activity that from asked for, as the system would. */
    public static <T extends Activity> T start(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
        // the following start or null. The tests use peekNextStartedActivity where the intent must
        // stay.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started after " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume; the idle after it lets posted
        // UI work settle.
        T act = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return act;
    }

    /** The message screen on top (the last one added). */
    public static MessageFragment topMessage(FragmentActivity act) {
        // Keeps the last added MessageFragment in the fragment manager's list order, so a dialog
        // stacked on another wins. Returns null when none is added.
        MessageFragment last = null;
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageFragment && f.isAdded()) last = (MessageFragment) f;
        }
        return last;
    }

    /** Presses the primary button of the message on top; its action is checked first. */
    public static void pressPrimary(FragmentActivity act, int expectedAction) {
        MessageFragment message = topMessage(act);
        assertNotNull("no message on screen", message);
        // The action is checked before the click, so an unexpected dialog fails here instead of
        // being clicked through.
        assertEquals(expectedAction, message.primaryButtonAction);
        message.primaryButton.performClick();
        idle();
    }

    /** Passport card -> availability -> the first information dialog. */
    static MessageFragment openPassportInfo(StartRegistrationActivity act) throws Exception {
        ServicesMenuFragment menu = (ServicesMenuFragment) act.getSupportFragmentManager().findFragmentByTag(ServicesMenuFragment.TAG);
        menu.nfcCard.performClick();
        // The availability request runs off the main thread; the info dialog only appears after
        // its answer, hence the wait rather than a single idle.
        waitFor(() -> topMessage(act) != null);
        return topMessage(act);
    }

    /** Passport card -> availability -> both information dialogs -> the MRZ scan. */
    public static Intent choosePassport(StartRegistrationActivity act) throws Exception {
        openPassportInfo(act);
        // 1001 and 1100 are the primary actions of the two information dialogs in the order they
        // appear. The second one starts the scan, whose intent is consumed and returned.
        pressPrimary(act, 1001);
        pressPrimary(act, 1100);
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void passportCardChecksAvailabilityThenOpensTheMrzScan() throws Exception {
        StartRegistrationActivity act = openFromLogin();
        // Before any card is pressed, the screen is in its cards state.
        assertEquals(StartRegistrationMainActivity.ViewState.CARDS_OPENED, act.viewState);

        // the info screen's heading and its button that steps on
        MessageFragment info = openPassportInfo(act);
        assertEquals("Cosa ti serve", info.titleView.getText().toString());
        assertEquals("OK", info.primaryButton.getText().toString());
        pressPrimary(act, 1001);
        pressPrimary(act, 1100);
        Intent scan = shadowOf(act).getNextStartedActivity();
        // Checked only after the dialogs: the availability call has already happened by the time
        // the first dialog shows.
        assertTrue(backend.called("/jod-portal/eid/available"));
        assertEquals(OCRScanMRZActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("PE", scan.getStringExtra("PARAM_DOC_TYPE"));
        // The chosen document type is stored as well as passed in the intent.
        assertEquals("PE", new PosteIDDataHelper(act).getDocType());
    }

    @Test
    public void infoAndCieCardShowTheirDialogs() throws Exception {
        StartRegistrationActivity act = openFromLogin();
        ServicesMenuFragment menu = (ServicesMenuFragment) act.getSupportFragmentManager().findFragmentByTag(ServicesMenuFragment.TAG);
        menu.infoText.performClick();
        idle();
        // The info dialog is a platform fragment, so it is found through getFragmentManager, not
        // the support manager used elsewhere.
        assertNotNull(act.getFragmentManager().findFragmentByTag(CustomDialogFrag.TAG));

        // the CIE card asks first whether the card comes with its PIN (no availability check yet)
        menu.cieCard.performClick();
        idle();
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag(app.eid.enrollment.CieInfoFragment.TAG));
        // The CIE card stores its document type at once, before any availability call.
        assertEquals("CIE", new PosteIDDataHelper(act).getDocType());
    }

    @Test
    public void fullPortalShowsTheLimitScreen() throws Exception {
        // Set before openFromLogin, so the first availability answer already reports no room.
        backend.eid.capacity = 0;
        StartRegistrationActivity act = openFromLogin();
        ServicesMenuFragment menu = (ServicesMenuFragment) act.getSupportFragmentManager().findFragmentByTag(ServicesMenuFragment.TAG);
        menu.nfcCard.performClick();
        waitFor(() -> topMessage(act) != null);
        assertEquals(StartRegistrationMainActivity.ViewState.LIMIT_REACHED_VIEW, act.viewState);
        // The limit screen's toolbar title is drawn in white.
        assertEquals(Color.WHITE, topMessage(act).toolbar.titleText.getCurrentTextColor());
        // Action 1111 closes the limit screen and brings the cards back.
        pressPrimary(act, 1111);
        assertEquals(StartRegistrationMainActivity.ViewState.CARDS_OPENED, act.viewState);

        // a server error counts as "not available" too
        backend.eid.capacity = 100;
        // Capacity is restored to 100, so only the injected 500 on the next availability call can
        // lead to the limit screen.
        backend.failNext("/jod-portal/eid/available", 500);
        menu = (ServicesMenuFragment) act.getSupportFragmentManager().findFragmentByTag(ServicesMenuFragment.TAG);
        menu.nfcCard.performClick();
        // Waits on the view state rather than on a message, since a message fragment may still be
        // attached from the first round.
        waitFor(() -> act.viewState == StartRegistrationMainActivity.ViewState.LIMIT_REACHED_VIEW);
        assertEquals(StartRegistrationMainActivity.ViewState.LIMIT_REACHED_VIEW, act.viewState);
    }

    @Test
    public void phoneWithoutNfcIsOfferedTheBankTransfer() throws Exception {
        // No NFC hardware at all, set before the screen opens.
        nfc(false, false);
        StartRegistrationActivity act = openFromLogin();
        ServicesMenuFragment menu = (ServicesMenuFragment) act.getSupportFragmentManager().findFragmentByTag(ServicesMenuFragment.TAG);
        menu.nfcCard.performClick();
        idle();
        MoreServiceFragment more = (MoreServiceFragment) act.getSupportFragmentManager().findFragmentByTag(MoreServiceFragment.TAG);
        assertNotNull(more);
        more.getView().findViewById(R.id.more_service_card).performClick();
        // peekNextStartedActivity leaves the intent in the queue, so the next line can still read
        // it.
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        assertEquals(StartBankTransferActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nfcSwitchedOffAsksForTheSettings() throws Exception {
        // Hardware is present but switched off.
        nfc(true, false);
        StartRegistrationActivity act = openFromLogin();
        ServicesMenuFragment menu = (ServicesMenuFragment) act.getSupportFragmentManager().findFragmentByTag(ServicesMenuFragment.TAG);
        menu.nfcCard.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog text is compared with a string resource fetched by its numeric id.
        assertEquals(act.getString(2131755627), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(act).getNextStartedActivity());
        // With NFC off, the card press stops at the settings dialog: nothing is started and no
        // availability call reaches the backend.
        assertTrue(!backend.called("/jod-portal/eid/available"));
    }
}
