/*
 * Robolectric tests start the app up to LoginAct, type credentials through AppDriver and check
 * what each backend reply leads to: the next activity, the overlay fragment or dialog, and what is
 * saved in shared preferences. loginAndWait joins the form lookup, typing and tap, then waits for
 * a given fragment type, and text reads a label off whatever fragment is shown. Backend conditions
 * such as disabled users or a forced password change go into the core's sets before startToLogin.
 * setUp boots the device, starts the backend and clears app state, and tearDown stops the backend.
 */
package sybevel.posteapp.appposteid.loginout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ui.dialog.DualButtonFragment;
import app.ui.dialog.MultiUseFragment;
import backend.standin.BackendStandIn;
import backend.standin.CoreStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.enroll.EnrollSH3ActV4;
import sybevel.posteapp.appposteid.passwordchange.ChangePasswdAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * From the app's start, the username/password form logs in through the login server (a JWE
 * the app builds) and opens the activation; each reply branch shows its screen: wrong password,
 * blocked user, disabled user, expired password; "remember me" keeps the username for the next
 * start; an empty field keeps the login button off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class LoginFlowTest {

    BackendStandIn backend;
    // Shortcut to backend.core, which records the last login user and holds the disabled and
    // must-change-password sets.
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

    // Reads the text of the TextView with this id inside the shown fragment's view.
    static String text(Fragment shown, int id) {
        return ((TextView) shown.getView().findViewById(id)).getText().toString();
    }

    /** Types the credentials and taps login; waits for the screen the reply shows. */
    static <T extends Fragment> T loginAndWait(LoginAct act, String user, String password, Class<T> shown) throws Exception {
        // The form is awaited because it may not be attached yet when the activity is returned.
        BaseLoginFragment form = AppDriver.waitForFragment(act, BaseLoginFragment.class);
        AppDriver.typeCredentials(act, form, user, password);
        AppDriver.tap(form.lgLoginBtn);
        // The reply arrives later, so the expected screen is awaited; the class the caller passes
        // names the branch it expects.
        return AppDriver.waitForFragment(act, shown);
    }

    @Test
    public void rightCredentialsOpenActivation() throws Exception {
        LoginAct act = AppDriver.startToLogin();
        Intent next = AppDriver.loginWithPassword(act, AppDriver.USER, AppDriver.PASSWORD);
        assertEquals(EnrollSH3ActV4.class.getName(), next.getComponent().getClassName());
        // The backend received the login for this user.
        assertEquals(AppDriver.USER, core.lastLoginUser);
        // The username is saved under user_prefs for later starts.
        assertEquals(AppDriver.USER, act.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getString("username_posteid", null));
        // The certificate user key is the username with a "PID-" prefix.
        assertEquals("PID-" + AppDriver.USER, act.getSharedPreferences("cert_preferences", Context.MODE_PRIVATE).getString("CERT_USER_SH_KEY", null));
        // LoginAct finishes itself after handing over to activation.
        assertTrue(act.isFinishing());
    }

    @Test
    public void wrongPasswordThenLockedUser() throws Exception {
        LoginAct act = AppDriver.startToLogin();
        DualButtonFragment overlay = loginAndWait(act, AppDriver.USER, "sbagliata", DualButtonFragment.class);
        assertEquals(act.getString(R.string.login_wrong_credentials_message), text(overlay, R.id.subTitleTextView));
        BaseLoginFragment form = AppDriver.fragment(act, BaseLoginFragment.class);
        // Besides the overlay, the password field shows the tooltip text as its error.
        assertEquals(act.getString(R.string.login_password_tooltip), form.lgPasswordET.passwordEdit.getError().toString());
        // A wrong password starts no activity.
        assertNull(shadowOf(act).getNextStartedActivity());

        // the primary button (123) closes the overlay; the third wrong password locks the user
        AppDriver.tap(overlay.primaryButton);
        assertNull(AppDriver.fragment(act, DualButtonFragment.class));
        // Attempts one and two show the wrong-credentials overlay, which must be closed before the
        // next try; the third answers with the locked message.
        loginAndWait(act, AppDriver.USER, "sbagliata", DualButtonFragment.class);
        AppDriver.tap(AppDriver.fragment(act, DualButtonFragment.class).primaryButton);
        overlay = loginAndWait(act, AppDriver.USER, "sbagliata", DualButtonFragment.class);
        assertEquals(act.getString(R.string.login_locked_message), text(overlay, R.id.subTitleTextView));
        // Once the user is locked, the username field is emptied.
        assertEquals("", form.lgUserIdET.getText().toString());
    }

    @Test
    public void disabledUserIsTold() throws Exception {
        // Added before the app starts, so the first login reply reports the user as disabled.
        core.disabled.add(AppDriver.USER);
        LoginAct act = AppDriver.startToLogin();
        // A disabled user gets a MultiUseFragment instead of the DualButtonFragment overlay.
        MultiUseFragment shown = loginAndWait(act, AppDriver.USER, AppDriver.PASSWORD, MultiUseFragment.class);
        assertEquals(act.getString(R.string.login_blocked_message), text(shown, R.id.subTitleTextView));
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void expiredPasswordLeadsToPasswordChange() throws Exception {
        core.mustChangePassword.add(AppDriver.USER);
        LoginAct act = AppDriver.startToLogin();
        // The steps of loginAndWait are done by hand here, since this reply is an AlertDialog
        // rather than a fragment.
        BaseLoginFragment form = AppDriver.waitForFragment(act, BaseLoginFragment.class);
        AppDriver.typeCredentials(act, form, AppDriver.USER, AppDriver.PASSWORD);
        AppDriver.tap(form.lgLoginBtn);
        AppDriver.waitFor("the expired-password dialog", () -> AppDriver.dialogMessage() != null);
        assertEquals(act.getString(R.string.password_expired_message), AppDriver.dialogMessage());

        // The dialog's neutral button moves on to the password change.
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
        Intent next = AppDriver.nextActivity(act);
        assertEquals(ChangePasswdAct.class.getName(), next.getComponent().getClassName());
        // The username is passed to ChangePasswdAct under USERNAME_SPID.
        assertEquals(AppDriver.USER, next.getStringExtra("USERNAME_SPID"));
    }

    @Test
    public void rememberedUsernameIsThereAtTheNextStart() throws Exception {
        LoginAct act = AppDriver.startToLogin();
        BaseLoginFragment form = AppDriver.waitForFragment(act, BaseLoginFragment.class);
        // Nothing is remembered on a fresh state.
        assertEquals("", form.lgUserIdET.getText().toString());
        // performClick ticks the box through its listener, as a tap would.
        form.rememberCheck.performClick();
        AppDriver.loginWithPassword(act, AppDriver.USER, AppDriver.PASSWORD);

        // A second start in the same test acts as the next launch, and the form shows the stored
        // username with the box still ticked.
        form = AppDriver.waitForFragment(AppDriver.startToLogin(), BaseLoginFragment.class);
        assertEquals(AppDriver.USER, form.lgUserIdET.getText().toString());
        assertTrue(form.rememberCheck.isChecked());
    }

    @Test
    public void emptyPasswordKeepsLoginOff() throws Exception {
        LoginAct act = AppDriver.startToLogin();
        BaseLoginFragment form = AppDriver.waitForFragment(act, BaseLoginFragment.class);
        // With the password empty the button stays disabled.
        AppDriver.typeCredentials(act, form, AppDriver.USER, "");
        assertFalse(form.lgLoginBtn.isEnabled());
        AppDriver.tap(form.lgLoginBtn);
        // The tap on the disabled button sends no LOGIN request.
        assertFalse(backend.called(CoreStandIn.LOGIN));
        // The form stays on screen.
        assertEquals(View.VISIBLE, form.getView().getVisibility());
    }
}
