package sybevel.posteapp.appposteid.authorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

import java.util.List;
import java.util.concurrent.Callable;

import app.support.AppState;
import app.ui.dialog.MultiUseArgs;
import app.ui.dialog.MultiUseFragment;
import backend.standin.AuthStandIn;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;
import sybevel.posteapp.appposteid.models.transactionsv4.Transaction;

import static org.robolectric.Shadows.shadowOf;

/**
 * J19/J20: a sign-in request arrives as a push (extra "pushBean"); AuthorizeActV4 asks the challenge,
 * the user types the app code (signed with the SCA key) and the request is approved; the Deny link
 * rejects it. Everything goes through the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class AuthorizeActV4Test {

    static final String PIN = AppDriver.APP_CODE;

    BackendStandIn backend;
    AuthStandIn auth;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        auth = backend.auth;
        WelcomeActTest.clearAppState();
        // the app is activated (J23) through its own screens
        AppDriver.activate(AppDriver.loginWithPassword(AppDriver.startToLogin(), AppDriver.USER, AppDriver.PASSWORD),
                backend, AppDriver.USER, PIN);
        // skip the start-up checks (they have their own tests)
        AppState.getInstance().paused = true;
    }

    @After
    public void tearDown() throws Exception {
        AppState.getInstance().paused = false;
        backend.stop();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static <T extends Fragment> T last(AuthorizeActV4 act, Class<T> type) {
        List<Fragment> fragments = act.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (type.isInstance(fragments.get(i))) return type.cast(fragments.get(i));
        }
        return null;
    }

    ActivityController<AuthorizeActV4> start(AuthStandIn.Request r) {
        Transaction t = new Transaction();
        t.setJti(r.jti);
        t.setClusterID(r.clusterID);
        t.setType("login");
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AuthorizeActV4.class);
        intent.putExtra("pushBean", t);
        return Robolectric.buildActivity(AuthorizeActV4.class, intent).setup();
    }

    @Test
    public void approveWithAppCode() throws Exception {
        final AuthStandIn.Request r = auth.newRequest("2");
        final AuthorizeActV4 act = start(r).get();

        waitFor(() -> last(act, AuthorizeV4Fragment.class) != null);
        AuthorizeV4Fragment pinScreen = last(act, AuthorizeV4Fragment.class);
        assertEquals(r.service, pinScreen.authCardContentTV.getText().toString());

        pinScreen.pinEntry.setText(PIN);
        waitFor(() -> "signed".equals(r.state) && last(act, MultiUseFragment.class) != null);

        MultiUseArgs shown = (MultiUseArgs) last(act, MultiUseFragment.class).getArguments().getSerializable("MULTIUSE_ULTIMATE_EXTRA");
        assertEquals(2131755712, shown.titleRes);
        assertTrue(backend.called("secureholder/v4/az"));
    }

    @Test
    public void wrongCodeShowsRetryScreen() throws Exception {
        final AuthStandIn.Request r = auth.newRequest("2");
        final AuthorizeActV4 act = start(r).get();
        waitFor(() -> last(act, AuthorizeV4Fragment.class) != null);

        last(act, AuthorizeV4Fragment.class).pinEntry.setText("zzz999");
        waitFor(() -> r.wrongPins == 1 && last(act, MultiUseFragment.class) != null);
        assertEquals("pending", r.state);
    }

    @Test
    public void denyLinkRejectsTheRequest() throws Exception {
        final AuthStandIn.Request r = auth.newRequest("2");
        final AuthorizeActV4 act = start(r).get();
        waitFor(() -> last(act, AuthorizeV4Fragment.class) != null);

        last(act, AuthorizeV4Fragment.class).autDenyTV.performClick();
        waitFor(() -> "rejected".equals(r.state) && last(act, MultiUseFragment.class) != null);
        MultiUseArgs shown = (MultiUseArgs) last(act, MultiUseFragment.class).getArguments().getSerializable("MULTIUSE_ULTIMATE_EXTRA");
        assertEquals(2131755709, shown.titleRes);
    }

    @Test
    public void unknownRequestIsReported() throws Exception {
        AuthStandIn.Request r = auth.newRequest("2");
        auth.requests.clear();
        final AuthorizeActV4 act = start(r).get();
        waitFor(() -> last(act, MultiUseFragment.class) != null);
        assertNotNull(last(act, MultiUseFragment.class));
    }
}
