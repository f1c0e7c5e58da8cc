/*
 * Blocks its thread for 1300 milliseconds; an interruption is printed and ends the wait.
 */
package app.videocapture;

/**
 * Sleeps briefly.
 */
public class DelayRunnable implements Runnable {

  @Override
  public void run() {
    try {
      Thread.sleep(1300);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
