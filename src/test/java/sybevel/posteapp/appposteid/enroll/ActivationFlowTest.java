package sybevel.posteapp.appposteid.enroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.fragment.OtpFragment;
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
 * J23: after a password login the app activates itself on this device: the stand-in sends an SMS
 * OTP to the user's phone, the OTP unlocks a register token, the user chooses the app code and
 * ScaLibrary registers the app with the SCA server; then the app is activated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class ActivationFlowTest {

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

    @Test
    public void otpAndAppCodeActivateTheApp() throws Exception {
        Intent enroll = AppDriver.loginWithPassword(AppDriver.startToLogin(), AppDriver.USER, AppDriver.PASSWORD);
        EnrollSH3ActV4 act = AppDriver.openActivation(enroll, backend, AppDriver.USER);
        OtpFragment otp = AppDriver.fragment(act, OtpFragment.class);
        assertEquals(act.getString(R.string.lda_send_push_to) + " +39333*****67", otp.userLabel.getText().toString());

        DualButtonFragment done = AppDriver.chooseAppCode(act, backend, AppDriver.USER, AppDriver.APP_CODE);
        assertEquals(act.getString(2131755795), ((TextView) done.getView().findViewById(R.id.titleTextView)).getText().toString());
        ScaStandIn.Registration reg = backend.sca.registrations.values().iterator().next();
        assertEquals(AppDriver.USER, reg.user);
        assertEquals(AppDriver.APP_CODE, reg.userPin);
        assertTrue(AppState.getInstance().dialogShown);
        assertTrue(act.getSharedPreferences("cert_preferences", Context.MODE_PRIVATE).getBoolean("SH3_ENROLLMENT_COMPLETED", false));
    }
}
