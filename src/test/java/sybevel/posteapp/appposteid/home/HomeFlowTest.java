package sybevel.posteapp.appposteid.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.support.AppState;
import backend.standin.BackendStandIn;
import backend.standin.CoreStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * J6: after the app-code login, the home screen loads the info messages and the list of requests and
 * shows the pending request and the message as cards, the past one in the history list and the
 * count on the drawer; without a token it asks to log in again (J14).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class HomeFlowTest {

    BackendStandIn backend;
    CoreStandIn core;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        core = backend.core;
        WelcomeActTest.clearAppState();
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void homeShowsPendingRequestMessageAndHistory() throws Exception {
        core.addPending("Servizio di prova");
        core.addHistory("Servizio passato", "accepted");
        core.addMessage("Novità");
        AppState.getInstance().messages = null;

        HomeAct act = AppDriver.activateAndLogIn(backend);
        final HomeFragment home = (HomeFragment) act.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG);
        assertNotNull(home);
        waitFor(() -> home.pagerAdapter != null && home.pagerAdapter.getCount() == 2);
        assertTrue(backend.called(CoreStandIn.MESSAGES));
        assertTrue(backend.called(CoreStandIn.LIST));
        assertEquals(2, home.pagerAdapter.getCount());
        assertEquals(1, home.historyAdapter.getItemCount());
        assertEquals(1, act.getNavMenuBuilder().getItemCode(1));
    }

    @Test
    public void expiredSessionGoesBackToLogin() throws Exception {
        AppDriver.activateAndLogIn(backend);
        // the server ends the session
        core.accessToken = "scaduto";
        final HomeAct act = Robolectric.buildActivity(HomeAct.class).setup().get();
        waitFor(() -> AppState.getInstance().trackingData == null);
        assertEquals(null, AppState.getInstance().trackingData);
        // the session-expired prompt leads to the login screen
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no session-expired prompt", dialog);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginAct.class.getName(), next.getComponent().getClassName());
    }
}
