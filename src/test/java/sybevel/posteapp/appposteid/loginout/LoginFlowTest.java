package sybevel.posteapp.appposteid.loginout;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.support.AppState;
import app.ui.dialog.DualButtonFragment;
import backend.standin.BackendStandIn;
import backend.standin.CoreStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.enroll.EnrollSH3ActV4;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * J4: after the start-up chain has registered the device, the username/password form logs in
 * through the login server (JWE request) and opens the activation of the app; wrong credentials
 * show the overlay and keep the user on the form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class LoginFlowTest {

    BackendStandIn backend;
    CoreStandIn core;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        core = new CoreStandIn(backend);
        WelcomeActTest.clearAppState();
        RuntimeEnvironment.getApplication().getSharedPreferences("general_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("CAROUSEL_TO_SHOW_KEY", false).commit();
        // the launcher start registers the device with the app registry
        Intent next = WelcomeActTest.startFromLauncher();
        assertNotNull("start-up did not reach the login screen", next);
        assertEquals(LoginAct.class.getName(), next.getComponent().getClassName());
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    LoginAct loginWith(String user, String password) throws Exception {
        LoginAct act = Robolectric.buildActivity(LoginAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BaseLoginFragment form = (BaseLoginFragment) act.getSupportFragmentManager().findFragmentById(R.id.container);
        form.lgUserIdET.setText(user);
        form.lgPasswordET.setText(password);
        form.lgPasswordET.passwordEdit.requestFocus();
        // the user has just typed the password: the field has focus (Robolectric's activity keeps
        // getCurrentFocus apart from the view tree)
        shadowOf(act).setCurrentFocus(form.lgPasswordET.passwordEdit);
        assertTrue(form.lgLoginBtn.isEnabled());
        form.lgLoginBtn.performClick();
        return act;
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void rightCredentialsOpenActivation() throws Exception {
        AppState.getInstance().dialogShown = false;
        final LoginAct act = loginWith("mario.rossi", "Password1");
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(act).getNextStartedActivity()) != null);
        assertNotNull("login did not move on", started[0]);
        assertEquals(EnrollSH3ActV4.class.getName(), started[0].getComponent().getClassName());
        assertEquals("mario.rossi", core.lastLoginUser);
        assertEquals("mario.rossi", act.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getString("username_posteid", null));
        assertEquals("PID-mario.rossi", act.getSharedPreferences("cert_preferences", Context.MODE_PRIVATE).getString("CERT_USER_SH_KEY", null));
    }

    @Test
    public void wrongPasswordShowsOverlay() throws Exception {
        AppState.getInstance().dialogShown = false;
        final LoginAct act = loginWith("mario.rossi", "sbagliata");
        waitFor(() -> act.getSupportFragmentManager().findFragmentByTag(DualButtonFragment.className) != null);
        Fragment overlay = act.getSupportFragmentManager().findFragmentByTag(DualButtonFragment.className);
        assertNotNull("no overlay after a wrong password", overlay);
        assertEquals(null, shadowOf(act).getNextStartedActivity());
        assertTrue(backend.called(CoreStandIn.LOGIN));
    }
}
