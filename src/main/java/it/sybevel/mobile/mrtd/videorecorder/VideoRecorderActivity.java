/*
 * Records a short video from the camera with an oval face guide over the preview and returns the
 * saved file to the caller. onCreate fills the two prompt texts from intent extras and checks the
 * CAMERA and RECORD_AUDIO permissions. startCamera runs from onResume once both are held, or
 * straight from the permission result, and builds the VideoRecorder, its CameraPreview and a
 * FaceOverlayView inside the frame. A tap on either button calls startRecording, which starts the
 * recorder and a countdown; onMaxDurationReached then marks the video ready and finishWithResult
 * passes its path back. onPause tears all of this down, so each resume rebuilds it.
 */
package it.sybevel.mobile.mrtd.videorecorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import app.allavo.util.FileUtils;
import app.storage.richtext.TextColorSpan;
import app.storage.richtext.RichText;
import app.videocapture.FinishOnClickListener;
import app.videocapture.VideoRecorder;
import app.videocapture.CameraPreview;
import app.videocapture.DelayRunnable;
import app.videocapture.RecordCountdownTimer;
import app.videocapture.StopRecordingTask;
import app.videocapture.PermissionRequestListener;

import it.sybevel.mobile.mrtd.R;

import java.io.File;
import java.io.IOException;

public class VideoRecorderActivity extends Activity implements VideoRecorder.RecorderListener {
    public Button countdownButton;
    public Button innerRedButton;
    public TextView recordText;
    /**
     * Set only after the recorder has started; it keeps a second tap from starting again and tells
     * onPause whether the system stream must be unmuted.
     */
    public boolean recording = false;
    /**
     * Becomes true only in onMaxDurationReached; while false, finishWithResult sets no result and
     * onPause deletes the partial file.
     */
    public boolean videoReady = false;
    public CountDownTimer countDownTimer;
    public Context context;
    public File videoFile;
    public VideoRecorder recorder;
    public CameraPreview cameraPreview;
    public FrameLayout frame;
    public TextView balloonText;
    /**
     * Taken from the VIDEO_ELAPSING_TIME extra, default 8, and copied into countdownSeconds by
     * startCamera.
     */
    public int elapsingTime = 8;
    /**
     * Drives both timings: with 8, the countdown timer runs 8*1000+800 = 8800 ms and the recorder
     * is built with a limit of (8-2)*1000+200 = 6200 ms.
     */
    public int countdownSeconds = 8;
    public boolean permissionsGranted = false;

    /**
     * Static and given the activity explicitly; does nothing while recording is true. A new output
     * file is created in the cache directory named by the string resources on every attempt.
     */
    public static void startRecording(VideoRecorderActivity activity) {
        if (!activity.recording) {
            try {
                String cachePath = activity.context.getResources().getString(R.string.videorecorder_cache_dir);
                activity.videoFile = FileUtils.createCacheFile(activity.context,
                        activity.context.getResources().getString(R.string.videorecorder_tmp_filename),
                        activity.context.getResources().getString(R.string.videorecorder_extention),
                        cachePath);

                String message = "onClick: preparing to record file [" + activity.videoFile.getAbsolutePath() + "]";
                // When preparation fails, the recording flags stay false and StopRecordingTask
                // runs on a separate thread.
                if (activity.recorder.prepareRecorder(activity.cameraPreview, activity.videoFile)) {
                    // While recording, the red centre button is hidden and the outer button turns
                    // red; the RuntimeException branch and onPause restore both.
                    activity.innerRedButton.setVisibility(View.GONE);
                    activity.countdownButton.setBackground(activity.getResources().getDrawable(R.drawable.roundshapebtn_r30_red));

                    // Ticks every 100 ms; the extra 800 ms keeps the timer running a little past
                    // the whole-second countdown.
                    activity.countDownTimer = new RecordCountdownTimer(activity, activity.countdownSeconds * 1000 + 800, 100).start();

                    // mute the system stream while recording
                    AudioManager amanager = (AudioManager) activity.context.getSystemService(Context.AUDIO_SERVICE);
                    // Mutes the system stream; finishWithResult, onPause (when recording) and the
                    // RuntimeException branch undo it.
                    amanager.setStreamMute(AudioManager.STREAM_SYSTEM, true);

                    VideoRecorder videoRecorder = activity.recorder;
                    videoRecorder.recorder.start();
                    // Marking the VideoRecorder as recording lets onPause call stopRecording
                    // rather than releaseResources.
                    videoRecorder.recording = true;
                    ((Activity) activity.context).runOnUiThread(
                            new DelayRunnable()
                    );

                    // Reached only after start returned, so a start that throws leaves recording
                    // false and the buttons usable again.
                    activity.recording = true;
                    activity.videoReady = false;
                } else {
                    Thread stopThread = new Thread(new StopRecordingTask(activity));
                    stopThread.start();
                }
            } catch (IOException e) {
                // A failure to create or prepare the file only releases the recorder.
                activity.recorder.releaseResources();
            } catch (RuntimeException e) {
                // A RuntimeException releases the recorder and undoes the timer, mute and button
                // changes made above.
                activity.recorder.releaseResources();
                if (activity.countDownTimer != null) activity.countDownTimer.cancel();
                AudioManager amanager = (AudioManager) activity.context.getSystemService(Context.AUDIO_SERVICE);
                amanager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                activity.countdownButton.setText("");
                activity.countdownButton.setBackground(activity.getResources().getDrawable(R.drawable.roundshapebtn_r30_white));
                activity.innerRedButton.setVisibility(View.VISIBLE);

                // controllo problema provocato da DoNotDisturb
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)// Build.VERSION_CODES.M == 23
                {
                    NotificationManager manager = (NotificationManager) activity.context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // On API 23 and later, an interruption filter other than
                    // INTERRUPTION_FILTER_ALL (Do Not Disturb active) makes the failure show in a
                    // non-cancelable dialog whose button is handled by FinishOnClickListener.
                    int interruptionMode = manager.getCurrentInterruptionFilter();
                    String message = "interruptionMode" + interruptionMode;
                    if (interruptionMode != NotificationManager.INTERRUPTION_FILTER_ALL) {
                        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Dialog))
                                .setCancelable(false)
                                .setMessage(R.string.error_msg_record_video_do_not_disturb_mode)
                                .setNeutralButton(R.string.chiudi, new FinishOnClickListener(activity)).setTitle(R.string.error_title)
                                .create()
                        ;
                        alertDialog.show();
                    }
                }
            }
        }
    }

    /**
     * RecorderListener callback; it marks the clip complete before finishing, so finishWithResult
     * reports it.
     */
    @Override
    public void onMaxDurationReached() {
        // Finished - let's close the activity
        if (countdownButton != null) {
            countdownButton.setText("");
            countdownButton.setBackground(getResources().getDrawable(R.drawable.roundshapebtn_r30_white));
        }
        recording = false;
        videoReady = true;
        finishWithResult();
    }

    /**
     * Sets RESULT_OK with the absolute path in the VIDEO_FILE extra only when the clip is complete
     * and the file exists; otherwise no result is set. startCamera also calls this when no camera
     * is available.
     */
    public final void finishWithResult() {
        if (videoReady && videoFile != null && videoFile.exists()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("VIDEO_FILE", videoFile.getAbsolutePath());
            setResult(Activity.RESULT_OK, resultIntent);
        }

        try {
            // API 23 and later unmute with ADJUST_UNMUTE, older versions with
            // setStreamMute(false); any Throwable is printed so finish still runs.
            if (Build.VERSION.SDK_INT >= 23) {
                AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                amanager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                amanager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        finish();
    }

    /**
     * Re-registers the click listeners that onPause removed and resets recording, then builds a
     * new recorder with a limit derived from countdownSeconds.
     */
    public final void startCamera() {
        countdownSeconds = elapsingTime;
        innerRedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRecording(VideoRecorderActivity.this);
            }
        });
        countdownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRecording(VideoRecorderActivity.this);
            }
        });
        recording = false;

        recorder = new VideoRecorder(this, this, (countdownSeconds - 2) * 1000 + 200);
        Camera camera = recorder.camera;
        cameraPreview = camera != null ? new CameraPreview(recorder.context, camera) : null;
        // Without a camera the activity finishes at once; videoReady is false, so no result is
        // set.
        if (cameraPreview == null) {
            finishWithResult();
        } else {
            // The preview and the overlay are both added with the frame's own layout params; the
            // cast requires the frame's parent to be a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            frame.addView(cameraPreview, params);

            Camera.Size previewSize = cameraPreview.getCameraPreviewSize();
            // default preview size
            int previewWidth = 640;
            int previewHeight = 480;

            if (previewSize != null) {
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
            }

            // create the overlay
            FaceOverlayView overlay = new FaceOverlayView(this, null);

            // Width and height are swapped so the overlay works in portrait: a 640x480 preview
            // becomes a 480-wide, 640-tall image.
            overlay.setImageSize(previewHeight, previewWidth, Camera.CameraInfo.CAMERA_FACING_FRONT);

            // now add overlay to the frame layout
            ViewGroup.LayoutParams twoParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            overlay.setLayoutParams(twoParams);
            frame.addView(overlay, params);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Rich text extras take precedence over plain ones, and plain balloon text is wrapped in
        // RichText with a colour span over its full length. The camera is started in onResume or
        // the permission result, not here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videorecorder);
        recordText = (TextView) findViewById(R.id.videorecordTv);
        Intent intent = getIntent();
        elapsingTime = intent.getIntExtra("VIDEO_ELAPSING_TIME", 8);
        String text = intent.getStringExtra("VIDEO_TEXT");
        RichText richtextVideo = (RichText) intent.getSerializableExtra("VIDEO_RICH_TEXT");
        if (richtextVideo != null) {
            SpannableString spToBePrinted = richtextVideo.toSpannableString(this);
            if (spToBePrinted != null) {
                recordText.setText(spToBePrinted);
            }
        } else if (text != null) {
            recordText.setText(text);
        }
        balloonText = (TextView) findViewById(R.id.videorecordBaloonTv);

        String baloonText = intent.getStringExtra("VIDEO_BALOON_TEXT");
        RichText richTextBaloon = (RichText) intent.getSerializableExtra("VIDEO_BALOON_RICH_TEXT");
        if (richTextBaloon != null) {
            SpannableString spToBePrinted = richTextBaloon.toSpannableString(this);
            if (spToBePrinted != null) {
                balloonText.setText(spToBePrinted);
            }
        } else if (baloonText != null) {
            RichText rt = new RichText(baloonText);
            rt.addFormatter(new TextColorSpan(getResources().getColor(R.color.nero), 0, baloonText.length()));
            SpannableString spToBePrinted = rt.toSpannableString(this);
            if (spToBePrinted != null) {
                balloonText.setText(spToBePrinted);
            }
        }
        frame = (FrameLayout) findViewById(R.id.camera_preview);
        FaceOverlayView faceView = (FaceOverlayView) findViewById(R.id.faceOverlay);

        innerRedButton = (Button) findViewById(R.id.countdownInnerRedBtn);
        countdownButton = (Button) findViewById(R.id.countdownBtn);
        // startRecording and finishWithResult read this field, so it must be set before the first
        // onResume.
        context = this;

        // check for required permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

            // if permissions are not granted need to ask user
            final boolean needToAskGrantsPermission = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
            if (needToAskGrantsPermission) {
                // permission not available - need to ask for permission
                ActivityCompat.requestPermissions(this, permissions, 3);
            } else {
                // user previously rejected this request - show an explanation and ask for grant
                PermissionRequestListener listener = new PermissionRequestListener(this, permissions);

                Snackbar.make(frame, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, listener)
                        .show();
            }
        } else {
            // Both permissions are already held, so onResume will start the camera.
            permissionsGranted = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // remove click listeners
        innerRedButton.setOnClickListener(null);
        countdownButton.setOnClickListener(null);

        // releases recorder resources
        if (recorder != null) {
            if (recorder.recorder != null) {
                // An active recording is stopped and an idle recorder just released; the camera is
                // locked before it is released.
                if (recorder.recording) recorder.stopRecording();
                else recorder.releaseResources();
                recorder.recorder = null;
            }
            if (recorder.camera != null) {
                recorder.camera.lock();
                recorder.camera.release();
                recorder.camera = null;
            }
            // Nulling the recorder makes onResume call startCamera again.
            recorder = null;
        }
        if (cameraPreview != null) {
            cameraPreview = null;
        }

        if (countDownTimer != null) countDownTimer.cancel();
        // Unmuting depends on recording, which is not reset here; startCamera resets it on the
        // next resume.
        if (recording) {
            AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            amanager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
        }

        if (countdownButton != null) {
            countdownButton.setText("");
            countdownButton.setBackground(getResources().getDrawable(R.drawable.roundshapebtn_r30_white));
        }
        if (innerRedButton != null) innerRedButton.setVisibility(View.VISIBLE);
        // if video has been stopped before it has finished, delete the video file
        if (!videoReady) {
            if (videoFile != null && videoFile.exists()) {
                videoFile.delete();
                videoFile = null;
            }
        }
        // Removes the preview and overlay so startCamera can add fresh ones.
        if (frame != null) frame.removeAllViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Any other request code is passed to the superclass.
        if (requestCode != 3) {
            String message = "Got unexpected permission result: " + requestCode;
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Both results must be granted, in the requested order CAMERA then RECORD_AUDIO, and fewer
        // than two results counts as a refusal. Starting the camera here creates the recorder, so
        // the following onResume skips startCamera.
        if (grantResults.length > 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = true;
            startCamera();
            return;
        }

        String message = "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)");

        // On refusal a dialog is shown whose OK button finishes the activity.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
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
     * permissionsGranted is set in onCreate when both permissions were already held, or when the
     * user grants both. The camera is not started again if it is already running.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (permissionsGranted && recorder == null)
            startCamera();
    }
}
