package it.sybevel.mobile.mrtd.facedetection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import app.device.FileCamera;
import app.device.FileCameraShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J33: the selfie screen opens the front camera of the file camera stand-in. (The Play services face
 * module is not on this host, so the detector reports itself not operational and no face is found.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {FileCameraShadow.class})
public class FaceDetectionActivitySmokeTest {
    @Test
    public void opensTheFrontCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FileCamera.install();
        FaceDetectionActivity a = Robolectric.buildActivity(FaceDetectionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FileCamera.surfacesReady(a.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        assertNotNull(a.cameraSource);
        assertNotNull(a.faceDetector);
    }
}
