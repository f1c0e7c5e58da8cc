/*
 * Dialog listener that finishes the given recording activity for any button, ignoring the dialog
 * and the button index.
 */
package app.videocapture;

import android.content.DialogInterface;

import it.sybevel.mobile.mrtd.videorecorder.VideoRecorderActivity;

/**
 * Closes the video recording activity.
 */
public class FinishOnClickListener implements android.content.DialogInterface.OnClickListener {

  public final VideoRecorderActivity activity;

  public FinishOnClickListener(VideoRecorderActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.finish();
  }
}
