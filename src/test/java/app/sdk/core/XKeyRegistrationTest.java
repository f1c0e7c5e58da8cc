/*
 * Robolectric tests that run the SDK's initialization against the backend's registry and inspect
 * the registry's app records directly. setUp resets the SDK's static singletons and the
 * initialized flag, so each test performs a first start; a later start is simulated by clearing
 * only AppManager.initialized. Tokens built by the SDK are opened with the registered app's server
 * key, and replies are sealed with its app key, so both directions of the exchange are checked.
 */
package app.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import app.config.InitConfig;
import app.config.ProdAppInfo;
import app.jwt.security.SecurityHolder;
import app.support.Environment;
import backend.standin.BackendStandIn;
import backend.standin.Jose;
import backend.standin.RegistryStandIn;

/**
 * The device SDK registers and activates the device with the app registry (stand-in),
 * then builds X-KEY values and request tokens the server accepts and reads the server's replies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XKeyRegistrationTest {

    BackendStandIn backend;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        // A bare created Activity gives the SDK and InitConfig their context.
        activity = Robolectric.buildActivity(Activity.class).create().get();
        // fresh SDK singletons for each test
        SdkFacade.instance = null;
        AppManager.instance = null;
        AppManager.initialized = false;
        SecurityHolder.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    /**
     * Init settings taken from the PROD environment, with the test activity and a fixed push
     * token; each call builds a new object, so repeated initializations start alike.
     */
    InitConfig config() {
        Environment env = Environment.PROD;
        InitConfig cfg = new InitConfig();
        cfg.activity = activity;
        cfg.appName = env.appName;
        cfg.appId = env.appId;
        cfg.serviceUrl = env.serviceUrl;
        cfg.skipSsl = env.skipSsl;
        cfg.notificationToken = "push-token";
        return cfg;
    }

    @Test
    public void firstStartRegistersAndActivates() throws Exception {
        SdkFacade sdk = SdkFacade.getInstance(activity);
        ProdAppInfo info = sdk.core.initialize(config());
        // Code "0" with no label means success; the error test shows "-1" with a label.
        assertEquals("0", info.code);
        assertNull(info.label);

        // A first start leaves exactly one app record, and it is marked activated.
        assertEquals(1, backend.registry.apps.size());
        RegistryStandIn.App app = backend.registry.apps.values().iterator().next();
        assertTrue(app.activated);

        // X-KEY: alias:otp:movingFactor, accepted once by the registry
        String xkey = sdk.generateOtp();
        // The X-KEY begins with the app's uuid; checkXKey returns non-null the first time and null
        // on replay, so each key is accepted only once.
        assertTrue(xkey.startsWith(app.uuid + ":"));
        assertNotNull(backend.registry.checkXKey(xkey));
        assertNull("replayed X-KEY", backend.registry.checkXKey(xkey));

        // request token readable by the server, reply readable by the app
        Map<String, Object> data = new HashMap<>();
        data.put("k", "v");
        String jwe = sdk.core.generateToken("login", data);
        // Opening the token with the record's server private key proves it was encrypted for the
        // server; its kid is the app uuid.
        Jose.Token token = Jose.decrypt(jwe, app.serverKey.getPrivate());
        assertEquals(app.uuid, token.kid);
        assertEquals("login", token.claims.getAsString("sub"));
        assertEquals("v", token.data().getAsString("k"));
        // The OTP specs carried inside the token must pass the registry's check too.
        assertTrue(backend.registry.checkOtp(app, token.otpSpecs()));

        JSONObject reply = new JSONObject();
        reply.put("esito", "ok");
        // The reply is built with json-smart and encrypted with the app's key; extractPayload
        // returns JSON text, which is parsed here with org.json.
        String payload = sdk.extractPayload(Jose.encryptForApp(app.appKey, reply));
        assertEquals("ok", new org.json.JSONObject(payload).getString("esito"));

        // a later start finds the key and registers nothing new
        AppManager.initialized = false;
        // With the stored key in place, the second initialize succeeds and the record count stays
        // at one.
        assertEquals("0", sdk.core.initialize(config()).code);
        assertEquals(1, backend.registry.apps.size());
    }

    @Test
    public void registryErrorIsReported() throws Exception {
        // Only the next registerInit call fails with 500; initialize reports it as code "-1" with
        // that label, and without a registration generateOtp returns null.
        backend.failNext("v2/registerInit", 500);
        ProdAppInfo info = SdkFacade.getInstance(activity).core.initialize(config());
        assertEquals("-1", info.code);
        assertEquals("HTTP ERROR : 500", info.label);
        assertNull(SdkFacade.getInstance(activity).generateOtp());
    }

    @Test
    public void failedActivationIsRetriedAsRegisterUpdate() throws Exception {
        // The 403 on activation comes after registration, so one record exists that is not
        // activated.
        backend.failNext("v2/activation", 403);
        SdkFacade sdk = SdkFacade.getInstance(activity);
        assertEquals("-1", sdk.core.initialize(config()).code);
        RegistryStandIn.App app = backend.registry.apps.values().iterator().next();
        assertFalse(app.activated);

        // registerApp then goes through registerUpdate, reusing that record (the count stays 1)
        // and activating it.
        assertEquals("0", sdk.core.registerApp(activity).status);
        assertTrue(backend.called("v2/registerUpdate"));
        assertEquals(1, backend.registry.apps.size());
        assertTrue(app.activated);
    }
}
