// Stand-in for the face detection module of the Google Play services app (host service): under Robolectric the
// module is not installed, so this shadow of the real com.google.android.gms.vision.face.FaceDetector hands each
// frame on to the served OpenCV (org.openpnp:opencv) and its frontal-face cascade, as Debian's opencv-data package
// installs it (setting "face.cascade" names another file). Without the cascade the detector reports itself not
// operational and finds no face, as the real one does while its module is missing. Like the real detector it turns
// the frame upright by its rotation first and returns the faces in upright coordinates.
// Use it with @Config(shadows = ShadowFaceDetector.class).
package host.playservices;

import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.objdetect.CascadeClassifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.ByteBuffer;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    public static final String SETTING = "face.cascade";
    public static final String DEBIAN_CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";

    private CascadeClassifier cascade;
    private boolean loaded;

    private synchronized CascadeClassifier cascade() {
        if (!loaded) {
            loaded = true;
            String path = System.getProperty(SETTING, DEBIAN_CASCADE);
            if (new File(path).isFile() && OpenCVLoader.initDebug()) {
                CascadeClassifier c = new CascadeClassifier(path);
                cascade = c.empty() ? null : c;
            }
        }
        return cascade;
    }

    @Implementation
    protected boolean isOperational() {
        return cascade() != null;
    }

    @Implementation
    protected SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        CascadeClassifier classifier = cascade();
        ByteBuffer data = frame.getGrayscaleImageData();
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        if (classifier == null || data == null || width <= 0 || height <= 0) {
            return faces;
        }
        byte[] gray = new byte[width * height];
        ByteBuffer copy = data.duplicate();
        copy.rewind();
        copy.get(gray, 0, Math.min(gray.length, copy.remaining()));
        Mat mat = new Mat(height, width, CvType.CV_8UC1);
        mat.put(0, 0, gray);
        Mat upright = new Mat();
        switch (frame.getMetadata().getRotation()) {
            case Frame.ROTATION_90:
                Core.rotate(mat, upright, Core.ROTATE_90_CLOCKWISE);
                break;
            case Frame.ROTATION_180:
                Core.rotate(mat, upright, Core.ROTATE_180);
                break;
            case Frame.ROTATION_270:
                Core.rotate(mat, upright, Core.ROTATE_90_COUNTERCLOCKWISE);
                break;
            default:
                mat.copyTo(upright);
        }
        MatOfRect found = new MatOfRect();
        int min = Math.max(24, Math.min(upright.width(), upright.height()) / 8);
        classifier.detectMultiScale(upright, found, 1.1, 3, 0, new Size(min, min), new Size());
        Rect[] rects = found.toArray();
        for (int i = 0; i < rects.length; i++) {
            Rect r = rects[i];
            // the constructor takes the center; getPosition() gives the top left corner
            faces.append(i, new Face(i, new PointF(r.x + r.width / 2f, r.y + r.height / 2f), r.width, r.height, 0f, 0f, 0f,
                    new com.google.android.gms.vision.face.Landmark[0], new com.google.android.gms.vision.face.Contour[0],
                    Face.UNCOMPUTED_PROBABILITY, Face.UNCOMPUTED_PROBABILITY, Face.UNCOMPUTED_PROBABILITY, 0f));
        }
        mat.release();
        upright.release();
        found.release();
        return faces;
    }

    @Implementation
    protected void release() {
    }
}
