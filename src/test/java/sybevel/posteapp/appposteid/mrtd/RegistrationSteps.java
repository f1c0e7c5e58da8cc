package sybevel.posteapp.appposteid.mrtd;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;

import java.io.File;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RuntimeEnvironment;

import app.allavo.scan.ScanFragment;
import app.device.FileCamera;
import app.ui.capture.OneShotCaptureFragment;
import app.ui.capture.PreviewFragment;
import app.ui.dialog.DialogOptions;
import app.ui.dialog.MessageFragment;
import it.sybevel.mobile.mrtd.FrameShotActivity;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.mrtd.barcode.BarcodeScannerActivity;

/** What the system and the user do between two registration screens, beside StartRegistrationFlowTest's helpers. */
public final class RegistrationSteps {

    private RegistrationSteps() {
    }

    /** Hands the result that callee finished with back to caller, as the system does. */
    public static void returnResult(Activity caller, Activity callee) {
        assertTrue(callee.getClass().getSimpleName() + " is still open", callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        StartRegistrationFlowTest.idle();
    }

    public static DialogOptions options(MessageFragment fragment) {
        return (DialogOptions) fragment.getArguments().getSerializable("MULTI_EXTRA");
    }

    /**
     * The camera sees a card with the fiscal code as a Code 39 barcode, in the band that the
     * barcode scanner reads (a 640 x 480 frame); the camera may be used.
     */
    public static void cameraSeesTaxCodeCard(String barcode) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(OpenCVLoader.initDebug());
        BitMatrix bars = new Code39Writer().encode(barcode, BarcodeFormat.CODE_39, 440, 100);
        Mat card = new Mat(480, 640, CvType.CV_8UC3, new Scalar(235, 225, 200));
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                card.put(130 + y, 90 + x, bars.get(x, y) ? new double[] {0, 0, 0} : new double[] {255, 255, 255});
            }
        }
        File file = File.createTempFile("taxcode", ".png");
        file.deleteOnExit();
        Imgcodecs.imwrite(file.getAbsolutePath(), card);
        System.setProperty(FileCamera.SETTING, file.getAbsolutePath());
        FileCamera.install();
    }

    /** Takes the photo once a frame has arrived and accepts it in the preview. */
    public static void takePhoto(FrameShotActivity shot) throws Exception {
        OneShotCaptureFragment capture = (OneShotCaptureFragment) shot.getSupportFragmentManager().findFragmentByTag(OneShotCaptureFragment.TAG);
        assertNotNull("no camera screen", capture);
        FileCamera.surfacesReady(capture.getView());
        StartRegistrationFlowTest.waitFor(() -> capture.frameCapture.cachedFrame != null);
        capture.captureButton.performClick();
        accept(shot);
    }

    /** The barcode scanner that from asked for; the phone is turned to landscape, as the scanner requests. */
    public static BarcodeScannerActivity startScanner(Activity from) {
        RuntimeEnvironment.setQualifiers("+land");
        return StartRegistrationFlowTest.start(from, BarcodeScannerActivity.class);
    }

    /**
     * Points the scanner at the card until the barcode is read (or the scan fails), accepts the
     * preview, then turns the phone upright again.
     */
    public static void scan(BarcodeScannerActivity scanner) throws Exception {
        ScanFragment scan = (ScanFragment) scanner.getSupportFragmentManager().findFragmentByTag(ScanFragment.TAG);
        assertNotNull("no scanner screen", scan);
        FileCamera.surfacesReady(scan.getView());
        StartRegistrationFlowTest.waitFor(() -> scanner.getSupportFragmentManager().findFragmentByTag(PreviewFragment.TAG) != null);
        accept(scanner);
        RuntimeEnvironment.setQualifiers("+port");
    }

    static void accept(androidx.fragment.app.FragmentActivity act) {
        StartRegistrationFlowTest.idle();
        Fragment preview = act.getSupportFragmentManager().findFragmentByTag(PreviewFragment.TAG);
        assertNotNull("no preview", preview);
        preview.getView().findViewById(R.id.acceptIV).performClick();
        StartRegistrationFlowTest.idle();
    }
}
