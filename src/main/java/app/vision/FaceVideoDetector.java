package app.vision;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;
import android.util.SparseArray;

import app.allavo.util.ImageException;
import app.allavo.util.ImageUtils;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Face detector wrapper that, while recording, saves every frame as a JPEG file.
 *
 */
public class FaceVideoDetector extends Detector<Face> {
    /**
     * The wrapped detector does all the detection. This class only adds saving frames while
     * recording.
     */
    public Detector<Face> delegate;

    public volatile boolean recording = false;
    
    public int frameCount = 0;
    public String outputDir;
    public String filePrefix;

    /**
     * Constructor.
     * @param delegate the wrapped face detector
     * @param internalStoragePath the folder where the frames are saved
     * @param personID the prefix of the saved frame file names
     */
    public FaceVideoDetector(Detector<Face> delegate, String internalStoragePath, String personID) {
        this.delegate = delegate;
        this.recording = false;
        this.outputDir = internalStoragePath;
        this.filePrefix = personID;
    }

    /**
     * Start or stop saving the frames.
     * @param start true to save the frames
     */
    public void setRecordingStarted(boolean start) {
        String message = "setRecordingStarted: [[["+start+"]]]";
        
        this.recording = start;
    }

    /**
     * Detection method.
     * @param frame
     * @return A sparse array
     */
    @Override
    public SparseArray<Face> detect(Frame frame) {
        // Detection runs first, and its result is returned unchanged whether or not saving
        // succeeds.
        SparseArray<Face> faces = this.delegate.detect(frame);

        if (recording) {
            // Saving the frame to file
            int count;
            synchronized (this) {
                count = ++frameCount;
            }
            if (count % 1 == 0) {
                // The grayscale buffer is handed to YuvImage as NV21 with the frame's width and
                // height.
                int w = frame.getMetadata().getWidth();
                int h = frame.getMetadata().getHeight();
                int rot = frame.getMetadata().getRotation();
                YuvImage yuvimage = new YuvImage(
                        frame.getGrayscaleImageData().array(),
                        ImageFormat.NV21,
                        w,
                        h,
                        null);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The frame is encoded at quality 100 and decoded to a Bitmap, then saved again at
                // quality 50.
                yuvimage.compressToJpeg(new Rect(0, 0, w, h), 100, baos);
                byte[] jdata = baos.toByteArray();
                Bitmap bmp = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);

                try {
                    // The file name is the prefix followed by the counter. Example: prefix "p" on
                    // frame 3 gives "p3.jpg". The counter keeps running across stop and start and
                    // is reset only by release.
                    ImageUtils.saveBitmapAsJpeg(bmp, this.outputDir, this.filePrefix + count + ".jpg", 50);
                }
                catch (IOException exc) {
                    Log.e("FaceVideoDetector", "Saving frame " + count + " failed", exc);
                }
                catch (ImageException exc) {
                    Log.e("FaceVideoDetector", "Saving frame " + count + " failed", exc);
                }
            }
        }
                    
        return faces;
    }

    /**
     * Check operational.
     * @return whether the wrapped detector is operational
     */
    @Override
    public boolean isOperational() {
        return this.delegate.isOperational();
    }

    /**
     * Release method.
     */
    @Override
    public synchronized void release() {
        this.delegate.release();
        // After release, the next recording restarts numbering at 1.
        this.frameCount = 0;
        this.recording = false;
    }

    /**
     * Set focus method.
     * @param focusId
     * @return the result of the wrapped detector
     */
    @Override
    public boolean setFocus(int focusId) {
        return this.delegate.setFocus(focusId);
    }
}
