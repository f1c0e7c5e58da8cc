/*
 * Writes the whole seconds left, truncated, onto the activity's countdown button at each tick, and
 * sets it to "0" when done. Ticks at or above the activity's countdownSeconds leave the text as
 * is. E.g. with 5 configured, 4999 ms left shows "4", and 5000 ms changes nothing.
 */
package app.videocapture;

import android.os.CountDownTimer;
import android.widget.Button;

import it.sybevel.mobile.mrtd.videorecorder.VideoRecorderActivity;

/**
 * Video recording countdown timer - updates the button with the seconds left.
 */
public class RecordCountdownTimer extends CountDownTimer {

  public final VideoRecorderActivity activity;

  public RecordCountdownTimer(final VideoRecorderActivity activity,
      final long millisInFuture,
      final long countDownInterval) {
    super(millisInFuture, countDownInterval);
    this.activity = activity;
  }


  public void onFinish() {
    activity.countdownButton.setText("0");
    cancel();
  }


  public void onTick(final long millisUntilFinished) {
    Button countdownButton = activity.countdownButton;
    if (countdownButton != null) {
      int countdownNumber = (int) (millisUntilFinished / 1000L);

      if (countdownNumber > 0 && countdownNumber < activity.countdownSeconds) {
        countdownButton.setText("" + countdownNumber);
      } else if (countdownNumber <= 0) {
        activity.countdownButton.setText("0");
      }
    }
  }
}
