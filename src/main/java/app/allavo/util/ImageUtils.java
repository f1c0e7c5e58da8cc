/*
 * Crops OpenCV matrices to a target aspect ratio and resizes them, and scales Android bitmaps down
 * and writes them as JPEG files. resizeInto builds on cropToAspectRatio, and saveBitmap is
 * saveBitmapAsJpeg at quality 70. rotateAndCompress also applies the EXIF orientation of an
 * existing file before scaling. Both file writers compress into memory first, then create the
 * target file and write the bytes in one go. Both turn an OutOfMemoryError into an ImageException
 * after requesting garbage collection.
 */
package app.allavo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import common.util.text.log.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageUtils {

    public static File saveBitmap(Bitmap bmp, String targetDirPath, String fileName ) throws IOException, ImageException {
        return  saveBitmapAsJpeg( bmp, targetDirPath, fileName, 70 );
    }

    /**
     * Crops the centre of src to targetAspectWidth:targetAspectHeight by comparing how many aspect
     * units fit in each dimension and cutting the one with more. For a 1000x600 src and a 4:3
     * target, 600/3=200 is less than 1000/4=250, so the width becomes 200*4=800 and the crop
     * starts at x=(1000-800)/2=100.
     */
    public static Mat cropToAspectRatio(Mat src, int targetAspectWidth, int targetAspectHeight) {
        Mat dst;

        String STR_TO_STR = "";

        float height_to_rectheight = (float) src.height() / (float) targetAspectHeight;

        float width_to_rectWidth = (float) src.width() / (float) targetAspectWidth;

        // Relatively taller than the target: the full width is kept and the height is cut.
        if (height_to_rectheight > width_to_rectWidth) {

            int newHeight = Math.round(((float) src.width() / (float) targetAspectWidth) * targetAspectHeight);

            STR_TO_STR = "NEW HEIGHT = " + newHeight;

            // The excess is split by integer division, so an odd excess leaves the extra row at
            // the bottom.
            int crop_point = (int) Math.round((src.height() - newHeight) / 2);

            STR_TO_STR = "CROP POINT = " + crop_point;

            STR_TO_STR = "FINAL CROP POINT " + (src.height() - crop_point);

            Rect rectToCrop = new Rect(0, crop_point, src.width(), newHeight);

            // A Mat built from a Rect is a view on src's pixel data, not a copy, so changes
            // through it show in src.
            dst = new Mat(src, rectToCrop);

        } else if (width_to_rectWidth > height_to_rectheight) {

            int newWidth = Math.round(((float) src.height() / (float) targetAspectHeight) * targetAspectWidth);

            STR_TO_STR = "NEW WIDTH = " + newWidth;

            int crop_point = (int) Math.round((src.width() - newWidth) / 2);

            STR_TO_STR = "CROP POINT = " + crop_point;

            STR_TO_STR = "FINAL CROP POINT " + (src.width() - crop_point);

            Rect rectToCrop = new Rect(crop_point, 0, newWidth, src.height());

            dst = new Mat(src, rectToCrop);

        } else {
            // The ratios already match, so a full copy is returned; the caller owns dst in every
            // branch and must release it.
            dst = src.clone();
        }

        return dst;
    }

    /**
     *
     *
     * Crop an image to the output aspect ratio and resize it into the output;
     * on failure the input is copied to the output as it is.
     *
     *
     * */
    public static void resizeInto(Mat inputImg, Mat outputImg, int outWidth, int outHeight)
    {
        try
        {
            Mat cropped = cropToAspectRatio(inputImg, outWidth, outHeight);

            Imgproc.resize(cropped, outputImg , new Size(outWidth, outHeight));

            // Releases the crop once resize has filled outputImg at exactly outWidth x outHeight;
            // cropping first keeps that resize from stretching the image.
            cropped.release();
        }
        catch (Throwable exc)
        {
            exc.printStackTrace();

            try
            {
                // The fallback copies the input unchanged, so the output may then differ from
                // outWidth x outHeight.
                inputImg.assignTo( outputImg );
            }
            catch (Throwable t)
            {
                t.printStackTrace();;
            }
        }
    }

    /**
     * take an existing file, which is _likely_ to hold image data, rotate it by its EXIF
     * orientation and save a compressed form of it into a file with the specified name in the
     * same directory; the input file is deleted. On failure the input file is returned.
     *
     * */
    public static File rotateAndCompress( File inputImgFile, String finalFileName) throws IOException, ImageException
    {
        final int MAX_FILE_DIM_WIDTH = 768;

        File outputImgFile = inputImgFile;

        try
        {
            ExifInterface exif = new ExifInterface(inputImgFile.getAbsolutePath());
            // Orientation defaults to 1 when the tag is missing; only 6, 3 and 8 rotate, and every
            // other value, mirrored ones included, leaves the matrix as identity.
            int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            String STR_TO_STR = "Exif: " + exifRotation;

            Matrix matrix = new Matrix();
            if (exifRotation == 6)
            {
                matrix.postRotate(90);
            }
            else if (exifRotation == 3)
            {
                matrix.postRotate(180);
            }
            else if (exifRotation == 8)
            {
                matrix.postRotate(270);
            }

            Bitmap origBitmap = BitmapFactory.decodeFile( inputImgFile.getAbsolutePath() );

            // Drawing through the matrix produces the rotated copy; filter true interpolates the
            // rotation.
            Bitmap rotatedBitmap = Bitmap.createBitmap(origBitmap, 0, 0, origBitmap.getWidth(), origBitmap.getHeight(), matrix, true);

            int _w = rotatedBitmap.getWidth() ;
            int _h = rotatedBitmap.getHeight() ;

            // Only the width is capped at 768 and the height follows in integer arithmetic, so
            // 1000x1500 becomes 768x1152, while a narrower image keeps its size.
            if ( _w > MAX_FILE_DIM_WIDTH )
            {
                int _nh = _h;
                int _nw = _w;

                _nw = MAX_FILE_DIM_WIDTH;
                _nh = ( (_h * MAX_FILE_DIM_WIDTH ) / _w);

                STR_TO_STR = "Scaling detected face file from [" + _h +"]x[" + _w
                        + "] to [" + _nh +"]x[" +_nw+ "]";

                _w = _nw;
                _h = _nh;
            }

            // When no scaling is needed the size is unchanged, and createScaledBitmap then returns
            // the source bitmap itself.
            Bitmap rotatedBitmap1 = Bitmap.createScaledBitmap( rotatedBitmap,
                                            _w,
                                            _h,
                                            false
                            );


            ByteArrayOutputStream out = new ByteArrayOutputStream();
            rotatedBitmap1.compress(Bitmap.CompressFormat.JPEG, 70, out);

            // The output goes into the input's directory under finalFileName and is filled from
            // the in-memory JPEG bytes.
            File compressedFile = new File( inputImgFile.getParent() + "/" + finalFileName );

            compressedFile.createNewFile();

            FileOutputStream fos = new FileOutputStream( compressedFile );

            try
            {
                fos.write(out.toByteArray());
            }
            finally
            {
                fos.close();
            }

            outputImgFile = compressedFile;

            STR_TO_STR = "Img file size reduced from [" + inputImgFile.length()
                    + "] to [" + outputImgFile.length() + "]";

            // The input is deleted only after the output was fully written; an exception before
            // this point leaves the input in place and returns it.
            inputImgFile.delete();
        }
        catch (OutOfMemoryError oom)
        {
            try
            {
                // try to free memory before reporting the failure
                System.gc();
                System.runFinalization();
            }
            catch (Throwable t)
            {
                t.printStackTrace();;
            }

            // Out-of-memory failures are rethrown, unlike other exceptions, which are only logged,
            // so callers can tell them apart.
            throw new ImageException( oom.getLocalizedMessage() );
        }
        catch (Exception e)
        {
            AppLog.log(e, AppLog.newBuilder(""));
        }

        return outputImgFile;
    }

    /**
     *
     * Given a FIXED maximum bitmap dimension (768px) scale an image to fit into
     * such requirements and save it as JPEG into the target directory
     *
     * */
    public static File saveBitmapAsJpeg(Bitmap inputBmp,   String targetDirPath, String fileName, int quality) throws IOException, ImageException
    {
        String STR_TO_STR;

        final int MAX_FILE_DIM_WIDTH = 768;

        try
        {
            boolean landscape = false;

            int height = inputBmp.getHeight();
            int width = inputBmp.getWidth();

            // Swaps the sides so width holds the shorter one; the 768 cap then applies to the
            // shorter side in either orientation, and the landscape flag restores the order after
            // scaling.
            if ( height < width )
            {
                int tmp = height;
                height = width;
                width = tmp;
                landscape = true;
            }

            int scaledWidth = width;
            int scaledHeight = height;

            if ( width > MAX_FILE_DIM_WIDTH )
            {
                scaledWidth = MAX_FILE_DIM_WIDTH;
                // A 4000x3000 landscape bitmap has width 3000 and height 4000 after the swap; that
                // gives 768 and 4000*768/3000=1024, then 1024x768 after the swap back.
                scaledHeight = (height * MAX_FILE_DIM_WIDTH) / width;

                STR_TO_STR = "Scaling img file from [" + height +"]x[" + width
                        + "] to [" + scaledHeight +"]x[" + scaledWidth+ "]";
            }

            if (landscape)
            {
                int tmp = scaledHeight;
                scaledHeight = scaledWidth;
                scaledWidth = tmp;
            }

            Bitmap scaledtedBitmap = Bitmap.createScaledBitmap( inputBmp,
                    scaledWidth,
                    scaledHeight,
                    false
            );


            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaledtedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);

            File targetDir = new File(targetDirPath);

            // A missing target directory is created; a file already at the target name is
            // truncated and overwritten by the FileOutputStream.
            if (!targetDir.exists())
            {
                targetDir.mkdirs();
            }

            File outputImgFile = new File( targetDirPath + "/" + fileName );

            outputImgFile.createNewFile();

            FileOutputStream fos = new FileOutputStream( outputImgFile );

            try
            {
                fos.write(out.toByteArray());
            }
            finally
            {
                fos.close();
            }

            STR_TO_STR = "Img file size reduced from [" + inputBmp.getByteCount()
                    + "] to [" + outputImgFile.length() + "]";

            return outputImgFile;
        }
        catch (OutOfMemoryError oom)
        {
            try
            {
                // try to free memory before reporting the failure
                System.gc();
                System.runFinalization();
            }
            catch (Throwable t)
            {
                t.printStackTrace();;
            }

            throw new ImageException( oom.getLocalizedMessage() );
        }
    }
}
