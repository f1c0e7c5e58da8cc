package app.allavo.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Class that is able to create a zip archive and populate it with multiple files.
 */
public class ZipArchiver
{

    /* Path (with filename) of the zip archive */
    public String zipStream = null;

    /* Object that represents the stream of the zip archive */
    public ZipOutputStream zipStream2 = null;

    /**
     * Construct an instance that creates a new zip archive, replacing any existing file at that path
     * @param archivePath  The full path of the zip archive with its filename
     */
    public ZipArchiver(final String archivePath)
            throws FileNotFoundException
    {
        // The path is kept only for the messages below; all writing goes through the stream built
        // from it.
        this.zipStream = archivePath;

        // FileOutputStream truncates any existing file at this path and throws
        // FileNotFoundException if the path is a directory or cannot be created.
        final FileOutputStream fileStream = new FileOutputStream(this.zipStream);
        final BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
        // The zip stream wraps the buffer, which wraps the file, so closing the zip stream in
        // closeArchive closes all three.
        this.zipStream2 = new ZipOutputStream(bufferedStream);
    }

    /**
     * add one file to a zip archive
     * @param filePathToAdd the path of the file to add
     *
     */

    public void addFile(final String filePathToAdd)
            throws IOException
    {
        File fileToAdd = new File(filePathToAdd);

        /* Checking the file to add */
        if ((fileToAdd.exists() == false) || (fileToAdd.isDirectory() == true))
        {
            String notFoundMessage = "addFileToZipArchive: " + "Cannot find ["
                     + filePathToAdd + "] file or it is a directory: cannot add it to zip archive ["
                     + this.zipStream + "]";

            // A missing path or a directory returns silently without an exception, so the caller
            // cannot tell that the file was skipped.
            return;
        }

        String addingMessage = "addFileToZipArchive: Adding file ["
                     + filePathToAdd + "] to archive [" + this.zipStream + "]";

        /* File size (the value is not used) */
        long sizeToAdd  = fileToAdd.length();

        ZipOutputStream curZipStream = this.zipStream2;
        byte data[] = new byte[4096];
        FileInputStream fileToAddStream = null;
        BufferedInputStream fileToAddStream2 = null;
        ZipEntry entry1 = null;

        /* Open the input stream */
        fileToAddStream = new FileInputStream(fileToAdd);
        fileToAddStream2 = new BufferedInputStream(fileToAddStream);

        /* Extract filename from its full path */

        /* First, extract shortFile name */
        int pos1 = filePathToAdd.lastIndexOf('/');
        int pos2 = filePathToAdd.lastIndexOf('\\');

        // The entry name is the text after the last '/', or else after the last '\\'. A separator
        // at index 0 is not used. Example: "/data/x/a.jpg" gives "a.jpg" and "C:\\x\\b.jpg" gives
        // "b.jpg".
        String shortFile = null;
        if (pos1 > 0)
        {
            shortFile = filePathToAdd.substring(pos1 + 1);
        }
        else if (pos2 > 0)
        {
            shortFile = filePathToAdd.substring(pos2 + 1);
        }
        else
        {
            shortFile = filePathToAdd;
        }

        // Only the short name is stored, so adding two files with the same name from different
        // folders makes putNextEntry throw a ZipException for the duplicate entry.
        entry1 = new ZipEntry( shortFile);

        /* Adding the entry */
        try
        {
            // Each failure below closes the input streams before rethrowing and leaves the zip
            // stream open. If closeStreams itself throws, its exception replaces this one.
            curZipStream.putNextEntry(entry1);
        }
        catch (IOException e)
        {
            String message = "Cannot insert next zip entry [" + filePathToAdd + "] into zip archive";
            String logMessage = "doAddFileToZipArchive: " + message;

            // Make sure to close the stream
            closeStreams(filePathToAdd, fileToAddStream, fileToAddStream2);

            throw new IOException(message, e);
        }

        /* Writing the entry */
        int count = -1;

        try
        {
            // read may return fewer than 4096 bytes, so only count bytes are written. A return of
            // -1 marks the end of the file.
            while ((count = fileToAddStream2.read( data, 0, data.length)) != -1)
            {
                curZipStream.write( data, 0, count);
            }
        }
        catch (IOException e)
        {
            String message = "Error while reading zip entry [" + filePathToAdd + "] to write it into zip archive";
            String logMessage = "doAddFileToZipArchive: " + message;

            // Make sure to close the stream
            closeStreams(filePathToAdd, fileToAddStream, fileToAddStream2);

            throw new IOException(message, e);
        }

        /* Closing entry */
        try
        {
            // closeEntry fills in the entry's sizes and CRC, so the compressed size must be read
            // after this call.
            curZipStream.closeEntry();
        }
        catch (IOException e)
        {
            String message = "Error while closing zip entry [" + filePathToAdd + "] into zip archive";
            String logMessage = "doAddFileToZipArchive: " + message;

            // Make sure to close the stream
            closeStreams(filePathToAdd, fileToAddStream, fileToAddStream2);

            throw new IOException(message, e);
        }


        long entrySize = entry1.getCompressedSize();

        /* Flushing stream */
        try
        {
            // Flushing after each entry pushes the buffered bytes through to the file.
            curZipStream.flush();
        }
        catch (IOException e)
        {
            String logMessage = "doAddFileToZipArchive: " + "Error while flushing zip archive";

            // Make sure to close the stream
            closeStreams(filePathToAdd, fileToAddStream, fileToAddStream2);
            throw new IOException("Error while flushing zip archive" ,e);
        }

        // Make sure to close the stream
        closeStreams(filePathToAdd, fileToAddStream, fileToAddStream2);

        /* Checking result */
        if (entrySize <= 0)
        {
            // A non-positive compressed size only builds a message, and the method still returns
            // normally.
            String errorMessage = "addFileToZipArchive: " + "Error while adding [" + filePathToAdd + "] to zip archive [" + this.zipStream + "]";
        }
    }

    /**
     * Utility method for closing opened streams. May be called in two different cases:
     *  - Normal closing of streams (no errors)
     *  - Exception closing of streams (something goes wrong during the zip entry creation)
     * @param filePath  The file path of the file that is currently being treated, used only for
     *                  the error message.
     * @param fileInputStream  The file stream to close, if not null.
     * @param bufferedInputStream  The buffered file stream to close, if not null.
     * @throws IOException  Exception thrown by the closing streams method in case of failure.
     */
    public final void closeStreams(String filePath, FileInputStream fileInputStream,
                                BufferedInputStream bufferedInputStream)
            throws IOException
    {
        // The buffered stream is closed first, and that closes the file stream too. A second close
        // on FileInputStream has no effect. If the first close throws, the second close is
        // skipped.
        try
        {
            if (bufferedInputStream != null)
            {
                bufferedInputStream.close();
            }

            if (fileInputStream != null)
            {
                fileInputStream.close();
            }
        }
        catch (IOException exc)
        {
            String message = "Error while closing zip entry [" + filePath + "] input stream";
            String logMessage = "doAddFileToZipArchive: " + message;

            throw new IOException(message, exc);
        }
    }


    /**
     * Close a zip archive
     */
    public void closeArchive()
            throws IOException
    {
        try
        {
            /* Checking stream */
            if (this.zipStream2 != null)
            {
                // close also finishes the archive by writing its central directory. Without it the
                // file cannot be read as a zip.
                this.zipStream2.flush();
                this.zipStream2.close();
            }
        }
        catch (IOException exc)
        {
            // getMessage may return null, so the rethrown message may be null too.
            String message = exc.getMessage();
            String logMessage = "closeZipArchive: " + message;

            throw new IOException(message, exc);
        }
    }
}
