/*
 * Runs a front-camera face capture screen whose message, overlay colour, document template and
 * feedback mode come from intent extras. A Play Services face detector, wrapped in
 * PaddedFaceDetector, feeds faces through a MultiProcessor to FaceTracker objects that draw a
 * FaceOverlayGraphic on the overlay. When that graphic reports a centred face, the activity asks
 * CameraSourceManager for a picture, and the answer comes back through onPictureSaved or
 * onSaveFailed. A saved picture is loaded from the face-detection cache directory and shown with
 * ImageQualityChecker feedback. The user then retries, which clears the cache and restarts the
 * camera, or accepts, which returns the path as FACEDETECTED_FILE.
 */
package it.sybevel.mobile.mrtd.facedetection;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util.AppUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.material.snackbar.Snackbar;

import app.net.ApiConfig;
import app.net.NetworkController;
import app.face.detect.FaceOverlayGraphic;
import app.face.detect.PaddedFaceDetector;
import app.face.detect.PermissionClickListener;
import app.allavo.util.DisplayUtils;
import app.allavo.util.FileUtils;
import app.storage.richtext.BackgroundColorFormatter;
import app.storage.richtext.RichText;

import common.util.text.log.AppLog;

import it.sybevel.mobile.mrtd.R;
import it.sybevel.mobile.mrtd.facedetection.camera.CameraSourceManager;
import it.sybevel.mobile.mrtd.facedetection.camera.GraphicOverlay;
import it.sybevel.mobile.mrtd.utils.ImageQualityChecker;

import java.io.File;
import java.io.IOException;

public final class FaceDetectionActivity extends AppCompatActivity implements FaceOverlayGraphic.OnFaceCenteredListener, CameraSourceManager.PictureResultListener {

    /**
     * Built only in createCameraSource, and only when a front camera exists; it is set back to
     * null after a failed start, so every user checks it for null first.
     */
    public CameraSource cameraSource = null;

    public CameraSourceManager cameraPreview;
    public GraphicOverlay faceOverlay;
    public FrameLayout previewFrame;

    public FrameLayout capturedFaceFrame;
    public ImageView capturedFacePreview;

    public ImageView retryButton;
    public ImageView acceptButton;

    /**
     * These three defaults are overwritten from intent extras in onCreate; overlayColor and
     * docTemplateNeeded are read again by each new FaceTracker when it builds its graphic.
     */
    public int overlayColor = Color.GREEN;
    public boolean docTemplateNeeded = true;
    public boolean showQualityInfoOnDialog = false;

    public PaddedFaceDetector faceDetector;
    /**
     * Absolute path of the last saved picture, or null when there is none; finishWithResult sets
     * RESULT_OK only when it is non-null.
     */
    public String capturedFilePath;

    public TextView captureMessage;
    public RichText richMessage;
    /**
     * Kept so that showInfoDialog can tell whether a dialog is already on screen and not stack a
     * second one.
     */
    public AlertDialog infoDialog;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_facedetection);
        DisplayUtils.hideKeyboard(this);

        // Returning false leaves the touch unconsumed, so child views still receive it; the
        // listener only hides the keyboard.
        findViewById(R.id.topLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DisplayUtils.hideKeyboard(FaceDetectionActivity.this);
                return false;
            }
        });

        docTemplateNeeded = getIntent().getBooleanExtra("FACEDETECTED_DOC_TEMPLATE", true);
        showQualityInfoOnDialog = getIntent().getBooleanExtra("FACEDETECTED_QUALITY_INFO_ON_DIALOG", false);


        overlayColor = getIntent().getIntExtra("FACEDETECTED_COLOR", Color.GREEN);
        String msg = getIntent().getStringExtra("FACEDETECTED_TEXT");

        TextView faceMsg = findViewById(R.id.faceMsg);

        // The rich text extra wins over FACEDETECTED_TEXT; if it converts to a null spannable, the
        // plain text is not used and the layout's own text stays.
        Object richTextObj = getIntent().getSerializableExtra("FACEDETECTED_RICH_TEXT");
        if (richTextObj != null) {
            RichText rt = (RichText) richTextObj;
            SpannableString richContent = rt.toSpannableString(this);

            if (richContent != null) {
                faceMsg.setText(richContent);
            }
        } else if (msg != null) {
            faceMsg.setText(msg);
        }

        previewFrame = (FrameLayout) findViewById(R.id.previewFrame);
        cameraPreview = (CameraSourceManager) findViewById(R.id.preview);
        faceOverlay = (GraphicOverlay) findViewById(R.id.faceOverlay);

        faceOverlay.setDocTemplateNeeded(docTemplateNeeded);

        capturedFaceFrame = (FrameLayout) findViewById(R.id.capturedFaceFrame);

        capturedFacePreview = (ImageView) findViewById(R.id.capturedFacePreview);

        acceptButton = (ImageView) findViewById(R.id.ivAccept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithResult();
            }
        });

        retryButton = (ImageView) findViewById(R.id.ivRetry);
        // Dropping the path and emptying the cache before the preview returns means accept or a
        // later failure can no longer hand back the discarded picture.
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                capturedFilePath = null;

                // cancella il contenuto della directory di cache
                FileUtils.clearDirectory(getCacheDir().getAbsolutePath() + File.separator + getResources().getString(R.string.mrtd_cache_base_dir) + File.separator + getResources().getString(R.string.facedetection_cache_dir));

                previewFrame.setVisibility(View.VISIBLE);
                capturedFaceFrame.setVisibility(View.GONE);

                startCameraSource();
            }
        });

        captureMessage = (TextView) findViewById(R.id.faceMsgCapturedPreview);
        String messagePreview = getResources().getString(R.string.msg_face_detection_preview);
        richMessage = new RichText(messagePreview);

        // Alpha 85 of 255 gives black at about one third opacity behind the whole message, from
        // index 0 to its length.
        BackgroundColorFormatter fmt = new BackgroundColorFormatter(Color.argb(85, 0,0,0), 0, messagePreview.length());
        richMessage.addFormatter(fmt);
        captureMessage.setText(richMessage.toSpannableString(this));

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // The camera source is created here only if permission is already granted; otherwise it
        // waits for onRequestPermissionsResult with request code 2.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            String[] perms = {Manifest.permission.CAMERA};
            // With no rationale to show, the permission is requested at once; otherwise an
            // indefinite snackbar shows the rationale and hands the permission array to
            // PermissionClickListener for its OK action.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, perms, 2);
            } else {
                // Camera permission has not been granted.
                PermissionClickListener clickListener = new PermissionClickListener(this, perms);
                Snackbar.make(faceOverlay, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, clickListener)
                        .show();
            }
        }

        // Starting with no path and an empty cache directory means capturedFilePath can only
        // become non-null through onPictureSaved.
        capturedFilePath = null;
        // cancella il contenuto della directory di cache
        FileUtils.clearDirectory(getCacheDir().getAbsolutePath() + File.separator + getResources().getString(R.string.mrtd_cache_base_dir) + File.separator + getResources().getString(R.string.facedetection_cache_dir));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both may be null, because creation depends on camera permission and cameraSource also
        // depends on a front camera.
        if (cameraSource != null) {
            cameraSource.release();
        }
        if (faceDetector != null) {
            faceDetector.mDelegate.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume restarts the preview through startCameraSource, so pause and resume pair up.
        cameraPreview.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the request made from onCreate, with code 2, is handled here; anything else goes to
        // the superclass.
        if (requestCode != 2) {
            AppLog.warn("Got unexpected permission result: ", requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array counts as a denial, the same as an explicit refusal.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // This only builds the source; it is attached to the preview by startCameraSource,
            // which onResume calls.
            createCameraSource();
            return;
        }

        AppLog.newLogBuilder("Permission not granted: results len = ")
                .append(grantResults.length)
                .append(" Result code = ")
                .append(grantResults.length > 0 ? (int) grantResults[0] : "(empty)").toString();

        // After a denial the OK button calls finish directly, so the caller gets no result data.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        new AlertDialog.Builder(this)
                .setTitle("Attenzione")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        startCameraSource();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            DisplayUtils.hideKeyboard(this);
        }
    }

    @Override
    public void onSaveFailed() {
        // Stop camera due to error
        cameraPreview.stopCamera();
        // Finishing here returns a path only if one was left by an earlier onPictureSaved that was
        // not retried; otherwise no result is set.
        finishWithResult();
    }

    @Override
    public void onPictureSaved(String fileName) {
        // Stop camera due to success
        cameraPreview.stopCamera();
        previewFrame.setVisibility(View.GONE);

        RichText dialogMsg = null;

        String messagePreview = getResources().getString(R.string.msg_face_detection_preview);
        // The message is rebuilt from the plain preview string so feedback from an earlier picture
        // is not appended twice.
        richMessage = new RichText(messagePreview);

        try {
            // The file name is relative to the same cache subdirectory that onCreate and the retry
            // button clear.
            capturedFilePath = getCacheDir().getAbsolutePath() + File.separator + getResources().getString(R.string.mrtd_cache_base_dir) + File.separator + getResources().getString(R.string.facedetection_cache_dir) + File.separator + fileName;
            Bitmap bitmap = BitmapFactory.decodeFile(capturedFilePath);

            capturedFacePreview.setImageBitmap(bitmap);
            capturedFaceFrame.setVisibility(View.VISIBLE);

            // A quality check failure is contained here: the screen falls back to the plain
            // preview message and dialogMsg stays null, so no dialog opens.
            try {
                // check for image quality
                ImageQualityChecker iqc = new ImageQualityChecker(getApplicationContext());
                ImageQualityChecker.QualityFlags qf = iqc.checkImageQuality(bitmap);

                String reason = "Immagine sfocata --> " + qf.isBlurred + "\n presenti riflessi ---> " + qf.hasGlare +
                        "\n luminosità fuori dal range ---> " + qf.hasBadBrightness;

                // The flag decides where feedback goes: a dialog message, or text appended under
                // the captured picture.
                if (showQualityInfoOnDialog) {
                    dialogMsg = AppUtils.buildQualityFeedback(FaceDetectionActivity.this, qf);
                } else {
                    richMessage = AppUtils.appendQualityFeedback(FaceDetectionActivity.this, richMessage, qf);
                    captureMessage.setText(richMessage.toSpannableString(FaceDetectionActivity.this));
                }
            } catch (Exception e) {
                e.printStackTrace();

                messagePreview = getResources().getString(R.string.msg_face_detection_preview);
                richMessage = new RichText(messagePreview);
                captureMessage.setText(richMessage.toSpannableString(FaceDetectionActivity.this));
            }

            // show feedback dialog if needed
            showInfoDialog(dialogMsg);
        } catch (Exception e) {
            // Any other failure while loading or showing the picture publishes the camera-load
            // error through NetworkController and closes the screen.
            NetworkController.getInstance().applyConfig(new ApiConfig(1, getResources().getString(R.string.error_msg_camera_load), true));
            finishWithResult();
        }
    }

    /**
     * Creates the face detector and, if a front camera is available, the camera source.
     */
    public final void createCameraSource() {
        Context context = getApplicationContext();

        // A face detector is created and wrapped; a multi-processor with a tracker factory
        // is attached to it so that each detected face gets its own tracker.
        FaceDetector detector = new FaceDetector.Builder(context)
                .setClassificationType(com.google.android.gms.vision.face.FaceDetector.NO_CLASSIFICATIONS)
                .setLandmarkType(com.google.android.gms.vision.face.FaceDetector.NO_LANDMARKS)
                .setMode(com.google.android.gms.vision.face.FaceDetector.FAST_MODE)
                .setProminentFaceOnly(true)
                .setTrackingEnabled(false)
                .build();

        faceDetector = new PaddedFaceDetector(detector);

        // The activity itself is passed as the listener, so a centred face in any tracker's
        // graphic ends in onFaceCentered.
        MultiProcessor.Factory<Face> factory = new FaceTrackerFactory(this);
        Detector.Processor<Face> processor = new MultiProcessor.Builder<Face>(factory).build();
        faceDetector.setProcessor(processor);

        // A non-operational detector only triggers a toast; the camera source is still built.
        if (!faceDetector.isOperational()) {
            Toast.makeText(this, "Face Detection dependencies not yet available.", Toast.LENGTH_LONG).show();
        }

        // Check if there is a front camera available
        boolean hasFrontCamera = false;
        CameraInfo cInfo = new CameraInfo();
        // The loop stops at the first front-facing camera; a device with zero cameras leaves
        // hasFrontCamera false.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cInfo);
            if (cInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                hasFrontCamera = true;
                break;
            }
        }

        if (hasFrontCamera == true) {
            // Size and frame rate are requested values; the camera source may choose the nearest
            // supported ones.
            cameraSource = new CameraSource.Builder(context, faceDetector)
                    .setRequestedPreviewSize(640, 480)
                    .setFacing(CameraSource.CAMERA_FACING_FRONT)
                    .setRequestedFps(30.0f)
                    .build();
        } else {
            // Without a front camera the access error is published and the screen closes;
            // cameraSource stays null, so startCameraSource does nothing.
            NetworkController.getInstance().applyConfig(new ApiConfig(1, getResources().getString(R.string.error_msg_camera_access), true));
            finishWithResult();
        }
    }

    public final void finishWithResult() {
        // With no path, setResult is never called, so the caller receives the default cancelled
        // result with no data.
        if (capturedFilePath != null) {
            Intent intent = new Intent();
            intent.putExtra("FACEDETECTED_FILE", capturedFilePath);

            setResult(RESULT_OK, intent);
        }

        finish();
    }


    /**
     * Checks Play Services and attaches the camera source to the preview.
     */
    public final void startCameraSource() {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // Missing Play Services only shows the error dialog with request code 9001; execution
        // still goes on to attach the camera.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);
            dlg.show();
        }

        // Null when permission is not yet granted, when no front camera exists or after an earlier
        // start failure.
        if (cameraSource != null) {
            try {
                cameraPreview.setCameraSourceAndOverlay(cameraSource, faceOverlay);
            } catch (IOException e) {
                // Releasing and clearing the field keeps later onResume calls from retrying and
                // onDestroy from releasing it again.
                cameraSource.release();
                cameraSource = null;
                NetworkController.getInstance().applyConfig(new ApiConfig(1, getResources().getString(R.string.error_msg_camera_init), true));
                finishWithResult();
            }
        }
    }

    /**
     * Factory for creating a face tracker to be associated with a new face.  The multiprocessor
     * uses this factory to create face trackers as needed -- one for each individual.
     */
    public class FaceTrackerFactory implements MultiProcessor.Factory<Face> {

        /**
         * Holds the listener passed to each tracker, which passes it on to its FaceOverlayGraphic.
         */
        public FaceOverlayGraphic.OnFaceCenteredListener listener = null;

        public FaceTrackerFactory(FaceOverlayGraphic.OnFaceCenteredListener listener) {
            this.listener = listener;
        }

        @Override
        public Tracker<Face> create(Face face) {
            // Each tracker gets its own graphic, using the overlayColor and docTemplateNeeded
            // values current at creation time.
            return new FaceTracker(faceOverlay, listener);
        }
    }

    /**
     * Face tracker for each detected individual. This maintains a face graphic within the app's
     * associated face overlay.
     */
    public class FaceTracker extends Tracker<Face> {

        public GraphicOverlay overlay;
        public FaceOverlayGraphic faceGraphic;

        public FaceTracker(GraphicOverlay overlay, FaceOverlayGraphic.OnFaceCenteredListener listener) {
            this.overlay = overlay;
            faceGraphic = new FaceOverlayGraphic(overlay, listener, overlayColor, docTemplateNeeded);
        }

        /**
         * Update the position/characteristics of the face within the overlay.
         */
        @Override
        public void onUpdate(FaceDetector.Detections<Face> detectionResults, Face face) {
            // The graphic is added on every update and removed on missing or done, so it comes
            // back when a hidden face is seen again.
            overlay.add(faceGraphic);
            faceGraphic.face = face;
            // postInvalidate queues a redraw from the detector's thread rather than drawing
            // directly.
            faceGraphic.overlay.postInvalidate();
        }

        /**
         * Hide the graphic when the corresponding face was not detected.  This can happen for
         * intermediate frames temporarily (e.g., if the face was momentarily blocked from
         * view).
         */
        @Override
        public void onMissing(FaceDetector.Detections<Face> detectionResults) {
            overlay.remove(faceGraphic);
        }

        /**
         * Called when the face is assumed to be gone for good. Remove the graphic annotation from
         * the overlay.
         */
        @Override
        public void onDone() {
            overlay.remove(faceGraphic);
        }
    }

    @Override
    public void onFaceCentered() {
        // Take a picture
        cameraPreview.takePicture(this);
    }

    public final void showInfoDialog(RichText dialogMsg) {
        // Nothing happens when a dialog is already showing or when there is no message to show.
        if (infoDialog == null || !infoDialog.isShowing()) {
            if (dialogMsg != null) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    final LayoutInflater inflater = getLayoutInflater();
                    final View customView = inflater.inflate(R.layout.info_dialog_with_title_custom, null);

                    builder.setView(customView);

                    TextView message = (TextView) customView.findViewById(R.id.infoTextTV);
                    message.setTextColor(Color.DKGRAY);
                    message.setText(dialogMsg.toSpannableString(this));

                    Button btnClose = (Button) customView.findViewById(R.id.infoCloseBtn);
                    btnClose.setText("Ho capito");
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(infoDialog != null && infoDialog.isShowing()) {
                                infoDialog.dismiss();
                            }
                        }
                    });

                    infoDialog = builder.create();
                    // The dialog cannot be cancelled, so only the close button, which checks that
                    // it is still showing, dismisses it.
                    infoDialog.setCancelable(false);
                    infoDialog.show();
                }catch(Exception e){
                    // Clearing the field after a failure lets the next call try to build the
                    // dialog again.
                    infoDialog = null;
                    e.printStackTrace();
                }
            }
        }
    }
}
