package sybevel.posteapp.appposteid.loginposteidcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import app.commercial.CommercialFragment;
import app.support.AppState;
import app.ui.dialog.DualButtonFragment;
import backend.standin.AuthStandIn;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.fingerprint.FingerprintAuthenticationDialogFragment;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.settings.DeactivateSH3ByOTPAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * On an activated device the login screen takes the 6-character app code: the app asks the
 * native v5 challenge, signs it with the secret it registered, sends it to native v5 az and opens
 * the home screen with the session the server handed back. PIN-ERR-3, CERT-ERR-2 and USER-ERR-2
 * show their screens; the link under the code leads to the password login. After the code the app
 * offers the fingerprint (Robolectric's fingerprint manager, the keystore stand-in), which then logs
 * in alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class AppCodeLoginTest {

    // Replaced in every setUp; tests both seed its state (locked users, registrations) and read
    // back what it recorded (auth requests).
    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        // The device boots first, then the backend starts and the app state is cleared, so each
        // test starts from the same device set-up.
        HostDevice.boot();
        backend = BackendStandIn.start();
        WelcomeActTest.clearAppState();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed ones included, since JUnit always calls @After methods.
        backend.stop();
    }

    @Test
    public void appCodeOpensHome() throws Exception {
        // activateAndLogIn goes from first start to the home screen; the assertions below compare
        // its result with what the backend issued.
        HomeAct home = AppDriver.activateAndLogIn(backend);
        assertNotNull(home);
        // home reads the session the server handed to this login, and the profile's name
        assertEquals(backend.auth.accessToken, AppState.getInstance().trackingData.accessToken);
        assertEquals("Mario", app.support.AppUtils.getProfileName(home));
        // Only the first recorded request is read; a code login records the tool as "POSTEID",
        // while the fingerprint test expects "FINGER".
        assertEquals("POSTEID", backend.auth.requests.values().iterator().next().authzTool);
    }

    /** An activated device's app-code screen. */
    LoginAct atAppCodeScreen() throws Exception {
        // The password login yields the enrolment intent, which the activation needs before
        // APP_CODE can be registered.
        Intent enroll = AppDriver.loginWithPassword(AppDriver.startToLogin(), AppDriver.USER, AppDriver.PASSWORD);
        LoginAct act = AppDriver.activate(enroll, backend, AppDriver.USER, AppDriver.APP_CODE);
        // Only after activation does the login screen have an app-code form to open.
        AppDriver.openAppCodeLogin(act);
        return act;
    }

    void typeCode(LoginAct act, String code) {
        // No confirm button is tapped; the tests rely on the full code being set in the field to
        // start the login.
        AppDriver.fragment(act, LoginPosteIdCodeFragment.class).codeLoginPosteIDCodePET.setText(code);
    }

    @Test
    public void wrongCodeIsTold() throws Exception {
        LoginAct act = atAppCodeScreen();
        // Six characters, the same length as the app code, but not the registered one.
        typeCode(act, "zz99zz");
        // The login goes through the backend asynchronously, so the test polls for the dialog
        // instead of reading it at once.
        AppDriver.waitFor("the wrong-code message", () -> AppDriver.dialogMessage() != null);
        assertEquals(act.getString(R.string.login_code_wrong_message), AppDriver.dialogMessage());
        // No started activity and no tracking data show that no session was kept after the
        // rejected code.
        assertNull(shadowOf(act).getNextStartedActivity());
        assertNull(AppState.getInstance().trackingData);
    }

    @Test
    public void lockedCredentialOffersUnlockByOtp() throws Exception {
        LoginAct act = atAppCodeScreen();
        // The lock is set after activation, so only the login attempt meets it.
        backend.sca.lockedUsers.add(AppDriver.USER);
        typeCode(act, AppDriver.APP_CODE);
        DualButtonFragment locked = AppDriver.waitForFragment(act, DualButtonFragment.class);
        assertEquals(act.getString(R.string.msg_posteid_bloccato),
                ((TextView) locked.getView().findViewById(R.id.titleTextView)).getText().toString());
        AppDriver.tap(locked.primaryButton);
        assertEquals(DeactivateSH3ByOTPAct.class.getName(), AppDriver.nextActivity(act).getComponent().getClassName());
    }

    @Test
    public void registrationUnknownToTheServerFallsBackToPasswordLogin() throws Exception {
        LoginAct act = atAppCodeScreen();
        // With its registrations cleared, the server no longer knows this device's activation.
        backend.sca.registrations.clear();
        typeCode(act, AppDriver.APP_CODE);
        BaseLoginFragment form = AppDriver.waitForFragment(act, BaseLoginFragment.class);
        assertTrue(form.isVisible());
        // The default is true, so this passes only if the flag was explicitly stored as false.
        assertFalse(act.getSharedPreferences("cert_preferences", Context.MODE_PRIVATE).getBoolean("SH3_ENROLLMENT_COMPLETED", true));
    }

    @Test
    public void passwordLoginOnActivatedDeviceOpensHome() throws Exception {
        LoginAct act = atAppCodeScreen();
        LoginPosteIdCodeFragment code = AppDriver.fragment(act, LoginPosteIdCodeFragment.class);
        assertEquals(act.getString(R.string.login_code_use_password), code.toUserPasswordLoginPosteIDCodeTV.getText().toString());
        AppDriver.tap(code.toUserPasswordLoginPosteIDCodeTV);
        Intent next = AppDriver.loginWithPassword(act, AppDriver.USER, AppDriver.PASSWORD);
        assertEquals(HomeAct.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void fingerprintOfferedAfterTheCodeThenLogsIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric's fingerprint shadow needs detected hardware and at least one enrolled
        // finger, and the keyguard must be secure; all of this is set before the code screen is
        // reached.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);

        // after the code, the app offers the fingerprint; the finger confirms it
        LoginAct act = atAppCodeScreen();
        typeCode(act, AppDriver.APP_CODE);
        FingerprintAuthenticationDialogFragment offer = AppDriver.waitForFragment(act, FingerprintAuthenticationDialogFragment.class);
        // A visible enrolment layout means the dialog is offering to turn the fingerprint on, not
        // asking for it.
        assertEquals(View.VISIBLE, offer.fingerprintEnrollRL.getVisibility());
        AppDriver.tap(offer.enableFingerprintBtn);
        // Simulates a recognised finger on the pending authentication.
        fingerprints.authenticationSucceeds();
        assertEquals(HomeAct.class.getName(), AppDriver.nextActivity(act).getComponent().getClassName());
        SharedPreferences fp = app.getSharedPreferences("fp_preferences", Context.MODE_PRIVATE);
        assertTrue(fp.getBoolean("fingerprint_enabled", false));
        // The default is "", so the check also passes when nothing is stored; it fails only if the
        // stored value contains the code itself.
        assertFalse(fp.getString("posteid", "").contains(AppDriver.APP_CODE));

        // the next start: the finger alone logs in
        LoginAct next = AppDriver.startToLogin();
        CommercialFragment card = AppDriver.waitForFragment(next, CommercialFragment.class);
        // Because the fingerprint is now enabled, the login button leads to the fingerprint prompt
        // instead of the code form.
        AppDriver.tap(card.loginButton);
        FingerprintAuthenticationDialogFragment ask = AppDriver.waitForFragment(next, FingerprintAuthenticationDialogFragment.class);
        assertEquals(act.getString(R.string.fingerprint_touch_sensor), ask.fingerprintUserAuthTV.getText().toString());
        fingerprints.authenticationSucceeds();
        assertEquals(HomeAct.class.getName(), AppDriver.nextActivity(next).getComponent().getClassName());
        String tool = null;
        // Keeps the tool of a request whose state is "signed"; the fingerprint login must be the
        // one that signed.
        for (AuthStandIn.Request r : backend.auth.requests.values()) {
            if ("signed".equals(r.state)) tool = r.authzTool;
        }
        assertEquals("FINGER", tool);
    }
}
