package app.commercial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.securitycheck.SecurityCheckFragment;
import app.support.AppState;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeAct;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * On the activated device the landing card, the shortcut and, without network, the security
 * check's "continue" show the one-time code that the server accepts (generated offline from the
 * enrolment's secret; without a configured library the code screen reloads it, IL04); a tap copies
 * it. Back closes the shortcut's screen, and leads to the security check again after "continue".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class OneTimeCodeTest {

    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        WelcomeActTest.clearAppState();
        AppDriver.activate(AppDriver.loginWithPassword(AppDriver.startToLogin(), AppDriver.USER, AppDriver.PASSWORD),
                backend, AppDriver.USER, AppDriver.APP_CODE);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    /** Waits for the code screen's code; asserts the server takes it. */
    String shownCode(final TotpFragment totp) throws Exception {
        AppDriver.waitFor("the code", () -> totp.totpTextView.getText().length() == 6);
        String code = totp.totpTextView.getText().toString();
        assertTrue(code, backend.sca.totpValid(AppDriver.USER, code, AppState.getInstance().timeoutSeconds, 6));
        return code;
    }

    /** A new start of the app from this intent: the screen the security check opens. */
    WelcomeAct launch(Intent intent) throws Exception {
        WelcomeActTest.clearAppState();
        ShadowDialog.reset();
        return Robolectric.buildActivity(WelcomeAct.class, intent).setup().get();
    }

    @Test
    public void landingCardShowsTheCodeAndCopiesIt() throws Exception {
        LoginAct act = AppDriver.start(AppDriver.nextActivity(launch(new Intent(Intent.ACTION_MAIN))));
        AppDriver.tap(AppDriver.waitForFragment(act, CommercialFragment.class).actionLayout);
        TotpFragment totp = AppDriver.waitForFragment(act, TotpFragment.class);
        String code = shownCode(totp);
        AppDriver.tap(totp.totpTextView.container);
        ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shortcutShowsTheCodeAndBackCloses() throws Exception {
        Intent shortcut = new Intent(Intent.ACTION_VIEW);
        shortcut.putExtra("KEY_SHORTCUT_ACTION_REQUESTED", "USER_NEED_TO_GENERATE_TOTP_FROM_SHORTCUT");
        LoginAct act = AppDriver.start(AppDriver.nextActivity(launch(shortcut)));
        TotpFragment totp = AppDriver.waitForFragment(act, TotpFragment.class);
        shownCode(totp);

        // back closes the shortcut's screen
        AppDriver.tap(totp.backButton);
        assertTrue(act.isFinishing());
    }

    @Test
    public void withoutNetworkContinueShowsTheCode() throws Exception {
        HostDevice.connectToInternet(false);
        WelcomeAct act = launch(new Intent(Intent.ACTION_MAIN));
        AppDriver.waitFor("the no-network dialog", () -> AppDriver.dialogMessage() != null);
        assertTrue(AppDriver.dialogMessage().startsWith(act.getString(R.string.no_connection_with_actions)));
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        TotpFragment totp = AppDriver.waitForFragment(act, TotpFragment.class);
        shownCode(totp);

        // back: the security check again
        AppDriver.tap(totp.backButton);
        AppDriver.waitForFragment(act, SecurityCheckFragment.class);
    }
}
