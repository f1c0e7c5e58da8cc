/*
 * Drives QR scanning in three ways: from the home fab, from the scan shortcut through WelcomeAct
 * and LoginAct, and through its failure paths. The frames of PosteIDCaptureAct come from
 * FileCamera. A successful scan takes the same path each time. scannerAsked checks that the screen
 * asked for PosteIDCaptureAct with request code 9001, and qrImage draws the text as a QR code into
 * a PNG. The FileCamera property names that file, and the scanner is built from the asked intent
 * and run until it finishes. Its result is then given back to the screen, whose next started
 * activity is returned. tearDown clears the JVM-wide camera property and stops the backend.
 */
package sybevel.posteapp.appposteid.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.auth.fragment.AuthMode;
import app.device.FileCamera;
import app.device.FileCameraShadow;
import app.ui.dialog.DialogOptions;
import backend.standin.AuthStandIn;
import backend.standin.BackendStandIn;
import it.poste.app.toolsanduiaddons.customviews.postetextfab.PosteTextFab;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.authorize.AuthorizeActV4;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.home.HomeFlowTest;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.models.transactionsv4.Transaction;
import sybevel.posteapp.appposteid.multiuse.MultiuseAct;
import sybevel.posteapp.appposteid.welcome.AppDriver;
import sybevel.posteapp.appposteid.welcome.WelcomeAct;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * The scan button of the home (and the scan shortcut through the start-up check and the login
 * screen) opens the QR scanner; the camera's frames come from an image of a QR code made for the
 * run. A sign-in code opens AuthorizeActV4 with its cluster id and transaction id; a code of another
 * kind shows the scan error screen; back, or a refused camera, brings no code and no authorization.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class,
        FileCameraShadow.class})
public class QrScanFlowTest {

    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        WelcomeActTest.clearAppState();
        // Installed before any scanner is built; scan later sets FileCamera.SETTING to the image
        // file path.
        FileCamera.install();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(FileCamera.SETTING);
        backend.stop();
    }

    /** The sign-in code the server shows on the page of a request. */
    static String signInCode(AuthStandIn.Request r) {
        // The URL carries the request's clusterID and jti as tranId. assertAuthorizationOf expects
        // these two values back in the Transaction, for example clusterID 2.
        return "https://auth.service.example/qrcode?clusterID=" + r.clusterID + "&tranId=" + r.jti;
    }

    /** The scanner the screen asked for (for its result). */
    static ShadowActivity.IntentForResult scannerAsked(Activity screen) {
        // The same intent must be both the next for-result start and the next plain start. Reading
        // both also removes it from the shadow's lists, so later nextActivity calls see only what
        // follows the scan.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PosteIDCaptureAct.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(9001, asked.requestCode);
        assertEquals(asked.intent, shadowOf(screen).getNextStartedActivity());
        return asked;
    }

    /** A picture of a QR code of this text, as the camera would see it. */
    static File qrImage(String text) throws Exception {
        // OpenCV's native library must load before Mat can be used, and the assertion stops the
        // test here if it cannot.
        assertTrue(OpenCVLoader.initDebug());
        // A 300 by 300 QR matrix is centred on a white 640 by 480 single-channel frame. Left is
        // (640 - 300) / 2 = 170 and top is (480 - 300) / 2 = 90.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Mat img = new Mat(480, 640, CvType.CV_8UC1, new Scalar(255));
        int left = (640 - matrix.getWidth()) / 2;
        int top = (480 - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // BitMatrix.get takes x then y, while Mat.put takes row then column, hence the
                // swapped order. Set bits become black pixels of value 0.
                if (matrix.get(x, y)) {
                    img.put(top + y, left + x, 0);
                }
            }
        }
        // A temp file holds the PNG, so its path can be passed through the system property.
        File file = File.createTempFile("qrcode", ".png");
        Imgcodecs.imwrite(file.getAbsolutePath(), img);
        return file;
    }

    /** The screen asks for the scanner; the camera (allowed) looks at a QR code of this text. */
    static Intent scan(Activity screen, String text) throws Exception {
        ShadowActivity.IntentForResult asked = scannerAsked(screen);
        System.setProperty(FileCamera.SETTING, qrImage(text).getAbsolutePath());
        // Granted before the scanner is built. The last test denies the permission instead, to
        // take the refused path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PosteIDCaptureAct scanner = Robolectric.buildActivity(PosteIDCaptureAct.class, asked.intent).setup().get();
        FileCamera.surfacesReady(scanner.getWindow().getDecorView());
        // The wait ends only once the scanner is finishing, which is taken to mean a code was
        // read.
        AppDriver.waitFor("a code read", scanner::isFinishing);
        // Delivers the scanner's result code and intent under the asked intent. The screen acts on
        // them, and its next started activity is what scan returns.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return AppDriver.nextActivity(screen);
    }

    static void assertAuthorizationOf(Intent next, AuthStandIn.Request r) {
        assertEquals(AuthorizeActV4.class.getName(), next.getComponent().getClassName());
        // The transaction passed as pushBean must carry the request's jti and cluster id, and
        // AUTH_STARTPOINT_TYPE_KEY must be AuthMode.QRCODE.
        Transaction t = (Transaction) next.getSerializableExtra("pushBean");
        assertEquals(r.jti, t.getJti());
        assertEquals(r.clusterID, t.getClusterID());
        assertEquals(AuthMode.QRCODE, next.getSerializableExtra("AUTH_STARTPOINT_TYPE_KEY"));
    }

    @Test
    public void codeScannedFromTheHomeOpensItsAuthorization() throws Exception {
        AuthStandIn.Request r = backend.auth.newRequest("2");
        // Set to 2 so the URL and the expected Transaction carry the same cluster id.
        r.clusterID = "2";
        HomeAct home = HomeFlowTest.logIn(backend).get();
        AppDriver.tap(home.findViewById(sybevel.posteapp.appposteid.R.id.fragPosteTextFab));
        assertAuthorizationOf(scan(home, signInCode(r)), r);
        // Home finishes once it has handed over to the authorization.
        assertTrue(home.isFinishing());
    }

    @Test
    public void codeScannedFromTheShortcutOpensItsAuthorization() throws Exception {
        AuthStandIn.Request r = backend.auth.newRequest("2");
        Intent shortcut = new Intent(Intent.ACTION_VIEW);
        // With this extra on a VIEW intent, WelcomeAct leads to LoginAct, and scannerAsked then
        // checks that login asked for the scanner.
        shortcut.putExtra("KEY_SHORTCUT_ACTION_REQUESTED", "USER_NEED_TO_SCAN_QR_CODE_FROM_SHORTCUT");
        WelcomeAct start = Robolectric.buildActivity(WelcomeAct.class, shortcut).setup().get();
        LoginAct login = AppDriver.start(AppDriver.nextActivity(start));
        assertAuthorizationOf(scan(login, signInCode(r)), r);
    }

    @Test
    public void otherCodeShowsTheScanErrorAndNoCodeIsNoSuccess() throws Exception {
        HomeAct home = HomeFlowTest.logIn(backend).get();
        AppDriver.tap(home.findViewById(sybevel.posteapp.appposteid.R.id.fragPosteTextFab));
        Intent error = scan(home, "https://www.example.org/promo?tranId=1");
        assertEquals(MultiuseAct.class.getName(), error.getComponent().getClassName());
        assertEquals(2131755802, ((DialogOptions) error.getSerializableExtra("MULTI_EXTRA")).title);

        // back from the scanner, then a refused camera: the scanner closes without a code
        for (int refused = 0; refused < 2; refused++) {
            // Each pass taps the fab again. Pass 0 presses back in the scanner; pass 1 denies the
            // camera first, then answers the permission request with PERMISSION_DENIED.
            AppDriver.tap(home.findViewById(sybevel.posteapp.appposteid.R.id.fragPosteTextFab));
            ShadowActivity.IntentForResult asked = scannerAsked(home);
            if (refused == 1) {
                shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
            }
            PosteIDCaptureAct scanner = Robolectric.buildActivity(PosteIDCaptureAct.class, asked.intent).setup().get();
            if (refused == 0) {
                scanner.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                scanner.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA},
                        new int[] {PackageManager.PERMISSION_DENIED});
            }
            // In both passes the scanner must be finishing without any wait, before its result
            // goes back to home.
            assertTrue(scanner.isFinishing());
            shadowOf(home).receiveResult(asked.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            // Takes every activity home started after the result and fails if any is
            // AuthorizeActV4. Intents without a component pass the check.
            for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
                assertFalse(next.toString(), next.getComponent() != null
                        && next.getComponent().getClassName().equals(AuthorizeActV4.class.getName()));
            }
            // Both the back press and the refused camera end with the generic error message shown
            // on home.
            assertEquals("Errore generico", AppDriver.dialogMessage());
        }
    }

    @Test
    public void aFabWithoutTextShowsOnlyItsIcon() {
        // A fab built with a null attribute set has empty text.
        PosteTextFab fab = new PosteTextFab(RuntimeEnvironment.getApplication(), null);
        assertEquals("", fab.text.getText().toString());
    }
}
