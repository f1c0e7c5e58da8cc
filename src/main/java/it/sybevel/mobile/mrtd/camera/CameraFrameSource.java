/*
 * Opens an android.hardware.Camera, sets an NV21 preview at the largest size within the view and
 * the maxWidth/maxHeight limits, and reads frames through one reused callback buffer.
 * onPreviewFrame copies each frame, under this object's lock, into one of two Mats and notifies.
 * The CameraWorker thread flips chainIdx so the camera fills the other Mat, then hands the filled
 * one to deliverAndDrawFrame outside the lock. connectCamera opens the camera before starting the
 * worker; disconnectCamera stops and joins the worker before releasing the camera and the Mats.
 */
package it.sybevel.mobile.mrtd.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;

import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Camera view that reads NV21 preview frames from android.hardware.Camera and delivers them on a
 * worker thread as CameraFrameData.
 */
public class CameraFrameSource extends CameraBridgeView implements Camera.PreviewCallback {

    private static final int MAGIC_TEXTURE_ID = 10;

    protected Camera camera;
    /**
     * The only buffer given to the camera; onPreviewFrame queues it again after each frame, so
     * frames keep coming.
     */
    private byte[] buffer;
    /**
     * Two NV21 Mats: the camera copies into frameChain[chainIdx] while the worker delivers
     * frameChain[1 - chainIdx].
     */
    private Mat[] frameChain;
    private CameraFrameData[] cameraFrames;
    private int chainIdx = 0;
    private Thread thread;
    private boolean stopThread;
    /**
     * Set by onPreviewFrame and cleared by the worker when it takes the frame; frames that arrive
     * before that overwrite the same Mat, so only the newest one is delivered.
     */
    private boolean cameraFrameReady = false;
    private SurfaceTexture surfaceTexture;

    public CameraFrameSource(Context context, int cameraId) {
        super(context, cameraId);
    }

    public CameraFrameSource(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Opens the camera chosen by cameraIndex (the first back camera for CAMERA_ID_ANY). */
    protected Camera openCamera() {
        // -1 means no specific id; for back or front the first camera with that facing is taken,
        // and null is returned when none has it.
        int wanted = -1;
        if (cameraIndex == CAMERA_ID_BACK || cameraIndex == CAMERA_ID_FRONT) {
            int facing = cameraIndex == CAMERA_ID_BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    wanted = i;
                    break;
                }
            }
            if (wanted < 0) {
                return null;
            }
        } else if (cameraIndex != CAMERA_ID_ANY) {
            wanted = cameraIndex;
        }
        if (wanted >= 0) {
            return Camera.open(wanted);
        }
        // For CAMERA_ID_ANY: try the default camera, then each id in turn until one opens; null if
        // none does.
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
            c = null;
        }
        for (int i = 0; c == null && i < Camera.getNumberOfCameras(); i++) {
            try {
                c = Camera.open(i);
            } catch (RuntimeException e) {
                c = null;
            }
        }
        return c;
    }

    protected boolean initializeCamera(int width, int height) {
        synchronized (this) {
            try {
                camera = openCamera();
            } catch (RuntimeException e) {
                camera = null;
            }
            if (camera == null) {
                return false;
            }
            try {
                Camera.Parameters params = camera.getParameters();
                List<Camera.Size> sizes = params.getSupportedPreviewSizes();
                if (sizes != null && !sizes.isEmpty()) {
                    Camera.Size size = chooseFrameSize(sizes, width, height);
                    params.setPreviewFormat(ImageFormat.NV21);
                    params.setPreviewSize(size.width, size.height);
                    List<String> focusModes = params.getSupportedFocusModes();
                    if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }
                    camera.setParameters(params);
                    // Read back because frameWidth and frameHeight must match what the camera
                    // applied, and those size the buffer and the Mats.
                    params = camera.getParameters();
                }
                frameWidth = params.getPreviewSize().width;
                frameHeight = params.getPreviewSize().height;

                // NV21 has 12 bits per pixel, so 640x480 needs 640*480*12/8 = 460800 bytes.
                int bufferSize = frameWidth * frameHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
                buffer = new byte[bufferSize];
                camera.addCallbackBuffer(buffer);
                camera.setPreviewCallbackWithBuffer(this);

                frameChain = new Mat[2];
                // One byte per element and height*3/2 rows, the Y plane then the interleaved VU
                // plane; 480 rows give 720 x 640 = 460800 bytes, the buffer's size.
                frameChain[0] = new Mat(frameHeight + (frameHeight / 2), frameWidth, CvType.CV_8UC1);
                frameChain[1] = new Mat(frameHeight + (frameHeight / 2), frameWidth, CvType.CV_8UC1);
                cameraFrames = new CameraFrameData[2];
                cameraFrames[0] = new CameraFrameData(frameChain[0], frameWidth, frameHeight);
                cameraFrames[1] = new CameraFrameData(frameChain[1], frameWidth, frameHeight);

                surfaceTexture = new SurfaceTexture(MAGIC_TEXTURE_ID);
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /** The largest supported size that fits both the view and the maximum frame size. */
    protected Camera.Size chooseFrameSize(List<Camera.Size> sizes, int surfaceWidth, int surfaceHeight) {
        // Per axis the limit is the smaller of a positive max and the surface size; a non-positive
        // value means no limit. Example: maxWidth 1280 with surface 1920 gives 1280, maxWidth 0
        // gives 1920.
        int maxAllowedWidth = (maxWidth > 0 && (surfaceWidth <= 0 || maxWidth < surfaceWidth)) ? maxWidth : surfaceWidth;
        int maxAllowedHeight = (maxHeight > 0 && (surfaceHeight <= 0 || maxHeight < surfaceHeight)) ? maxHeight : surfaceHeight;
        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            // Width is checked against width and height against height, with no swap for
            // orientation; of the sizes that fit, the largest area wins, e.g. 1280x720 over
            // 640x480 under a 1280x800 limit.
            boolean fits = (maxAllowedWidth <= 0 || s.width <= maxAllowedWidth) && (maxAllowedHeight <= 0 || s.height <= maxAllowedHeight);
            if (fits && (best == null || s.width * s.height > best.width * best.height)) {
                best = s;
            }
        }
        if (best == null) {
            // nothing fits: the smallest size
            for (Camera.Size s : sizes) {
                if (best == null || s.width * s.height < best.width * best.height) {
                    best = s;
                }
            }
        }
        return best;
    }

    protected void releaseCamera() {
        synchronized (this) {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
            }
            camera = null;
            if (frameChain != null) {
                frameChain[0].release();
                frameChain[1].release();
            }
            if (cameraFrames != null) {
                // These release only each frame's rgba Mat; their rawFrame is the frameChain Mat
                // released just above.
                cameraFrames[0].release();
                cameraFrames[1].release();
            }
        }
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        if (!initializeCamera(width, height)) {
            return false;
        }
        // Reset before the worker starts, so it neither delivers a frame left from an earlier
        // session nor sees an earlier stop request.
        cameraFrameReady = false;
        stopThread = false;
        thread = new Thread(new CameraWorker());
        thread.start();
        return true;
    }

    @Override
    protected void disconnectCamera() {
        try {
            // Set and notify under the lock so a worker waiting for a frame wakes up and leaves
            // its loop.
            stopThread = true;
            synchronized (this) {
                this.notify();
            }
            if (thread != null) {
                // Waiting for the worker keeps deliverAndDrawFrame from reading Mats that
                // releaseCamera then frees.
                thread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            thread = null;
        }
        releaseCamera();
        cameraFrameReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] frame, Camera arg1) {
        synchronized (this) {
            if (frameChain != null && frame != null && frame.length > 0) {
                // Copies the camera's bytes into the Mat the worker is not delivering.
                frameChain[chainIdx].put(0, 0, frame);
                cameraFrameReady = true;
                this.notify();
            }
        }
        if (camera != null) {
            // Hands the same buffer back; with setPreviewCallbackWithBuffer the camera has no
            // buffer to fill and skips frames until this happens.
            camera.addCallbackBuffer(buffer);
        }
    }

    /** A preview frame: rawFrame holds the NV21 bytes, gray plane first. */
    public class CameraFrameData implements CameraFrame {
        public Mat rawFrame;
        public int width;
        public int height;
        private Mat rgba;

        public CameraFrameData(Mat yuvFrame, int width, int height) {
            this.rawFrame = yuvFrame;
            this.width = width;
            this.height = height;
            this.rgba = new Mat();
        }

        @Override
        public Mat gray() {
            // The first height rows are the Y plane, so this view over rawFrame is the gray image
            // without a copy.
            return rawFrame.submat(0, height, 0, width);
        }

        @Override
        public Mat rgba() {
            // Converts the whole NV21 Mat into the one rgba Mat each call, so an earlier returned
            // result is overwritten.
            Imgproc.cvtColor(rawFrame, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
            return rgba;
        }

        public void release() {
            rgba.release();
        }
    }

    private class CameraWorker implements Runnable {
        @Override
        public void run() {
            do {
                boolean hasFrame = false;
                synchronized (CameraFrameSource.this) {
                    try {
                        while (!cameraFrameReady && !stopThread) {
                            CameraFrameSource.this.wait();
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (cameraFrameReady) {
                        // After the flip the camera writes into the other Mat, and 1 - chainIdx
                        // names the one just filled.
                        chainIdx = 1 - chainIdx;
                        cameraFrameReady = false;
                        hasFrame = true;
                    }
                }
                if (!stopThread && hasFrame) {
                    if (!frameChain[1 - chainIdx].empty()) {
                        deliverAndDrawFrame(cameraFrames[1 - chainIdx]);
                    }
                }
            } while (!stopThread);
        }
    }
}
