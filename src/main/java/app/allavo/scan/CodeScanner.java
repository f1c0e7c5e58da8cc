/*
 * Turns each camera frame into a preview with a white viewfinder and barcode box, and decodes the
 * barcode area of the unscaled frame off the main thread with ZXing. onCameraFrame crops the frame
 * and hands the crop, plus a copy of the scaled preview taken before drawing, to a DecodeTask,
 * starting a new task only when none is running. The task's result string drives the outcome: an
 * empty string lets later frames try again, "ERROR" reports a failure, and any other text reports
 * a success. Each outcome goes through the listener held by the ScanFragment passed as callback,
 * and that listener is then cleared. ScanFragment sets isPortrait and timeExpired from outside.
 */
package app.allavo.scan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.AsyncTask;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import app.allavo.util.DisplayUtils;
import app.allavo.util.ImageUtils;

import app.support.AppUtils;

import it.sybevel.mobile.mrtd.camera.CameraBridgeView;
import it.sybevel.mobile.mrtd.camera.CameraCustomView;
import it.sybevel.mobile.mrtd.camera.CameraFrameSource;

import java.lang.ref.WeakReference;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import common.util.text.log.AppLog;

/**
 * Registers itself as the camera view's frame listener in the constructor, so frames arrive as
 * soon as the view is enabled.
 */
public class CodeScanner implements CameraBridgeView.CameraViewListener {

    static {
        // Loads the OpenCV native libraries when the class is first used, before any Mat is
        // created.
        OpenCVLoader.initDebug();
    }

    /**
     * Latest camera frame, possibly rotated; it is released when the next frame arrives and when
     * the view stops.
     */
    public Mat rgbaFrame;
    /**
     * Shared by every DecodeTask, and reset after each decode; because tasks only start once the
     * previous one has finished, two decodes never use it at once.
     */
    public Reader reader;

    /**
     * Weak references, so the scanner does not keep the activity or fragment alive.
     */
    public WeakReference<Activity> activityRef;
    public WeakReference<ScanCallback> callbackRef;
    /**
     * The decode currently in flight, if any; it is replaced only after it reaches FINISHED.
     */
    public DecodeTask decodeTask;

    /**
     * Crop rectangle in unscaled frame coordinates, rebuilt on every frame.
     */
    public Rect barcodeRect;

    /**
     * Set by the fragment's countdown when it ends; from then on every decode result becomes
     * "ERROR".
     */
    public boolean timeExpired = false;

    /**
     * Set by the fragment when the activity requests portrait orientation, and used to pick the
     * rotation and both grid layouts.
     */
    public boolean isPortrait = false;

    public CameraCustomView cameraView;

    public CodeScanner(Activity act,  ScanCallback callback, CameraCustomView cameraView) {
        activityRef = new WeakReference<Activity>(act);
        callbackRef = new WeakReference<ScanCallback>(callback);
        this.cameraView = cameraView;
        this.reader = new MultiFormatReader();
        this.cameraView.setCvCameraViewListener(this);
    }

    /**
     * Returns the scaled frame with overlays for display, while the crop and the clean scaled copy
     * go to the decoder.
     */
    @Override
    public Mat onCameraFrame(CameraBridgeView.CameraFrame inputFrame) {
        Mat scaled;

        // Frees the previous frame's native memory before the field is overwritten.
        if (rgbaFrame != null)
            rgbaFrame.release();

        if (isPortrait) {
            rgbaFrame = new Mat();
            Mat rgba = ((CameraFrameSource.CameraFrameData) inputFrame).rgba();
            // Rotation code 0 is Core.ROTATE_90_CLOCKWISE, so a landscape sensor frame becomes
            // upright for a portrait screen.
            Core.rotate(rgba, rgbaFrame, 0);
            rgba.release();
        } else {
            rgbaFrame = ((CameraFrameSource.CameraFrameData) inputFrame).rgba();
        }

        // The preview is resized to the display size, so every overlay coordinate below is in
        // display pixels.
        Point displaySize = DisplayUtils.getDisplaySize(activityRef.get());
        AppLog.startMessage(">>>>>>>>>>>>>> DISPLAY Size WIDTH = ").append(displaySize.x).append("X HEIGTH=").append(displaySize.y).toString();
        String rgbaSizeMessage = ">>>>>>>>>>>>>> mRGBA Size WIDTH = " + rgbaFrame.width() + "X HEIGTH=" + rgbaFrame.height();
        scaled = new Mat();
        ImageUtils.resizeInto(rgbaFrame, scaled, displaySize.x, displaySize.y);
        String scaledSizeMessage = ">>>>>>>>>>>>>> SCALED MAT Size WIDTH = " + scaled.width() + "X HEIGTH=" + scaled.height();

        // [0] barcode region of the camera frame, [1] scaled frame before drawing
        Mat[] frames = new Mat[2];
        // Cloned before any drawing, so the bitmap returned with the result has no viewfinder
        // lines in it.
        frames[1] = scaled.clone();


        Scalar white = new Scalar( 255, 255, 255 );
        int xPointMirino;
        int yPointMirino;
        int heightMirino;
        int widthMirino;
        int x = 1;
        int y = 5;
        int width = 8;
        int height = 3;

        int tickness = 5;

        // The display is split into a grid of 20 by 10 cells in landscape and 10 by 20 in
        // portrait. For example, a 1920x1080 landscape preview gives cells of 96 by 108 pixels.
        float rowsMirino = isPortrait ? 10 : 20;
        float colsMirino = isPortrait ? 20 : 10;

        float squareSideMirino = scaled.width() / rowsMirino;
        float squareHeight = scaled.height() / colsMirino;


        // In landscape at 1920x1080 the viewfinder starts at (48, 54) and is 1776 by 972 pixels.
        if (isPortrait) {
            xPointMirino = Math.round(0.5f * squareSideMirino);
            yPointMirino = Math.round(1.5f * squareHeight);
            widthMirino = Math.round(9f * squareSideMirino);
            heightMirino = Math.round(17f * squareHeight);
        } else {
            xPointMirino = Math.round(0.5f * squareSideMirino);
            yPointMirino = Math.round(0.5f * squareHeight);
            widthMirino = Math.round(18.5f * squareSideMirino);
            heightMirino = Math.round(9f * squareHeight);
        }

        AppLog.joinMessage(">>>>>>>>>>>   X TOP MIRINO ", xPointMirino, ">>>>>>>>>>>   Y TOP MIRINO ", yPointMirino, ">>>>>>>>>>>   HEIGHT MIRINO ").append(heightMirino).toString();

        String widthMirinoMessage = ">>>>>>>>>>>   WIDTH MIRINO " + widthMirino;

        // barcode box drawn on the preview
        int xRectBarcode;
        int yRectBarcode;
        int widthRectBarcode;
        int heightRectBarcode;

        // Portrait uses the x, y, width and height grid counts (1, 5, 8, 3); landscape uses fixed
        // fractional counts. In landscape at 1920x1080 the box is at (240, 270) with a size of
        // 1392 by 324.
        if (isPortrait) {
            xRectBarcode = Math.round(x * squareSideMirino);
            yRectBarcode = Math.round(y * squareHeight);
            widthRectBarcode = Math.round(width * squareSideMirino);
            heightRectBarcode = Math.round(height * squareHeight);
        } else {
            xRectBarcode = Math.round(2.5f * squareSideMirino);
            yRectBarcode = Math.round(2.5f * squareHeight);
            widthRectBarcode = Math.round(14.5f * squareSideMirino);
            heightRectBarcode = Math.round(3f * squareHeight);
        }

        org.opencv.core.Point pAngle = new org.opencv.core.Point(xRectBarcode, yRectBarcode);
        org.opencv.core.Point sAngle = new org.opencv.core.Point(xRectBarcode + widthRectBarcode, yRectBarcode + heightRectBarcode);

        // viewfinder corners
        org.opencv.core.Point pAngle1 = new org.opencv.core.Point(xPointMirino, yPointMirino);
        // Each viewfinder corner gets two strokes: a vertical one squareSideMirino long and a
        // horizontal one squareHeight long, pointing into the viewfinder.
        org.opencv.core.Point pAngle2 = new org.opencv.core.Point(pAngle1.x, yPointMirino + squareSideMirino);
        org.opencv.core.Point aAngle1 = new org.opencv.core.Point(pAngle1.x + squareHeight, yPointMirino);
        Imgproc.line(scaled, pAngle1, pAngle2, white, tickness);
        Imgproc.line(scaled, pAngle1, aAngle1, white, tickness);
        org.opencv.core.Point sAngle1 = new org.opencv.core.Point(xPointMirino + widthMirino, yPointMirino);
        org.opencv.core.Point sAngle2 = new org.opencv.core.Point(sAngle1.x, yPointMirino + squareSideMirino);
        org.opencv.core.Point dAngle1 = new org.opencv.core.Point(sAngle1.x - squareHeight, yPointMirino);
        Imgproc.line(scaled, sAngle1, sAngle2, white, tickness);
        Imgproc.line(scaled, sAngle1, dAngle1, white, tickness);
        org.opencv.core.Point Frecce1 = new org.opencv.core.Point(xPointMirino, yPointMirino + heightMirino);
        org.opencv.core.Point Frecce2 = new org.opencv.core.Point(Frecce1.x,  Frecce1.y - squareSideMirino);
        org.opencv.core.Point Frecce3 = new org.opencv.core.Point(Frecce1.x + squareHeight,  Frecce1.y);
        Imgproc.line(scaled, Frecce1, Frecce2, white, tickness);
        Imgproc.line(scaled, Frecce1, Frecce3, white, tickness);

        org.opencv.core.Point Quadrato1 = new org.opencv.core.Point(xPointMirino + widthMirino, yPointMirino + heightMirino);
        org.opencv.core.Point Quadrato2 = new org.opencv.core.Point(Quadrato1.x -  squareHeight,  Quadrato1.y);
        org.opencv.core.Point Quadrato3 = new org.opencv.core.Point(Quadrato1.x, Quadrato1.y -  squareSideMirino);
        Imgproc.line(scaled, Quadrato1, Quadrato2, white, tickness);
        Imgproc.line(scaled, Quadrato1, Quadrato3, white, tickness);

        // The barcode box is drawn last, so it sits on top of the corner marks.
        Imgproc.rectangle(scaled, pAngle, sAngle, white, tickness);


        // same box on the unscaled camera frame, cropped for decoding
        int xTopBarcode;
        int yTopBarcode;
        int heightBarcode;
        int widthBarcode;
        // The crop uses the same layout as the drawn box, but on the unscaled frame's own grid, so
        // it covers the same part of the image whatever the display scale.
        float rowsBarcode = isPortrait ? 20 : 10;
        float colsBarcode = isPortrait ? 10 : 20;

        // In landscape a 1280x720 frame gives cells of 64 by 72, so the crop is x=160, y=180,
        // width 928, height 180. In portrait a rotated 720x1280 frame gives cells of 72 by 64 and
        // a crop of x=72, y=320, width 576, height 192.
        float rowHeight = rgbaFrame.width() / colsBarcode;
        float colHeight = rgbaFrame.height() / rowsBarcode;

        if (isPortrait) {
            xTopBarcode = Math.round(x * rowHeight);
            yTopBarcode = Math.round(y * colHeight);
            widthBarcode = Math.round(width * rowHeight);
            heightBarcode = Math.round(height * colHeight);
        } else {
            xTopBarcode = Math.round(2.5f * rowHeight);
            yTopBarcode = Math.round(2.5f * colHeight);
            widthBarcode = Math.round(14.5f * rowHeight);
            heightBarcode = Math.round(2.5f * colHeight);
        }

        AppLog.joinMessage(">>>>>>>>>>>   xTopBarcode ", xTopBarcode, ">>>>>>>>>>>   yTopBarcode ", yTopBarcode, ">>>>>>>>>>>   widthBarcode ").append(widthBarcode).toString();

        String heightBarcodeMessage = ">>>>>>>>>>>   heightBarcode " + heightBarcode;

        barcodeRect = new Rect( xTopBarcode, yTopBarcode, widthBarcode, heightBarcode );
        // The submat is cloned, so the crop owns its own pixels and stays valid after rgbaFrame is
        // released on the next frame.
        frames[0] = new Mat( rgbaFrame, barcodeRect.clone() ).clone();


        try {
            // Only one decode runs at a time. Frames that arrive during a decode are dropped, and
            // their two Mats are released here because no task will free them.
            if ( null == this.decodeTask || AsyncTask.Status.FINISHED == this.decodeTask.getStatus() ) {
                this.decodeTask = new DecodeTask();
                this.decodeTask.execute( frames );
            } else {
                frames[0].release();
                frames[1].release();
            }
        } catch ( Exception e ) {
            AppLog.appendError( e, AppLog.startMessage( "" ) );
        }

        // Asks for a collection and a finalizer run after every frame, which lets finalizers of
        // Java-side Mat objects that are no longer referenced free their native memory.
        System.gc();
        System.runFinalization();

        // The camera view displays this Mat; its release is not handled here.
        return scaled;
    }


    /**
     * Creates a placeholder frame and switches the camera to the resolution chosen by
     * getSizeLessThanScreen, if there is one. Any failure, such as a missing activity, is logged
     * and the current resolution stays.
     */
    @Override
    public void onCameraViewStarted(int width, int height) {
        rgbaFrame = new Mat( width, height, CvType.CV_8UC3 );

        List<Camera.Size> resolutionList = cameraView.getResolutionList();
        if ( resolutionList.size() > 0 ) {
            Point screenSize = new Point();
            try {
                activityRef.get().getWindowManager().getDefaultDisplay().getSize( screenSize );
                Camera.Size sizeLessThanScreen = cameraView.getSizeLessThanScreen(resolutionList);
                if ( null != sizeLessThanScreen ) cameraView.setResolution( sizeLessThanScreen );
            } catch (Exception e) {
                AppLog.appendError( e, AppLog.startMessage( "" ) );
            }
        }
    }

    /**
     * Frees the last frame when the camera stops.
     */
    @Override
    public void onCameraViewStopped() {
        if ( null != rgbaFrame ) rgbaFrame.release();
    }

    /**
     * Marker type for the callback; the decode task casts it to ScanFragment to reach the
     * listener.
     */
    public interface ScanCallback {
    }

    /**
     * Takes a two-element Mat array (crop, clean scaled preview) and returns a result string that
     * onPostExecute turns into a callback.
     */
    public class DecodeTask extends AsyncTask {

        public final String TAG = DecodeTask.class.getSimpleName();
        /**
         * Bitmap of the clean preview, filled in the background and passed to the listener on the
         * main thread.
         */
        public Bitmap frameBitmap = null;

        public DecodeTask() { }

        @Override
        public Object doInBackground( Object[] inputs ) {
            // Stays empty when the array has no elements, so an empty input means "try the next
            // frame".
            String decoded = "";

            Mat[] inputArray = ( Mat[] ) inputs;
            Mat croppedInput, uncroppedInput;

            try {
                if ( inputArray.length > 0 ) {
                    croppedInput = inputArray[0];
                    uncroppedInput = inputArray[1];

                    // ARGB_8888 bitmaps match the RGBA Mats that matToBitmap converts.
                    Bitmap frame = Bitmap.createBitmap(
                            croppedInput.width(), croppedInput.height(), Bitmap.Config.ARGB_8888
                    );
                    Utils.matToBitmap( croppedInput, frame );

                    frameBitmap = Bitmap.createBitmap(
                            uncroppedInput.width(), uncroppedInput.height(), Bitmap.Config.ARGB_8888
                    );
                    Utils.matToBitmap( uncroppedInput, frameBitmap );


                    // The packed ARGB pixels feed ZXing's RGBLuminanceSource, and HybridBinarizer
                    // thresholds them locally before decoding.
                    int[] intArray = new int[ frame.getWidth() * frame.getHeight() ];
                    frame.getPixels( intArray, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight() );
                    RGBLuminanceSource source = new RGBLuminanceSource( frame.getWidth(), frame.getHeight(), intArray );
                    BinaryBitmap bitmap = new BinaryBitmap( new HybridBinarizer( source ) );

                    // Both Mats are released once they have been copied into bitmaps, because this
                    // task owns them after execute.
                    croppedInput.release();
                    uncroppedInput.release();
                    decoded = decodeText( bitmap );
                    String detectedMessage = "text detected: " + decoded;

                    // A barcode that decodes but fails AppUtils.isValidFiscalCode ends the session as a
                    // failure rather than a retry.
                    if ( !AppUtils.isValidFiscalCode( decoded ) ) decoded = "ERROR";
                }



            } catch ( NotFoundException e ) {
                // No barcode was found in the crop, so the empty result lets a later frame try
                // again.
                decoded = "";
                AppLog.startMessage( "ERROR NOT FOUND EXCEPTION : ").append(e.getLocalizedMessage()).toString();
            } catch ( FormatException e ) {
                // A barcode was located but could not be read, which ends the scan as a failure,
                // as does a checksum error.
                decoded = "ERROR";
                AppLog.startMessage( "ERROR FORMAT EXCEPTION : ").append(e.getLocalizedMessage()).toString();
            } catch ( ChecksumException e ) {
                decoded = "ERROR";
                AppLog.startMessage( "ERROR CHECKSUM EXCEPTION : ").append(e.getLocalizedMessage()).toString();
            } catch ( Exception e ) {
                decoded = "";
                AppLog.appendError( e, AppLog.startMessage( "ERROR GENERIC EXCEPTION : " ) );
            }

            // Once the countdown has expired, even a valid decode is reported as a failure.
            if ( timeExpired ) {
                decoded = "ERROR";
            }

            return decoded;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the main thread. An empty or null result does nothing, so the next frame starts
         * a new task.
         */
        @Override
        public void onPostExecute( Object output ) {

            String decoded = ( String ) output;

            if ( null != decoded && !"".equals( decoded ) ) {
                if ( "ERROR".equals( decoded ) ) {
                    if ( null != activityRef.get() ) {
                        // Requires the callback to be a ScanFragment. The listener is set to null
                        // after the first report, so later results cannot fire a second callback.
                        ScanFragment fragment = ( ScanFragment ) callbackRef.get();
                        Bitmap image = frameBitmap;
                        WeakReference<ScanFragment.ScanListener> listener = fragment.listener;
                        if ( listener != null && listener.get() != null ) {
                            fragment.listener.get().onScanFailed( image );
                            fragment.listener = null;
                        }
                    }
                } else {
                    if ( null != activityRef.get() ) {
                        ScanFragment fragment = ( ScanFragment ) callbackRef.get();
                        Bitmap image = frameBitmap;
                        WeakReference<ScanFragment.ScanListener> listener = fragment.listener;
                        if ( listener != null && listener.get() != null ) {
                            fragment.listener.get().onScanSucceeded( decoded, image );
                            fragment.listener = null;
                        }
                        String validMessage = "RETURNING A VALID CF (" + decoded + ") AND IMAGE";
                    }
                }
            }
        }

        /**
         * Throws ZXing's NotFoundException, FormatException or ChecksumException, which
         * doInBackground maps to result strings. It returns an empty string when the decoded text
         * is null.
         */
        public String decodeText( BinaryBitmap bitmap ) throws Exception {
            String finalResult = "";
            Result results = null;

            try {
                Reader reader = CodeScanner.this.reader;
                results = reader.decode( bitmap );
                if ( null != results.getText() ) {
                    finalResult = results.getText();
                }
            } finally {
                // Runs even when decode throws, so the shared reader is always reset before the
                // next task uses it.
                Reader reader = CodeScanner.this.reader;
                if ( reader != null ) {
                    reader.reset();
                }
            }

            return finalResult;
        }
    }
}
