package sybevel.posteapp.appposteid.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.jwt.security.SecurityHolder;
import app.sdk.core.AppManager;
import app.sdk.core.SdkFacade;
import app.securitycheck.SecurityCheckFragment;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sca.client.ScaLibrary;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.LoginAct;

/**
 * J1/J2 from the launcher: WelcomeAct runs the security check and the start-up tasks against the
 * backend stand-in, then opens the intro carousel (first start) or the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class WelcomeActTest {

    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        SdkFacade.instance = null;
        AppManager.instance = null;
        AppManager.initialized = false;
        SecurityHolder.instance = null;
        ScaLibrary.instance = null;
        online(true);
    }

    /** The device's active network, with or without internet access. */
    static void online(boolean internet) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities nc = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        if (internet) {
            shadowOf(nc).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    /** Lets the start-up tasks (executor thread) finish and their result reach the UI thread. */
    static Intent waitForNextActivity(WelcomeAct act) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(act).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** What the screen shows instead of moving on (for the assertion message). */
    static String describe(WelcomeAct act) {
        StringBuilder sb = new StringBuilder();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            android.widget.TextView message = dialog.findViewById(android.R.id.message);
            sb.append("dialog: ").append(message != null ? message.getText() : "?");
        }
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            sb.append(" fragment: ").append(f.getClass().getSimpleName());
        }
        return sb.toString();
    }

    @Test
    public void firstStartShowsSecurityCheckThenCarousel() throws Exception {
        ActivityController<WelcomeAct> controller = Robolectric.buildActivity(WelcomeAct.class, launcherIntent()).setup();
        WelcomeAct act = controller.get();
        Fragment check = act.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(check instanceof SecurityCheckFragment);

        Intent next = waitForNextActivity(act);
        assertNotNull("the security check did not move on; " + describe(act), next);
        assertEquals(CarouselAct.class.getName(), next.getComponent().getClassName());
        assertTrue(act.isFinishing());
        assertTrue(backend.called("appconfig"));
    }

    @Test
    public void carouselAlreadySeenGoesToLogin() throws Exception {
        org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("general_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("CAROUSEL_TO_SHOW_KEY", false).commit();
        ActivityController<WelcomeAct> controller = Robolectric.buildActivity(WelcomeAct.class, launcherIntent()).setup();
        Intent next = waitForNextActivity(controller.get());
        assertNotNull(describe(controller.get()), next);
        assertEquals(LoginAct.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void noConnectionOffersRetry() throws Exception {
        online(false);
        ActivityController<WelcomeAct> controller = Robolectric.buildActivity(WelcomeAct.class, launcherIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = describe(controller.get());
        assertTrue(shown, shown.contains(controller.get().getString(R.string.no_connection)));
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void totpShortcutPassesTheCheckAndOpensLoginForTheCode() throws Exception {
        Intent shortcut = new Intent(Intent.ACTION_VIEW);
        shortcut.putExtra("KEY_SHORTCUT_ACTION_REQUESTED", "USER_NEED_TO_GENERATE_TOTP_FROM_SHORTCUT");
        ActivityController<WelcomeAct> controller = Robolectric.buildActivity(WelcomeAct.class, shortcut).setup();
        WelcomeAct act = controller.get();
        SecurityCheckFragment check = (SecurityCheckFragment) act.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(check.comeFromShortcut);
        Intent next = waitForNextActivity(act);
        assertNotNull(describe(act), next);
        assertEquals(LoginAct.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("USER_NEED_TO_GENERATE_TOTP_FROM_SHORTCUT", false));
    }
}
