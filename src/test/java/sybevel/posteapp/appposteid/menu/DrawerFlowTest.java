package sybevel.posteapp.appposteid.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.links.LinksFragment;
import app.support.AppState;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.MenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.home.HomeFlowTest;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.privacy.PrivacyAct;
import sybevel.posteapp.appposteid.profile.ProfileAct;
import sybevel.posteapp.appposteid.settings.SettingsSH3Act;
import sybevel.posteapp.appposteid.underage.UnderageAct;
import sybevel.posteapp.appposteid.webview.WebViewAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * Each row of the drawer opens its screen (profile, help, settings, minors' access, privacy and,
 * from there, home); logout, from the drawer or the back key, asks first and then ends the session
 * and returns to the login screen. The privacy screen's links open the two documents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class DrawerFlowTest {

    // Created fresh in each setUp and stopped in tearDown.
    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        // Boots the host device, starts the backend and then clears the app state, so each test
        // starts logged out.
        HostDevice.boot();
        backend = BackendStandIn.start();
        WelcomeActTest.clearAppState();
    }

    @After
    public void tearDown() throws Exception {
        // Always runs, even after a failed test, so the next test's backend starts on its own.
        backend.stop();
    }

    /** Taps the drawer row of this title; the screen it starts, or null. */
    static Intent tapRow(MenuAct act, int title) {
        // Rows are located by their displayed title through the menu builder, not by a fixed
        // position, so reordering the drawer does not break the tests.
        ListView list = act.findViewById(R.id.navList);
        int position = act.getNavMenuBuilder().indexOfTitle(act.getString(title));
        // Uses the title as the failure message, so a missing row names itself.
        assertTrue(act.getString(title), position >= 0);
        // performItemClick needs a row view; the adapter builds a fresh one, and the position
        // doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Runs the work the click posted to the main looper, so any started activity is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the row only shows a dialog, as logout does.
        return shadowOf(act).getNextStartedActivity();
    }

    static void assertOpens(Intent next, Class<? extends Activity> screen) {
        // Reports the expected screen's name when no activity was started at all.
        assertNotNull(screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void drawerRowsOpenTheirScreensAndPrivacyItsDocuments() throws Exception {
        HomeAct home = HomeFlowTest.logIn(backend).get();
        assertOpens(tapRow(home, R.string.profilemodule), ProfileAct.class);
        Intent help = tapRow(home, R.string.menu_help);
        assertOpens(help, WebViewAct.class);
        // Help opens the web view with the PAGE extra naming the FAQ URL key.
        assertEquals("POSTEID_FAQ_URL_KEY", help.getStringExtra("PAGE"));
        assertOpens(tapRow(home, R.string.settingsmodule), SettingsSH3Act.class);
        assertOpens(tapRow(home, R.string.ageselection), UnderageAct.class);
        Intent privacy = tapRow(home, R.string.privacy);
        assertOpens(privacy, PrivacyAct.class);

        // Started as a live activity so its links fragment can be clicked; the earlier taps only
        // recorded intents.
        PrivacyAct act = AppDriver.start(privacy);
        LinksFragment links = AppDriver.waitForFragment(act, LinksFragment.class);
        links.secondLinkText.performClick();
        assertEquals("https://www.provider.example/files/1476587704367/personal-data-notice.pdf",
                shadowOf(act).getNextStartedActivity().getDataString());
        // The first link is reached through its icon, the second through its text.
        links.firstLinkIcon.performClick();
        Intent policy = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://id.provider.example/resources/shared/doc/privacy-policy.pdf", policy.getDataString());
        // tapRow accepts only a MenuAct, so the privacy screen carries the same drawer, whose home
        // row leads back.
        assertOpens(tapRow(act, R.string.appmodule), HomeAct.class);
    }

    @Test
    public void logoutAsksThenEndsTheSessionAndReturnsToLogin() throws Exception {
        HomeAct home = HomeFlowTest.logIn(backend).get();
        // the back key asks too; "no" keeps the user on the home screen, still logged in
        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());
        // The session is still connected after "no".
        assertTrue(AppState.getInstance().isConnected());

        // The logout row starts no activity; it only opens the confirmation dialog.
        assertNull(tapRow(home, R.string.logout));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.logout_just_this_app), AppDriver.dialogMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted to the main looper, so the looper must run before
        // the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertOpens(shadowOf(home).getNextStartedActivity(), LoginAct.class);
        assertTrue(home.isFinishing());
        // The session is ended as well as the screen being finished.
        assertFalse(AppState.getInstance().isConnected());
    }
}
