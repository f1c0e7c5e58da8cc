// Stand-in for org.opencv.android.Utils of the OpenCV Android SDK (not served by any registry).
// Converts between android.graphics.Bitmap (ARGB_8888) and served org.opencv.core.Mat (RGBA, RGB or gray, 8 bit) in Java.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Copies the bitmap into mat as an 8-bit RGBA image of the same size. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp == null) throw new IllegalArgumentException("bmp == null");
        if (mat == null) throw new IllegalArgumentException("mat == null");
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] data = new byte[w * h * 4];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            data[4 * i] = (byte) ((c >> 16) & 0xff);
            data[4 * i + 1] = (byte) ((c >> 8) & 0xff);
            data[4 * i + 2] = (byte) (c & 0xff);
            data[4 * i + 3] = (byte) ((c >>> 24) & 0xff);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    /** Copies an 8-bit RGBA, RGB or gray mat into a bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (mat == null) throw new IllegalArgumentException("mat == null");
        if (bmp == null) throw new IllegalArgumentException("bmp == null");
        int w = mat.cols();
        int h = mat.rows();
        if (bmp.getWidth() != w || bmp.getHeight() != h) {
            throw new IllegalArgumentException("Bitmap size " + bmp.getWidth() + "x" + bmp.getHeight()
                    + " does not match Mat size " + w + "x" + h);
        }
        int ch = mat.channels();
        if (mat.depth() != CvType.CV_8U || (ch != 1 && ch != 3 && ch != 4)) {
            throw new IllegalArgumentException("Unsupported Mat type " + CvType.typeToString(mat.type()));
        }
        Mat src = mat.isContinuous() ? mat : mat.clone();
        byte[] data = new byte[w * h * ch];
        src.get(0, 0, data);
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int o = i * ch;
            int r, g, b, a = 0xff;
            if (ch == 1) {
                r = g = b = data[o] & 0xff;
            } else {
                r = data[o] & 0xff;
                g = data[o + 1] & 0xff;
                b = data[o + 2] & 0xff;
                if (ch == 4) a = data[o + 3] & 0xff;
            }
            px[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
        if (src != mat) src.release();
    }
}
