package sybevel.posteapp.appposteid.profile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * After an app-code login the drawer's profile row opens ProfileAct, whose fragment reads the
 * profile JWT that the stand-in signs for the logged-in user and shows its claims in three cards
 * (data, contacts, document), each folding at a tap. When the server fails, the cards stay blank
 * but for the username, and the generic error shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class ProfileTest {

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

    /** The profile screen, as the drawer's profile row opens it from home. */
    ProfileFragmentV4 openProfile(HomeAct home) throws Exception {
        ProfileAct act = AppDriver.start(new Intent().setClass(home, ProfileAct.class));
        return AppDriver.waitForFragment(act, ProfileFragmentV4.class);
    }

    static String text(it.poste.app.toolsanduiaddons.customviews.PosteTextView view) {
        return view.getText().toString();
    }

    @Test
    public void profileClaimsInThreeCards() throws Exception {
        final ProfileFragmentV4 profile = openProfile(AppDriver.activateAndLogIn(backend));
        AppDriver.waitFor("the profile", () -> !text(profile.profCodFiscalePET).trim().isEmpty());
        // your data
        assertEquals("SPID0001", text(profile.profCodiceIdentificativoPET));
        assertEquals(AppDriver.USER, text(profile.profNomeUtente));
        assertEquals("MARIO", text(profile.profNomePET));
        assertEquals("ROSSI", text(profile.profCognomePET));
        assertEquals("Maschile", text(profile.profSessoPET));
        assertEquals("RSSMRA80A01H501U", text(profile.profCodFiscalePET));
        // the credentials the user holds: password, SMS and this app; not the LOA4 code
        assertEquals(View.VISIBLE, profile.profCredAttiveLiv1PET.getVisibility());
        assertEquals(View.VISIBLE, profile.profCredAttiveLiv2PET.getVisibility());
        assertEquals(View.VISIBLE, profile.profCredAttiveSecLiv2PET.getVisibility());
        assertEquals(View.GONE, profile.profCredAttiveLiv3PET.getVisibility());
        // contacts
        assertEquals("mario.rossi@example.org", text(profile.profEmailCOntattoPET));
        assertEquals("Via Roma 1", text(profile.profDomicilioPET));
        // document
        assertEquals("CA00000AA", text(profile.profNumeroDocPET));
        assertEquals("COMUNE DI ROMA", text(profile.profEmessoDaPET));

        assertEquals(View.VISIBLE, profile.profContattiContentLL.getVisibility());
        AppDriver.tap(profile.profContattiLL);
        assertEquals(View.GONE, profile.profContattiContentLL.getVisibility());
        AppDriver.tap(profile.profContattiLL);
        assertEquals(View.VISIBLE, profile.profContattiContentLL.getVisibility());
    }

    @Test
    public void serverErrorLeavesTheUsernameAndTellsIt() throws Exception {
        HomeAct home = AppDriver.activateAndLogIn(backend);
        backend.failAlways("native/v5/profile", 500);
        final ProfileFragmentV4 profile = openProfile(home);
        AppDriver.waitFor("the error", () -> "Errore generico".equals(AppDriver.dialogMessage()));
        assertEquals(AppDriver.USER, text(profile.profNomeUtente));
        assertEquals(" ", text(profile.profCodFiscalePET));
        assertEquals(View.VISIBLE, profile.profITuoiDatiContentLL.getVisibility());
    }
}
