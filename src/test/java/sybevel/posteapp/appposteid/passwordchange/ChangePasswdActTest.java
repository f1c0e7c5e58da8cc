/*
 * Drives the forced password change end to end against the backend started in setUp, where
 * AppDriver.USER is listed in mustChangePassword. openFromLogin logs in with the password and taps
 * through the expired-password dialog to reach ChangePasswdAct. submit fills the three fields,
 * taps proceed and returns the dialog message that follows. It then dismisses the dialog and
 * resets ShadowDialog, so the next call sees only its own dialog. The tests check the shown user
 * name and rules, each local and server message, and that the new password works at a fresh login.
 */
package sybevel.posteapp.appposteid.passwordchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ui.dialog.DualButtonFragment;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.enroll.EnrollSH3ActV4;
import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * An expired password at login leads to ChangePasswdAct, which shows the server's password
 * rules, checks the form with its own messages, shows the server's error codes with the texts of
 * the app configuration and, once the server takes the new password, returns to login, where the
 * new password works.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class ChangePasswdActTest {

    // Started anew for each test and stopped in tearDown; the tests also read its stored users.
    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        WelcomeActTest.clearAppState();
        // Must be set before openFromLogin logs in, because the login's answer depends on this
        // list.
        backend.core.mustChangePassword.add(AppDriver.USER);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    /** From the start: the password login answers "change password required", the dialog leads on. */
    ChangePasswdAct openFromLogin() throws Exception {
        LoginAct act = AppDriver.startToLogin();
        BaseLoginFragment form = AppDriver.waitForFragment(act, BaseLoginFragment.class);
        AppDriver.typeCredentials(act, form, AppDriver.USER, AppDriver.PASSWORD);
        AppDriver.tap(form.lgLoginBtn);
        // Waits until any dialog message exists. The latest dialog is then taken as the
        // expired-password one, and its neutral button leads on.
        AppDriver.waitFor("the expired-password dialog", () -> AppDriver.dialogMessage() != null);
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
        // Clears the recorded dialogs, so later waits for a message don't match the login's
        // dialog.
        ShadowDialog.reset();
        // Builds whatever login launched after the dialog; the cast return type expects
        // ChangePasswdAct.
        return AppDriver.start(AppDriver.nextActivity(act));
    }

    /** Fills the form, taps proceed and returns the message of the dialog that follows. */
    static String submit(ChangePasswdAct act, String old, String newPassword, String repeat) throws Exception {
        ChangePasswdFragment form = AppDriver.fragment(act, ChangePasswdFragment.class);
        form.changePasswdOldPwdPET.setText(old);
        form.changePasswdNewPwdPET.setText(newPassword);
        form.changePasswdNewPwdRepeatPET.setText(repeat);
        AppDriver.tap(form.changePasswdPoceedBT);
        // Any dialog message ends the wait, so a leftover dialog would give a wrong answer. The
        // dismiss and reset below prevent that for the next call.
        AppDriver.waitFor("a message", () -> AppDriver.dialogMessage() != null);
        String message = AppDriver.dialogMessage();
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        return message;
    }

    @Test
    public void newPasswordIsTakenAndWorksAtLogin() throws Exception {
        ChangePasswdAct act = openFromLogin();
        ChangePasswdFragment form = AppDriver.waitForFragment(act, ChangePasswdFragment.class);
        assertEquals(AppDriver.USER, form.changePasswordUsernamePid.getText().toString());
        // One bullet line per rule, each ending with a newline, including the last.
        assertEquals("• Almeno 8 caratteri\n• Almeno una lettera maiuscola\n• Almeno un numero\n",
                form.changePasswdDescriptionTV.getText().toString());

        form.changePasswdOldPwdPET.setText(AppDriver.PASSWORD);
        form.changePasswdNewPwdPET.setText("Nuova2024");
        form.changePasswdNewPwdRepeatPET.setText("Nuova2024");
        AppDriver.tap(form.changePasswdPoceedBT);
        // Success shows a DualButtonFragment with the success title. Its primary button then
        // launches LoginAct.
        DualButtonFragment done = AppDriver.waitForFragment(act, DualButtonFragment.class);
        assertEquals(act.getString(R.string.change_password_success_title),
                ((TextView) done.getView().findViewById(R.id.titleTextView)).getText().toString());
        AppDriver.tap(done.primaryButton);
        Intent login = AppDriver.nextActivity(act);
        assertEquals(LoginAct.class.getName(), login.getComponent().getClassName());

        LoginAct again = AppDriver.start(login);
        // Logging in with Nuova2024 leads to EnrollSH3ActV4, so the backend now takes the new
        // password for this user.
        assertEquals(EnrollSH3ActV4.class.getName(),
                AppDriver.loginWithPassword(again, AppDriver.USER, "Nuova2024").getComponent().getClassName());
    }

    @Test
    public void formRulesAndServerErrorsShowTheirMessages() throws Exception {
        ChangePasswdAct act = openFromLogin();
        AppDriver.waitForFragment(act, ChangePasswdFragment.class);
        // Each local check is hit with one field wrong: empty old, empty new, empty repeat, then
        // Nuova2024 against Nuova2025. These texts come from app string resources.
        assertEquals(act.getString(R.string.change_password_error_old_empty), submit(act, "", "Nuova2024", "Nuova2024"));
        assertEquals(act.getString(R.string.change_password_error_new_empty), submit(act, AppDriver.PASSWORD, "", "Nuova2024"));
        assertEquals(act.getString(R.string.change_password_error_repeat_empty), submit(act, AppDriver.PASSWORD, "Nuova2024", ""));
        assertEquals(act.getString(R.string.change_password_error_mismatch), submit(act, AppDriver.PASSWORD, "Nuova2024", "Nuova2025"));

        // the server's codes, with the texts the app configuration gave
        assertEquals("La nuova password non rispetta le regole\n", submit(act, AppDriver.PASSWORD, "corta", "corta"));
        // Reusing the current password as the new one gets the reuse text. Like every server text
        // here, it ends with a newline.
        assertEquals("La nuova password deve essere diversa dalle precedenti\n",
                submit(act, AppDriver.PASSWORD, AppDriver.PASSWORD, AppDriver.PASSWORD));
        // A wrong current password, Sbagliata1, gets its own server text.
        assertEquals("La password attuale non è corretta\n", submit(act, "Sbagliata1", "Nuova2024", "Nuova2024"));
        // After all the refused attempts, the backend's stored password for the user is still not
        // Nuova2024.
        assertFalse(backend.core.users.get(AppDriver.USER).equals("Nuova2024"));
    }
}
