/*
 * Every test starts from the same setUp: the host device booted, the backend started, app data
 * cleared, and a user activated and logged in through AppDriver, which leaves home on HomeAct. A
 * request is created on the backend's auth part and reaches the app by a push run through the real
 * messaging service, a home card, a QR scan result or a deep link. The tests then drive the
 * fragments the activity shows. They read back both the result screen's MultiUseArgs and the
 * request's state as the backend recorded it. The static helpers pushed, cardButton and shown are
 * shared with the minors' request tests.
 */
package sybevel.posteapp.appposteid.authorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import app.fingerprint.FingerprintHelper;
import app.ui.dialog.DialogOptions;
import app.ui.dialog.MultiUseArgs;
import app.ui.dialog.MultiUseFragment;
import backend.standin.AuthStandIn;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.fcm.PosteIdFirebaseMessagingService;
import sybevel.posteapp.appposteid.fingerprint.FingerprintAuthenticationDialogFragment;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.home.HomeFragment;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.multiuse.MultiuseAct;
import sybevel.posteapp.appposteid.settings.DeactivateSH3ByOTPAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * A sign-in request reaches AuthorizeActV4 from a push notification, a QR code scanned on
 * the home screen, a deep link or a home card; the app asks the challenge, the user types the app
 * code (and the LOA4 code for a level-4 request), the app signs it with the secret it registered
 * and the server grants it; the Deny link rejects it. The error codes show their screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class AuthorizeActV4Test {

    // Its auth, sca, calls and failNext hooks set up the server's answers and record what the app
    // sent.
    BackendStandIn backend;
    AuthStandIn auth;
    // Tests that restart HomeAct replace this so the card list loads again.
    HomeAct home;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        auth = backend.auth;
        // State is cleared before activation, so no test inherits the previous one's activation or
        // preferences.
        WelcomeActTest.clearAppState();
        home = AppDriver.activateAndLogIn(backend);
    }

    @After
    public void tearDown() throws Exception {
        // @After runs even when the test failed, so the backend is always stopped.
        backend.stop();
    }

    /** The intent of the notification a push for this request posts. */
    public static Intent pushed(AuthStandIn.Request r, String type) {
        // setupService creates the service and runs onCreate. The message then goes through
        // onMessageReceived exactly as a delivered push would.
        PosteIdFirebaseMessagingService service = Robolectric.setupService(PosteIdFirebaseMessagingService.class);
        // transactionID carries the request's jti and clusterID its cluster. The type selects the
        // flow: "login" opens AuthorizeActV4 here, and "parent-authz" opens the minors' screen in
        // the other test class.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm")
                .addData("title", "Richiesta di accesso").addData("body", r.service).addData("icon", "")
                .addData("transactionID", r.jti).addData("clusterID", r.clusterID).addData("type", type).build());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The posted notification is looked up by id 12369. If nothing was posted under it, n is
        // null and the next line fails.
        Notification n = shadowOf(nm).getNotification(12369);
        // A PendingIntent can hold a back stack of intents, and the last one is the activity shown
        // on top, which the callers start.
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    /** A button of this service's card on the home screen, once the list has loaded. */
    public static View cardButton(HomeAct home, final String service, final int button) throws Exception {
        // The fragment is found by its tag, so the lookup needs HomeAct to have added it under
        // HomeFragment.TAG.
        final HomeFragment fragment = (HomeFragment) home.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG);
        // A one-element array lets the lambda hand the view back, since a lambda can capture only
        // effectively final locals.
        final View[] found = new View[1];
        AppDriver.waitFor("the card of " + service, () -> {
            // viewPager is null until the fragment creates its views, so the condition stays false
            // until then.
            View v = fragment.viewPager == null ? null : find(fragment.viewPager, service);
            // Climbs from the TextView holding the service name to the first ancestor that
            // contains the button, which is the card. Reaching a parent that is not a View ends
            // the climb with null.
            while (v != null && v.findViewById(button) == null) {
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            found[0] = v == null ? null : v.findViewById(button);
            // A false result makes waitFor retry, so a card that never loads fails there under the
            // given description.
            return found[0] != null;
        });
        return found[0];
    }

    // Returns the first TextView, in depth-first order, whose text equals the given text exactly;
    // a longer text merely containing it does not match. Returns null when none matches.
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The code screen of the request (the app has fetched its challenge). */
    static AuthorizeV4Fragment codeScreen(AuthorizeActV4 act, AuthStandIn.Request r) throws Exception {
        AuthorizeV4Fragment screen = AppDriver.waitForFragment(act, AuthorizeV4Fragment.class);
        // The service name on the card shows this fragment belongs to this request and not to an
        // earlier one.
        assertEquals(r.service, screen.authCardContentTV.getText().toString());
        return screen;
    }

    /** The result screen the authorization shows. */
    public static MultiUseArgs shown(FragmentActivity act) throws Exception {
        MultiUseFragment f = AppDriver.waitForFragment(act, MultiUseFragment.class);
        // The tests compare this object's titleRes and subtitleRes with string resources.
        return (MultiUseArgs) f.getArguments().getSerializable("MULTIUSE_ULTIMATE_EXTRA");
    }

    AuthStandIn.Request request(String service, String level) {
        // The level goes in as a string ("2" or "4" here). The service set afterwards is the name
        // that cards and the code screen show.
        AuthStandIn.Request r = auth.newRequest(level);
        r.service = service;
        return r;
    }

    @Test
    public void requestOpensFromPushQrCodeDeepLinkAndHomeCard() throws Exception {
        AuthStandIn.Request byPush = request("Servizio da notifica", "2");
        AuthorizeActV4 act = AppDriver.start(pushed(byPush, "login"));
        codeScreen(act, byPush);

        AuthStandIn.Request byQr = request("Servizio da QR", "2");
        // Tapping the floating button starts the scanner for a result. The test takes that intent
        // and answers it with SCAN_RESULT, whose tranId is the request's jti.
        AppDriver.tap(((HomeFragment) home.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG)).posteTextFab);
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "https://auth.service.example/qr?tranId=" + byQr.jti + "&clusterID=1"));
        codeScreen(AppDriver.start(AppDriver.nextActivity(home)), byQr);

        AuthStandIn.Request byLink = request("Servizio da link", "2");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://auth.service.example/authorize?tranId=" + byLink.jti + "&clusterID=1"));
        // Resolving the https link proves the manifest's filter routes it to AuthorizeActV4.
        // Naming the class explicitly then lets AppDriver.start build it.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(AuthorizeActV4.class.getName(), target.activityInfo.name);
        link.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        codeScreen(AppDriver.start(link), byLink);

        AuthStandIn.Request byCard = request("Servizio da card", "2");
        // The card appears only after HomeAct starts again and reloads its list.
        auth.showInHome(byCard, "login");
        home = AppDriver.start(new Intent(home, HomeAct.class));
        AppDriver.tap(cardButton(home, byCard.service, R.id.cardAuthAuthorizeBT));
        codeScreen(AppDriver.start(AppDriver.nextActivity(home)), byCard);
    }

    @Test
    public void pushToAStoppedAppRunsTheStartChecksFirst() throws Exception {
        AuthStandIn.Request r = request("Servizio di prova", "2");
        Intent push = pushed(r, "login");
        // a new process: the notification is tapped after the app was closed
        WelcomeActTest.clearAppState();
        // Clearing the recorded calls leaves only those made after the tap for the check below.
        backend.calls.clear();
        AuthorizeActV4 act = AppDriver.start(push);
        codeScreen(act, r);
        assertTrue(backend.called("appregistry/appcheck"));
    }

    @Test
    public void approveWithAppCode() throws Exception {
        AuthStandIn.Request r = request("Servizio di prova", "2");
        auth.showInHome(r, "login");
        AuthorizeActV4 act = AppDriver.start(pushed(r, "login"));
        // Setting the full code is enough to submit; no button is tapped.
        codeScreen(act, r).pinEntry.setText(AppDriver.APP_CODE);

        assertEquals(R.string.msg_auth_success, shown(act).titleRes);
        assertEquals("signed", r.state);
        // The backend records POSTEID as the tool for a code approval, while the fingerprint test
        // expects FINGER.
        assertEquals("POSTEID", r.authzTool);
        // the granted screen's button leads back home, where the request is now in the history
        AppDriver.tap(AppDriver.fragment(act, MultiUseFragment.class).primaryButton);
        HomeAct back = AppDriver.start(AppDriver.nextActivity(act));
        final HomeFragment list = (HomeFragment) back.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG);
        AppDriver.waitFor("the history", () -> list.historyAdapter.getItemCount() == 1);
        // One history entry and no pending cards mean the signed request left the pending list.
        assertEquals(0, list.pagerAdapter.getCount());

        // the same notification opened again: the request is no longer pending
        AuthorizeActV4 again = AppDriver.start(pushed(r, "login"));
        // A request that is no longer pending shows the out-of-time title rather than an error.
        assertEquals(R.string.msg_auth_out_of_time, shown(again).titleRes);
    }

    @Test
    public void levelFourRequestAsksTheSecondCode() throws Exception {
        AuthStandIn.Request r = request("Servizio LOA4", "4");
        // This is the second code the server expects. The first attempt types a different one, so
        // the server refuses it.
        r.loa4Pin = "12345678";
        AuthorizeActV4 act = AppDriver.start(pushed(r, "login"));
        codeScreen(act, r).pinEntry.setText(AppDriver.APP_CODE);
        AppDriver.waitForFragment(act, AuthorizeLOA4Fragment.class).pinEntry.setText("87654321");
        MultiUseArgs refused = shown(act);
        assertEquals(R.string.msg_auth_unsuccessful, refused.titleRes);
        assertEquals(R.string.error_wrong_spid3_code, refused.subtitleRes);
        // A wrong LOA4 code leaves the request pending, so the same push can be opened again for
        // the second attempt.
        assertEquals("pending", r.state);

        act = AppDriver.start(pushed(r, "login"));
        codeScreen(act, r).pinEntry.setText(AppDriver.APP_CODE);
        AppDriver.waitForFragment(act, AuthorizeLOA4Fragment.class).pinEntry.setText("12345678");
        assertEquals(R.string.msg_auth_success, shown(act).titleRes);
        assertEquals("signed", r.state);
    }

    @Test
    public void denyLinkRejectsTheRequest() throws Exception {
        AuthStandIn.Request r = request("Servizio di prova", "2");
        AuthorizeActV4 act = AppDriver.start(pushed(r, "login"));
        AppDriver.tap(codeScreen(act, r).autDenyTV);
        assertEquals(R.string.msg_auth_denied, shown(act).titleRes);
        assertEquals("rejected", r.state);
    }

    /** The device has a fingerprint sensor with a finger enrolled and a secure lock screen. */
    void fingerprintDevice() {
        // Shadow.extract gives the Robolectric shadow of the sensor service, which lets the test
        // declare the hardware and one enrolled finger.
        ShadowFingerprintManager sensor = Shadow.extract(home.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(home.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    }

    /** The user's finger on the sensor; the dialog reacts after its success animation. */
    void touchSensor() {
        ((ShadowFingerprintManager) Shadow.extract(home.getSystemService(FingerprintManager.class))).authenticationSucceeds();
        // idleFor advances the main looper's clock by 2 s, running the delayed step after the
        // success animation.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /** A request granted with the app code; the granted screen's button offers the fingerprint, turned on. */
    void grantAndTurnFingerprintOn() throws Exception {
        fingerprintDevice();
        AuthStandIn.Request r = request("Servizio di prova", "2");
        AuthorizeActV4 act = AppDriver.start(pushed(r, "login"));
        codeScreen(act, r).pinEntry.setText(AppDriver.APP_CODE);
        assertEquals(R.string.msg_auth_success, shown(act).titleRes);
        AppDriver.tap(AppDriver.fragment(act, MultiUseFragment.class).primaryButton);
        // After the granted screen's button, the offer dialog appears. Its enable button plus one
        // touch turn the fingerprint on and lead to HomeAct.
        AppDriver.tap(AppDriver.waitForFragment(act, FingerprintAuthenticationDialogFragment.class).enableFingerprintBtn);
        touchSensor();
        assertEquals(HomeAct.class.getName(), AppDriver.nextActivity(act).getComponent().getClassName());
        assertTrue(FingerprintHelper.isFingerprintEnabled(act));
    }

    @Test
    public void approveWithFingerprint() throws Exception {
        grantAndTurnFingerprintOn();
        AuthStandIn.Request r = request("Servizio con impronta", "2");
        AuthorizeActV4 act = AppDriver.start(pushed(r, "login"));
        // With the fingerprint on, the dialog comes before the code screen and waits for a touch.
        AppDriver.waitForFragment(act, FingerprintAuthenticationDialogFragment.class);
        touchSensor();
        assertEquals(R.string.msg_auth_success, shown(act).titleRes);
        assertEquals("signed", r.state);
        assertEquals("FINGER", r.authzTool);
    }

    @Test
    public void thirdWrongCodeTurnsTheFingerprintOff() throws Exception {
        grantAndTurnFingerprintOn();
        AuthStandIn.Request r = request("Servizio di prova", "2");
        // Each of the three rounds opens the same push anew and cancels the fingerprint dialog to
        // fall back to the code. It then types a wrong code, which the backend counts in
        // wrongPins.
        for (int attempt = 1; attempt <= 3; attempt++) {
            AuthorizeActV4 act = AppDriver.start(pushed(r, "login"));
            // the code typed instead of the finger
            AppDriver.tap(AppDriver.waitForFragment(act, FingerprintAuthenticationDialogFragment.class).fingerprintUserAuthCancelBtn);
            codeScreen(act, r).pinEntry.setText("zz99zz");
            assertEquals(R.string.msg_auth_unsuccessful, shown(act).titleRes);
        }
        assertEquals(3, r.wrongPins);
        assertEquals("pending", r.state);
        assertFalse(FingerprintHelper.isFingerprintEnabled(home));
        // Besides the flag, the posteid entry is removed from fp_preferences.
        assertFalse(home.getSharedPreferences("fp_preferences", Context.MODE_PRIVATE).contains("posteid"));
    }

    @Test
    public void revokedActivationOffersDeactivation() throws Exception {
        AuthStandIn.Request r = request("Servizio di prova", "2");
        // A user in sca.lockedUsers gets the server's answer for a blocked activation.
        backend.sca.lockedUsers.add(AppDriver.USER);
        AuthorizeActV4 act = AppDriver.start(pushed(r, "login"));
        codeScreen(act, r).pinEntry.setText(AppDriver.APP_CODE);
        assertEquals(R.string.msg_posteid_bloccato, shown(act).titleRes);
        AppDriver.tap(AppDriver.fragment(act, MultiUseFragment.class).primaryButton);
        assertEquals(DeactivateSH3ByOTPAct.class.getName(), AppDriver.nextActivity(act).getComponent().getClassName());
    }

    @Test
    public void activationUnknownToTheServerLeadsToLogin() throws Exception {
        AuthStandIn.Request r = request("Servizio di prova", "2");
        // With no registrations, the server does not know this device's activation.
        backend.sca.registrations.clear();
        AuthorizeActV4 act = AppDriver.start(pushed(r, "login"));
        codeScreen(act, r).pinEntry.setText(AppDriver.APP_CODE);
        assertEquals(LoginAct.class.getName(), AppDriver.nextActivity(act).getComponent().getClassName());
        // The default is true, so false shows the app wrote SH3_ENROLLMENT_COMPLETED as false.
        assertFalse(act.getSharedPreferences("cert_preferences", Context.MODE_PRIVATE).getBoolean("SH3_ENROLLMENT_COMPLETED", true));
    }

    @Test
    public void noNetworkShowsTheCommunicationError() throws Exception {
        AuthStandIn.Request r = request("Servizio di prova", "2");
        Intent push = pushed(r, "login");
        // Nothing listens on port 9 of localhost, so every call fails. The push intent was taken
        // before this change, so it still carries the request.
        app.network.ServerUrls.setBaseUrl("http://127.0.0.1:9/");
        AuthorizeActV4 act = AppDriver.start(push);
        AppDriver.waitFor("the error", () -> AppDriver.dialogMessage() != null);
        assertEquals("Errore generico di comunicazione", AppDriver.dialogMessage());
        assertEquals("pending", r.state);
    }

    @Test
    public void denyFromHomeCard() throws Exception {
        AuthStandIn.Request r = request("Servizio da negare", "2");
        auth.showInHome(r, "login");
        home = AppDriver.start(new Intent(home, HomeAct.class));
        AppDriver.tap(cardButton(home, r.service, R.id.cardAuthDenyBT));
        Intent denied = AppDriver.nextActivity(home);
        assertEquals(MultiuseAct.class.getName(), denied.getComponent().getClassName());
        assertEquals(R.string.msg_auth_denied, ((DialogOptions) denied.getSerializableExtra("MULTI_EXTRA")).title);
        assertEquals("rejected", r.state);
    }

    @Test
    public void failedDenyFromHomeCardSignalsTheError() throws Exception {
        AuthStandIn.Request r = request("Servizio da negare", "2");
        auth.showInHome(r, "login");
        home = AppDriver.start(new Intent(home, HomeAct.class));
        // The next call to this path answers HTTP 500. The app shows the generic error and signals
        // be_response.
        backend.failNext("secureholder/v4/az", 500);
        AppDriver.tap(cardButton(home, r.service, R.id.cardAuthDenyBT));
        AppDriver.waitFor("the error", () -> AppDriver.dialogMessage() != null);
        assertEquals(home.getString(R.string.generic_error_message), AppDriver.dialogMessage());
        // The error signal reaches the backend asynchronously, so the test polls for it.
        AppDriver.waitFor("the error signal", () -> "error".equals(r.state));
        assertEquals("be_response", r.lastError);
    }
}
