// Stand-in for com.googlecode.tesseract.android.TessBaseAPI of tess-two (its Android native libraries do not load here).
// It hands on to the served org.bytedeco:tesseract package (Tesseract with Linux natives for x86 and Arm), with the
// members of tess-two's API that the app calls.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;

import org.bytedeco.javacpp.BytePointer;

public class TessBaseAPI {

    static {
        // Android's classes are on the host's class path, which makes JavaCPP ask for its Android
        // natives; the served package carries the Linux ones of this machine.
        if (System.getProperty("org.bytedeco.javacpp.platform") == null) {
            String arch = System.getProperty("os.arch", "");
            System.setProperty("org.bytedeco.javacpp.platform",
                    arch.equals("aarch64") || arch.equals("arm64") ? "linux-arm64" : "linux-x86_64");
        }
    }

    private org.bytedeco.tesseract.TessBaseAPI api = new org.bytedeco.tesseract.TessBaseAPI();
    private volatile boolean stopped;

    /**
     * Initializes the engine; datapath is the folder that holds "tessdata/" (tess-two's meaning).
     * Returns false when the language data cannot be loaded.
     */
    public boolean init(String datapath, String language) {
        if (datapath == null || language == null) {
            throw new IllegalArgumentException("Data path and language must not be null");
        }
        File tessdata = new File(datapath, "tessdata");
        if (!tessdata.isDirectory()) {
            throw new IllegalArgumentException("Data path must contain subfolder tessdata!");
        }
        stopped = false;
        if (api.Init(tessdata.getAbsolutePath() + File.separator, language) == 0) {
            return true;
        }
        return api.Init(datapath, language) == 0;
    }

    public boolean setVariable(String var, String value) {
        return api.SetVariable(var, value);
    }

    /** Hands the bitmap to the engine as 8-bit RGB. */
    public void setImage(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] rgb = new byte[w * h * 3];
        for (int i = 0; i < px.length; i++) {
            rgb[3 * i] = (byte) ((px[i] >> 16) & 0xff);
            rgb[3 * i + 1] = (byte) ((px[i] >> 8) & 0xff);
            rgb[3 * i + 2] = (byte) (px[i] & 0xff);
        }
        stopped = false;
        api.SetImage(rgb, w, h, 3, w * 3);
    }

    /** Recognizes the image set last; null when stop() was called. */
    public String getUTF8Text() {
        if (stopped) {
            return null;
        }
        BytePointer text = api.GetUTF8Text();
        if (text == null || text.isNull()) {
            return null;
        }
        try {
            return stopped ? null : text.getString("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return text.getString();
        } finally {
            text.deallocate();
        }
    }

    /** Asks a running recognition to give up: getUTF8Text then returns null. */
    public void stop() {
        stopped = true;
    }

    public void clear() {
        api.Clear();
    }

    public void end() {
        api.End();
    }
}
