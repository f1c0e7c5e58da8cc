/*
 * Runs the camera only while three conditions hold together: the view is enabled, its surface
 * exists and it is visible. enableView, disableView and the SurfaceHolder callbacks each change
 * one flag under syncObject and then call checkCurrentState. That method moves between STOPPED and
 * STARTED, calling the subclass's connectCamera or disconnectCamera and the listener's start or
 * stop event. Subclasses pass frames to deliverAndDrawFrame, which asks the listener for the Mat
 * to show, converts it into a cached Bitmap and draws it centred and scaled to fit the surface.
 */
package it.sybevel.mobile.mrtd.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Base of the OpenCV camera views: it starts the camera when the view is enabled and its surface
 * exists, hands every frame to the listener and draws the Mat the listener returns, scaled to fit
 * the view.
 */
public abstract class CameraBridgeView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Values a caller can pass as cameraId; this class only stores the value in cameraIndex.
     */
    public static final int CAMERA_ID_ANY = -1;
    public static final int CAMERA_ID_BACK = 99;
    public static final int CAMERA_ID_FRONT = 98;

    private static final int STOPPED = 0;
    private static final int STARTED = 1;

    /**
     * Guards enabled, surfaceExists and state, so only one thread at a time decides whether to
     * start or stop.
     */
    private final Object syncObject = new Object();
    private int state = STOPPED;
    private boolean enabled;
    private boolean surfaceExists;
    /**
     * Reused across frames of the same size, and recycled when the camera stops.
     */
    private Bitmap cacheBitmap;

    protected CameraViewListener listener;
    protected int frameWidth;
    protected int frameHeight;
    protected int maxWidth = -1;
    protected int maxHeight = -1;
    protected int cameraIndex = CAMERA_ID_ANY;

    /**
     * This constructor chooses the camera; the layout constructor keeps CAMERA_ID_ANY.
     */
    public CameraBridgeView(Context context, int cameraId) {
        super(context);
        cameraIndex = cameraId;
        getHolder().addCallback(this);
    }

    public CameraBridgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /** Receives the camera events; onCameraFrame returns the Mat to show. */
    public interface CameraViewListener {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CameraFrame inputFrame);
    }

    /** One camera frame, readable as RGBA or as gray. */
    public interface CameraFrame {
        Mat rgba();

        Mat gray();
    }

    public void setCvCameraViewListener(CameraViewListener listener) {
        this.listener = listener;
    }

    public void enableView() {
        synchronized (syncObject) {
            enabled = true;
            checkCurrentState();
        }
    }

    public void disableView() {
        synchronized (syncObject) {
            enabled = false;
            checkCurrentState();
        }
    }

    /**
     * Nothing happens here; surfaceChanged, where the size is known, is what marks the surface as
     * existing.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (syncObject) {
            if (!surfaceExists) {
                surfaceExists = true;
                checkCurrentState();
            } else {
                // the surface changed: restart the camera for the new size
                surfaceExists = false;
                checkCurrentState();
                surfaceExists = true;
                checkCurrentState();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (syncObject) {
            surfaceExists = false;
            checkCurrentState();
        }
    }

    private void checkCurrentState() {
        // All three must hold. For example, a view that is enabled and visible but whose surface
        // was destroyed gets STOPPED, which stops a running camera.
        int target = (enabled && surfaceExists && getVisibility() == VISIBLE) ? STARTED : STOPPED;
        if (target != state) {
            // Teardown runs before the state changes and startup runs after, so
            // onEnterStartedState can set the state back to STOPPED.
            if (state == STARTED) {
                onExitStartedState();
            }
            state = target;
            if (state == STARTED) {
                onEnterStartedState();
            }
        }
    }

    private void onEnterStartedState() {
        // If the camera fails to open, the state returns to STOPPED and the listener is not told.
        // The next checkCurrentState call, with all conditions still true, tries again.
        if (!connectCamera(getWidth(), getHeight())) {
            state = STOPPED;
            return;
        }
        if (listener != null) {
            // connectCamera sets frameWidth and frameHeight, so the values passed here are
            // current.
            listener.onCameraViewStarted(frameWidth, frameHeight);
        }
    }

    private void onExitStartedState() {
        disconnectCamera();
        if (listener != null) {
            listener.onCameraViewStopped();
        }
        // Dropping the bitmap makes the next start allocate one for its own frame size.
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
            cacheBitmap = null;
        }
    }

    /**
     * Hands the frame to the listener and draws what it returns (the RGBA frame when there is no
     * listener).
     */
    protected void deliverAndDrawFrame(CameraFrame frame) {
        // The listener may return a different Mat from the frame; a null or empty result draws
        // nothing for this frame.
        Mat modified = listener != null ? listener.onCameraFrame(frame) : frame.rgba();
        if (modified == null || modified.empty()) {
            return;
        }
        // Reallocates only when the size changes, for example when a 640x480 frame follows
        // 1280x720 ones.
        if (cacheBitmap == null || cacheBitmap.getWidth() != modified.cols() || cacheBitmap.getHeight() != modified.rows()) {
            cacheBitmap = Bitmap.createBitmap(modified.cols(), modified.rows(), Bitmap.Config.ARGB_8888);
        }
        Utils.matToBitmap(modified, cacheBitmap);
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            // Clears to transparent, so the bars left around the fitted image hold no old pixels.
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            // Fit scale: a 640x480 frame on a 1080x1920 canvas gives min(1.6875, 4.0) = 1.6875, so
            // it is drawn at 1080x810 with top = (1920 - 810) / 2 = 555.
            float scale = Math.min(canvas.getWidth() / (float) cacheBitmap.getWidth(), canvas.getHeight() / (float) cacheBitmap.getHeight());
            // A zero-sized canvas would give a scale of 0; the frame is then drawn at its own size
            // instead.
            if (scale <= 0) {
                scale = 1f;
            }
            int w = Math.round(cacheBitmap.getWidth() * scale);
            int h = Math.round(cacheBitmap.getHeight() * scale);
            int left = (canvas.getWidth() - w) / 2;
            int top = (canvas.getHeight() - h) / 2;
            canvas.drawBitmap(cacheBitmap, new Rect(0, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight()),
                    new Rect(left, top, left + w, top + h), null);
            // Unlocking inside the null check pairs each successful lockCanvas with exactly one
            // post.
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    /** Opens the camera and starts delivering frames; sets frameWidth and frameHeight. */
    protected abstract boolean connectCamera(int width, int height);

    /** Stops the frames and releases the camera. */
    protected abstract void disconnectCamera();
}
