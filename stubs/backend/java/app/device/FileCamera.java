// Stand-in for the device camera under Robolectric (test sources): reads the image file that a run supplies
// (system property "camera.image") and turns it into preview frames and still pictures for FileCameraShadow;
// install() declares a back and a front camera, surfacesReady() plays the display's part by creating the
// surfaces of the SurfaceViews on screen (Robolectric creates none by itself) and refresh() draws the window.
package app.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.VideoWriter;
import org.opencv.videoio.Videoio;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

public final class FileCamera {

    public static final String SETTING = "camera.image";
    static final long FRAME_INTERVAL_MS = 200;

    private FileCamera() {
    }

    /** The image file of the run, or null when the setting is missing or names no file. */
    public static String imagePath() {
        String p = System.getProperty(SETTING);
        return p != null && new File(p).isFile() ? p : null;
    }

    /** Declares camera 0 (back) and camera 1 (front), both at 90 degrees like a phone held upright. */
    public static void install() {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Creates the surface of every SurfaceView under root, as the display would once it is shown. */
    public static void surfacesReady(View root) {
        ArrayList<SurfaceView> views = new ArrayList<>();
        collect(root, views);
        for (SurfaceView sv : views) {
            ShadowSurfaceView shadow = Shadow.extract(sv);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadow.getFakeSurfaceHolder();
            int w = sv.getWidth() > 0 ? sv.getWidth() : 640;
            int h = sv.getHeight() > 0 ? sv.getHeight() : 480;
            for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
            }
        }
    }

    /** Draws the window once, as the display does on each refresh (Robolectric draws nothing by itself). */
    public static void refresh(View root) {
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    private static void collect(View v, ArrayList<SurfaceView> out) {
        if (v instanceof SurfaceView) {
            out.add((SurfaceView) v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    private static Mat load() {
        String path = imagePath();
        if (path == null || !OpenCVLoader.initDebug()) {
            return null;
        }
        Mat bgr = Imgcodecs.imread(path, Imgcodecs.IMREAD_COLOR);
        return bgr.empty() ? null : bgr;
    }

    /** The image scaled to width x height as NV21 (Y plane, then interleaved V and U). */
    static byte[] nv21Frame(int width, int height) {
        Mat bgr = load();
        if (bgr == null || width <= 0 || height <= 0) {
            return null;
        }
        int w = width & ~1;
        int h = height & ~1;
        Mat scaled = new Mat();
        Imgproc.resize(bgr, scaled, new Size(w, h));
        Mat i420 = new Mat();
        Imgproc.cvtColor(scaled, i420, Imgproc.COLOR_BGR2YUV_I420);
        byte[] planar = new byte[w * h * 3 / 2];
        i420.get(0, 0, planar);
        byte[] nv21 = new byte[width * height * 3 / 2];
        int ySize = w * h;
        int q = ySize / 4;
        System.arraycopy(planar, 0, nv21, 0, ySize);
        for (int i = 0; i < q; i++) {
            nv21[ySize + 2 * i] = planar[ySize + q + i];   // V
            nv21[ySize + 2 * i + 1] = planar[ySize + i];   // U
        }
        bgr.release();
        scaled.release();
        i420.release();
        return nv21;
    }

    /** The image as JPEG bytes, or an empty array without an image. */
    static byte[] jpegFrame() {
        Mat bgr = load();
        if (bgr == null) {
            return new byte[0];
        }
        MatOfByte out = new MatOfByte();
        Imgcodecs.imencode(".jpg", bgr, out);
        byte[] data = out.toArray();
        bgr.release();
        out.release();
        return data;
    }

    /**
     * Records frames of the image, width x height, into path (Motion JPEG: the only encoder of the served
     * OpenCV build). False without an image or when the file cannot be written.
     */
    static boolean writeVideo(String path, int width, int height, int frames, double fps) throws IOException {
        Mat bgr = load();
        if (bgr == null || width <= 0 || height <= 0) {
            return false;
        }
        File tmp = File.createTempFile("file-camera", ".avi");
        Mat scaled = new Mat();
        Imgproc.resize(bgr, scaled, new Size(width, height));
        VideoWriter writer = new VideoWriter(tmp.getAbsolutePath(), Videoio.CAP_OPENCV_MJPEG,
                VideoWriter.fourcc('M', 'J', 'P', 'G'), fps, new Size(width, height), true);
        boolean opened = writer.isOpened();
        for (int i = 0; opened && i < frames; i++) {
            writer.write(scaled);
        }
        writer.release();
        bgr.release();
        scaled.release();
        if (opened) {
            Files.move(tmp.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        tmp.delete();
        return opened;
    }

    /** Decodes the video at path: its length in milliseconds, or -1 when it holds no frame. */
    public static int videoDurationMs(String path) {
        if (path == null || !OpenCVLoader.initDebug()) {
            return -1;
        }
        VideoCapture capture = new VideoCapture(path);
        double fps = capture.get(Videoio.CAP_PROP_FPS);
        int frames = 0;
        Mat frame = new Mat();
        while (capture.read(frame)) {
            frames++;
        }
        capture.release();
        frame.release();
        return frames == 0 || fps <= 0 ? -1 : (int) Math.round(frames * 1000 / fps);
    }
}
