package sybevel.posteapp.appposteid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.network.SharedCookieJar;
import app.ui.dialog.DualButtonFragment;
import app.ui.settings.OtpFragment;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * When the server has locked the credential, the app-code login offers the deactivation with
 * OTP: DeactivateSH3ByOTPAct logs in silently (the stand-in sends the SMS), takes the SMS code,
 * deletes the credential on the server with the token the code brought and wipes it here, then
 * opens login. Without a session (the app-code login has none) it asks the password first. A wrong
 * code offers a retry, a disabled user leaves for login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class DeactivateByOtpTest {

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

    /** The app-code login of a locked credential, whose screen's button opens the deactivation. */
    Intent deactivationOffer(LoginAct act) throws Exception {
        backend.sca.lockedUsers.add(AppDriver.USER);
        AppDriver.openAppCodeLogin(act).codeLoginPosteIDCodePET.setText(AppDriver.APP_CODE);
        AppDriver.tap(AppDriver.waitForFragment(act, DualButtonFragment.class).primaryButton);
        Intent next = AppDriver.nextActivity(act);
        assertEquals(DeactivateSH3ByOTPAct.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Activation after a password login, then the locked credential's deactivation: it asks the
     * password first (no session), then opens again with the session.
     */
    DeactivateSH3ByOTPAct openDeactivation() throws Exception {
        LoginAct login = AppDriver.activate(AppDriver.loginWithPassword(AppDriver.startToLogin(), AppDriver.USER, AppDriver.PASSWORD),
                backend, AppDriver.USER, AppDriver.APP_CODE);
        DeactivateSH3ByOTPAct first = AppDriver.start(deactivationOffer(login));
        Intent toLogin = AppDriver.nextActivity(first);
        assertTrue(toLogin.getBooleanExtra("USER_NEED_TO_DEACTIVATE", false));
        Intent next = AppDriver.loginWithPassword(AppDriver.<LoginAct>start(toLogin), AppDriver.USER, AppDriver.PASSWORD);
        assertEquals(DeactivateSH3ByOTPAct.class.getName(), next.getComponent().getClassName());
        return AppDriver.start(next);
    }

    /** The start screen's confirmation: the OTP screen, once the stand-in has sent the SMS. */
    OtpFragment askOtp(DeactivateSH3ByOTPAct act) throws Exception {
        AppDriver.tap(AppDriver.waitForFragment(act, DualButtonFragment.class).primaryButton);
        final OtpFragment otp = AppDriver.waitForFragment(act, OtpFragment.class);
        AppDriver.waitFor("the SMS", () -> backend.core.sms.get(AppDriver.USER) != null && otp.infoText.getText().toString().contains("*"));
        return otp;
    }

    void confirm(OtpFragment otp, String code) {
        otp.otpInput.setText(code);
        AppDriver.tap(otp.confirmButton);
    }

    @Test
    public void smsCodeDeletesTheCredentialAndOpensLogin() throws Exception {
        DeactivateSH3ByOTPAct act = openDeactivation();
        OtpFragment otp = askOtp(act);
        assertTrue(otp.infoText.getText().toString().startsWith(act.getString(R.string.otp_label) + " +39333"));
        assertEquals("Indietro", otp.backButton.getText().toString());
        confirm(otp, backend.core.sms.get(AppDriver.USER));
        Intent login = AppDriver.nextActivity(act);
        assertEquals(LoginAct.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(0, backend.sca.devices(AppDriver.USER));
        assertFalse(act.getSharedPreferences("cert_preferences", Context.MODE_PRIVATE).getBoolean("SH3_ENROLLMENT_COMPLETED", true));
    }

    @Test
    public void wrongCodeRetriesResendAndDisabledUserLeaves() throws Exception {
        DeactivateSH3ByOTPAct act = openDeactivation();
        OtpFragment otp = askOtp(act);
        String sent = backend.core.sms.get(AppDriver.USER);

        // a wrong code: the retry dialog's cancel clears the field for another try
        confirm(otp, sent.equals("000000") ? "111111" : "000000");
        AppDriver.waitFor("the retry dialog", () -> act.getString(R.string.attenzione).equals(AppDriver.dialogMessage()));
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("", otp.otpInput.getText().toString());
        assertEquals(1, backend.sca.devices(AppDriver.USER));

        // resend: the stand-in sends another SMS
        backend.core.sms.remove(AppDriver.USER);
        AppDriver.tap(otp.resendButton);
        AppDriver.waitFor("a new SMS", () -> backend.core.sms.get(AppDriver.USER) != null);

        // a disabled user: the dialog leads to login, the credential stays
        backend.core.disabled.add(AppDriver.USER);
        confirm(otp, backend.core.sms.get(AppDriver.USER));
        AppDriver.waitFor("the disabled dialog", () -> act.getString(R.string.utenza_bloccata).equals(AppDriver.dialogMessage()));
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
        assertEquals(LoginAct.class.getName(), AppDriver.nextActivity(act).getComponent().getClassName());
        assertEquals(null, SharedCookieJar.getInstance().getCookie("JODSESSIONPI"));
        assertEquals(1, backend.sca.devices(AppDriver.USER));
    }
}
