/*
 * Wraps another face detector and pads narrow or short grayscale frames with zero bytes before
 * handing them on. detect picks at most one padding case from the frame size. It then builds a new
 * frame with the original rows copied into the top-left of a larger zeroed buffer, keeping id,
 * rotation and timestamp so results still line up with the source frame. The other detector
 * methods pass straight through to the delegate.
 */
package app.face.detect;

import android.graphics.ImageFormat;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PaddedFaceDetector extends Detector<Face> {
    public Detector<Face> mDelegate;

    public PaddedFaceDetector(Detector<Face> delegate) {
        mDelegate = delegate;
    }

    /**
     * Each of the height rows keeps its width bytes at the start of a paddedWidth-byte row, and
     * the extra columns on the right stay zero; one byte per pixel is read and written.
     */
    public final Frame padFrame(Frame frame, int paddedWidth) {
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        String message = "Padded image from: " + width + "x" + height + " to " + paddedWidth + "x" + height;
        ByteBuffer byteBuffer = frame.getGrayscaleImageData();
        int byteOffset = byteBuffer.arrayOffset();
        byte[] byteArray = byteBuffer.array();
        ByteBuffer overlayBuffer = ByteBuffer.allocateDirect(paddedWidth * height);
        int overlayOffset = overlayBuffer.arrayOffset();
        byte[] byteArrayPadded = overlayBuffer.array();
        Arrays.fill(byteArrayPadded, (byte)0);
        for (int y =  0; y < height; y++) {
            int inputPos = byteOffset + y * width;
            int outputPos = overlayOffset + y * paddedWidth;
            System.arraycopy(byteArray, inputPos, byteArrayPadded, outputPos, width);
        }
        return new Frame.Builder()
                .setImageData(overlayBuffer, paddedWidth, height, ImageFormat.NV21)
                .setId(metadata.getId())
                .setRotation(metadata.getRotation())
                .setTimestampMillis(metadata.getTimestampMillis())
                .build();
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        // The same 147 floor applies to whichever side is short. For a long side above 1280, the
        // code divides by 640 to get a factor: height 1920 and width 400 give factor 3 and a
        // scaled width of 133, below 147, so the width is padded to ceil(147*3) = 441.
        int minWidth = 147;
        int maxDimension = 640;
        if (height > 1280) {
            double scaleFactor = height / (double)maxDimension;
            double scaledMinWidth = Math.floor(width / scaleFactor);
            if (scaledMinWidth < minWidth) {
                int paddedWidth = (int)Math.ceil(minWidth * scaleFactor);
                frame = padFrame(frame, paddedWidth);
            }
        }else if (width > 1280) {
            double scaleFactor = width / (double)maxDimension;
            double scaledMinHeight = Math.floor(height / scaleFactor);
            if (scaledMinHeight < minWidth) {
                int paddedHeight = (int)Math.ceil(minWidth * scaleFactor);
                frame = getFrame(frame, width, height, paddedHeight);
            }

        } else if (width < minWidth) {
            // Smaller frames only have their width checked, directly against 147.
            frame = padFrame(frame, minWidth);
        }

        return mDelegate.detect(frame);


    }

    /**
     * The width and height arguments are overwritten from the metadata, and rows are copied at the
     * unchanged stride, so the added rows at the bottom stay zero.
     */
    private Frame getFrame(Frame frame, int width, int height, int paddedHeight) {
        Frame tempFrame = frame;
        Frame.Metadata metadata = tempFrame.getMetadata();
        width = metadata.getWidth();
        height = metadata.getHeight();
        String message = "Padded image from: " + width + "x" + height + " to " + width + "x" + paddedHeight;
        ByteBuffer byteBuffer = tempFrame.getGrayscaleImageData();
        int byteOffset = byteBuffer.arrayOffset();
        byte[] byteArray = byteBuffer.array();
        ByteBuffer overlayBuffer = ByteBuffer.allocateDirect(width * paddedHeight);
        int overlayOffset = overlayBuffer.arrayOffset();
        byte[] byteArrayPadded = overlayBuffer.array();
        Arrays.fill(byteArrayPadded, (byte)0);
        for (int y = 0; y < height; y++) {
            int inputPos = byteOffset + y * width;
            int outputPos = overlayOffset + y * width;
            System.arraycopy(byteArray, inputPos, byteArrayPadded, outputPos, width);
        }
        return new Frame.Builder()
                .setImageData(overlayBuffer, width, paddedHeight, ImageFormat.NV21)
                .setId(metadata.getId())
                .setRotation(metadata.getRotation())
                .setTimestampMillis(metadata.getTimestampMillis())
                .build();
    }

    @Override
    public boolean isOperational() {
        return mDelegate.isOperational();
    }

    @Override
    public boolean setFocus(int id) {
        return mDelegate.setFocus(id);
    }

    @Override
    public void release() {
        mDelegate.release();
    }
}
