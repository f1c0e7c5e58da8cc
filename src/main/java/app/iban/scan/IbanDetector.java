/*
 * Reads an IBAN from live camera frames. onCameraFrame resizes each frame against the display
 * size, draws a guide rectangle, crops that rectangle and hands it to an ML Kit text recognizer.
 * Each asynchronous result goes to a new TextSuccessListener, which builds a candidate from the
 * recognized elements, normalizes it, matches it against per-country IBAN patterns and, for IT
 * codes, checks the CIN letter with isValidCin. Success or a CIN error is reported through the
 * IbanScanFragment held as listener, which releases this detector. adjustOrientation must run
 * before recognition works, since it re-enables the view, clears scanSucceeded and sets info.
 */
package app.iban.scan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;

import app.allavo.util.DisplayUtils;
import app.allavo.util.ImageUtils;

import it.sybevel.mobile.mrtd.camera.CameraBridgeView;
import it.sybevel.mobile.mrtd.camera.CameraCustomView;
import it.sybevel.mobile.mrtd.camera.CameraFrameSource;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Registers itself as the camera view's listener. Its fields are shared by the frame callback, the
 * recognizer callbacks and the fragment, which reads listenerRef and calls release.
 */
public class IbanDetector implements CameraBridgeView.CameraViewListener {
    public WeakReference<DetectorListener> listenerRef;
    public WeakReference<Activity> activityRef;
    public CameraCustomView cameraView;
    /**
     * Holds the latest camera frame's RGBA Mat. onCameraViewStarted allocates one and
     * onCameraViewStopped releases whatever it holds at that point.
     */
    public Mat frame;
    /**
     * Null until adjustOrientation sets it. onCameraFrame passes its orientation to ML Kit as the
     * image rotation.
     */
    public Camera.CameraInfo info;
    /**
     * While positive, each frame draws the guide in green and decrements it by one. At zero the
     * default color is used.
     */
    public int highlightFrames;
    public Rect roi;
    /**
     * Created lazily on the first frame, and closed and nulled by release, so a frame arriving
     * after release creates a new client.
     */
    public TextRecognizer detector;
    /**
     * Shared by all listener instances. Once one result succeeds, results still in flight return
     * at once. adjustOrientation clears it.
     */
    private boolean scanSucceeded;

    /**
     * Starts as "IT" and is cut back to those two characters by collectIban and at the end of each
     * result.
     */
    public StringBuilder ibanSB;
    /**
     * Collects the text of elements that do not start with IT, across the lines of one text block.
     * It is cleared after each block and after each result.
     */
    public StringBuilder parzialeSB;

    static {
        // Loads OpenCV's native code once, when the class is initialized, before any instance
        // builds a Mat.
        OpenCVLoader.initDebug();
    }

    /**
     * The activity and listener are held weakly, so either may be gone later, which is why callers
     * check get() for null. The last step makes the camera view deliver start, frame and stop
     * callbacks here.
     */
    public IbanDetector(Activity activity, CameraCustomView camera, DetectorListener detectorListener) throws Exception {
        this.activityRef = new WeakReference<>(activity);
        this.cameraView = camera;
        this.listenerRef = new WeakReference<>(detectorListener);
        ibanSB = new StringBuilder("IT");
        parzialeSB = new StringBuilder();
        this.cameraView.setCvCameraViewListener(this);
    }

    /*
     * Questo evento viene scatenato dall'acquisizione di un frame dalla camera, permette di operare
     * qualsiasi manipolazione sull'immagine prima di restituirla all'utente.
     */
    @Override
    public Mat onCameraFrame(CameraBridgeView.CameraFrame cameraFrame) {
        CameraFrameSource.CameraFrameData cameraFrameData;
        cameraFrameData = (CameraFrameSource.CameraFrameData) cameraFrame;
        // frame now refers to the camera's RGBA Mat for this frame. The work below uses the
        // separate resized Mat.
        frame = cameraFrameData.rgba();
        Point rotatedDimensions = DisplayUtils.getDisplaySize(activityRef.get());
        String stampa = ">>>>>>>>>>>>>> DISPLAY Size WIDTH = " + rotatedDimensions.x + "X HEIGTH=" + rotatedDimensions.y;

        stampa = ">>>>>>>>>>>>>> mRGBA Size WIDTH = " + frame.width() + "X HEIGTH=" + frame.height();
        Mat mResizedRGBA = new Mat();
        // The display width and height are the resize targets, so the guide fractions below are
        // fractions of the displayed image.
        ImageUtils.resizeInto(frame, mResizedRGBA, rotatedDimensions.x, rotatedDimensions.y);
        stampa = ">>>>>>>>>>>>>> SCALED MAT Size WIDTH = " + mResizedRGBA.width() + "X HEIGTH=" + mResizedRGBA.height();

        Map<String, Mat> parameters = new HashMap<>();

        parameters.put("matrice", mResizedRGBA.clone());

        Scalar colorRed = new Scalar(0xFF, 0xFF, 0xFF);
        Scalar colorGreen = new Scalar(0x00, 0xFF, 0x00);
        //Colore iniziale del quadrato
        Scalar color = colorRed;

        if (highlightFrames > 0) {
            color = colorGreen;
            highlightFrames--;
        }

        //divido la larghezza in wRatio parti e l'altezza in hRatio parti
        float wRatio = 20f;
        float hRatio = 10f;
        // The guide starts at 4/20 of the width and 3.75/10 of the height, and spans 12/20 by
        // 2/10. On a 1080x1920 image this gives x=216, y=720, w=648, h=384, a box from (216,720)
        // to (864,1104), centered horizontally.
        int x = Math.round(mResizedRGBA.width() / wRatio * 4);
        int y = Math.round(mResizedRGBA.height() / hRatio * 3.75f);

        int w = Math.round(mResizedRGBA.width() / wRatio * 12);
        int h = Math.round(mResizedRGBA.height() / hRatio * 2);

        stampa = ">>>>>>>>>>>   X TOP MIRINO " + x + ">>>>>>>>>>>   Y TOP MIRINO " + y + ">>>>>>>>>>>   HEIGHT MIRINO " + h;
        stampa = ">>>>>>>>>>>   WIDTH MIRINO " + w;

        // The 2-pixel border is drawn before cropping, so the crop below includes part of the
        // border along its edges.
        Imgproc.rectangle(mResizedRGBA, new org.opencv.core.Point(x, y), new org.opencv.core.Point(x + w, y + h), color, 2);

        wRatio = 20f;
        hRatio = 10f;
        // Recomputed with the same fractions, giving the same x, y, w and h, so roi matches the
        // drawn guide exactly.
        x = Math.round(mResizedRGBA.width() / wRatio * 4);
        y = Math.round(mResizedRGBA.height() / hRatio * 3.75f);
        h = Math.round(mResizedRGBA.height() / hRatio * 2);
        w = Math.round(mResizedRGBA.width() / wRatio * 12);
        stampa = ">>>>>>>>>>>   X TOP MIRINO " + x + ">>>>>>>>>>>   Y TOP MIRINO " + y + ">>>>>>>>>>>   HEIGHT MIRINO " + h;
        stampa = ">>>>>>>>>>>   WIDTH MIRINO " + w;

        roi = new Rect(x, y, w, h);
        Rect roiTmp = roi.clone();
        // new Mat(mResizedRGBA, roiTmp) is a submatrix view into the image. Cloning it copies the
        // pixels, so the crop does not depend on the image returned to the view.
        parameters.put("roiMat", new Mat(mResizedRGBA, roiTmp).clone());

        try {
            if (parameters.size() > 0) {
                final Mat imgCp = parameters.get("matrice");
                final Mat img = parameters.get("roiMat");
                // The bitmap has the crop's size, not the frame's, so text is recognized only
                // inside the guide.
                Bitmap bmp = Bitmap.createBitmap(img.width(), img.height(), Bitmap.Config.RGB_565);
                Utils.matToBitmap(img, bmp);
                // If adjustOrientation has not run, info is null. The resulting exception is
                // caught below, so no recognition happens for that frame.
                InputImage image = InputImage.fromBitmap(bmp,info.orientation);
                // Both clones are released once the bitmap holds the pixels. mResizedRGBA is not
                // released here because it is returned to the view.
                imgCp.release();
                img.release();

                // One recognizer is reused across frames and processes asynchronously.
                // Several results can therefore be in flight at once, each handled by its own
                // TextSuccessListener.
                if (detector == null) detector = TextRecognition.getClient();
                // process returns at once, so this frame is returned before its text is
                // recognized.
                detector.process(image)
                        .addOnSuccessListener(new TextSuccessListener());
            }


        } catch (Exception ex) {
            // Any failure in conversion or recognizer setup only skips this frame. Nothing is
            // reported.
            ex.getLocalizedMessage();
        }
        System.gc();
        System.runFinalization();
        return mResizedRGBA;
    }

    //Sposto la view dell'overlay in funzione della rotazione dello schermo
    public void adjustOrientation() throws Exception {
        // Clearing the flag re-arms result handling. A detector released after a success or an
        // error therefore scans again when resumed.
        scanSucceeded = false;
        // The view is enabled before the activity check, so it stays enabled even when the method
        // then throws.
        cameraView.enableView();
        if (activityRef.get() == null) {
            throw new Exception("activity reference lost");
        }
        WindowManager wm = (WindowManager) activityRef.get().getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        int degrees = -1;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            // Values outside the four Surface constants are taken as raw degrees. A multiple of 90
            // is folded into 0 to 359 (for example, -90 becomes 270), and anything else throws.
            default:
                degrees = rotation;
                if (degrees % 90 != 0) {
                    throw new IllegalArgumentException("Bad rotation: " + degrees);
                }
                degrees += 360;
                degrees %= 360;
                break;
        }
        String stampa = "Display at: " + degrees;
        // A newly constructed CameraInfo, not filled from a camera here. The same object is what
        // onCameraFrame later hands to ML Kit.
        this.info = new Camera.CameraInfo();
        stampa = "Camera at: " + info.orientation;
        // Example: orientation 0 with the display at 180 degrees gives (0+360-180)%360 = 180. With
        // the display at 90 it gives 270, which matches no case below and changes nothing.
        int result = (this.info.orientation + 360 - degrees) % 360;
        stampa = "Final display orientation: " + result;
        // Only 0 and 180 act, and 180 also locks the activity to reverse landscape.
        switch (result) {
            case 0: {
                ViewCompat.setImportantForAccessibility(this.cameraView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                break;
            }
            case 180: {
                ViewCompat.setImportantForAccessibility(this.cameraView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
                activityRef.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            }
        }
    }


    @Override
    public void onCameraViewStarted(int width, int height) {
        this.frame = new Mat(width, height, CvType.CV_8UC3);
        List<Camera.Size> resolutionList = cameraView.getResolutionList();
        // With no reported resolutions, setResolution is not called.
        if (resolutionList.size() > 0) {
            Point deviceDisp = new Point();
            try {
                // deviceDisp is filled with the display size, but chooseResolution is given only
                // the list.
                activityRef.get().getWindowManager().getDefaultDisplay().getSize(deviceDisp);
                Camera.Size cameraResolution = cameraView.chooseResolution(resolutionList);
                if (cameraResolution != null) {
                    cameraView.setResolution(cameraResolution);
                }
            } catch (Exception ex) {
                // Failures, including a lost activity reference, are swallowed and setResolution
                // is skipped.
                String errore = "" + ex.getMessage();
            }
        }
    }

    @Override
    public void onCameraViewStopped() {
        if (this.frame != null) {
            this.frame.release();
        }
    }


    /**
     * A new instance is made for each frame, and iban holds that frame's candidate. The
     * StringBuilders and scanSucceeded belong to the outer detector and are shared by every
     * instance.
     */
    private class TextSuccessListener implements OnSuccessListener<Text> {
        public String iban;

        @Override
        public void onSuccess(Text texts) {
            // Results from frames sent before a success are dropped here.
            if (scanSucceeded) return;

            String tag = IbanDetector.getTag();

            String textRead = texts.getText();

            String stampa = "Testo letto " + textRead;

            // A full-length IT candidate ends the loops. Any other break leaves only the element
            // loop, and later lines and blocks can still overwrite iban.
            blocks:
            for (Text.TextBlock block : texts.getTextBlocks()) {
                for (Text.Line line : block.getLines()) {
                    for (Text.Element elem : line.getElements()) {
                        //********** RISCONTRO LA PRESENZA DI IT *********//
                        if (elem.getText().startsWith("IT")) {
                            //************* CONTROLLO LA LUNGHEZZA DELL ELEMENTO CHE RIPORTA LA SCRITTA IT ************/
                            if (elem.getText().length() == 27) {
                                // An element that is already 27 characters long, such as a code
                                // printed without spaces, is taken whole.
                                this.iban = normalizeIban(elem.getText());
                                break blocks;
                            } else {
                                //*************** CASO IN CUI IT12A e poi 012345678901234567890123 *****************/
                                StringBuilder construct = collectIban(line, elem);
                                // Example: the elements "IT12A", "0123456789" and "012345678901"
                                // give 5, 15 and then 27 characters in collectIban, so the loops
                                // end.
                                this.iban = normalizeIban(construct.toString());
                                if (this.iban.length() == 27) break blocks;
                                // If the candidate is still short, this moves on to the next line
                                // of the block. The partial iban stays unless a later element
                                // overwrites it.
                                break;
                            }
                        } else {
                            //*********** CASO IT e poi 123A567890123457890123456 *************/
                            if (appendElement(parzialeSB, elem)) {
                                this.iban = parzialeSB.toString();

                            }
                        }
                    }
                }
                //*************** PULISCO LO StringBuilder TMP *************/
                parzialeSB.setLength(0);
            }
            // Cleared again here because break blocks can leave the loop mid-block, before the
            // per-block reset.
            parzialeSB.setLength(0);
            // AZZERO IL COSTRUITORE DELL'IBAN //
            ibanSB.setLength(2);

            //Controllo sugli IBAN dei vari paesi
            String REGEXP_IBAN_EU_LIST = "^AL(\\d{10})[0-9A-Z]{16}$|"+      //ALBANIA
                    "^AD(\\d{10})[0-9A-Z]{12}$|"+                           //ANDORRA
                    "^AT(\\d{18})$|"+                                       //AUSTRIA
                    "^BH(\\d{2})[A-Z]{4}[0-9A-Z]{14}$|"+                    //BAHREIN
                    "^BE(\\d{14})$|"+                                       //BELGIO
                    "^BA(\\d{18})$|"+                                       //BOSNIA ED ERZEGOVINA
                    "^BG(\\d{2})[A-Z]{4}(\\d{6})[0-9A-Z]{8}$|"+             //BULGARIA
                    "^HR(\\d{19})$|"+                                       //CROAZIA
                    "^CY(\\d{10})[0-9A-Z]{16}$|"+                           //CIPRO
                    "^CZ(\\d{22})$|"+                                       //REPUBBLICA CECA
                    "^DK(\\d{16})$|"+                                       //DANIMARCA
                    "^FO(\\d{16})$|"+                                       //ISOLE FAROE
                    "^GL(\\d{16})$|"+                                       //GROENLANDIA
                    "^DO(\\d{2})[0-9A-Z]{4}(\\d{20})$|"+                    //REPUBBLICA DOMINICANA
                    "^EE(\\d{18})$|"+                                       //ESTONIA
                    "^FI(\\d{16})$|"+                                       //FINLANDIA
                    "^FR(\\d{12})[0-9A-Z]{11}(\\d{2})$|"+                   //FRANCIA
                    "^GE(\\d{2})[A-Z]{2}(\\d{16})$|"+                       //GEORGIA
                    "^DE(\\d{20})$|"+                                       //GERMANIA
                    "^GI(\\d{2})[A-Z]{4}[0-9A-Z]{15}$|"+                    //GIBILTERRA
                    "^GR(\\d{9})[0-9A-Z]{16}$|"+                            //GRECIA
                    "^HU(\\d{26})$|"+                                       //UNGHERIA
                    "^IS(\\d{24})$|"+                                       //ISLANDA
                    "^IE(\\d{2})[A-Z]{4}(\\d{14})$|"+                       //IRLANDA
                    "^IL(\\d{21})$|"+                                       //ISRAELE
                    "^IT(\\d{2})[A-Z](\\d{10})[0-9A-Z]{12}$|"+              //ITALIA
                    "^[A-Z]{2}(\\d{5})[0-9A-Z]{13}$|"+
                    "^KW(\\d{2})[A-Z]{4}[0-9A-Z]{22}$|"+                    //KUWAIT
                    "^LV(\\d{2})[A-Z]{4}[0-9A-Z]{13}$|"+                    //LETTONIA
                    "^LB(\\d{6})[0-9A-Z]{20}$|"+                            //LIBANO
                    "^LI(\\d{7})[0-9A-Z]{12}$|"+                            //LIECHTENSTEIN
                    "^LT(\\d{18})$|"+                                       //LITUANIA
                    "^LU(\\d{5})[0-9A-Z]{13}$|"+                            //LUSSEMBURGO
                    "^MK(\\d{5})[0-9A-Z]{10}(\\d{2})$|"+                    //MACEDONIA
                    "^MT(\\d{2})[A-Z]{4}(\\d{5})[0-9A-Z]{18}$|"+            //MALTA
                    "^MR13(\\d{23})$|"+                                     //MAURITANIA
                    "^MU(\\d{2})[A-Z]{4}(\\d{19})[A-Z]{3}$|"+               //MAURITIUS
                    "^MC(\\d{12})[0-9A-Z]{11}(\\d{2})$|"+                   //MONACO
                    "^ME(\\d{20})$|"+                                       //MONTENEGRO
                    "^NL(\\d{2})[A-Z]{4}(\\d{10})$|"+                       //OLANDA
                    "^NO(\\d{13})$|"+                                       //NORVEGIA
                    "^PL(\\d{26})$|"+                                       //POLONIA
                    "^PT(\\d{23})$|"+                                       //PORTOGALLO
                    "^RO(\\d{2})[A-Z]{4}[0-9A-Z]{16}$|"+                    //ROMANIA
                    "^SM(\\d{2})[A-Z](\\d{10})[0-9A-Z]{12}$|"+              //SAN MARINO
                    "^SA(\\d{4})[0-9A-Z]{18}$|"+                            //ARABIA SAUDITA
                    "^RS(\\d{20})$|"+                                       //SERBIA
                    "^SK(\\d{22})$|"+                                       //SLOVACCHIA
                    "^SI(\\d{17})$|"+                                       //SLOVENIA
                    "^ES(\\d{22})$|"+                                       //SPAGNA
                    "^SE(\\d{22})$|"+                                       //SVEZIA
                    "^CH(\\d{7})[0-9A-Z]{12}$|"+                            //SVIZZERA
                    "^TN59(\\d{20})$|"+                                     //TUNISIA
                    "^TR(\\d{7})[0-9A-Z]{17}$|"+                            //TURCHIA
                    "^AE(\\d{21})$|"+                                       //EMIRATI ARABI UNITI
                    "^GB(\\d{2})[A-Z]{4}(\\d{14})$";                        //REGNO UNITO
            // The whole candidate must match one alternative. The Italian one needs IT, 2 digits,
            // a letter, 10 digits and 12 letters or digits, 27 in all. The unlabeled alternative
            // accepts any two letters, 5 digits and 13 letters or digits.
            if(this.iban != null && this.iban.matches(REGEXP_IBAN_EU_LIST)){
                // For IT codes, character 4 is the CIN letter and everything after it is checked
                // against it. Codes from other countries succeed on the pattern match alone.
                if (this.iban.startsWith("IT") && isValidCin(String.valueOf(this.iban.charAt(4)), this.iban.substring(5))) {
                    if (IbanDetector.this.listenerRef.get() != null) {
                        // The listener must be an IbanScanFragment, or the cast throws.
                        // scanSucceeded is set before the release so that in-flight results stop.
                        // The image passed on success is null.
                        IbanScanFragment fragment = (IbanScanFragment) IbanDetector.this.listenerRef.get();
                        scanSucceeded = true;
                        fragment.detector.release();
                        IbanScanFragment.FragmentListener listener = fragment.listener;
                        if (listener != null) listener.onScanSucceeded(this.iban, null);
                    }
                } else {
                    if (this.iban.startsWith("IT") && !isValidCin(String.valueOf(this.iban.charAt(4)), this.iban.substring(5))) {
                        // A matching IT code with a wrong CIN is reported as an error. That
                        // releases the detector but leaves scanSucceeded false.
                        if (IbanDetector.this.listenerRef.get() != null)((IbanScanFragment) IbanDetector.this.listenerRef.get()).reportError("CIN non valido","IBAN_SCAN_RESULT_VALUE_CIN_NOT_VALID");
                    }else{
                        if (IbanDetector.this.listenerRef.get() != null) {
                            IbanScanFragment fragment = (IbanScanFragment) IbanDetector.this.listenerRef.get();
                            scanSucceeded = true;
                            fragment.detector.release();
                            IbanScanFragment.FragmentListener listener = fragment.listener;
                            if (listener != null) listener.onScanSucceeded(this.iban, null);
                        }
                    }
                }
            }
        }


    }

    /**
     * Returns a view of the elements after elem in the same line, which is empty when elem is
     * last. If elem is not in the line, indexOf gives -1 and the whole line is returned.
     */
    public final List<Text.Element> getElementsAfter(Text.Line line, Text.Element elem) {
        int index = line.getElements().indexOf(elem);
        List<Text.Element> list = line.getElements().subList(index + 1, line.getElements().size());
        return list;
    }


    /**
     * Closing and nulling the recognizer lets any later frame create a fresh client. The camera
     * view is disabled whether or not a recognizer existed.
     */
    public void release() {
        if (detector != null) {
            detector.close();
            detector = null;
        }
        cameraView.disableView();
    }

    public static String getTag() {
        return "b";
    }

    public interface DetectorListener {

    }

    public final String normalizeIban(String str) {
        String CD = "";
        String IN = "";
        String ABICAB = "";
        String RM = "";
        try {
            String clean = str.replace(" ", "");
            CD = clean.substring(0, 4);
            IN = clean.substring(4, 5);
            ABICAB = clean.substring(5, 15);
            RM = clean.substring(15);
            IN = IN.replace("0", "O").replace("1", "I").replace("|", "I");

            //**** PULIZIA USANDO IL WHITELIST

            ABICAB = ABICAB.replace("O", "0").replace("I", "1").replace("|", "1");
        } catch (Exception ex) {
            // A string shorter than 15 characters after removing spaces makes a substring throw.
            // Parts assigned before that are kept and the rest stay empty: "IT12A" returns "IT12A"
            // with IN unconverted, and anything under 4 characters returns an empty string.
            ex.getStackTrace();
        }
        String result = CD + IN + ABICAB + RM;
        return result;
    }

    /**
     * esito is the expected letter and cin the characters after it. Digits map to their value, and
     * other characters map to their position in cinesadecimale: A=0 through Z=25, then '-', '.'
     * and space. Any other character gives -1, and the array lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public final boolean isValidCin(String esito, String cin) {
        String cinesadecimale = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-. ";
        String cinenumeri = "0123456789";
        String cinesiup = cin.toUpperCase();
        char[] arraycin = cinesiup.toCharArray();
        int cinacum = 0;

        int[] f1 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28};
        int[] f2 = {1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23, 27, 28, 26};
        for (int i = 0; i < cin.length(); i++) {
            int ind = cinenumeri.indexOf(arraycin[i]);
            if (ind < 0) ind = cinesadecimale.indexOf(arraycin[i]);
            // Even positions add f2[ind], and odd positions add f1[ind], which is ind itself.
            // Example: cin "5" alone gives f2[5] = 13, and 13 % 26 selects N.
            cinacum += (i % 2 == 0) ? f2[ind] : f1[ind];
        }

        // The remainder is 0 to 25, so the expected letter is always A to Z.
        int ResultCin = cinacum % 26;
        String stampa = "Calculated CIN --> " + cinesadecimale.charAt(ResultCin);
        return esito.equals(String.valueOf(cinesadecimale.charAt(ResultCin)));
    }

    public final boolean appendElement(StringBuilder builder, Text.Element elem) {
        builder.append(elem.getText().replace(" ", ""));
        // Example: appending "0123456789" and then "012345678901" gives lengths 10 and 22, so the
        // second call returns true.
        return (builder.toString().length() >= 15 && builder.toString().length() <= 31);
    }

    public final StringBuilder collectIban(Text.Line line, Text.Element elem) {
        // ibanSB is cut back to "IT": the rest of the element that starts with IT comes first.
        ibanSB.setLength(2);
        ibanSB.append(elem.getText().substring(2));
        // The loop stops only at exactly 27 characters. If an element overshoots, appending
        // continues to the end of the line.
        for (Text.Element ele2 : getElementsAfter(line, elem)) {
            ibanSB.append(ele2.getText());
            if (ibanSB.toString().length() == 27) break;
        }
        // Returns the shared field itself, so the caller must read it before the next reset.
        return ibanSB;
    }

}
