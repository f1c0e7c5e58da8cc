/*
 * Shows a camera preview on a child SurfaceView and starts a CameraSource on it only once both a
 * source has been set and the surface has been created. setCameraSource, surfaceCreated and
 * onLayout all call startPreviewIfReady, so whichever arrives last starts the camera. sourceSet is
 * cleared after a successful start, so later layout passes do not start it again until a new
 * source is set. onLayout stretches every child to cover the whole view at the preview's aspect
 * ratio, centred, with the overflow cropped.
 */
package it.sybevel.mobile.mrtd.videogifcreator.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Manages the camera preview in conjunction with CameraSource.
 */
public class CameraSourceManager extends ViewGroup {
    public static final String TAG = CameraSourceManager.class.getName();

    public SurfaceView surfaceView;
    public CameraSource cameraSource;
    /**
     * Both flags must be true for startPreviewIfReady to start the camera; sourceSet is reset
     * after each start, while surfaceReady follows the surface lifecycle.
     */
    public boolean sourceSet = false;
    public boolean surfaceReady = false;
    public GraphicOverlay graphicOverlay;

    public CameraSourceManager(Context context, AttributeSet attrs) {
        super(context, attrs);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * A null argument stops the current source and clears the field without changing sourceSet; a
     * non-null one marks the source as set and tries to start it at once.
     */
    public void setCameraSource(CameraSource cameraSource) throws IOException {

        if (cameraSource == null) {
            stopCamera();
        }

        this.cameraSource = cameraSource;

        if (this.cameraSource != null) {
            sourceSet = true;
            startPreviewIfReady();
        }
    }

    /**
     * The overlay is stored before setCameraSource runs, because a start inside that call reads
     * graphicOverlay to pass on the preview size.
     */
    public void setCameraSourceWithOverlay(CameraSource cameraSource, GraphicOverlay graphicOverlay) throws IOException {
        this.graphicOverlay = graphicOverlay;
        setCameraSource(cameraSource);
    }

    /**
     * If start throws, the exception reaches the caller with sourceSet still true, so a later
     * layout or surface callback tries again.
     */
    public final void startPreviewIfReady() throws IOException {
        if (sourceSet && surfaceReady) {
            cameraSource.start(surfaceView.getHolder());

            if (graphicOverlay != null) {
                // Find out and set preview visible size and alignment
                Size size = cameraSource.getPreviewSize();
                // Ordering the sides as smaller then larger gives the overlay portrait dimensions,
                // whatever the camera reports: 640x480 becomes 480 wide by 640 tall.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());

                graphicOverlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                // Drops any graphics left from a previous source.
                graphicOverlay.clear();
            }
            sourceSet = false;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Fallback used until a source with a known preview size is set.
        int width = 320;
        int height = 240;

        if (cameraSource != null) {
            Size size = cameraSource.getPreviewSize();
            if (size != null) {
                width = size.getWidth();
                height = size.getHeight();
            }
        }

        // Size of this layout.
        int layout_width = right - left;
        int layout_height = bottom - top;

        // Scale factors, with the preview's width and height swapped.
        float widthratio = (float) layout_width / (float) height;
        float heightratio = (float) layout_height / (float) width;

        int xOffset;
        int yOffset;
        int childWidth;
        int childHeight;
        // The larger ratio wins so the child covers the layout in both directions; in the example
        // the else branch gives childWidth 480*3.0 = 1440 and xOffset (1440-1080)/2 = 180.
        if (widthratio > heightratio) {
            childHeight = (int) ((float) width * widthratio);
            xOffset = 0;
            int hdiff = childHeight - layout_height;
            yOffset = hdiff / 2;

            childWidth = layout_width;
        } else {
            childWidth = (int) ((float) height * heightratio);
            yOffset = 0;
            int wdiff = childWidth - layout_width;
            xOffset = wdiff / 2;

            childHeight = layout_height;
        }

        // Every child gets the same rectangle, here (-180, 0, 1260, 1920), so the excess is split
        // evenly off both sides.
        for (int j = 0; j < getChildCount(); ++j) {
            getChildAt(j).layout(
                    xOffset * -1,
                    yOffset * -1,
                    childWidth - xOffset,
                    childHeight - yOffset);
        }

        // Layout is another point at which both flags may first be true; an IOException from the
        // start is dropped here.
        try {
            startPreviewIfReady();
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Does nothing without a source and keeps the field set.
     */
    public void stopCamera() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /**
     * Callback for the camera. Function call order is as follows;
     * surfaceCreated -> surfaceChanged (at least once) -> surfaceDestroyed.
     * <p>
     * To access the camera we first wait for the surface to be created and
     * store the fact that it is created.
     */
    public class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            // The flag is set before the call so the readiness check can pass.
            surfaceReady = true;
            try {
                startPreviewIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Clearing the flag keeps later calls from starting on a destroyed surface; the camera
            // itself is not stopped here.
            surfaceReady = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // do nothing
        }
    }
}
