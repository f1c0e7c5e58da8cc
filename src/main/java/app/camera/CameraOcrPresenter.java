/*
 * Drives a camera preview that looks for a machine-readable zone: each preview frame is scaled to
 * the display size, a reticle is drawn on it, and the pixels under the reticle box are cut from an
 * undrawn copy and sent to an OcrTask that runs Tesseract. At most one task runs at a time, so
 * frames that arrive while it is busy are shown but not read. When a task reports non-empty text,
 * onTextRecognized beeps, turns the reticle green for ten frames through highlightFrames, and
 * forwards the text to the outer listener. A still picture takes a separate path: onPictureTaken
 * cancels any unfinished task and hands the decoded, display-sized image to the listener as a
 * bitmap. The constructor must run first, because it puts the trained data on disk and initializes
 * the OCR engine.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;

import app.allavo.util.DisplayUtils;
import app.allavo.util.ImageUtils;
import app.util.AppUtils;

import it.sybevel.mobile.mrtd.camera.CameraBridgeView;
import it.sybevel.mobile.mrtd.camera.CameraCustomView;
import it.sybevel.mobile.mrtd.camera.CameraFrameSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Acts as three listeners: it is the camera view's frame listener, set in the constructor; it is a
 * still-picture callback; and it is the result listener of every OcrTask it starts, so OCR results
 * pass through here before they reach the outer listener.
 */
public class CameraOcrPresenter implements CameraBridgeView.CameraViewListener, OcrTask.OcrResultListener, android.hardware.Camera.PictureCallback {

    // Load OpenCV's native libraries.
    static {
        OpenCVLoader.initDebug();
    }

    /**
     * Held weakly so the presenter does not keep the activity alive; the constructor and
     * adjustDisplayOrientation throw an Exception once it has been cleared.
     */
    public WeakReference<Activity> activityRef;

    /**
     * Receives recognized text and still-picture bitmaps, and is also held weakly; callbacks are
     * skipped when it is gone.
     */
    public WeakReference<OcrTask.OcrResultListener> listenerRef;
    public CameraCustomView cameraView;

    /**
     * Replaced on every frame and released in onCameraViewStopped.
     */
    public Mat rgbaMat;
    public Mat croppedMat;

    /**
     * Reticle box in display-size coordinates, recomputed on every frame; the pixels inside it are
     * what the OCR task reads.
     */
    public Rect roiRect;
    /**
     * A new task starts only when this is null or FINISHED, which keeps OCR to one task at a time.
     */
    public OcrTask ocrTask = null;
    public int highlightFrames;        // frames left to draw the reticle highlighted

    /**
     * Chooses between two reticle geometries: wide, with a box of 16/20 of the width by 2/10 of
     * the height, or narrow, with a box of 14.5/20 by 2.5/10 and thicker lines.
     */
    public boolean wideReticle = true;

    // In this constructor, we'll do two things...
    // 1) Copy the bundled trained data to the tessdata directory on the phone.
    // 2) Initialize Tesseract
    public CameraOcrPresenter(Activity activity, CameraCustomView cameraView,
                              OcrTask.OcrResultListener listener, boolean wideReticle) throws Exception {
        // Both references are taken first so that the activity check below can run, and the camera
        // view is given this presenter as its frame listener before the OCR setup.
        activityRef = new WeakReference<>(activity);
        listenerRef = new WeakReference<>(listener);

        this.cameraView = cameraView;
        this.wideReticle = wideReticle;
        this.cameraView.setCvCameraViewListener(this);
        if(activityRef.get() == null)
            throw(new Exception("activity reference lost"));

        String destinationPath = activityRef.get().getFilesDir().getAbsolutePath();

        // The trained data must sit in a tessdata directory under the app's files directory;
        // mkdirs has no effect when that directory already exists.
        File dir = new File(destinationPath + "/tessdata");
        dir.mkdirs();
        String resultFile = dir.getAbsolutePath();
        File f = new File(resultFile + "/OCRB.traineddata");

        // The asset is copied only once, and later runs find the file and go straight to engine
        // initialization.
        if (!f.exists()) {
            try {
                if(activityRef.get() == null)
                    throw(new Exception("activity reference lost"));

                AssetManager am = activityRef.get().getAssets();
                String fileNameAm = "tessdata/OCRB" + ".traineddata";
                try (InputStream is = am.open(fileNameAm);
                     OutputStream os = new FileOutputStream(resultFile + "/OCRB.traineddata")) {

                    // Copies in 1 KB chunks until read stops returning bytes; try-with-resources
                    // closes both streams even when a write fails.
                    byte[] buf = new byte[1024];
                    int data;
                    while ((data = is.read(buf)) > 0) {
                        os.write(buf, 0, data);
                    }
                }
            } catch (IOException e) {
                // A failed copy can leave a truncated file, so it is deleted; otherwise the next
                // run would see exists() and skip the copy.
                f.delete();
                String text = "Was unable to copy  traineddata " + e.toString();
            }

        }
        // Init OCR engine...
        try {
            // Runs whether or not the copy succeeded, and its exceptions are caught, so the
            // presenter is built even when initialization fails.
            AppUtils.initOcr(activityRef.get());
        } catch (Exception e){
            String message = "" + e.getMessage();
        }
    }

    /**
     * Enables the camera view, then compares the display rotation with the orientation of camera
     * 0. The result is (camera orientation + 360 - display degrees) % 360. A camera at 90 with the
     * display at rotation 90 gives 0, and a camera at 90 with the display at rotation 270 gives
     * (90+360-270)%360 = 180, which switches the activity to reverse landscape. Any other result
     * leaves the screen orientation unchanged.
     */
    public void adjustDisplayOrientation() throws Exception {

        cameraView.enableView();
        if(activityRef.get() == null)
            throw(new Exception("activity reference lost"));
        int rotation = ((WindowManager)
                activityRef.get().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                // A value outside the four Surface constants is accepted only if it is a multiple
                // of 90, and is then normalized into 0..359; for example, -90 becomes 270.
                if (rotation%90 != 0) {
                    throw new IllegalArgumentException("Bad rotation: "+rotation);
                }
                degrees = (rotation + 360) % 360;
        }

        String dispOrient = "Display at: " + degrees;

        Camera.CameraInfo info = new Camera.CameraInfo();
        // The orientation always comes from camera index 0.
        Camera.getCameraInfo(0, info);
        String camOrient = "Camera at: " + info.orientation;

        int result = (info.orientation + 360 - degrees)%360;
        String finalOrient = "Final display orientation: " + result;
        if (result == 0) {
            ViewCompat.setImportantForAccessibility(cameraView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        } else if (result == 180) {
            ViewCompat.setImportantForAccessibility(cameraView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
            activityRef.get().setRequestedOrientation(8); // reverse landscape
        }
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        // Starting the view resets the highlight counter, so a fresh preview begins with a white
        // reticle.
        rgbaMat = new Mat(width, height, CvType.CV_8UC3);
        highlightFrames = 0;
        List<Camera.Size> sizeList =  cameraView.getResolutionList();
        // set resolution here
        if(sizeList.size()>0 ) {
            Point displayDimensions = new Point();
            try {
                ((WindowManager) activityRef.get().getWindowManager()).getDefaultDisplay().getSize(displayDimensions);
                Camera.Size optimalResolution = cameraView.getOptimalResolution(sizeList);
                if(optimalResolution != null) {
                    cameraView.setResolution(optimalResolution);
                }
            } catch (Exception e) {
                String message = "" + e.getMessage();
            }
        }
    }

    @Override
    public void onCameraViewStopped() {
        // The null checks cover a stop that comes before any frame has arrived.
        if(rgbaMat!=null) {
            rgbaMat.release();
        }
        if(croppedMat!=null) {
            croppedMat.release();
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // A still picture takes priority over live OCR: a task that is pending or running is
        // cancelled, and its onCancelled then stops the shared engine.
        try {
            if (ocrTask != null && ocrTask.getStatus() != AsyncTask.Status.FINISHED) {
                ocrTask.cancel(true);
            }
        }catch (Exception e){
            String message = "" + e.getMessage();
        }

        // convert data to matrix and then to bitmap
        Mat mat = Imgcodecs.imdecode(new MatOfByte(data), Imgcodecs.IMREAD_UNCHANGED);
        Point dp = DisplayUtils.getDisplaySize(activityRef.get());
        // The decoded image is resized in place to the display size, matching the preview frames;
        // only a non-empty result becomes a bitmap for the listener.
        ImageUtils.resizeInto(mat, mat, (int) dp.x, (int) dp.y);
        if(mat!=null && mat.width()>0 && mat.height()>0) {
            Bitmap bmp = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mat, bmp);

            if (listenerRef.get() != null) {
                listenerRef.get().onBitmapReady(bmp);
            }
        }
    }

    /**
     * The presenter uses its own tasks' callbacks only for text, because onPictureTaken sends
     * still-picture bitmaps to the outer listener directly.
     */
    @Override
    public void onBitmapReady(Bitmap bitmap){

    }

    /**
     * Runs once per preview frame and returns the Mat to display. The frame is scaled to display
     * size into temp and cloned under the key matrice before any drawing, so OCR sees clean
     * pixels. The reticle is then drawn on temp, and the box under it is cut from the clone as
     * roiMat.
     */
    @Override
    public Mat onCameraFrame(CameraBridgeView.CameraFrame inputFrame) {
    	CameraFrameSource.CameraFrameData frameData = (CameraFrameSource.CameraFrameData)inputFrame;
    	rgbaMat = frameData.rgba();
        croppedMat = frameData.rawFrame.submat(0, frameData.height, 0, frameData.width);
        Point dp = DisplayUtils.getDisplaySize(activityRef.get());

        String str = ">>>>>>>>>>>>>> DISPLAY Size WIDTH = " +dp.x +"X HEIGTH="+dp.y;

        Mat temp = new Mat();
        str = ">>>>>>>>>>>>>> mRGBA Size WIDTH = " +rgbaMat.width() +"X HEIGTH="+rgbaMat.height();

        // qua scaliamo la mat alle dimensioni del display
        ImageUtils.resizeInto(rgbaMat, temp, (int) dp.x, (int)dp.y);
        str = ">>>>>>>>>>>>>> SCALED MAT Size WIDTH = " +temp.width() +"X HEIGTH="+temp.height();

        // clone da passare al task OCR
        Map<String, Mat> maps = new HashMap<String, Mat>();
        maps.put("matrice", temp.clone());
        Scalar color;
        int red, green, blue;
        // draw the reticle: two top corners and the box around the MRZ area
        if(this.wideReticle) {
            red = green = blue = 255;
            color = new Scalar(red,green,blue);
            // After a successful read highlightFrames is 10, so the next ten frames draw in green
            // and count it down; at zero the colour stays white.
            if(highlightFrames>0) {
                color = new Scalar(0,255,0);
                highlightFrames--;
            }
            float multiplierWidth = 20f;
            float multiplierHeigth = 10f;
            float boxWidth = temp.width()/multiplierWidth;
            float boxHeight = temp.height()/multiplierHeigth;
            int x_position_roi = Math.round(boxWidth * 2);
            int y_position_roi = Math.round(boxHeight * 7.5f);
            int heightROI = Math.round(boxHeight * 2);
            int widthROI = Math.round(boxWidth * 16);

            str = ">>>>>>>>>>>   X TOP MIRINO " + x_position_roi + ">>>>>>>>>>>   Y TOP MIRINO " + y_position_roi +
                    ">>>>>>>>>>>   HEIGHT MIRINO " + heightROI;
            str = ">>>>>>>>>>>   WIDTH MIRINO " + widthROI;
            org.opencv.core.Point startP = new org.opencv.core.Point(x_position_roi, y_position_roi);
            org.opencv.core.Point endP = new org.opencv.core.Point(x_position_roi+widthROI, y_position_roi + heightROI);
            // Two corner marks sit on the box's left and right x positions, half a cell from the
            // top (y 54 for 1080 rows). Each has a vertical leg boxWidth long and a horizontal leg
            // boxHeight long pointing inward.
            int y_u = Math.round(boxHeight * 0.5f);
            org.opencv.core.Point startP1= new org.opencv.core.Point(x_position_roi, y_u);
            org.opencv.core.Point endP1= new org.opencv.core.Point(startP1.x, y_u + boxWidth);
            org.opencv.core.Point endP1x= new org.opencv.core.Point(startP1.x + boxHeight, y_u);
            Imgproc.line(temp, startP1, endP1, color, 2);
            Imgproc.line(temp, startP1, endP1x, color, 2);

            org.opencv.core.Point startP2= new org.opencv.core.Point(x_position_roi + widthROI, y_u);
            org.opencv.core.Point endP2= new org.opencv.core.Point(startP2.x, y_u + boxWidth);
            org.opencv.core.Point endP2x= new org.opencv.core.Point(startP2.x - boxHeight, y_u);
            Imgproc.line(temp, startP2, endP2, color, 2);
            Imgproc.line(temp, startP2, endP2x, color, 2);
            Imgproc.rectangle(temp, startP, endP, color, 2);
        } else {
            red = green = blue = 255;
            color = new Scalar(red,green,blue);
            if(highlightFrames>0) {
                color = new Scalar(0,255,0);
                highlightFrames--;
            }
            float multiplierWidth = 20f;
            float multiplierHeigth = 10f;
            float boxWidth = temp.width()/multiplierWidth;
            float boxHeight = temp.height()/multiplierHeigth;
            int x_position_roi = Math.round(boxWidth * 2.5f);
            int y_position_roi = Math.round(boxHeight * 6.5f);
            int heightROI = Math.round(boxHeight * 2.5f);
            int widthROI = Math.round(boxWidth * 14.5f);

            str = ">>>>>>>>>>>   X TOP MIRINO " + x_position_roi + ">>>>>>>>>>>   Y TOP MIRINO " + y_position_roi +
                    ">>>>>>>>>>>   HEIGHT MIRINO " + heightROI;
            str = ">>>>>>>>>>>   WIDTH MIRINO " + widthROI;
            org.opencv.core.Point startP = new org.opencv.core.Point(x_position_roi, y_position_roi);
            org.opencv.core.Point endP = new org.opencv.core.Point(x_position_roi+widthROI, y_position_roi + heightROI);
            int y_u = Math.round(boxHeight * 1.5f);
            org.opencv.core.Point startP1= new org.opencv.core.Point(x_position_roi, y_u);
            org.opencv.core.Point endP1= new org.opencv.core.Point(startP1.x, y_u + boxWidth);
            org.opencv.core.Point endP1x= new org.opencv.core.Point(startP1.x + boxHeight, y_u);
            Imgproc.line(temp, startP1, endP1, color, 5);
            Imgproc.line(temp, startP1, endP1x, color, 5);

            org.opencv.core.Point startP2= new org.opencv.core.Point(x_position_roi + widthROI, y_u);
            org.opencv.core.Point endP2= new org.opencv.core.Point(startP2.x, y_u + boxWidth);
            org.opencv.core.Point endP2x= new org.opencv.core.Point(startP2.x - boxHeight, y_u);
            Imgproc.line(temp, startP2, endP2, color, 5);
            Imgproc.line(temp, startP2, endP2x, color, 5);
            Imgproc.rectangle(temp, startP, endP, color, 5);
        }

        // The box is computed again from the same formulas as the drawing, so roiRect matches the
        // rectangle on screen.
        if(this.wideReticle) {
            float multiplierWidth = 20f;
            float multiplierHeigth = 10f;
            float boxWidth = temp.width() / multiplierWidth;
            float boxHeight = temp.height() / multiplierHeigth;
            int x_position_roi = Math.round(boxWidth * 2);
            int y_position_roi = Math.round(boxHeight * 7.5f);
            int heightROI = Math.round(boxHeight * 2);
            int widthROI = Math.round(boxWidth * 16);

            str = ">>>>>>>>>>>   X TOP MIRINO " + x_position_roi + ">>>>>>>>>>>   Y TOP MIRINO " + y_position_roi +
                    ">>>>>>>>>>>   HEIGHT MIRINO " + heightROI;
            str = ">>>>>>>>>>>   WIDTH MIRINO " + widthROI;

            roiRect = new Rect(x_position_roi, y_position_roi, widthROI, heightROI);
        } else {
            red = green = blue = 255;
            color = new Scalar(red, green, blue);
            float multiplierWidth = 20f;
            float multiplierHeigth = 10f;
            float boxWidth = temp.width() / multiplierWidth;
            float boxHeight = temp.height() / multiplierHeigth;
            int x_position_roi = Math.round(boxWidth * 2.5f);
            int y_position_roi = Math.round(boxHeight * 6.5f);
            int heightROI = Math.round(boxHeight * 2.5f);
            int widthROI = Math.round(boxWidth * 14.5f);

            str = ">>>>>>>>>>>   X TOP MIRINO " + x_position_roi + ">>>>>>>>>>>   Y TOP MIRINO " + y_position_roi +
                    ">>>>>>>>>>>   HEIGHT MIRINO " + heightROI;
            str = ">>>>>>>>>>>   WIDTH MIRINO " + widthROI;
            roiRect = new Rect(x_position_roi, y_position_roi, widthROI, heightROI);
        }
        Rect selectedRect = roiRect.clone();
        // This submat shares the pixels of the frame cloned before the reticle was drawn, so it is
        // cloned before going to the task; temp itself is returned for display.
        Mat  roiMat = new Mat(maps.get("matrice"), selectedRect);
        // The map now holds two independent Mats, and the task releases both once it has read
        // them.
        maps.put("roiMat", roiMat.clone());
        try {
            // While a task is pending or running, this frame's map is not submitted.
            if(ocrTask == null || ocrTask.getStatus() == AsyncTask.Status.FINISHED){
            	ocrTask = new OcrTask(this);
            	ocrTask.execute(new Map[]{maps});
            }
        }
        catch(Exception e) {
            String message = "" + e.getMessage();
        }
        System.gc();
        System.runFinalization();

        // temp carries the drawn reticle and is what the view displays.
        return temp;
    }

	/**
	 * Called from OcrTask.onPostExecute. Empty text, which the task returns whenever the MRZ
	 * checks fail, stops here with no beep and nothing forwarded.
	 */
	@Override
	public void onTextRecognized(String text, Bitmap image) {
		String str = "++++++++++++++ recognized text: " + text;
        if (text == null || text.isEmpty()) return;
        // Sets up ten green reticle frames, which onCameraFrame counts down.
        highlightFrames = 10;
        AppUtils.playBeep();
        if(listenerRef.get()!=null) {
            listenerRef.get().onTextRecognized(text, image);
        }
	}

}
