/*
 * Builds a zip archive on disk. The constructor opens the output file, each addFileToZipArchive
 * call copies one existing regular file into its own entry, and closeZipArchive finishes the
 * archive. All three share the one ZipOutputStream held in _zos, so calls must come in that order
 * and nothing can be added after closing. Each entry is named by the file's last path segment
 * only, so two files with the same name in different folders collide. The library then rejects the
 * second entry, and this surfaces as an IOException from the add call.
 */
package it.sybevel.mobile.mrtd.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCreator {
	private static final String TAG = "it.sybevel.mobile.mrtd.utils.ZipCreator";
	private String _zipFilePath = null;
	private ZipOutputStream _zos = null;

	/**
	 * Opening the FileOutputStream creates or truncates the target file at once; if the path
	 * cannot be opened for writing, FileNotFoundException is thrown and no stream is kept.
	 */
	public ZipCreator( String zipFilePath ) 
		throws FileNotFoundException {
		_zipFilePath = zipFilePath;
		FileOutputStream fos = new FileOutputStream( _zipFilePath );
		BufferedOutputStream bos = new BufferedOutputStream( fos );
		_zos = new ZipOutputStream( bos );
	}

	/**
	 * A missing path or a directory is rejected with an IOException before any entry is started;
	 * any failure while copying comes up from the helper with the input file already closed.
	 */
	public void addFileToZipArchive( String filePathTobeAdded ) 
		throws IOException {
		long compressedSize = 0;
		File tmpFile = new File( filePathTobeAdded );
		if( tmpFile.exists() && !tmpFile.isDirectory() ) {
			new StringBuilder( "addFileToZipArchive: " )
				.append( "Adding file [" ).append( filePathTobeAdded ).append( "] to archive [" )
				.append( _zipFilePath ).append( "]" );
			long fileSize = tmpFile.length();
			compressedSize = doAddFileToZipArchive( _zos, filePathTobeAdded );
			if( compressedSize <= 0 ) {
				// TODO gestione errori
				new StringBuilder( "Error while adding [" ).append( filePathTobeAdded )
					.append( "] to zip archive [" ).append( _zipFilePath ).append( "]" );
			}
		}
		else {
			throw new IOException( new StringBuilder( "Cannot find [" ).append( filePathTobeAdded ).append( "] file or it is a directory: cannot add it to zip archive [" ).append( _zipFilePath ).append( "]" ).toString() );
		}
	}

	/**
	 * Closing writes the zip central directory, and an archive that is never closed is left
	 * without it; an IOException is rethrown with the same message.
	 */
	public void closeZipArchive() 
		throws IOException {
		try {
			if( _zos != null ) {
				_zos.flush();
				_zos.close();
			}
		}// try
		catch( IOException iox ) {
			throw new IOException( iox.getMessage(), iox );
		}// catch
	}// closeZipArchive

	/**
	 * Opens the input, starts an entry, streams the bytes, closes the entry and flushes; a stage
	 * that fails closes the input streams before rethrowing with a message naming that stage, so
	 * the input file is not left open.
	 */
	private long doAddFileToZipArchive( ZipOutputStream zos, String filePathTobeAdded, int bufferSize ) 
		throws IOException {
		long compressedSize = 0;
		byte[] buffer = new byte[bufferSize];
		int len;
		File tmpFile = new File( filePathTobeAdded );
		FileInputStream zis = new FileInputStream( tmpFile );
		BufferedInputStream bis = new BufferedInputStream( zis );
		String fileName = removePathFromFilePath( filePathTobeAdded );
		ZipEntry ze = new ZipEntry( fileName );
		try {
			zos.putNextEntry( ze );
		}// try
		catch( IOException iox ) {
			String errMsg = new StringBuilder( "Cannot insert next zip entry [" )
				.append( filePathTobeAdded ).append( "] into zip archive" ).toString();
			closeBisAndFis( filePathTobeAdded, zis, bis );
			throw new IOException( errMsg, iox );
		}// catch
		try {
			// Copies in chunks of bufferSize bytes, so a 10000-byte file with the default 4096
			// goes as 4096, 4096 and 1808.
			while( ( len = bis.read( buffer, 0, bufferSize ) ) != -1 ) {
				zos.write( buffer, 0, len );
			}// while
		}// try
		catch( IOException iox ) {
			String errMsg = new StringBuilder( "Error while reading zip entry [" )
				.append( filePathTobeAdded ).append( "] to write it into zip archive" ).toString();
			closeBisAndFis( filePathTobeAdded, zis, bis );
			throw new IOException( errMsg, iox );
		}// catch
		try {
			zos.closeEntry();
		}// try
		catch( IOException iox ) {
			String errMsg = new StringBuilder( "Error while closing zip entry [" )
				.append( filePathTobeAdded ).append( "] into zip archive" ).toString();
			closeBisAndFis( filePathTobeAdded, zis, bis );
			throw new IOException( errMsg, iox );
		}// catch
		// Read only after closeEntry, since that is when the stream fills in the entry's
		// compressed size.
		compressedSize = ze.getCompressedSize();
		try {
			zos.flush();
		}// try
		catch( IOException iox ) {
			String errMsg = "Error while flushing zip archive";
			closeBisAndFis( filePathTobeAdded, zis, bis );
			throw new IOException( errMsg, iox );
		}// catch
		closeBisAndFis( filePathTobeAdded, zis, bis );
		return compressedSize;
	}// doAddFileToZipArchive

	/**
	 * Closing the buffered stream also closes the FileInputStream beneath it, so the second close
	 * has no further effect.
	 */
	private void closeBisAndFis( String filePathTobeAdded, FileInputStream zis, BufferedInputStream bis ) 
		throws IOException {
		try {
			if( bis != null )
				bis.close();
			if( zis != null )
				zis.close();
		}// try
		catch( IOException iox ) {
			String errMsg = new StringBuilder( "Error while closing zip entry [" )
				.append( filePathTobeAdded ).append( "] input stream" ).toString();
			throw new IOException( errMsg, iox );
		}// catch
	}// closeBisAndFis

	private long doAddFileToZipArchive( ZipOutputStream zos, String filePathTobeAdded ) 
		throws IOException {
		return doAddFileToZipArchive( zos, filePathTobeAdded, 4096 );
	}// doAddFileToZipArchive

	/**
	 * Keeps what follows the last '/' or, when there is none past the first character, the last
	 * '\': "/sdcard/dg1.bin" gives "dg1.bin" and "C:\tmp\x.bin" gives "x.bin". A separator at
	 * index 0 is not stripped, so "/x.bin" stays whole.
	 */
	private String removePathFromFilePath( String filePathTobeAdded ) {
		int startOfFileName = filePathTobeAdded.lastIndexOf( '/' );
		int otherStartOfFileName = filePathTobeAdded.lastIndexOf( '\\' );
		if( startOfFileName > 0 ) {
			filePathTobeAdded = filePathTobeAdded.substring( startOfFileName + 1 );
		}// if
		else if( otherStartOfFileName > 0 ) {
			filePathTobeAdded = filePathTobeAdded.substring( otherStartOfFileName+1 );
		}// if
		return filePathTobeAdded;
	}// removePathFromFilePath


}// ZipCreator
