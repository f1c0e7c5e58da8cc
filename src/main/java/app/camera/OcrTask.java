/*
 * Runs one OCR attempt off the UI thread. It takes a map holding the full scaled frame under
 * matrice and the reticle crop under roiMat, and reads the crop with the shared Tesseract engine
 * from AppUtils. The text is kept only if MrzParser reports the composite, birth date, expiry date
 * and document number checks as valid. The result, or an empty string, goes to the listener in
 * onPostExecute together with a bitmap of the full frame; a cancelled task instead stops the
 * engine.
 */
package app.camera;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.util.AppUtils;

import com.googlecode.tesseract.android.TessBaseAPI;

import app.net.MrzParser;
import app.net.MrzResult;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class OcrTask extends AsyncTask {
    public WeakReference<OcrResultListener> listenerRef;
    public Bitmap bitmap;
    /**
     * Static, so it holds the latest raw OCR output of whichever task ran last.
     */
    public static String lastText;

    public OcrTask(OcrResultListener listener){
        listenerRef = new WeakReference<OcrResultListener>(listener);
    }

    @Override
    public Object doInBackground(Object[] objects) {
        Map<String, Mat>[] maps = (Map<String, Mat>[]) objects;
        try {
            if (maps.length > 0) {
                Map<String, Mat> mat = maps[0];
                Mat matrice = mat.get("matrice");
                Mat roiMat = mat.get("roiMat");

                // The full frame becomes the bitmap sent with the result. Both Mats are released
                // after reading, so the caller must hand over clones.
                bitmap = Bitmap.createBitmap(matrice.width(), matrice.height(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(matrice, bitmap);
                String text = recognize(roiMat);
                String str = "text detected: " + text;
                matrice.release();
                roiMat.release();

                MrzResult values = MrzParser.parse(text);
                // Text that fails any of the four checks is reported as an empty string, which the
                // listener treats as no read.
                if (values != null && values.compositeValid && values.birthDateValid && values.expiryDateValid && values.documentNumberValid) {
                    return text;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        try {
            // The engine is shared, so stopping it here halts whatever recognition is in progress.
            TessBaseAPI ocr = AppUtils.ocrEngine;
            if (ocr != null)
                ocr.stop();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPostExecute(Object o) {
        String result = (String) o;
        if(listenerRef.get()!=null){
            listenerRef.get().onTextRecognized(result, bitmap);
        }
    }

    public String recognize(Mat m){
        try {
            Bitmap bmp = Bitmap.createBitmap(m.width(), m.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(m, bmp);
            TessBaseAPI ocr = AppUtils.ocrEngine;
            ocr.setImage(bmp);
            lastText = ocr.getUTF8Text();
            if(lastText!=null) {
                lastText = lastText.trim();
                String str = "+++++++++++++++ recognized text: "+ lastText;
                return lastText;
            }
        }catch (Exception e){
            e.printStackTrace();
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a failed
            // read produces no result callback.
            cancel(true);
        }
        return "";
    }

    public interface OcrResultListener{
        void onTextRecognized(String text, Bitmap img);
        void onBitmapReady(Bitmap img);
    }
}
