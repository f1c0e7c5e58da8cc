// Stand-in for the device's media recorder under Robolectric (test sources): a shadow of android.media.MediaRecorder
// that records what the camera sees, i.e. frames of the image the run supplies (see FileCamera), into the output
// file, at the video size the app set and 10 frames a second (Motion JPEG through the served OpenCV). Like the
// device it reports MEDIA_RECORDER_INFO_MAX_DURATION_REACHED on the main looper once the maximum duration has
// passed (a test moves the looper's clock on), and stop() ends the file at the time reached.
// Use it with @Config(shadows = {FileCameraShadow.class, FileMediaRecorderShadow.class}).
package app.device;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;

@Implements(MediaRecorder.class)
public class FileMediaRecorderShadow extends ShadowMediaRecorder {

    static final double FPS = 10;

    @RealObject
    private MediaRecorder recorder;

    private long startedAt = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable maxDurationReached = new Runnable() {
        @Override
        public void run() {
            if (startedAt < 0) {
                return;
            }
            writeFile(getMaxDuration());
            MediaRecorder.OnInfoListener listener = getInfoListener();
            if (listener != null) {
                listener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
            }
        }
    };

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
        if (getMaxDuration() > 0) {
            handler.postDelayed(maxDurationReached, getMaxDuration());
        }
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        handler.removeCallbacks(maxDurationReached);
        if (startedAt >= 0) {
            writeFile(SystemClock.uptimeMillis() - startedAt);
        }
    }

    @Implementation
    @Override
    protected void release() {
        handler.removeCallbacks(maxDurationReached);
        startedAt = -1;
        super.release();
    }

    /** Writes the frames of the time recorded; the recorder then stops taking frames. */
    private void writeFile(long durationMs) {
        startedAt = -1;
        int frames = (int) Math.max(1, Math.round(durationMs * FPS / 1000));
        try {
            if (!FileCamera.writeVideo(getOutputPath(), getVideoWidth(), getVideoHeight(), frames, FPS)) {
                throw new IllegalStateException("no frames to record (setting " + FileCamera.SETTING + ")");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
