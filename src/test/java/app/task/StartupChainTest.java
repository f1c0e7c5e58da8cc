package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.jwt.security.SecurityHolder;
import app.sdk.core.AppManager;
import app.sdk.core.SdkFacade;
import app.support.AppState;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sca.client.ScaLibrary;

/**
 * J1 start-up chain through the real TaskManager and its seven steps against the backend
 * stand-in: first start registers the device and loads the configuration; a forced update, a
 * pending action and a server error reach the results the security check screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class StartupChainTest {

    BackendStandIn backend;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        activity = Robolectric.buildActivity(Activity.class).create().get();
        SdkFacade.instance = null;
        AppManager.instance = null;
        AppManager.initialized = false;
        SecurityHolder.instance = null;
        ScaLibrary.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    Map<TaskManager.ResultStatus, List<TaskResult>> runChain() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Object[] out = new Object[1];
        ActivityHolder holder = new ActivityHolder();
        holder.activity = activity;
        new TaskManager(holder, new ResultCallback() {
            @Override
            public void onResults(Map<TaskManager.ResultStatus, List<TaskResult>> results) {
                out[0] = results;
                done.countDown();
            }
        }).dispatch();
        assertTrue("start-up chain did not finish", done.await(60, TimeUnit.SECONDS));
        @SuppressWarnings("unchecked")
        Map<TaskManager.ResultStatus, List<TaskResult>> results = (Map<TaskManager.ResultStatus, List<TaskResult>>) out[0];
        return results;
    }

    @Test
    public void firstStartRegistersDeviceAndLoadsConfig() throws Exception {
        Map<TaskManager.ResultStatus, List<TaskResult>> results = runChain();
        assertFalse(String.valueOf(results.get(TaskManager.ResultStatus.ERROR)), results.containsKey(TaskManager.ResultStatus.ERROR));
        assertEquals(4 + 2, results.get(TaskManager.ResultStatus.OK).size()); // the SCA check warns: not enrolled yet
        assertEquals(1, results.get(TaskManager.ResultStatus.WARN).size());

        assertEquals(1, backend.registry.apps.size());
        assertTrue(activity.getSharedPreferences("general_preferences", Context.MODE_PRIVATE).getBoolean("xkey_already_registered", false));
        assertEquals(3, AppState.getInstance().serviceNames.size());
        assertEquals(120, AppState.getInstance().timeoutSeconds);
        assertFalse(AppState.getInstance().forceUpdate);
        assertNull(AppState.getInstance().pendingAction);
        assertNotNull(AppState.getInstance().apps);
        // the push token reached the registry
        assertTrue(backend.called("updateNotificationToken"));
    }

    @Test
    public void forcedUpdateAndPendingActionReachAppState() throws Exception {
        backend.registry.forceUpdate = true;
        backend.registry.pendingCode = "AC01";
        backend.registry.pendingAction = "Aggiorna i tuoi dati";
        backend.registry.pendingUrl = "https://www.portal.example/avviso";
        Map<TaskManager.ResultStatus, List<TaskResult>> results = runChain();
        assertFalse(results.containsKey(TaskManager.ResultStatus.ERROR));
        assertTrue(AppState.getInstance().forceUpdate);
        assertEquals("Aggiorna i tuoi dati", AppState.getInstance().pendingAction);
        assertEquals("https://www.portal.example/avviso", AppState.getInstance().pendingUrl);
    }

    @Test
    public void serverErrorStopsTheChain() throws Exception {
        backend.failAlways("appregistry/appconfig", 500);
        Map<TaskManager.ResultStatus, List<TaskResult>> results = runChain();
        List<TaskResult> errors = results.get(TaskManager.ResultStatus.ERROR);
        assertEquals(1, errors.size());
        assertEquals("500", errors.get(0).code);
        assertFalse("later steps are skipped", backend.called("appregistry/appcheck"));
    }
}
