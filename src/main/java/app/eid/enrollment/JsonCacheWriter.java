/*
 * Serializes a PosteIDMRTDData object with Gson and writes it as UTF-8 to a fixed file in a folder
 * under the app cache directory. The folder path is built from string resources and created when
 * absent. The full file path is returned on success; any failure to open, encode or write results
 * in null, and both streams are closed in the finally block.
 */
package app.eid.enrollment;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.mrtd.models.PosteIDMRTDData;

/**
 * Writes the serialized data to a JSON file in the cache folder
 */
public class JsonCacheWriter {

    /* the cache file writing procedure */
    public static String writeJsonToCache(final Context context, PosteIDMRTDData data) {
        // The folder path is cacheDir/app_name/cache_folder, using the resource values for the
        // last two parts.
        final StringBuilder fileName = new StringBuilder().append(context.getCacheDir().getPath())
                .append(File.separator).append(context.getResources().getString(R.string.app_name))
                .append(File.separator).append(context.getResources().getString(R.string.cache_folder));

        final File outputDir = new File(fileName.toString());

        // check the directory already exists
        if (!outputDir.exists()) {
            // it is needed to create the folder on the cache
            outputDir.mkdirs();
        }

        // create the serialized data
        final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        final String writableData = gson.toJson(data);

        // The file name comes from a resource, so each call overwrites the same file.
        final String file = new StringBuilder().append(fileName).append(File.separator)
                .append(context.getResources().getString(R.string.json_cached_data_file)).toString();

        OutputStreamWriter fos = null;
        FileOutputStream fw = null;
        try {
            // FileOutputStream truncates any existing file. If mkdirs failed, this throws
            // FileNotFoundException and the method returns null.
            fw = new FileOutputStream(file);
            fos = new OutputStreamWriter(fw, "UTF-8");
            fos.write(writableData);
            fos.flush();
            fos.close();
            fw.close();

            // The return runs after the finally block, which closes the streams again; closing
            // them a second time is harmless.
            return file;
        } catch (FileNotFoundException e) {
            String message = "getJsonIndexFilepath: cannot find file " + file;
        } catch (UnsupportedEncodingException e) {
            // ignored error
        } catch (IOException e) {
            // ignored error
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {

                }
            }
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {

                }
            }
        }
        // This point is reached only after one of the caught exceptions, so callers must treat
        // null as a failed write.
        return null;
    }


}
