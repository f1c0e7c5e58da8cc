/*
 * Rates a bitmap with three separate checks and reports each as a flag in QualityFlags: blur from
 * the variance of a Laplacian, glare from the extremes of a smoothed grey image, brightness from
 * the mean channel value of sampled pixels. When a context is present, the on/off switch and every
 * threshold are reread from app resources on each call. Otherwise the public fields are used as
 * the caller set them. Each check has its own try/catch, so a failing check leaves its flag false
 * while the others still run.
 */
package it.sybevel.mobile.mrtd.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import it.sybevel.mobile.mrtd.R;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageQualityChecker {

    static {OpenCVLoader.initDebug();}

    /**
     * When null, the thresholds come from the public fields. These default to 0, and
     * qualityCheckEnabled defaults to false, so without a context no check runs unless the caller
     * turns it on.
     */
    public Context context = null;

    public double blurThreshold;
    public double maxGlare;
    public double minGlare;

    public int minBrightness;
    public int maxBrightness;

    public boolean qualityCheckEnabled = false;

    /**
     * All three flags default to false, which is also the result when checking is off or the
     * bitmap is null.
     */
    public class QualityFlags {
        public boolean hasBadBrightness = false;
        public boolean hasGlare = false;
        public boolean isBlurred = false;
    }

    public ImageQualityChecker(Context context) {
        this.context = context;
    }

    /**
     * Only the read of the enabled switch lies outside the per-check try blocks, so it is the one
     * step whose exception can reach the caller.
     */
    public QualityFlags checkImageQuality(Bitmap bitmap) throws Exception {
        QualityFlags flags = new QualityFlags();
        if (context != null) {
            qualityCheckEnabled = context.getResources().getBoolean(R.bool.mrtd_quality_checker_enabled);
        }
        String enabledMessage = "############--------> Is quality checker enabled? ------> " + qualityCheckEnabled;
        if (!qualityCheckEnabled) return flags;
        if (bitmap == null) return flags;
        //BLUR CHECK
        try {
            if (context != null) {
                // A resource string that is not a number throws NumberFormatException, which the
                // catch below turns into isBlurred false.
                blurThreshold = Double.parseDouble(context.getResources().getString(R.string.mrtd_quality_checker_blur_threshold));
            }
            Mat laplacianMat = new Mat();
            Mat greyScale = new Mat();
            Mat rgbImage = new Mat();
            Utils.bitmapToMat(bitmap, rgbImage);
            Imgproc.cvtColor(rgbImage, greyScale, Imgproc.COLOR_BGR2GRAY);
            // CV_16S depth keeps the negative Laplacian responses that an unsigned 8-bit output
            // would clip to zero.
            Imgproc.Laplacian(greyScale, laplacianMat, CvType.CV_16S);
            MatOfDouble matMean = new MatOfDouble();
            MatOfDouble matStdDev = new MatOfDouble();
            Core.meanStdDev(laplacianMat, matMean, matStdDev);
            // The variance is the squared standard deviation of the Laplacian, and sharp edges
            // raise it; a standard deviation of 12 gives 144, which is blurred under a threshold
            // of 150.
            double variance = Math.pow(matStdDev.get(0, 0)[0], 2);
            String varianceMessage = ">>>>>> Varianza ---> " + Math.pow(matStdDev.get(0, 0)[0], 2);
            laplacianMat.release();
            greyScale.release();
            rgbImage.release();
            matMean.release();
            matStdDev.release();
            // A variance exactly equal to the threshold counts as blurred.
            if (variance > blurThreshold) {
                flags.isBlurred = false;
            } else {
                flags.isBlurred = true;
            }
        } catch (Exception e) {
            String errorMessage = "Check blur failed " + e.getMessage();
            flags.isBlurred = false;
        }
        //GLARE CHECK
        try {
            if (context != null) {
                maxGlare = Double.parseDouble(context.getResources().getString(R.string.mrtd_quality_checker_max_glare));
                minGlare = Double.parseDouble(context.getResources().getString(R.string.mrtd_quality_checker_min_glare));
            }
            Mat rgbImage = new Mat();
            Utils.bitmapToMat(bitmap, rgbImage);
            //Convert from Color2Grey
            Mat greyScale = new Mat();
            Imgproc.cvtColor(rgbImage, greyScale, Imgproc.COLOR_BGR2GRAY);
            // The 7x7 blur smooths out isolated specks, so one stray pixel cannot set the minimum
            // or maximum alone.
            Imgproc.GaussianBlur(greyScale, greyScale, new Size(7,7), 0);
            Core.MinMaxLocResult mmr = Core.minMaxLoc(greyScale);
            double maxVal = mmr.maxVal;
            double minVal = mmr.minVal;
            rgbImage.release();
            greyScale.release();
            String minMessage = "min val glare " + minVal;
            String maxMessage = "max val glare " + maxVal;
            // Both extremes must equal the configured values exactly. With limits 255 and 0, an
            // image whose smoothed grey range is 0 to 255 is flagged, while 1 to 255 is not.
            if (maxVal == maxGlare && minVal == minGlare) {
                flags.hasGlare = true;
            } else {
                flags.hasGlare = false;
            }
        } catch (Exception e) {
            String errorMessage = "Check glare failed " + e.getMessage();
            flags.hasGlare = false;
        }
        //BRIGHTNESS CHECK
        try {
            if (context != null) {
                maxBrightness = Integer.parseInt(context.getResources().getString(R.string.mrtd_quality_checker_max_brightness));
                minBrightness = Integer.parseInt(context.getResources().getString(R.string.mrtd_quality_checker_min_brightness));
            }
            final int texp = bitmap.getHeight();
            final int tmax = bitmap.getWidth();
            int[] pixels = new int[tmax * texp];
            // Fills the array row by row with packed ARGB ints, using the width as the stride.
            bitmap.getPixels(pixels, 0, tmax, 0, 0, tmax, texp);
            int totR = 0;
            int totG = 0;
            int totB = 0;
            // The step of 5 runs over the flattened array, so samples do not form a grid; a
            // 100x100 bitmap gives indices 0, 5, …, 9995, which is 2000 samples.
            int samples = 0;
            // sample every fifth pixel
            for (int i = 0; i < pixels.length; i += 5) {
                int color = pixels[i];
                totR += Color.red(color);
                totG += Color.green(color);
                totB += Color.blue(color);
                samples++;
            }
            // Averages all three channel totals with integer division. For example, 2000 samples
            // with totals 200000, 220000 and 180000 give 600000 / 6000 = 100.
            int brightness = (totR + totB + totG) / (samples * 3);
            String brightnessMessage = ">>>>>>>>> Brightness : " + brightness;
            // The bounds are inclusive, so a brightness equal to the minimum or maximum passes.
            if (brightness < minBrightness) {
                flags.hasBadBrightness = true;
            } else if (brightness > maxBrightness) {
                flags.hasBadBrightness = true;
            } else {
                flags.hasBadBrightness = false;
            }
        } catch (Exception e) {
            String errorMessage = "Check brightness failed " + e.getMessage();
            flags.hasBadBrightness = false;
        }
        return flags;
    }
}
