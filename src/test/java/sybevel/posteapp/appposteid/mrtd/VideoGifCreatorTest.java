package sybevel.posteapp.appposteid.mrtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.device.FileCamera;
import app.device.FileCameraShadow;
import host.playservices.ShadowFaceDetector;
import host.playservices.ShadowGoogleApiAvailability;
import it.sybevel.mobile.mrtd.videogifcreator.VideoGifCreatorActivity;

/**
 * The GIF screen, started from its intent: the front camera shows a face, the face detector finds it on
 * the screen's target, the screen records the frames for 3.5 s and returns the GIF that it encoded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FileCameraShadow.class, ShadowFaceDetector.class, ShadowGoogleApiAvailability.class})
public class VideoGifCreatorTest {

    @After
    public void tearDown() {
        System.clearProperty(FileCamera.SETTING);
    }

    @Test
    public void recordsTheFaceOnTargetAndReturnsAGif() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RunImages.showCamera(frontCameraFace());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FileCamera.install();
        Intent intent = new Intent().setClassName(app, VideoGifCreatorActivity.class.getName());
        VideoGifCreatorActivity screen = Robolectric.buildActivity(VideoGifCreatorActivity.class, intent).setup().get();
        View window = screen.getWindow().getDecorView();
        FileCamera.surfacesReady(window);
        for (long end = System.currentTimeMillis() + 20000; !screen.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            FileCamera.refresh(window);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        File gif = new File(shadowOf(screen).getResultIntent().getStringExtra("VIDEO_GIF_FILE"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            assertTrue(reader.getNumImages(true) > 1);
            assertEquals(120, reader.read(0).getWidth());
            assertEquals(160, reader.read(0).getHeight());
        }
    }

    /**
     * The drawn face moved up to 29% of the height (this screen's target is higher than the selfie's
     * oval), as the front camera's sensor stores it: turned a quarter clockwise (its frames say "turn
     * 270 degrees").
     */
    static File frontCameraFace() throws Exception {
        Mat face = RunImages.drawnFace();
        Mat moved = new Mat(face.size(), face.type(), new Scalar(90, 110, 120));
        face.rowRange(45, face.rows()).copyTo(moved.rowRange(0, face.rows() - 45));
        Mat sensor = new Mat();
        Core.rotate(moved, sensor, Core.ROTATE_90_CLOCKWISE);
        File file = File.createTempFile("front-face", ".png");
        Imgcodecs.imwrite(file.getAbsolutePath(), sensor);
        return file;
    }
}
