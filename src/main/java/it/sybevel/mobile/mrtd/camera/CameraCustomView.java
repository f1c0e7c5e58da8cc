package it.sybevel.mobile.mrtd.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera view of the capture screens: it lists and sets the preview resolution, takes a
 * still picture and stops the camera.
 */
public class CameraCustomView extends CameraFrameSource {

    public CameraCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The preview sizes the open camera supports (empty while no camera is open). */
    public List<Camera.Size> getResolutionList() {
        if (camera == null) {
            return new ArrayList<Camera.Size>();
        }
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        return sizes != null ? sizes : new ArrayList<Camera.Size>();
    }

    /** Restarts the camera with the given preview size. */
    public void setResolution(Camera.Size resolution) {
        disconnectCamera();
        maxHeight = resolution.height;
        maxWidth = resolution.width;
        connectCamera(getWidth(), getHeight());
    }

    public Camera.Size getResolution() {
        return camera != null ? camera.getParameters().getPreviewSize() : null;
    }

    /**
     * The size whose aspect ratio is closest to width x height (in either orientation), the
     * largest of those that are no bigger than it; null for an empty list.
     */
    public Camera.Size findBestResolution(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        double target = shortSide > 0 ? longSide / (double) shortSide : 0;
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size s : sizes) {
            int sl = Math.max(s.width, s.height);
            int ss = Math.min(s.width, s.height);
            if (ss == 0 || (longSide > 0 && (sl > longSide || ss > shortSide))) {
                continue;
            }
            double diff = Math.abs(sl / (double) ss - target);
            if (best == null || diff < bestDiff - 0.01
                    || (Math.abs(diff - bestDiff) <= 0.01 && s.width * s.height > best.width * best.height)) {
                best = s;
                bestDiff = diff;
            }
        }
        return best != null ? best : getSizeLessThanScreen(sizes);
    }

    /** The best size for the screen, as findBestResolution with the display size. */
    public Camera.Size getOptimalResolution(List<Camera.Size> sizes) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return findBestResolution(sizes, dm.widthPixels, dm.heightPixels);
    }

    /** The best size for the screen, as getOptimalResolution. */
    public Camera.Size chooseResolution(List<Camera.Size> sizes) {
        return getOptimalResolution(sizes);
    }

    /** The largest size that fits in the screen; the smallest one when none does. */
    public Camera.Size getSizeLessThanScreen(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size s : sizes) {
            if (smallest == null || s.width * s.height < smallest.width * smallest.height) {
                smallest = s;
            }
            if (Math.max(s.width, s.height) <= longSide && Math.min(s.width, s.height) <= shortSide
                    && (best == null || s.width * s.height > best.width * best.height)) {
                best = s;
            }
        }
        return best != null ? best : smallest;
    }

    /** Stops the preview frames and releases the camera. */
    public void stopCamera() {
        disableView();
    }

    /** Takes a still picture; the JPEG data goes to the callback. */
    public void takePicture(Camera.PictureCallback callback) {
        synchronized (this) {
            if (camera == null) {
                return;
            }
            camera.setPreviewCallback(null);
            camera.takePicture(null, null, callback);
        }
    }
}
