/*
 * Robolectric tests drive the activation screen EnrollSH3ActV4 against the backend started in
 * setUp, using AppDriver helpers and the app's fragments, then check both the screens and what the
 * backend recorded. Each test first logs in with a password and opens the activation. passOtp then
 * types the code the backend kept as the user's SMS and waits for the app-code screen. Backend
 * settings such as maxDevices or lockedUsers are changed before openActivation, so the
 * registration step meets them. setUp boots the device, starts the backend and clears app state in
 * that order, and tearDown stops the backend, so each test starts fresh.
 */
package sybevel.posteapp.appposteid.enroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import app.fragment.OtpFragment;
import app.fragment.PasswordFragment;
import app.ui.dialog.MessageFragment;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.settings.DeactivateSH3ByOTPAct;
import app.support.AppState;
import app.ui.dialog.DualButtonFragment;
import backend.standin.BackendStandIn;
import backend.standin.ScaStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * After a password login the app activates itself on this device: the stand-in sends an SMS
 * OTP to the user's phone, the OTP unlocks a register token, the user chooses the app code and
 * ScaLibrary registers the app with the SCA server; then the app is activated. The app-code rules,
 * a wrong OTP and the server's DEVICE-ERR-2 and CERT-ERR-2 show their screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class ActivationFlowTest {

    // Started anew for each test in setUp and stopped in tearDown; tests read its stored SMS codes
    // and SCA registrations and set its refusal conditions.
    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        // The device is booted before the backend starts and before app state is cleared, so every
        // test begins from the same blank start.
        HostDevice.boot();
        backend = BackendStandIn.start();
        // Clears the app state kept between tests, so the flags asserted later are set by this
        // test alone.
        WelcomeActTest.clearAppState();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping here lets the next test's setUp start its own backend.
        backend.stop();
    }

    @Test
    public void otpAndAppCodeActivateTheApp() throws Exception {
        Intent enroll = AppDriver.loginWithPassword(AppDriver.startToLogin(), AppDriver.USER, AppDriver.PASSWORD);
        // Starts EnrollSH3ActV4 from the Intent that the password login returned.
        EnrollSH3ActV4 act = AppDriver.openActivation(enroll, backend, AppDriver.USER);
        OtpFragment otp = AppDriver.fragment(act, OtpFragment.class);
        // The OTP screen names the phone the SMS went to, with the middle digits masked: only
        // "+39333" and the last two digits "67" show.
        assertEquals(act.getString(R.string.lda_send_push_to) + " +39333*****67", otp.userLabel.getText().toString());

        // chooseAppCode carries the flow from the OTP screen through the app-code choice to the
        // final DualButtonFragment.
        DualButtonFragment done = AppDriver.chooseAppCode(act, backend, AppDriver.USER, AppDriver.APP_CODE);
        TextView title = done.getView().findViewById(R.id.titleTextView);
        assertEquals(act.getString(2131755795), title.getText().toString());
        assertEquals("drawn white on the blue", Color.WHITE, title.getCurrentTextColor());
        // Takes the first registration the SCA server recorded; after this single activation it is
        // the one just made.
        ScaStandIn.Registration reg = backend.sca.registrations.values().iterator().next();
        assertEquals(AppDriver.USER, reg.user);
        // The app code the user chose is the PIN that was sent with the SCA registration.
        assertEquals(AppDriver.APP_CODE, reg.userPin);
        assertTrue(AppState.getInstance().dialogShown);
        // Both the in-memory dialog flag and the stored SH3_ENROLLMENT_COMPLETED preference must
        // be set; the false default makes a missing key fail the assert.
        assertTrue(act.getSharedPreferences("cert_preferences", Context.MODE_PRIVATE).getBoolean("SH3_ENROLLMENT_COMPLETED", false));
    }

    // Shared start for the tests below: password login, then the activation screen with no OTP
    // typed yet.
    EnrollSH3ActV4 openActivation() throws Exception {
        Intent enroll = AppDriver.loginWithPassword(AppDriver.startToLogin(), AppDriver.USER, AppDriver.PASSWORD);
        return AppDriver.openActivation(enroll, backend, AppDriver.USER);
    }

    /** Types the OTP of the SMS; the app-code screen follows. */
    PasswordFragment passOtp(EnrollSH3ActV4 act) throws Exception {
        OtpFragment otp = AppDriver.fragment(act, OtpFragment.class);
        // The right OTP is whatever the backend stored as this user's SMS, so the test never fixes
        // its value.
        otp.otpField.setText(backend.core.sms.get(AppDriver.USER));
        AppDriver.tap(otp.confirmButton);
        // The switch to the app-code screen follows the backend's reply, so it is awaited rather
        // than read at once.
        return AppDriver.waitForFragment(act, PasswordFragment.class);
    }

    // Submits a code and its repeat, waits for the rule dialog, returns its message and dismisses
    // the dialog, so the next call finds the form usable again.
    String chooseAndWaitDialog(PasswordFragment choose, String code, String repeat) throws Exception {
        // Reset so that the latest dialog read below is the one this submit raised, not one left
        // by an earlier call.
        ShadowDialog.reset();
        choose.passwordField.setText(code);
        choose.confirmPasswordField.setText(repeat);
        AppDriver.tap(choose.submitButton);
        AppDriver.waitFor("the rule message", () -> AppDriver.dialogMessage() != null);
        String message = AppDriver.dialogMessage();
        // Dismissed so the form takes the next attempt.
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    @Test
    public void appCodeRulesShowTheirMessages() throws Exception {
        EnrollSH3ActV4 act = openActivation();
        PasswordFragment choose = passOtp(act);
        // "ab12" has only four characters, so the size rule answers first.
        assertEquals(act.getString(R.string.label_emptyPwdSize), chooseAndWaitDialog(choose, "ab12", "ab12"));
        // "ab12cd" and "ab12ce" differ only in the last character, so the repeat check fails.
        assertEquals(act.getString(R.string.label_pwdDifferent), chooseAndWaitDialog(choose, "ab12cd", "ab12ce"));
        // A run of rising digits is refused with the invalid-code message even though both fields
        // match.
        assertEquals(act.getString(R.string.label_invalidPwd), chooseAndWaitDialog(choose, "345678", "345678"));
        // A single digit repeated six times gets the same invalid-code message.
        assertEquals(act.getString(R.string.label_invalidPwd), chooseAndWaitDialog(choose, "777777", "777777"));
        // None of the refused codes reached registration.
        assertTrue(backend.sca.registrations.isEmpty());
    }

    @Test
    public void wrongOtpAsksAgain() throws Exception {
        EnrollSH3ActV4 act = openActivation();
        OtpFragment otp = AppDriver.fragment(act, OtpFragment.class);
        // Chooses an OTP that surely differs from the one sent: 000000, unless the SMS code is
        // itself 000000, in which case 111111.
        otp.otpField.setText("000000".equals(backend.core.sms.get(AppDriver.USER)) ? "111111" : "000000");
        AppDriver.tap(otp.confirmButton);
        AppDriver.waitFor("the OTP message", () -> AppDriver.dialogMessage() != null);
        assertEquals(act.getString(R.string.dlg_otpProblemsMsg), AppDriver.dialogMessage());
        // retry clears the code; the SMS code still works
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("", otp.otpField.getText().toString());
        assertNotNull(passOtp(act));
    }

    @Test
    public void tooManyDevicesShowsTheActivationError() throws Exception {
        // With zero devices allowed, the registration is refused, so submitting a valid code leads
        // to the activation error screen instead of the done screen.
        backend.sca.maxDevices = 0;
        EnrollSH3ActV4 act = openActivation();
        PasswordFragment choose = passOtp(act);
        choose.passwordField.setText(AppDriver.APP_CODE);
        choose.confirmPasswordField.setText(AppDriver.APP_CODE);
        AppDriver.tap(choose.submitButton);
        MessageFragment error = AppDriver.waitForFragment(act, MessageFragment.class);
        assertEquals(act.getString(R.string.enroll_error_message),
                ((TextView) error.getView().findViewById(R.id.subTitleTextView)).getText().toString());
        // The error's primary button sends the user back to LoginAct.
        AppDriver.tap(error.primaryButton);
        assertEquals(LoginAct.class.getName(), AppDriver.nextActivity(act).getComponent().getClassName());
        // The refused activation leaves no registration behind.
        assertTrue(backend.sca.registrations.isEmpty());
    }

    @Test
    public void lockedCredentialOffersUnlockByOtp() throws Exception {
        // Added before the activation opens, so the registration step meets a locked user.
        backend.sca.lockedUsers.add(AppDriver.USER);
        EnrollSH3ActV4 act = openActivation();
        PasswordFragment choose = passOtp(act);
        choose.passwordField.setText(AppDriver.APP_CODE);
        choose.confirmPasswordField.setText(AppDriver.APP_CODE);
        AppDriver.tap(choose.submitButton);
        DualButtonFragment locked = AppDriver.waitForFragment(act, DualButtonFragment.class);
        assertEquals(act.getString(R.string.msg_posteid_bloccato),
                ((TextView) locked.getView().findViewById(R.id.titleTextView)).getText().toString());
        AppDriver.tap(locked.primaryButton);
        // The primary button leads to deactivation by OTP.
        assertEquals(DeactivateSH3ByOTPAct.class.getName(), AppDriver.nextActivity(act).getComponent().getClassName());
        // The activation-complete dialog flag stays unset because the activation never finished.
        assertFalse(AppState.getInstance().dialogShown);
    }
}
