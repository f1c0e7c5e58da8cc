/*
 * Records a short clip from the front camera once a face is targeted, and turns it into an
 * animated GIF that is returned to the caller. onCreate builds the frame cache path and checks the
 * camera permission. startFaceDetection then wires a fast single-face detector into a
 * FaceVideoDetector and a CameraSource, and onResume empties the cache and starts the preview.
 * When the overlay graphic reports a target, onTargetDetected switches recording on, blinks the
 * recording label and, after a timer, stops the camera and runs GifCreatorTask. That task encodes
 * the numbered frame files from the cache directory, and returnResult hands the GIF path back
 * through the result Intent; onPause cancels both the timer and the task.
 */
package it.sybevel.mobile.mrtd.videogifcreator;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.material.snackbar.Snackbar;

import app.allavo.util.DisplayUtils;
import app.vision.FaceOverlayGraphic;
import app.vision.FaceVideoDetector;
import app.allavo.sdk.core.vision.GifEncoder;
import app.vision.PermissionRequestListener;
import app.net.ApiConfig;
import app.net.NetworkController;
import app.allavo.util.FileUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import common.util.text.log.AppLog;

import it.sybevel.mobile.mrtd.R;
import it.sybevel.mobile.mrtd.videogifcreator.camera.CameraSourceManager;
import it.sybevel.mobile.mrtd.videogifcreator.camera.GraphicOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class VideoGifCreatorActivity extends AppCompatActivity
        implements FaceOverlayGraphic.TargetListener {

    public final static String TAG = VideoGifCreatorActivity.class.getName();
    /**
     * Built by startFaceDetection and attached to the preview in onResume; set back to null there
     * if attaching fails, so later resumes skip it.
     */
    public CameraSource cameraSource = null;
    public CameraSourceManager cameraSourceManager;
    public GraphicOverlay graphicOverlay;
    /**
     * Receives the camera frames; recording is switched on by onTargetDetected and off by the
     * timer, onPause and onDestroy.
     */
    public FaceVideoDetector frameProcessor;
    /**
     * Directory shared by capture and encoding: emptied on every resume, handed to the frame
     * processor, and scanned by GifCreatorTask, which also writes the GIF into it.
     */
    public String cacheDir;
    public String frameFileName;
    /**
     * Absolute path of the finished GIF; null until GifCreatorTask completes the file, and reset
     * on every resume.
     */
    public String gifFilePath;
    public Context context;
    public TextView recordingTextView;
    /**
     * Non-null while a recording is pending or has run; onTargetDetected only starts a recording
     * when it is null, and only onPause resets it, so one clip is recorded per resume.
     */
    public Timer frameTimer;
    /**
     * Held so onPause can cancel an encoding that is still running.
     */
    public AsyncTask gifTask;
    /**
     * Created lazily by showProgressDialog and cleared by dismissProgressDialog, both on the UI
     * thread.
     */
    public ProgressDialog progressDialog;

    /**
     * Static entry points used from GifCreatorTask; the instance methods post the actual dialog
     * work to the UI thread.
     */
    public static void showProgress(VideoGifCreatorActivity activity) {
        activity.showProgressDialog();
    }

    public static void hideProgress(VideoGifCreatorActivity activity) {
        activity.dismissProgressDialog();
    }

    /**
     * Stops the blinking started in onTargetDetected and leaves the label fully opaque; it touches
     * a view, so it must run on the UI thread, which showProgressDialog ensures.
     */
    public static void resetRecordingText(VideoGifCreatorActivity activity) {
        activity.recordingTextView.clearAnimation();
        activity.recordingTextView.setAlpha(1);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_videogifcreator);
        DisplayUtils.setImmersive(this);
        // Null lets the first onTargetDetected of this instance start a recording.
        frameTimer = null;

        // Frames and the GIF share this subdirectory of the app cache, built from two resource
        // names.
        cacheDir = getCacheDir().getPath() + File.separator
                + getResources().getString(R.string.mrtd_cache_base_dir) + File.separator
                + getResources().getString(R.string.videogifcreator_cache_dir);

        frameFileName = getResources().getString(R.string.videogifcreator_frame_filename);

        // re-apply the display mode whenever the screen is touched
        View topLayout = findViewById(R.id.topLayout);
        topLayout.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        DisplayUtils.setImmersive(VideoGifCreatorActivity.this);
                        // Returning false leaves the touch unconsumed, so child views still
                        // receive it.
                        return false;
                    }
                });


        cameraSourceManager = (CameraSourceManager)findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay)findViewById(R.id.faceOverlay);
        recordingTextView = (TextView)findViewById(R.id.videogifRecTv);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        // Detection is set up at once only when the permission is already held; otherwise it waits
        // for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startFaceDetection();
        } else {
            final String[] permissions = new String[]{Manifest.permission.CAMERA};
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Request code 2 is the only code onRequestPermissionsResult accepts.
                ActivityCompat.requestPermissions(this, permissions, 2);
            } else {
                // Display a SnackBar with an explanation and a button to trigger the request.
                PermissionRequestListener listener = new PermissionRequestListener(this, permissions);
                // The indefinite Snackbar stays until the user presses its action.
                Snackbar.make(graphicOverlay, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, listener).show();
            }

        }
        // The activity itself, used later as the context of the progress dialog.
        this.context = this;
    }

    /**
     * Releases the resources associated with the camera source, the associated detectors, and the
     * rest of the processing pipeline.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The camera source and the processor are released separately, and recording is switched
        // off before the processor is released.
        if (cameraSource != null) {
            cameraSource.release();
        }

        if(frameProcessor != null) {
            frameProcessor.setRecordingStarted(false);
            frameProcessor.release();
        }
    }

    /**
     * Stops the camera.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stopping the preview, recording, any running encoding and the pending timer lets
        // onResume start a fresh capture; nulling frameTimer re-arms onTargetDetected.
        cameraSourceManager.stopCamera();
        if(frameProcessor != null) {
            frameProcessor.setRecordingStarted(false);
        }
        // cancel(true) may interrupt the background thread, and doInBackground also checks
        // isCancelled between frames.
        if(gifTask != null) { gifTask.cancel(true); }
        if(frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code goes to the base class unchanged.
        if (requestCode != 2) {
            AppLog.warn("Got unexpected permission result: ", requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An interrupted request arrives with an empty array and is treated like a denial.
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startFaceDetection();
            return;
        }

        AppLog.builder("Permission not granted: results len = ").append(grantResults.length)
                .append(" Result code = ")
                .append(grantResults.length > 0 ? grantResults[0] : "(empty)")
                .toString();

        // Without the camera there is nothing to record, so confirming the dialog closes the
        // activity.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attenzione")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();

    }

    /**
     * Restarts the camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts from scratch with no result path and an empty cache, so frames from
        // an earlier capture cannot end up in the next GIF.
        gifFilePath = null;
        FileUtils.clearDirectory(cacheDir);
        recordingTextView.clearAnimation();
        recordingTextView.setAlpha(1);
        // The label stays hidden until a target triggers recording.
        recordingTextView.setVisibility(View.INVISIBLE);

        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // The Play services error dialog only informs the user; setup continues either way.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);
            dlg.show();
        }

        if (cameraSource != null) {
            try {
                // Starts the preview with detection results drawn on graphicOverlay; on
                // IOException the source is released and dropped, so later resumes do not try it
                // again.
                cameraSourceManager.setCameraSourceWithOverlay(cameraSource, graphicOverlay);
            } catch (IOException e) {
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive display whenever the window regains focus, for example after a
        // dialog closes.
        if (hasFocus) {
            DisplayUtils.setImmersive(this);
        }
    }


    public final void startFaceDetection() {

        Context context = getApplicationContext();
        // Fast mode with no landmarks or classifications keeps per-frame work low, and
        // prominentFaceOnly makes the detector report at most the main face.
        FaceDetector detector = new FaceDetector.Builder(context)
                .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                .setLandmarkType(FaceDetector.NO_LANDMARKS)
                .setMode(FaceDetector.FAST_MODE)
                .setProminentFaceOnly(true)
                .setTrackingEnabled(false)
                .build();

        // The processor gets the same cache directory and frame name that GifCreatorTask later
        // scans; the MultiProcessor creates one FaceGraphicTracker per detected face.
        frameProcessor = new FaceVideoDetector(detector, cacheDir, frameFileName);
        frameProcessor.setProcessor(
                new MultiProcessor.Builder<>(new FaceTrackerFactory(this)).build());


        if (!frameProcessor.isOperational()) {
            // Note: The first time that an app using face API is installed on a device, GMS will
            // download a native library to the device in order to do detection.  Usually this
            // completes before the app is run for the first time.  But if that download has not yet
            // completed, then the above call will not detect any faces.
            //
            // isOperational() can be used to check if the required native library is currently
            // available.  The detector will automatically become operational once the library
            // download completes on device.
            Toast.makeText(this, "Face Detection dependencies not yet available.",
                    Toast.LENGTH_LONG).show();
        }

        // Picks the first front-facing camera; cameraId stays -1 if there is none.
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }

        if(cameraId >= 0) {
            // The camera is opened only to log its supported preview sizes and frame rates, and it
            // is released before the CameraSource below is built for the same front camera.
            Camera mCamera = Camera.open(cameraId);
            if(mCamera != null) {
                List<Camera.Size> sizes;
                sizes = mCamera.getParameters().getSupportedPreviewSizes();
                if (sizes != null && !sizes.isEmpty()) {
                    for (Camera.Size size : sizes) {
                        AppLog.builder("Supported PREVIEW SIZE = [")
                                .append(size.height)
                                .append("]x[")
                                .append(size.width)
                                .append("]")
                                .toString();

                    }
                }
                List<Integer> ranges;
                ranges = mCamera.getParameters().getSupportedPreviewFrameRates();
                if (ranges != null && !ranges.isEmpty()) {
                    for (Integer range : ranges) {
                        String message = "Supported PREVIEW FRAMERATE = [" +
                                range +
                                "]";
                    }
                }
                mCamera.release();
            }
        } else {
            // With no front camera, an error message is pushed to the network controller and the
            // activity finishes; gifFilePath is still null at this point, so no RESULT_OK is set.
            NetworkController.getInstance().applyConfig(
                    new ApiConfig(
                            1,
                            getResources().getString(R.string.error_msg_camera_access),
                            true));
            Intent intent = new Intent();
            if(gifFilePath != null) {
                intent.putExtra("VIDEO_GIF_FILE", gifFilePath);
                setResult(RESULT_OK, intent);
            }
            finish();
        }


        // Frames reach frameProcessor at a requested 640x480 and 15 fps; over the 3500 ms
        // recording that is about 52 frames, if the camera honours the request.
        cameraSource = new CameraSource.Builder(context, frameProcessor)
                .setRequestedPreviewSize(640, 480)
                .setFacing(CameraSource.CAMERA_FACING_FRONT)
                .setRequestedFps(15f)
                .build();


    }

    /**
     * The caller gets RESULT_OK with the path under VIDEO_GIF_FILE only when encoding finished;
     * otherwise the activity closes with the default result.
     */
    public final void returnResult() {
        Intent intent = new Intent();
        if(gifFilePath != null) {
            intent.putExtra("VIDEO_GIF_FILE", gifFilePath);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Face tracker for each detected individual. This maintains a face graphic within the app's
     * associated face overlay.
     */
    public class FaceGraphicTracker extends Tracker<Face> {
        public GraphicOverlay graphicOverlay;
        public FaceOverlayGraphic faceGraphic;

        public FaceGraphicTracker(GraphicOverlay graphicOverlay, FaceOverlayGraphic.TargetListener listener) {

            this.graphicOverlay = graphicOverlay;
            this.faceGraphic = new FaceOverlayGraphic(graphicOverlay, listener);
        }

        /**
         * Update the position/characteristics of the face within the overlay.
         */
        @Override
        public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
            // The graphic is added again on each update because onMissing removes it;
            // postInvalidate lets the overlay be redrawn from the detector's thread.
            graphicOverlay.add(faceGraphic);
            faceGraphic.face = face;
            faceGraphic.overlay.postInvalidate();
        }

        /**
         * Hide the graphic when the corresponding face was not detected.  This can happen for
         * intermediate frames temporarily (e.g., if the face was momentarily blocked from
         * view).
         */
        @Override
        public void onMissing(Detector.Detections<Face> detectionResults) {
            // A face missed for one frame hides the graphic, and the next onUpdate adds it back.
            graphicOverlay.remove(faceGraphic);
        }

        /**
         * Called when the face is assumed to be gone for good. Remove the graphic annotation from
         * the overlay.
         */
        @Override
        public void onDone() {
            graphicOverlay.remove(faceGraphic);
        }
    }


    /**
     * Factory for creating a face tracker to be associated with a new face.  The multiprocessor
     * uses this factory to create face trackers as needed -- one for each individual.
     */
    public class FaceTrackerFactory implements MultiProcessor.Factory<Face> {
        public FaceOverlayGraphic.TargetListener listener;

        public FaceTrackerFactory(FaceOverlayGraphic.TargetListener listener) {
            this.listener = listener;
        }

        @Override
        public Tracker<Face> create(Face face) {
            // Uses the activity's graphicOverlay, which onCreate assigns before
            // startFaceDetection, so it is set before the first face arrives.
            return new FaceGraphicTracker(graphicOverlay, listener);
        }
    }

    /**
     * Called by the face graphic when the target is detected; records frames for a fixed time
     * and then builds the GIF.
     */
    @Override
    public void onTargetDetected() {
        // Repeated target callbacks do nothing while a recording is pending or done, because only
        // onPause clears frameTimer.
        if(frameTimer == null) {
            frameProcessor.setRecordingStarted(true);
            recordingTextView.setVisibility(View.VISIBLE);
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            // Alpha goes from 0 to 1 over 50 ms and reverses forever, which makes the label blink
            // until resetRecordingText clears it.
            anim.setDuration(50);                 // frequency of the animation.
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            recordingTextView.startAnimation(anim);

            frameTimer = new Timer();
            // Runs on the timer's own thread after 3500 ms, and stops recording and the camera
            // before the encoder starts reading the frame files.
            frameTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    String tag = TAG;
                    if(frameProcessor != null) {
                        frameProcessor.setRecordingStarted(false);
                    }
                    if(cameraSourceManager != null) {
                        cameraSourceManager.stopCamera();
                    }
                    gifTask = new GifCreatorTask().execute();
                }
            }, 3500);
        }
    }

    /**
     * Encodes the frame files into a GIF in the background; the output stream is a field so the
     * cancel callbacks can close it.
     */
    public class GifCreatorTask extends AsyncTask {
        public OutputStream os = null;

        @Override
        public Object doInBackground(Object[] params) {
            try {
                // showProgress posts its work to the UI thread, so it can be called from
                // doInBackground.
                showProgress(VideoGifCreatorActivity.this);
                DateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
                // The name is the GIF resource name, a yyyyMMdd-HHmmss timestamp and the
                // extension, and the file goes into the same directory as the frames.
                File gifOutFile = new File(cacheDir + File.separator +
                        getResources().getString(R.string.videogifcreator_gif_filename) +
                        sdf.format(new Date()) +
                        getResources().getString(R.string.mrtd_gif_extension));

                GifEncoder encoder = new GifEncoder(true);
                os = new FileOutputStream(gifOutFile);
                // The GIF89a signature is written first and the ';' trailer last, with the encoder
                // writing the frames in between.
                os.write("GIF89a".getBytes());

                encoder.loopCount = -1;
                encoder.transparentIndex = -1;
                encoder.useGlobalPalette = true;

                // File.listFiles gives no fixed order, so the frames are sorted by number first. If
                // the directory is missing it returns null, the catch below takes it, and
                // gifFilePath stays null.
                File[] frameFiles = gifOutFile.getParentFile().listFiles();
                // Shorter names sort first, then alphabetical order, so names that differ only in
                // a number sort numerically: f9 (length 2) comes before f10 (length 3), whereas a
                // plain name sort would put f10 first.
                Arrays.sort(frameFiles, Comparator.comparingInt((File f) -> f.getName().length()).thenComparing(File::getName));
                for(File frameTmp : frameFiles)
                {
                    // A cancel from onPause stops encoding between frames; the trailer is still
                    // written below, but a cancelled AsyncTask does not run onPostExecute, so no
                    // result is returned.
                    if(isCancelled()) {
                        String tag = TAG;
                        break;
                    }
                    if(!frameTmp.isFile())
                        continue;
                    // Only files whose name contains the frame name are encoded, which keeps the
                    // output GIF out unless its own name also contains that text.
                    if(frameTmp.getName().contains(
                            getResources().getString(R.string.videogifcreator_frame_filename))) {
                        Bitmap gifFrame = BitmapFactory.decodeFile(frameTmp.getAbsolutePath());
                        // Each frame is scaled to 160x120 and then rotated 270 degrees, so a
                        // 640x480 capture becomes a 120x160 GIF frame.
                        gifFrame = Bitmap.createScaledBitmap(gifFrame, 160, 120, false);
                        Bitmap rotated = null;
                        Matrix tx = new Matrix();
                        tx.postRotate(270);
                        rotated = Bitmap.createBitmap(gifFrame, 0, 0, gifFrame.getWidth(), gifFrame.getHeight(), tx, true);
                        encoder.addFrame(os, rotated);
                    }
                }

                // GIF trailer
                os.write(';');
                os.close();

                // Set only after the trailer is written and the stream closed; any exception
                // leaves it null, which returnResult treats as no result.
                gifFilePath = gifOutFile.getAbsolutePath();
            } catch(IOException ioe) {
                String tag = TAG;
            } catch(Exception e) {
                String tag = TAG;
            } finally {
                // Closes the stream on the paths where an exception skipped the normal close; a
                // second close of a FileOutputStream has no effect.
                if(os != null) {
                    try {
                        os.close();
                    } catch(IOException ignored) {
                        String closeTag = TAG;
                    }
                }
            }
            return null;
        }

        @Override
        public void onCancelled(Object o) {
            super.onCancelled(o);
            String tag = TAG;
            dismissProgressDialog();
            if(os != null) {
                try {
                    os.close();
                } catch(IOException ignored) {
                    String closeTag = TAG;
                }
            }
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            VideoGifCreatorActivity.hideProgress(VideoGifCreatorActivity.this);
                VideoGifCreatorActivity.this.returnResult();
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            String tag = TAG;
            dismissProgressDialog();
            if(os != null) {
                try {
                    os.close();
                } catch(IOException ignored) {
                    String closeTag = TAG;
                }
            }
        }
    }

    /**
     * Posted to the UI thread because it may be called from a background thread; nulling the field
     * lets the next show create a new dialog.
     */
    public final void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Throwable t) {
                    String tag = TAG;
                }
            }
        });
    }

    /**
     * Creates the dialog only if none is showing, so repeated calls show one spinner; the user
     * cannot cancel it, and it stays until dismissProgressDialog.
     */
    public final void showProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Stops the recording blink once encoding begins.
                    VideoGifCreatorActivity.resetRecordingText(VideoGifCreatorActivity.this);
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.CustomProgressDialog);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                } catch (Throwable t) {
                    String tag = TAG;
                }
            }
        });
    }
}
