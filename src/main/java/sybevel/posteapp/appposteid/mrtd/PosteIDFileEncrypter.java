/*
 * Builds the data archive with PosteIDDataHelper, reads it fully into memory, encrypts it in one
 * AES cipher call with the caller's key and writes the result to a fixed-name file in the same
 * cache directory as the archive. Any exception along the way makes the method return null.
 */
package sybevel.posteapp.appposteid.mrtd;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PosteIDFileEncrypter {
	public Context context;
	
	public PosteIDFileEncrypter(Context context) {
		this.context = context.getApplicationContext();
	}
	
	// Encrypts the data archive with AES and returns the path of the encrypted file, or null on failure
	public String encryptToFile(SecretKeySpec secretKeySpec) {
		String encryptFile = null;
		try {
			PosteIDDataHelper posteIDData = new PosteIDDataHelper(context);
			// Null here means the archive could not be built, so there is nothing to encrypt.
			String zipPath = posteIDData.createDataArchive();
			
			if (zipPath == null)
				return null;
			
	 		File file = new File(zipPath);
	 		// The whole zip is held in memory, sized by its length cast to int.
	 		byte[] fileBytes = new byte[(int)file.length()];
	 		
	 		BufferedInputStream buf = null;
	 		
	 		try {
	 			buf = new BufferedInputStream(new FileInputStream(file));
	 			buf.read(fileBytes, 0, fileBytes.length);
	 		} finally {
	 			if (buf != null) {
	 				buf.close();
	 			}
	 		}
	 		
			// PKCS5 padding rounds the output up to the next 16-byte block, so a 1000-byte zip
			// becomes 1008 bytes and a 1024-byte zip becomes 1040.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			byte[] encrypted = cipher.doFinal(fileBytes);
			
			String tmpDir = context.getCacheDir() + File.separator + context.getResources().getString(2131755675) + 
    				File.separator + context.getResources().getString(2131755908);
    		File dir = new File(tmpDir);
    		if (!dir.exists())
    			dir.mkdirs();
    		
    		// The name comes from a fixed string resource, so each call overwrites the previous
    		// encrypted file.
    		encryptFile = tmpDir + File.separator + context.getResources().getString(2131755909);
    		 
    		BufferedOutputStream fileOut = null;
	 		
	 		try {
	 			fileOut = new BufferedOutputStream(new FileOutputStream(encryptFile));
	 			fileOut.write(encrypted);
	 		} finally {
	 			if (fileOut != null) {
	 				fileOut.close();
	 			}
	 		}
		} catch (Exception e) {
			e.printStackTrace();
			encryptFile = null;
		}
		return encryptFile;
	}
}
