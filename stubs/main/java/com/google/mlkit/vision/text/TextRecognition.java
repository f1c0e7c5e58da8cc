// Stand-in for com.google.mlkit.vision.text.TextRecognition of Google ML Kit (not served by the registries here;
// its on-device model ships with Google Play services). The recognizer hands on to the Tesseract stand-in
// (com.googlecode.tesseract.android.TessBaseAPI over the served org.bytedeco:tesseract). The language data are
// found through the setting "mlkit.text.tessdata" (a system property naming the folder that holds tessdata/) and
// "mlkit.text.language" (default "eng"); without them every process() task fails and no text is reported.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognition {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static TextRecognizer getClient() {
        return new TesseractTextRecognizer();
    }

    static class TesseractTextRecognizer implements TextRecognizer {
        private TessBaseAPI api;
        private boolean closed;

        @Override
        public Task<Text> process(final InputImage image) {
            return Tasks.call(EXECUTOR, new Callable<Text>() {
                @Override
                public Text call() throws Exception {
                    synchronized (TesseractTextRecognizer.this) {
                        if (closed) throw new IllegalStateException("This detector is already closed!");
                        if (api == null) {
                            String dataPath = System.getProperty("mlkit.text.tessdata");
                            if (dataPath == null) throw new IOException("Text recognition model not available");
                            TessBaseAPI engine = new TessBaseAPI();
                            if (!engine.init(dataPath, System.getProperty("mlkit.text.language", "eng"))) {
                                throw new IOException("Text recognition model not available");
                            }
                            api = engine;
                        }
                        Bitmap bmp = image.getBitmapInternal();
                        if (image.getRotationDegrees() != 0) {
                            Matrix m = new Matrix();
                            m.postRotate(image.getRotationDegrees());
                            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                        }
                        api.setImage(bmp);
                        return Text.fromPlainText(api.getUTF8Text());
                    }
                }
            });
        }

        @Override
        public synchronized void close() {
            closed = true;
            if (api != null) {
                api.end();
                api = null;
            }
        }
    }
}
