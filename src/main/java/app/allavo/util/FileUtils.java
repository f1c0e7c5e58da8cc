/*
 * Provides file helpers for the app cache: emptying a directory, hashing a file with SHA-256,
 * checking that a file exists, and creating empty files under a cache folder named by a string
 * resource. createImageFile feeds createCacheFile, which builds the name from a prefix plus the
 * yyyyMMdd stamp of getDateStamp, so the generated name changes only once per day. No state is
 * kept between calls.
 */
package app.allavo.util;

import android.content.Context;
import android.util.Log;

import common.util.text.log.AppLog;

import it.sybevel.mobile.mrtd.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.util.encoders.Hex;

public class FileUtils {

    /**
     * Deletes only the direct children; File.delete fails on a subdirectory that still has
     * entries, so such a subdirectory stays, and a path that is not a directory is ignored.
     */
    public static void clearDirectory(String directoryPath)
    {
        File dir = new File(directoryPath);
        if ( dir.isDirectory() )
        {
            File[] list = dir.listFiles();
            for ( int i=0; i < list.length; i++)
            {
                File f = list[i];
                if (f.delete()) {
                    AppLog.newBuilder("deleteCache: file [").append(f.getName()).append("] deleted").toString();
                }

            }
        }
    }

    /**
     *
     * Compute sha256 sum of the specified file
     *
     * */
    public static String computeSha256(String filePath)
    {
        MessageDigest digest;
        InputStream is = null;
        String checksum="";

        // A null path or a missing file leaves the checksum as the empty string, as does every
        // failure caught below, so callers must treat "" as no result.
        if (filePath!=null)
        {
            File f = new File(filePath);
            if (f.exists())
            {
                try
                {
                    digest = MessageDigest.getInstance("SHA-256");
                    is = new FileInputStream(f);

                    byte[] buffer = new byte[8192];
                    int len;
                    // Streams the file in 8 KB blocks, so a large file is never held in memory
                    // whole.
                    while ( (len = is.read(buffer)) > 0 )
                    {
                        digest.update(buffer, 0, len);
                    }

                    // The 32-byte digest becomes 64 lowercase hex characters.
                    checksum = Hex.toHexString(digest.digest());

                } catch (NoSuchAlgorithmException e)
                {
                    Log.e("FileUtils", AppLog.join("computeSha256: algorithm unavailable for [", filePath, "]"), e);
                }
                catch (FileNotFoundException e)
                {
                    Log.e("FileUtils", AppLog.join("computeSha256: cannot open [", filePath, "]"), e);
                }
                catch (IOException e)
                {
                    Log.e("FileUtils", AppLog.join("computeSha256: cannot read [", filePath, "]"), e);
                }
                finally
                {
                    // Closes the stream on every path once it was opened; a failure to close is
                    // ignored because the checksum is already computed or the error already
                    // logged.
                    if (is != null)
                    {
                        try
                        {
                            is.close();
                        }
                        catch (IOException e) { }
                    }
                }

            }
        }


        return checksum;
    }

    /**
     *
     * Return the name of the given file, failing if it does not exist
     *
     * */
    public static String getExistingFileName(String filePath) throws FileNotFoundException
    {
        String outputFileName = null;

        // A null path returns null without any check; only a non-null path that does not exist
        // throws.
        if(filePath != null)
        {
            File fileToUpload = new File(filePath);

            if(!fileToUpload.exists())
            {
                throw new FileNotFoundException(AppLog.join("Cannot find file [", filePath, "]"));
            }

            outputFileName = fileToUpload.getName();
        }

        return outputFileName;
    }

    /**
     *
     * get the current date time stamp
     *
     * */
    public static String getDateStamp()
    {
        // Gives the local date in the default time zone as eight digits, year first, so names
        // built from it sort chronologically.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String date = df.format(new Date());
        return date;
    }

    /**
     *
     * create a file in app cache
     *
     *
     * */
    public static File createCacheFile( Context context, String imageNamePrefix, String imageExt, String subDir) throws IOException {
        String fileName = AppLog.newBuilder( imageNamePrefix ).append(getDateStamp()).toString();

        // The extension is appended only when it is non-empty and contains a dot, so "jpg" is
        // dropped while ".jpg" gives the prefix, the stamp, then ".jpg".
        if (imageExt!=null&&(!"".equals(imageExt)))
        {
            if (imageExt.contains("."))
                fileName = AppLog.concat(fileName, imageExt);
        }

        // Files live under the cache directory in a base folder named by a string resource, with
        // at most one further subdirectory below it.
        String filePath = context.getCacheDir().getPath() + File.separator + context.getResources().getString( R.string.mrtd_cache_base_dir );

        if (subDir != null && ( !"".equals(subDir) ) )
        {
            filePath = AppLog.concat( AppLog.newBuilder( filePath ), File.separator, subDir );
        }

        File cacheDir = new File( filePath );

        // mkdirs returns false both on failure and when the directory already exists, so the
        // exists check below decides instead.
        cacheDir.mkdirs();

        File imageFile = null;
        if ( cacheDir.exists() )
        {
            // For the next step we have also to check if the directory it has write index permissions.
            // This could not have permissions, and if not we have a problem creating a file, because
            // createNewFile throws an IOException

            String filePathStr = AppLog.concat( AppLog.newBuilder( filePath ), File.separator, fileName);
            imageFile = new File( filePathStr );

            // If the name already exists, createNewFile leaves that file as it is and returns
            // false, so a second call on the same day with the same prefix returns the same file.
            imageFile.createNewFile();
        }
        // null when the directory could not be created.
        return imageFile;
    }


    /**
     * Create an empty JPEG image file in the app cache
     *
     * @param context
     * @return the created file, or null if the cache directory could not be created
     */
    public static File createImageFile(Context context, String subDir ) throws IOException {

        final String IMAGE_NAME_PREFIX      = "IMG-";

        String jpgExt = context.getResources().getString( R.string.mrtd_jpg_extension );

        // The extension resource goes through createCacheFile's rule, so it is appended only if it
        // contains a dot.
        return createCacheFile( context, IMAGE_NAME_PREFIX, jpgExt, subDir );
    }

}
