package it.sybevel.mobile.mrtd.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;



import app.device.FileCamera;
import app.device.FileCameraShadow;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The camera view of the capture screens, fed by the file camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {FileCameraShadow.class})
public class CameraCustomViewTest {

    @After
    public void tearDown() {
        System.clearProperty(FileCamera.SETTING);
    }

    @Test
    public void bitmapAndMatRoundTrip() {
        assertTrue(OpenCVLoader.initDebug());
        Bitmap bmp = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(200, 10, 30));
        Mat mat = new Mat();
        Utils.bitmapToMat(bmp, mat);
        assertEquals(CvType.CV_8UC4, mat.type());
        double[] px = mat.get(1, 1);
        assertEquals(200, px[0], 0);
        assertEquals(10, px[1], 0);
        assertEquals(30, px[2], 0);
        Bitmap back = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, back);
        assertEquals(Color.rgb(200, 10, 30), back.getPixel(2, 2));
    }

    @Test
    public void framesFromTheRunImageReachTheListener() throws Exception {
        assertTrue(OpenCVLoader.initDebug());
        File img = File.createTempFile("frame", ".png");
        Mat pattern = new Mat(480, 640, CvType.CV_8UC3, new Scalar(0, 0, 255)); // red in BGR
        Imgcodecs.imwrite(img.getAbsolutePath(), pattern);
        System.setProperty(FileCamera.SETTING, img.getAbsolutePath());
        FileCamera.install();

        Application app = RuntimeEnvironment.getApplication();
        CameraCustomView view = new CameraCustomView(app, null);
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch frame = new CountDownLatch(1);
        final AtomicReference<double[]> pixel = new AtomicReference<>();
        view.setCvCameraViewListener(new CameraBridgeView.CameraViewListener() {
            @Override
            public void onCameraViewStarted(int width, int height) {
                started.countDown();
            }

            @Override
            public void onCameraViewStopped() {
            }

            @Override
            public Mat onCameraFrame(CameraBridgeView.CameraFrame inputFrame) {
                Mat rgba = inputFrame.rgba();
                pixel.compareAndSet(null, rgba.get(rgba.rows() / 2, rgba.cols() / 2));
                frame.countDown();
                return rgba;
            }
        });
        view.enableView();
        FileCamera.surfacesReady(view);

        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertTrue(view.getResolutionList().size() > 0);
        assertTrue(frame.await(10, TimeUnit.SECONDS));
        double[] rgba = pixel.get();
        assertNotNull(rgba);
        assertTrue("red expected, got " + rgba[0] + "," + rgba[1] + "," + rgba[2], rgba[0] > 200 && rgba[1] < 60 && rgba[2] < 60);
        view.stopCamera();
    }
}
