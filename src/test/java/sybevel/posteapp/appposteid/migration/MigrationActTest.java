package sybevel.posteapp.appposteid.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.syroto.mobile.android.secureholder.holder.CredentialRecord;
import org.syroto.mobile.android.secureholder.holder.SecureHolder;

import app.fragment.PasswordFragment;
import app.network.SharedCookieJar;
import app.ui.dialog.DualButtonFragment;
import app.ui.dialog.MultiUseFragment;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.enroll.EnrollSH3ActV4;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * MigrationAct: the move of a credential of the older app code. After a password login, the
 * screen started from its intent shows the intro, then the old code's form; the app's secure
 * holder signs with the stored credential opened by the code, the server (jod-secure-holder
 * quaterenMigration) checks it and hands a register token, with which the activation goes on to
 * the new app code. A code of the wrong length is refused on the form; a wrong code asks again,
 * and the last one sends the user to unlock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class MigrationActTest {

    static final String OLD_CODE = "zx34vb";

    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        WelcomeActTest.clearAppState();
        SharedCookieJar.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    /**
     * A password login of a user whose older credential the app's holder keeps (under the user's
     * certificate key, as the older app left it); the screen on the old code's form.
     */
    InsertOldPIDFragment openForm() throws Exception {
        AppDriver.loginWithPassword(AppDriver.startToLogin(), AppDriver.USER, AppDriver.PASSWORD);
        Context app = RuntimeEnvironment.getApplication();
        CredentialRecord record = new CredentialRecord();
        record.username = app.getSharedPreferences("cert_preferences", Context.MODE_PRIVATE).getString("CERT_USER_SH_KEY", null);
        record.pk2 = backend.secureHolder.addOldCredential(AppDriver.USER, OLD_CODE).pk2;
        assertTrue(SecureHolder.getInstance(app).getStore().saveCredential(record));

        MigrationAct act = AppDriver.start(new Intent(app, MigrationAct.class));
        MultiUseFragment intro = AppDriver.waitForFragment(act, MultiUseFragment.class);
        assertEquals(act.getString(R.string.mig_subtitle_aggiorna_posteid), intro.titleView.getText().toString());
        AppDriver.tap(intro.primaryButton);
        return AppDriver.waitForFragment(act, InsertOldPIDFragment.class);
    }

    void confirm(InsertOldPIDFragment form, String code) {
        form.codeLoginPosteIDCodePET.setText(code);
        AppDriver.tap(form.proceedButton);
    }

    /** The message of the newest dialog on screen, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : null;
    }

    @Test
    public void oldCodeMovesTheCredentialToANewActivation() throws Exception {
        InsertOldPIDFragment form = openForm();
        MigrationAct act = (MigrationAct) form.getActivity();
        confirm(form, OLD_CODE);

        Intent enroll = AppDriver.nextActivity(act);
        assertEquals(EnrollSH3ActV4.class.getName(), enroll.getComponent().getClassName());
        assertTrue(backend.sca.registerTokens.contains(enroll.getStringExtra("SH3_EXTERNAL_REG_TOKEN_KEY")));
        assertFalse(backend.secureHolder.oldCredentials.containsKey(AppDriver.USER));

        EnrollSH3ActV4 activation = AppDriver.start(enroll);
        PasswordFragment choose = AppDriver.waitForFragment(activation, PasswordFragment.class);
        choose.passwordField.setText(AppDriver.APP_CODE);
        choose.confirmPasswordField.setText(AppDriver.APP_CODE);
        AppDriver.tap(choose.submitButton);
        AppDriver.waitForFragment(activation, DualButtonFragment.class);
        assertEquals(1, backend.sca.devices(AppDriver.USER));
    }

    @Test
    public void shortCodeIsRefusedWrongCodesAskAgainThenUnlock() throws Exception {
        InsertOldPIDFragment form = openForm();
        MigrationAct act = (MigrationAct) form.getActivity();

        confirm(form, "zx34");
        assertEquals(act.getString(R.string.msg_alert_pid_len_not_valid), dialogMessage());
        assertFalse(backend.called("quaterenMigration"));

        for (int wrong = 1; wrong < 3; wrong++) {
            final Dialog before = ShadowDialog.getLatestDialog();
            confirm(AppDriver.fragment(act, InsertOldPIDFragment.class), "aaaa1" + wrong);
            AppDriver.waitFor("the retry dialog", () -> ShadowDialog.getLatestDialog() != before
                    && act.getString(R.string.msg_posteid_error_retry_short).equals(dialogMessage()));
            AppDriver.tap(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
            AppDriver.waitForFragment(act, InsertOldPIDFragment.class);
        }

        confirm(AppDriver.fragment(act, InsertOldPIDFragment.class), "aaaa13");
        Intent unlock = AppDriver.nextActivity(act);
        assertEquals(LoginAct.class.getName(), unlock.getComponent().getClassName());
        assertTrue(unlock.getBooleanExtra("USER_NEED_TO_UNLOCK", false));
        assertTrue(backend.sca.lockedUsers.contains(AppDriver.USER));
    }
}
