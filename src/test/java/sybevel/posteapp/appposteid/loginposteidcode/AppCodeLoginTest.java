package sybevel.posteapp.appposteid.loginposteidcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.support.AppState;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * J5: on an activated device the login screen takes the 6-character app code: the app asks the
 * native v5 challenge, signs it with the secret it registered, sends it to native v5 az and opens
 * the home screen with the session the server handed back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class AppCodeLoginTest {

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

    @Test
    public void appCodeOpensHome() throws Exception {
        HomeAct home = AppDriver.activateAndLogIn(backend);
        assertNotNull(home);
        assertEquals(backend.auth.accessToken, AppState.getInstance().trackingData.accessToken);
    }
}
