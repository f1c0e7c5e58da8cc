/*
 * Robolectric tests that drive the settings screen after an app-code login against a test backend
 * that each test starts fresh. setUp boots the device, starts the backend and clears app state,
 * and the tests reach settings through AppDriver.activateAndLogIn and openSettings. Assertions
 * check both the app's shared preferences and the backend's recorded state, so each action is
 * verified on the device side and the server side. The fingerprint tests call fingerprintSensor
 * after the login and before opening settings, which matches a finger enrolled later on the
 * device.
 */
package sybevel.posteapp.appposteid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import app.commercial.CommercialFragment;
import app.ui.dialog.DualButtonFragment;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.fingerprint.FingerprintAuthenticationDialogFragment;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * Settings and deactivation, from the home screen of an app-code login: the drawer's
 * settings row opens SettingsSH3Act with the version, the device and the deactivate row; that row
 * opens DeactivateSH3Act, whose confirmation deletes the credential on the server, wipes it here
 * and leads back to login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class SettingsTest {

    // Created in setUp and stopped in tearDown; tests use it to read the server's auth and sca
    // state and to inject request failures.
    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        // The device boots first, then the backend starts, then app state is cleared, so every
        // test begins with no activation.
        HostDevice.boot();
        backend = BackendStandIn.start();
        WelcomeActTest.clearAppState();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this even when a test fails, so every backend started in setUp is stopped.
        backend.stop();
    }

    /** The settings screen, as the drawer's settings row opens it from home. */
    SettingsSH3Act openSettings(HomeAct home) throws Exception {
        // Starts the activity directly from an explicit intent instead of tapping the drawer; the
        // home activity only serves as the intent's context.
        return AppDriver.start(new Intent().setClass(home, SettingsSH3Act.class));
    }

    @Test
    public void settingsShowVersionDeviceAndDeactivate() throws Exception {
        SettingsSH3Act act = openSettings(AppDriver.activateAndLogIn(backend));
        SettingsMarshMallowSH3Fragment settings = AppDriver.waitForFragment(act, SettingsMarshMallowSH3Fragment.class);
        assertEquals("v 1.0", settings.appVersionTV.getText().toString());
        assertEquals(Build.MODEL, settings.textViewDeviceName.getText().toString());
        assertEquals(act.getString(R.string.dispo_associato), settings.dispoAssociatoTV.getText().toString());
        // On a freshly activated account the unlock row is expected to stay hidden.
        assertEquals(View.GONE, settings.linearLayoutSbloccaPID.getVisibility());
        // no fingerprint sensor: no fingerprint row
        assertEquals(View.GONE, settings.setTitleAccEAuLL.getVisibility());
    }

    @Test
    public void deactivationDeletesTheCredentialAndLeadsToLogin() throws Exception {
        SettingsSH3Act act = openSettings(AppDriver.activateAndLogIn(backend));
        SettingsMarshMallowSH3Fragment settings = AppDriver.waitForFragment(act, SettingsMarshMallowSH3Fragment.class);
        // The tap only records the next intent; AppDriver.start then launches it, so each screen
        // change is driven explicitly.
        AppDriver.tap(settings.linearLayoutDisattivaPID);
        DeactivateSH3Act deactivate = AppDriver.start(AppDriver.nextActivity(act));
        DualButtonFragment confirm = AppDriver.waitForFragment(deactivate, DualButtonFragment.class);
        // The first dialog's primary button is the confirmation that starts the server delete.
        AppDriver.tap(confirm.primaryButton);
        // Deletion runs asynchronously, so the test polls until the activity sets localCertDeleted
        // before it checks the server and the preferences.
        AppDriver.waitFor("the deactivated screen", () -> deactivate.localCertDeleted);
        assertTrue(backend.auth.certDeleted);
        // Zero devices left for the user shows the server also removed the enrollment, not only
        // the certificate.
        assertEquals(0, backend.sca.devices(AppDriver.USER));
        // The default of true makes a missing key fail the assertion, so it passes only when the
        // flag is explicitly stored as false.
        assertFalse(deactivate.getSharedPreferences("cert_preferences", Context.MODE_PRIVATE).getBoolean("SH3_ENROLLMENT_COMPLETED", true));

        // Waits for the dialog shown after the wipe; its primary button ends the flow.
        DualButtonFragment done = AppDriver.waitForFragment(deactivate, DualButtonFragment.class);
        AppDriver.tap(done.primaryButton);
        Intent login = AppDriver.nextActivity(deactivate);
        assertEquals(LoginAct.class.getName(), login.getComponent().getClassName());
        // Tested with a bitwise mask because the intent may carry other flags too; CLEAR_TASK
        // drops the old task's screens from the back stack.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** A device with a fingerprint sensor, a secure lock screen and one enrolled finger. */
    static ShadowFingerprintManager fingerprintSensor() {
        Context app = RuntimeEnvironment.getApplication();
        // Shadow.extract reaches Robolectric's shadow of the fingerprint service so its hardware
        // state and enrolled count can be set.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        // The shadow is returned so the test can later report a successful scan with
        // authenticationSucceeds.
        return fingerprints;
    }

    @Test
    public void fingerprintLoginOnThenOff() throws Exception {
        HomeAct first = AppDriver.activateAndLogIn(backend);
        // the user then enrols a finger in the device's settings
        ShadowFingerprintManager fingerprints = fingerprintSensor();
        final SettingsSH3Act act = openSettings(first);
        SharedPreferences fp = act.getSharedPreferences("fp_preferences", Context.MODE_PRIVATE);

        // on: the row asks the app code, checks it with the server, then the finger
        SettingsMarshMallowSH3Fragment settings = AppDriver.waitForFragment(act, SettingsMarshMallowSH3Fragment.class);
        assertEquals(View.VISIBLE, settings.setTitleAccEAuLL.getVisibility());
        assertFalse(settings.switchFingerprint.isChecked());
        AppDriver.tap(settings.setTitleAccEAuLL);
        InsertPIDFragment code = AppDriver.waitForFragment(act, InsertPIDFragment.class);
        // Setting the text alone submits the code; no confirm button is tapped before the
        // fingerprint dialog appears.
        code.codeLoginPosteIDCodePET.setText(AppDriver.APP_CODE);
        FingerprintAuthenticationDialogFragment offer = AppDriver.waitForFragment(act, FingerprintAuthenticationDialogFragment.class);
        AppDriver.tap(offer.enableFingerprintBtn);
        // Reports a successful scan to whichever authentication is pending.
        fingerprints.authenticationSucceeds();
        AppDriver.waitFor("the fingerprint on", () -> {
            SettingsMarshMallowSH3Fragment s = AppDriver.fragment(act, SettingsMarshMallowSH3Fragment.class);
            // The settings fragment is replaced after enabling, so the wait requires a different,
            // resumed instance whose switch is on; the stale fragment captured earlier cannot
            // satisfy it.
            return s != null && s != settings && s.isResumed() && s.switchFingerprint.isChecked();
        });
        assertTrue(fp.getBoolean("fingerprint_enabled", false));
        // An absent key would also pass this check; the fingerprint login below is what shows that
        // a stored value is usable.
        assertFalse(fp.getString("posteid", "").contains(AppDriver.APP_CODE));

        // the next start: the finger alone logs in, with the code kept encrypted
        LoginAct login = AppDriver.startToLogin();
        AppDriver.tap(AppDriver.waitForFragment(login, CommercialFragment.class).loginButton);
        AppDriver.waitForFragment(login, FingerprintAuthenticationDialogFragment.class);
        fingerprints.authenticationSucceeds();
        // The finger alone leads to home, with no code typed.
        HomeAct home = AppDriver.start(AppDriver.nextActivity(login));

        // off: the row turns it off and drops the key
        SettingsMarshMallowSH3Fragment again = AppDriver.waitForFragment(openSettings(home), SettingsMarshMallowSH3Fragment.class);
        assertTrue(again.switchFingerprint.isChecked());
        // Turning the option off takes effect during the tap: the switch and the preferences are
        // checked at once, without waiting.
        AppDriver.tap(again.setTitleAccEAuLL);
        assertFalse(again.switchFingerprint.isChecked());
        assertFalse(fp.getBoolean("fingerprint_enabled", true));
        assertFalse(fp.contains("posteid"));
        java.security.KeyStore keys = java.security.KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded, here with null, before its aliases can be queried.
        keys.load(null);
        assertFalse(keys.containsAlias("posteid"));
    }

    @Test
    public void wrongCodeOrServerErrorStopsBeforeTheFinger() throws Exception {
        HomeAct home = AppDriver.activateAndLogIn(backend);
        fingerprintSensor();
        SettingsSH3Act act = openSettings(home);
        AppDriver.tap(AppDriver.waitForFragment(act, SettingsMarshMallowSH3Fragment.class).setTitleAccEAuLL);
        InsertPIDFragment code = AppDriver.waitForFragment(act, InsertPIDFragment.class);

        // the server refuses the code
        code.codeLoginPosteIDCodePET.setText("zz99zz");
        // The same R.string.te message is expected for a refused code and for a failed challenge.
        AppDriver.waitFor("the error", () -> act.getString(R.string.te).equals(AppDriver.dialogMessage()));
        // the challenge fails
        ShadowDialog.reset();
        // Makes the next challenge request fail with status 500.
        backend.failNext("native/v5/challenge", 500);
        // The field is cleared after the error before the code can be typed again.
        AppDriver.waitFor("the field cleared", () -> code.codeLoginPosteIDCodePET.getText().length() == 0);
        code.codeLoginPosteIDCodePET.setText(AppDriver.APP_CODE);
        AppDriver.waitFor("the error", () -> act.getString(R.string.te).equals(AppDriver.dialogMessage()));

        // Neither failure may reach the fingerprint dialog or turn the preference on.
        assertEquals(null, AppDriver.fragment(act, FingerprintAuthenticationDialogFragment.class));
        assertFalse(act.getSharedPreferences("fp_preferences", Context.MODE_PRIVATE).getBoolean("fingerprint_enabled", false));
    }

    @Test
    public void forgottenCodeOffersTheSupportCall() throws Exception {
        HomeAct home = AppDriver.activateAndLogIn(backend);
        fingerprintSensor();
        SettingsSH3Act act = openSettings(home);
        AppDriver.tap(AppDriver.waitForFragment(act, SettingsMarshMallowSH3Fragment.class).setTitleAccEAuLL);
        AppDriver.tap(AppDriver.waitForFragment(act, InsertPIDFragment.class).codeForgotTV);
        DualButtonFragment help = AppDriver.waitForFragment(act, DualButtonFragment.class);
        // The secondary button dials support; ACTION_DIAL only fills the dialer with the number
        // and places no call.
        AppDriver.tap(help.secondaryButton);
        Intent dial = AppDriver.nextActivity(act);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + act.getString(R.string.customer_numbtvct), dial.getDataString());
        // close: back home, the device still enrolled
        AppDriver.tap(help.primaryButton);
        assertEquals(HomeAct.class.getName(), AppDriver.nextActivity(act).getComponent().getClassName());
    }

    @Test
    public void deactivationWipesLocallyWhenTheServerFails() throws Exception {
        SettingsSH3Act act = openSettings(AppDriver.activateAndLogIn(backend));
        // Unlike failNext, every delete request fails, so no retry can reach the server.
        backend.failAlways("delete-posteid", 500);
        AppDriver.tap(AppDriver.waitForFragment(act, SettingsMarshMallowSH3Fragment.class).linearLayoutDisattivaPID);
        DeactivateSH3Act deactivate = AppDriver.start(AppDriver.nextActivity(act));
        AppDriver.tap(AppDriver.waitForFragment(deactivate, DualButtonFragment.class).primaryButton);
        AppDriver.waitFor("the local wipe", () -> deactivate.localCertDeleted);
        assertFalse(deactivate.getSharedPreferences("cert_preferences", Context.MODE_PRIVATE).getBoolean("SH3_ENROLLMENT_COMPLETED", true));
        // The server still lists one device because its delete failed, while the local flag is
        // already false.
        assertEquals(1, backend.sca.devices(AppDriver.USER));
        // back, too, leads to login now
        deactivate.onBackPressed();
        assertEquals(LoginAct.class.getName(), AppDriver.nextActivity(deactivate).getComponent().getClassName());
    }
}
