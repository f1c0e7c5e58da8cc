// Stand-in for the device's video playback under Robolectric (test sources): a shadow of android.widget.VideoView
// that decodes the file it is given (served OpenCV) to learn its length, reports an error for a file without
// frames, and plays it on the main looper's clock: after start() the completion listener is called once the
// video's length has passed. Use it with @Config(shadows = FileVideoViewShadow.class).
package app.device;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

@Implements(VideoView.class)
public class FileVideoViewShadow extends ShadowVideoView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completed = new Runnable() {
        @Override
        public void run() {
            FileVideoViewShadow.super.stopPlayback();
            MediaPlayer.OnCompletionListener listener = getOnCompletionListener();
            if (listener != null) {
                listener.onCompletion(null);
            }
        }
    };
    private int played;

    @Implementation
    @Override
    protected void setVideoPath(String path) {
        super.setVideoPath(path);
        setDuration(FileCamera.videoDurationMs(path));
        if (getDuration() < 0 && getOnErrorListener() != null) {
            getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        }
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        if (getDuration() > 0) {
            played++;
            handler.removeCallbacks(completed);
            handler.postDelayed(completed, Math.max(0, getDuration() - getCurrentPosition()));
        }
    }

    @Implementation
    @Override
    protected void stopPlayback() {
        handler.removeCallbacks(completed);
        super.stopPlayback();
    }

    /** How many times playback of a decodable video was started. */
    public int timesPlayed() {
        return played;
    }
}
