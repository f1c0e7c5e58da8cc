/*
 * Owns the front camera and a MediaRecorder for short clips. The constructor opens the first
 * front-facing camera, picks a preview size near 640x480 and a video size near 320x240, and
 * applies the rotation. prepareRecorder then unlocks the camera, hands it to a new recorder
 * writing MPEG-4 into a file, and prepares it. Recording ends through stopRecording or, after
 * maxDuration milliseconds, through onInfo, which also notifies the RecorderListener. Both paths
 * release the recorder and relock the camera. Caught failures are passed to NetworkController as
 * an ApiConfig carrying a resource error message.
 */
package app.videocapture;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Surface;

import app.net.ApiConfig;
import app.net.NetworkController;
import it.sybevel.mobile.mrtd.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Sets up video recording camera.
 */
public class VideoRecorder implements MediaRecorder.OnInfoListener {

  public boolean recording = false;
  public MediaRecorder recorder;
  public Context context;
  public Camera camera;
  public Camera.Size videoSize;
  public Camera.Size previewSize;
  /**
   * Index of the opened camera, read by getCameraRotation; stays 0 when no front camera was
   * opened.
   */
  public int cameraId;
  /**
   * Notified when the maximum recording duration is reached.
   */
  public RecorderListener countdown;
  public int defaultMaxDuration = 6200;
  /**
   * Milliseconds handed to setMaxDuration; the constructor replaces this 6200 default with its
   * argument.
   */
  public int maxDuration = defaultMaxDuration;


  public VideoRecorder(Context context,
      RecorderListener countdown,
      int maxDuration) {
    this.maxDuration = maxDuration;
    this.context = context;
    this.countdown = countdown;

    try {
      // Without a camera feature nothing is opened, camera stays null, and prepareRecorder later
      // returns false.
      if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
        camera = openCamera();

        if (camera != null) {
          Camera.Parameters cameraParameters = camera.getParameters();
          previewSize = chooseSize(640, 480, cameraParameters.getSupportedPreviewSizes());
          videoSize = chooseSize(320, 240, cameraParameters.getSupportedVideoSizes());

          if (previewSize != null && videoSize != null) {
            cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
            // The same rotation goes to image metadata via setRotation and to the on-screen
            // preview via setDisplayOrientation.
            cameraParameters.setRotation(getCameraRotation());
            cameraParameters.setRecordingHint(true);
            camera.setParameters(cameraParameters);
            camera.setDisplayOrientation(getCameraRotation());

          } else {
            String error = "init: error while looking for previewSize[" + previewSize
                + "] and videoSize[" + videoSize + "]";

            NetworkController.getInstance().applyConfig(
                new ApiConfig(1,
                    context.getResources().getString(R.string.error_msg_camera_init),
                    true));
          }
        }
      }
    } catch (Exception e) {
      NetworkController.getInstance().applyConfig(
          new ApiConfig(1,
              context.getResources().getString(R.string.error_msg_camera_init),
              true));
    }
  }


  public void releaseResources() {
    if (recorder != null) {
      recorder.release();
    }

    if (camera != null) {
      // lock takes the camera back from the recorder after prepareRecorder unlocked it.
      camera.lock();
    }
  }


  public void stopRecording() {
    // MediaRecorder.stop throws unless recording was started, so this needs a prepared and started
    // recorder.
    recorder.stop();
    releaseResources();
    recording = false;
  }


  /**
   * Opens the first front-facing camera.
   */
  public final Camera openCamera() {
    int numberOfCameras = Camera.getNumberOfCameras();
    Camera c = null;

    try {
      Camera.CameraInfo info = new Camera.CameraInfo();
      if (numberOfCameras > 0) {

        // Takes the first front-facing camera by index; back cameras are never opened, and c stays
        // null if none faces front.
        for (int i = 0; i < numberOfCameras; i++) {
          Camera.getCameraInfo(i, info);
          if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            c = Camera.open(i);
            cameraId = i;
            break;
          }
        }

        if (c == null) {
          NetworkController.getInstance().applyConfig(
              new ApiConfig(1,
                  context.getResources().getString(R.string.error_msg_camera_access),
                  true));
        }
      } else {
        NetworkController.getInstance().applyConfig(
            new ApiConfig(1,
                context.getResources().getString(R.string.error_msg_camera_access),
                true));
      }

    } catch (Exception e) {
      NetworkController.getInstance().applyConfig(
          new ApiConfig(1,
              context.getResources().getString(R.string.error_msg_camera_init),
              true));
    }

    return c;
  }


  /**
   * Determine clockwise degrees to display camera preview.
   */
  public final int getCameraRotation() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    // The context must be an Activity here, or the cast throws.
    int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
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
    }

    // E.g. a front camera with orientation 270 on an unrotated display gives (360 - 270) % 360 =
    // 90; a back camera with orientation 90 at ROTATION_90 gives (90 - 90 + 360) % 360 = 0.
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      return (360 - ((info.orientation + degrees) % 360)) % 360; // compensate the mirror
    }

    return (info.orientation - degrees + 360) % 360;
  }


  @Override
  public void onInfo(MediaRecorder mr, int what, int extra) {
    // Fires once the maxDuration limit is hit; it does the same stop and release as stopRecording,
    // then tells the listener.
    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
      recorder.stop();
      releaseResources();
      recording = false;
      countdown.onMaxDurationReached();
    }
  }


  /**
   * Look through the supported sizes. Chooses the preferred size if it is supported, else the one
   * closest in height with an aspect ratio within 0.1 of the preferred one, else the one closest in height.
   */
  public final Camera.Size chooseSize(int w, int h, List<Camera.Size> supportedSizes) {
    Camera.Size result = null;
    if (supportedSizes != null && !supportedSizes.isEmpty()) {
      // Size is an inner class of Camera, so camera must already be open; contains matches on
      // width and height.
      Camera.Size preferredSize = camera.new Size(w, h);
      double preferredAspectRatio = preferredSize.width / (double) preferredSize.height;
      if (supportedSizes.contains(preferredSize)) {
        return preferredSize;
      }
      double closestHeightDiff = Double.MAX_VALUE;

      for (Camera.Size size : supportedSizes) {
        double currentAspectRatio = size.width / (double) size.height;
        // E.g. wanting 320x240 (ratio 1.33) from 1280x720, 352x288 and 176x144: every ratio is off
        // by more than 0.1, so the fallback picks 352x288, whose height differs by 48. Strict
        // comparisons keep the first of equal candidates.
        if (Math.abs(currentAspectRatio - preferredAspectRatio) <= 0.1) {
          if (Math.abs(size.height - preferredSize.height) < closestHeightDiff) {
            closestHeightDiff = Math.abs(size.height - preferredSize.height);
            result = size;
          }
        }
      }
      // No good match found - still want same sized preview at least.
      if (result == null) {
        closestHeightDiff = Double.MAX_VALUE;
        for (Camera.Size size : supportedSizes) {
          if (Math.abs(size.height - preferredSize.height) < closestHeightDiff) {
            closestHeightDiff = Math.abs(size.height - preferredSize.height);
            result = size;
          }
        }
      }
    }
    // Null only for a null or empty list.
    return result;
  }


  /**
   * Prepare the recorder for recording into the given file.
   */
  public boolean prepareRecorder(CameraPreview preview, File tempFile) {
    if (camera == null || videoSize == null) {
      return false;
    }

    this.recorder = new MediaRecorder();
    recorder.setMaxDuration(maxDuration);
    recorder.setOnInfoListener(this);

    // The camera must be unlocked before the recorder can take it; releaseResources locks it
    // again.
    camera.unlock();
    recorder.setCamera(camera);
    // MediaRecorder needs its sources set before the output format, and encoders and sizes after
    // it, so this order must stay.
    recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
    recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
    // Turns the display rotation into the playback hint, e.g. 90 becomes 270 and 0 stays 0.
    recorder.setOrientationHint((360 - getCameraRotation()) % 360);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    recorder.setVideoSize(videoSize.width, videoSize.height);
    recorder.setVideoEncodingBitRate(1500000);
    recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

    try {
      recorder.setOutputFile(tempFile.getAbsolutePath());
      recorder.setPreviewDisplay(preview.getHolder().getSurface());
      recorder.prepare();
      return true;
    } catch (IllegalStateException e) {
      String message = "IllegalStateException preparing MediaRecorder: " + e.getMessage();
      NetworkController.getInstance().applyConfig(
          new ApiConfig(1,
              context.getResources().getString(R.string.error_msg_camera_init),
              true));
      // On failure the recorder is released and the camera relocked before returning false.
      releaseResources();
      return false;
    } catch (IOException e) {
      String message = "IOException preparing MediaRecorder: " + e.getMessage();
      NetworkController.getInstance().applyConfig(
          new ApiConfig(1,
              context.getResources().getString(R.string.error_msg_camera_init),
              true));
      releaseResources();
      return false;
    }
  }


  /**
   * Told by onInfo, after resources are released, that recording stopped at the time limit.
   */
  public interface RecorderListener {

    public void onMaxDurationReached();

  }

}
