/*
 * Connects an OpenCV camera view to an Android activity. The controller registers itself as the
 * view's frame listener and picks a preview resolution close to the display size when the view
 * starts. For each frame it stretches the RGBA image to the display size and draws four white
 * corner marks on it. The activity and host are held weakly, so code that needs the activity must
 * cope with it being collected. adjustOrientation enables the view and compares the display
 * rotation with the back camera's mounting angle. A copy of each frame is kept in cachedFrame and
 * released when the view stops.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;

import app.allavo.util.DisplayUtils;
import app.allavo.util.ImageUtils;

import common.util.text.log.AppLog;

import it.sybevel.mobile.mrtd.camera.CameraBridgeView;
import it.sybevel.mobile.mrtd.camera.CameraCustomView;
import it.sybevel.mobile.mrtd.camera.CameraFrameSource;

import java.lang.ref.WeakReference;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class CameraController implements CameraBridgeView.CameraViewListener
    {
    public WeakReference<Activity> activityRef;
    public WeakReference<CameraHost> hostRef;
    public CameraCustomView cameraView;
    /**
     * Clone of the latest scaled frame, taken before the corner marks are drawn, so it holds the
     * unmarked image; null until the first frame arrives.
     */
    public Mat cachedFrame;

    /**
     * Loads the OpenCV native code once at class initialisation, before any instance creates a
     * Mat.
     */
    static
        {
        OpenCVLoader.initDebug();
        }

    /**
     * Registering as the listener makes the view call onCameraViewStarted, onCameraFrame and
     * onCameraViewStopped on this controller.
     */
    public CameraController(final Activity activity, final CameraCustomView customView, final CameraHost host) throws Exception {
        this.activityRef = new WeakReference<Activity>(activity);
        this.hostRef = new WeakReference<CameraHost>(host);
        this.cameraView = customView;
        this.cameraView.setCvCameraViewListener(this);
        }

    public void disableView() {
        this.cameraView.disableView();
        }

    /**
     * Enables the view before it computes anything, then throws if the activity has already been
     * collected.
     */
    public void adjustOrientation() throws Exception
        {
        int result;

        // enabling camera view for displaying frames
        this.cameraView.enableView();

        final Activity activity;

        // get activity and reference to it
        activity = this.activityRef.get();
        if (activity == null) {
            throw new Exception("activity reference lost");
            }

        final WindowManager window = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        final Display display = window.getDefaultDisplay();
        final int rotation = display.getRotation();

        // Maps the Surface rotation constants to degrees. Any other multiple of 90 is brought into
        // 0 to 359, so -90 becomes (-90 + 360) % 360 = 270; any value that is not a multiple of 90
        // is rejected.
        switch (rotation)
            {
            case Surface.ROTATION_0:
                result = 0;
                break;
            case Surface.ROTATION_90:
                result = 90;
                break;
            case Surface.ROTATION_180:
                result = 180;
                break;
            case Surface.ROTATION_270:
                result = 270;
                break;
            default:
                if (rotation % 90 != 0) {
                    throw new IllegalArgumentException(AppLog.joinMessage("Bad rotation: ", rotation).toString());
                    }
                final int r = rotation + 360;
                result = r % 360;
                break;
            }

        final String r = "Display at: " + result;

        // Stops at the first back-facing camera, so info holds its orientation; if no camera faces
        // back, info keeps the data of the last camera queried.
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
                }
            }
        int camAt = info.orientation;
        final String msgCamRot = "Camera at: " + camAt;

        // Angle between sensor and display. For example, a camera at 90 with the display at 270
        // gives (90 + 360 - 270) % 360 = 180.
        result = (camAt + 360 - result) % 360;

        AppLog.log("Final display orientation: ", result);
        // Only 0 and 180 act here, and only 180 also locks the activity to reverse landscape; 90
        // and 270 leave everything unchanged.
        switch (result)
            {
            case 0:
                ViewCompat.setImportantForAccessibility(cameraView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                break;

            case 180:
                ViewCompat.setImportantForAccessibility(cameraView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            }
        }

    /**
     * Receives the size the view started at and switches only when the best match for the display
     * differs from width by height.
     */
    @Override
    public void onCameraViewStarted(final int width, final int height)
        {
        final List<Camera.Size> sizes = cameraView.getResolutionList();

        // With an empty size list the starting resolution is kept.
        if (sizes.size() > 0)
            {
            final Point displaySize = new Point();

            // A collected activity makes activityRef.get() null. The resulting exception, like any
            // other failure here, is only logged, and the resolution stays unchanged.
            try
                {
                // get size  of the display
                activityRef.get().getWindowManager().getDefaultDisplay().getSize(displaySize);

                // getting best resolution according to display size
                final Camera.Size size = cameraView.findBestResolution(sizes, displaySize.x, displaySize.y);

                // changing resolution if necessary
                if (size != null && (size.width != width || size.height != height))
                    {
                    // setting new resolution
                    cameraView.setResolution(size);
                    }
                }
            catch (Exception ex)
                {
                AppLog.log(ex, AppLog.message(""));
                }
            }
        }

    @Override
    public void onCameraViewStopped()
        {
        // Frees the native memory of the last cached frame, but the field still refers to the
        // released Mat.
        if (cachedFrame != null)
            {
            cachedFrame.release();
            }
        }

    /**
     * Returns what the view displays. The layout uses a grid of twentieths of the width and tenths
     * of the height, and every corner is drawn as two 5-pixel white lines.
     */
    @Override
    public Mat onCameraFrame(final CameraBridgeView.CameraFrame inputFrame)
        {
        final Mat mRGBA = ((CameraFrameSource.CameraFrameData) inputFrame).rgba();
        // The activity must still be alive, because its display size is the scale target.
        final Point size = DisplayUtils.getDisplaySize(activityRef.get());

        final String sM = AppLog.message(">>>>>>>>>>>>>> DISPLAY Size WIDTH = ").append(size.x).append("X HEIGTH=").append(size.y).toString();

        final String s = ">>>>>>>>>>>>>> mRGBA Size WIDTH = " + mRGBA.width() + "X HEIGTH=" + mRGBA.height();

        Mat scaled = new Mat();

        // Forcing scaling of display
        ImageUtils.resizeInto(mRGBA, scaled, (int) size.x, (int) size.y);

        final String s2 = ">>>>>>>>>>>>>> SCALED MAT Size WIDTH = " + scaled.width() + "X HEIGTH=" + scaled.height();

        // Storing cached copy
        cachedFrame = scaled.clone();

        final Scalar WHITE_COLOR = new Scalar(255, 255, 255);

        // On a 1920x1080 scaled frame, softWidthM is 96 and softHeightM is 108.
        float softWidthM = (scaled.width() / 20.0f);
        float softHeightM = (scaled.height() / 10.0f);

        // On that example frame the box starts at x = 3 * 96 = 288, is 13.5 * 96 = 1296 wide and
        // 7.5 * 108 = 810 high. yTopMirino is only logged.
        int xTopMirino = Math.round(3 * softWidthM);
        int yTopMirino = Math.round(6.5f * softHeightM);
        int hTopMirino = Math.round(7.5f * softHeightM);
        int wTopMirino = Math.round(13.5f * softWidthM);

        AppLog.joinMessage(">>>>>>>>>>>   X TOP MIRINO ", xTopMirino, ">>>>>>>>>>>   Y TOP MIRINO ", yTopMirino, ">>>>>>>>>>>   HEIGHT MIRINO ").append(hTopMirino).toString();
        final String s3 = ">>>>>>>>>>>   WIDTH MIRINO " + wTopMirino;

        // vertical position where the corner marks start
        int yStartMirino = Math.round(1.5f * softHeightM);

        // Top Left rect
        final org.opencv.core.Point topLeftStart = new org.opencv.core.Point(xTopMirino, yStartMirino);
        // Each vertical arm is softWidthM long and each horizontal arm softHeightM long, and both
        // point into the box.
        final org.opencv.core.Point topLeftTop = new org.opencv.core.Point(topLeftStart.x, yStartMirino + softWidthM);
        final org.opencv.core.Point topLeftEnd = new org.opencv.core.Point(topLeftStart.x + softHeightM, yStartMirino);
        Imgproc.line(scaled, topLeftStart, topLeftTop, WHITE_COLOR, 5);
        Imgproc.line(scaled, topLeftStart, topLeftEnd, WHITE_COLOR, 5);

        // Top right rect
        final org.opencv.core.Point topRightStart = new org.opencv.core.Point(xTopMirino + wTopMirino, yStartMirino);
        final org.opencv.core.Point topRightTop = new org.opencv.core.Point(topRightStart.x, yStartMirino + softWidthM);
        final org.opencv.core.Point topRightEnd = new org.opencv.core.Point(topRightStart.x - softHeightM, yStartMirino);
        Imgproc.line(scaled, topRightStart, topRightTop, WHITE_COLOR, 5);
        Imgproc.line(scaled, topRightStart, topRightEnd, WHITE_COLOR, 5);

        // Bottom Left rect
        final org.opencv.core.Point bottomLeftStart = new org.opencv.core.Point(xTopMirino, yStartMirino + hTopMirino);
        final org.opencv.core.Point bottomLeftEnd = new org.opencv.core.Point(bottomLeftStart.x + softHeightM, bottomLeftStart.y);
        final org.opencv.core.Point bottomLeftTop = new org.opencv.core.Point(bottomLeftStart.x, bottomLeftStart.y - softWidthM);
        Imgproc.line(scaled, bottomLeftStart, bottomLeftTop, WHITE_COLOR, 5);
        Imgproc.line(scaled, bottomLeftStart, bottomLeftEnd, WHITE_COLOR, 5);

        // Bottom Right rect
        final org.opencv.core.Point bottomRightStart = new org.opencv.core.Point(xTopMirino + wTopMirino, yStartMirino + hTopMirino);
        final org.opencv.core.Point bottomRightEnd = new org.opencv.core.Point(bottomRightStart.x - softHeightM, bottomRightStart.y);
        final org.opencv.core.Point bottomRightTop = new org.opencv.core.Point(bottomRightStart.x, bottomRightStart.y - softWidthM);
        Imgproc.line(scaled, bottomRightStart, bottomRightEnd, WHITE_COLOR, 5);
        Imgproc.line(scaled, bottomRightStart, bottomRightTop, WHITE_COLOR, 5);

        System.gc();
        System.runFinalization();

        // The view shows this marked Mat, while cachedFrame keeps the unmarked clone.
        return scaled;
        }

    /**
     * Declares no methods; the controller only stores the host through a weak reference.
     */
    public interface CameraHost {

    }
}
