// Stand-in for the device camera under Robolectric (test sources): a shadow of android.hardware.Camera whose preview
// frames (NV21, at the preview size the app set) and still pictures (JPEG, handed over later on the main looper) come
// from an image file that the run supplies through the setting "camera.image" (a system property holding the path of a JPEG or PNG file).
// Without the setting the camera behaves as Robolectric's ShadowCamera: it opens but delivers no frame.
// Use it with @Config(shadows = FileCameraShadow.class) and FileCamera.install() (see FileCamera).
package app.device;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;

@Implements(Camera.class)
public class FileCameraShadow extends ShadowCamera {

    @RealObject
    private Camera camera;

    private Thread feeder;
    private volatile boolean feeding;

    /** The parameters of a camera that also records video, at its preview sizes. */
    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("video-size-values") == null) {
            parameters.set("video-size-values", parameters.get("preview-size-values"));
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        startFeeding();
    }

    @Implementation
    @Override
    protected void stopPreview() {
        stopFeeding();
        super.stopPreview();
    }

    @Implementation
    @Override
    protected void release() {
        stopFeeding();
        super.release();
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    /** The form Play services' CameraSource calls; the postview picture is not available (null data). */
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        stopFeeding();
        final byte[] data = FileCamera.jpegFrame();
        // as on a device, the callbacks come later, on the main thread's looper
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, camera);
                }
                if (postview != null) {
                    postview.onPictureTaken(null, camera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, camera);
                }
            }
        });
    }

    private synchronized void startFeeding() {
        if (feeding || FileCamera.imagePath() == null) {
            return;
        }
        feeding = true;
        feeder = new Thread(new Runnable() {
            @Override
            public void run() {
                while (feeding) {
                    try {
                        Camera.Size size = camera.getParameters().getPreviewSize();
                        byte[] frame = FileCamera.nv21Frame(size.width, size.height);
                        if (frame != null) {
                            deliver(frame);
                        }
                        Thread.sleep(FileCamera.FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    } catch (RuntimeException e) {
                        // camera released meanwhile
                        return;
                    }
                }
            }
        }, "file-camera");
        feeder.setDaemon(true);
        feeder.start();
    }

    /** Copies the frame into the last buffer the app queued (as a real camera does) and calls the app back. */
    private void deliver(byte[] frame) {
        byte[] target = frame;
        List<byte[]> buffers = getAddedCallbackBuffers();
        for (int i = buffers.size() - 1; i >= 0; i--) {
            byte[] b = buffers.get(i);
            if (b != null && b.length >= frame.length) {
                System.arraycopy(frame, 0, b, 0, frame.length);
                target = b;
                break;
            }
        }
        if (feeding && isPreviewing()) {
            invokePreviewCallback(target);
        }
    }

    private synchronized void stopFeeding() {
        feeding = false;
        if (feeder != null && feeder != Thread.currentThread()) {
            feeder.interrupt();
            try {
                feeder.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        feeder = null;
    }
}
