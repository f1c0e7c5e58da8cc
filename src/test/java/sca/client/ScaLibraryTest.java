package sca.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.auth.device.AssetDeviceInfo;
import app.auth.device.BaseDeviceInfo;
import app.auth.device.DeviceSettings;
import app.auth.device.ExtendedDeviceInfo;
import app.auth.device.FlaggedDeviceInfo;
import app.config.InitConfig;
import app.jwt.security.SecurityHolder;
import app.sdk.core.AppManager;
import app.sdk.core.SdkFacade;
import app.support.Environment;
import backend.standin.BackendStandIn;
import backend.standin.ScaStandIn;
import sca.client.request.RegisterRequest;
import sca.client.request.SignRequest;
import sca.client.request.TotpRequest;

/**
 * J5: SCA library with the asset configuration against the stand-in: enrolment (registerApp),
 * registration check (valid, then revoked), offline TOTP and challenge signature.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScaLibraryTest {

    BackendStandIn backend;
    Activity activity;
    ScaLibrary sca;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        activity = Robolectric.buildActivity(Activity.class).create().get();
        SdkFacade.instance = null;
        AppManager.instance = null;
        AppManager.initialized = false;
        SecurityHolder.instance = null;
        ScaLibrary.instance = null;
        // the device is registered with the app registry first (start-up step 1)
        InitConfig cfg = new InitConfig();
        cfg.activity = activity;
        cfg.appName = Environment.PROD.appName;
        cfg.serviceUrl = Environment.PROD.serviceUrl;
        assertEquals("0", SdkFacade.getInstance(activity).core.initialize(cfg).code);
        sca = ScaLibrary.getInstance(activity);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    @Test
    public void enrolCheckTotpAndSign() throws Exception {
        DeviceSettings settings = new DeviceSettings();
        settings.deviceName = "jod_sca_property.json";
        assertEquals(0, sca.loadConfig(settings).code);

        // before enrolment there is nothing to check
        assertEquals("AZ03", sca.checkAppRegistration().name);

        RegisterRequest bad = new RegisterRequest();
        bad.registerToken = "not-issued";
        bad.userPin = "123456";
        assertEquals("RA03", sca.registerApp(bad).name);

        RegisterRequest req = new RegisterRequest();
        req.registerToken = backend.sca.issueRegisterToken();
        req.userPin = "123456";
        BaseDeviceInfo res = sca.registerApp(req);
        assertEquals(res.name + " " + res.version, 0, res.code);
        ScaStandIn.Registration reg = backend.sca.registrations.values().iterator().next();
        assertEquals(reg.appRegisterId, sca.loadUserData().deviceId);

        FlaggedDeviceInfo check = sca.checkAppRegistration();
        assertEquals(0, check.code);
        assertTrue(check.enabled);

        TotpRequest totp = new TotpRequest();
        totp.digits = 6;
        totp.timeStep = 30;
        totp.timestamp = 1_700_000_000_000L;
        AssetDeviceInfo code = sca.generateTotp(totp);
        assertEquals(0, code.code);
        assertEquals(6, code.assetId.length());

        SignRequest sign = new SignRequest();
        sign.data = "challenge";
        sign.firstPart = "123456";
        sign.secondPart = "randK";
        ExtendedDeviceInfo sig = sca.signData(sign);
        assertEquals(0, sig.code);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec((reg.secretApp + "123456" + "randK").getBytes("UTF-8"), "HmacSHA256"));
        String expected = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("challenge".getBytes("UTF-8")));
        assertEquals(expected, sig.model);
        assertEquals(reg.appRegisterId, sig.deviceId);

        backend.sca.revokeAll();
        check = sca.checkAppRegistration();
        assertEquals(0, check.code);
        assertFalse(check.enabled);

        backend.failNext("checkRegisterApp", 500);
        check = sca.checkAppRegistration();
        assertEquals("CR01", check.name);
        assertEquals("500", check.platform);
    }
}
