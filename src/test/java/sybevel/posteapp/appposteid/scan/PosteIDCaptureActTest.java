package sybevel.posteapp.appposteid.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

import app.device.FileCamera;
import app.device.FileCameraShadow;
import app.model.StringPair;
import app.support.AppUtils;

/**
 * J8 scan: the QR screen reads the code from the camera (frames from the run's image file, here a
 * QR code made for the test) and hands it back as the ZXing result the home and login screens parse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {FileCameraShadow.class})
public class PosteIDCaptureActTest {

    static final String QR = "https://auth.service.example/qrcode?clusterID=2&tranId=abc-123";

    @After
    public void tearDown() {
        System.clearProperty(FileCamera.SETTING);
    }

    static File qrImage(String text) throws Exception {
        assertTrue(OpenCVLoader.initDebug());
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Mat img = new Mat(480, 640, CvType.CV_8UC1, new Scalar(255));
        int left = (640 - matrix.getWidth()) / 2;
        int top = (480 - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    img.put(top + y, left + x, 0);
                }
            }
        }
        File file = File.createTempFile("qrcode", ".png");
        Imgcodecs.imwrite(file.getAbsolutePath(), img);
        return file;
    }

    @Test
    public void qrCodeInFrontOfTheCameraIsReturned() throws Exception {
        System.setProperty(FileCamera.SETTING, qrImage(QR).getAbsolutePath());
        FileCamera.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        ActivityController<PosteIDCaptureAct> controller = Robolectric.buildActivity(PosteIDCaptureAct.class).setup();
        PosteIDCaptureAct act = controller.get();
        FileCamera.surfacesReady(act.getWindow().getDecorView());
        for (int i = 0; i < 100 && !act.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("no code read", act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        String contents = shadowOf(act).getResultIntent().getStringExtra("SCAN_RESULT");
        assertEquals(QR, contents);
        assertEquals("QR_CODE", shadowOf(act).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
        StringPair pair = AppUtils.parseQrCode(contents);
        assertNotNull(pair);
        assertEquals("2", pair.first);
        assertEquals("abc-123", pair.second);
    }

    @Test
    public void withoutCameraPermissionTheScreenAsks() {
        ActivityController<PosteIDCaptureAct> controller = Robolectric.buildActivity(PosteIDCaptureAct.class).setup();
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
    }
}
