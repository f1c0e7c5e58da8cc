/*
 * Robolectric tests that take an activated user through the blocked-code and PUK unlock flow
 * against a test backend. openPukForm builds the whole precondition chain: activation, marking the
 * user locked on the backend, the blocked notice, the password login it asks for, and then a plain
 * start of the activity that opens on the PUK form. confirm types a PUK and taps confirm, and the
 * tests then read the backend's locked-user set to check what the server recorded.
 */
package sybevel.posteapp.appposteid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.network.SharedCookieJar;
import app.ui.dialog.MultiUseFragment;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * UnlockWithPukAct: started from the intent of a screen that found the app code blocked, it
 * shows the blocked notice; its PUK button asks for a password login first (no session), then the
 * PUK form unlocks the code on the server (jod-secure-holder sbloccaCodicePosteID) and shows the
 * success screen, whose close leads to login. A wrong PUK offers a retry, the last one the failure
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class UnlockWithPukActTest {

    // Started in setUp and stopped in tearDown; its secureHolder supplies the correct PUK and sca
    // holds the locked users.
    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        WelcomeActTest.clearAppState();
        // Clears the cookie jar kept in the static field, so each test starts with no session and
        // the PUK button has to pass through the password login.
        SharedCookieJar.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    /** The intent that opens the screen on the blocked notice. */
    static Intent blockedIntent() {
        // The boolean extra makes the activity open on the blocked notice; the plain intent at the
        // end of openPukForm opens the PUK form instead.
        return new Intent(RuntimeEnvironment.getApplication(), UnlockWithPukAct.class)
                .putExtra("START_UNLOCK_PID_FRAGMENT_EXTRA_KEY", true);
    }

    /**
     * An activated app whose code the server has blocked: the notice's PUK button sends the user to
     * the password login, after which the screen opens on the PUK form.
     */
    UnlockWithPUKFragment openPukForm() throws Exception {
        AppDriver.activate(AppDriver.loginWithPassword(AppDriver.startToLogin(), AppDriver.USER, AppDriver.PASSWORD),
                backend, AppDriver.USER, AppDriver.APP_CODE);
        // The lock is added only after activation, so it applies to the steps that follow.
        backend.sca.lockedUsers.add(AppDriver.USER);

        UnlockWithPukAct notice = AppDriver.start(blockedIntent());
        MultiUseFragment blocked = AppDriver.waitForFragment(notice, MultiUseFragment.class);
        assertEquals(notice.getString(R.string.msg_posteid_bloccato), blocked.titleView.getText().toString());
        AppDriver.tap(blocked.primaryButton);
        Intent toLogin = AppDriver.nextActivity(notice);
        // The login intent must carry USER_NEED_TO_UNLOCK set true; the false default makes a
        // missing extra fail.
        assertTrue(toLogin.getBooleanExtra("USER_NEED_TO_UNLOCK", false));
        Intent next = AppDriver.loginWithPassword(AppDriver.<LoginAct>start(toLogin), AppDriver.USER, AppDriver.PASSWORD);
        // After the password login the next screen is home, so the test then starts the unlock
        // activity itself without the extra.
        assertEquals(HomeAct.class.getName(), next.getComponent().getClassName());

        UnlockWithPukAct act = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), UnlockWithPukAct.class));
        return AppDriver.waitForFragment(act, UnlockWithPUKFragment.class);
    }

    // Types the PUK and taps confirm without waiting; callers wait for the dialog or screen that
    // follows.
    void confirm(UnlockWithPUKFragment form, String puk) {
        form.sblocPUKCodePEP.setText(puk);
        AppDriver.tap(form.sblocConfermaBtn);
    }

    @Test
    public void pukUnlocksTheCodeAndCloseLeadsToLogin() throws Exception {
        UnlockWithPUKFragment form = openPukForm();
        UnlockWithPukAct act = (UnlockWithPukAct) form.getActivity();
        // The PUK the backend stores for the user is the correct one.
        confirm(form, backend.secureHolder.puks.get(AppDriver.USER));

        AppDriver.waitFor("the success screen", () -> {
            MultiUseFragment shown = AppDriver.fragment(act, MultiUseFragment.class);
            // Matching the title as well as the type tells the success screen apart from any other
            // MultiUseFragment.
            return shown != null && shown.isResumed()
                    && act.getString(R.string.pid_unlock_success_title).equals(shown.titleView.getText().toString());
        });
        assertFalse(backend.sca.lockedUsers.contains(AppDriver.USER));

        AppDriver.tap(AppDriver.fragment(act, MultiUseFragment.class).secondaryButton);
        assertEquals(LoginAct.class.getName(), AppDriver.nextActivity(act).getComponent().getClassName());
        // The activity finishes as it starts login.
        assertTrue(act.isFinishing());
    }

    @Test
    public void wrongPukOffersRetryAndTheLastShowsTheFailureScreen() throws Exception {
        UnlockWithPUKFragment form = openPukForm();
        UnlockWithPukAct act = (UnlockWithPukAct) form.getActivity();

        // Three wrong PUKs in a row: the first two each show the retry dialog, the third shows the
        // failure screen.
        confirm(form, "00000000");
        AppDriver.waitFor("the retry dialog", () -> act.getString(R.string.sblocca_error_puk).equals(AppDriver.dialogMessage()));
        // The field is emptied after a refused PUK.
        assertEquals("", form.sblocPUKCodePEP.getText().toString());
        // Kept so the second wait can tell a new dialog from this one, since both carry the same
        // message.
        final AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        AppDriver.tap(first.getButton(DialogInterface.BUTTON_POSITIVE));

        confirm(form, "00000001");
        AppDriver.waitFor("the second retry dialog", () -> ShadowDialog.getLatestDialog() != first
                && act.getString(R.string.sblocca_error_puk).equals(AppDriver.dialogMessage()));
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        confirm(form, "00000002");
        AppDriver.waitFor("the failure screen", () -> {
            MultiUseFragment shown = AppDriver.fragment(act, MultiUseFragment.class);
            return shown != null && shown.isResumed()
                    && act.getString(R.string.pid_unlock_failure_title).equals(shown.titleView.getText().toString());
        });
        // The user is still locked on the server after the failed attempts.
        assertTrue(backend.sca.lockedUsers.contains(AppDriver.USER));
    }
}
