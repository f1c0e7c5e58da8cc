package app.videocapture;

import it.sybevel.mobile.mrtd.videorecorder.VideoRecorderActivity;

/**
 * Releases the recorder resources and then lets the activity finish with its result.
 */
public class StopRecordingTask implements Runnable {

  public final VideoRecorderActivity activity;

  public StopRecordingTask(VideoRecorderActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    // Release comes first so the recorder and camera are freed before the activity finishes.
    activity.recorder.releaseResources();
    activity.finishWithResult();
  }
}
