/*
 * Builds the payload zip with MRTDDataHelper and writes an AES-encrypted copy of it to a fixed
 * file name in the same cache directory. The stored document type picks the builder: CIE_PIN gets
 * the chip-and-pin payload, and any other value, including null, gets the full one. The whole zip
 * is read into memory, encrypted with the given key in one doFinal call and written out. The
 * encrypted file's path is returned, or null on any failure.
 */
package it.sybevel.mobile.mrtd;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PayloadEncryptor {
    public Context appContext;

    public PayloadEncryptor(Context context) {
        appContext = context.getApplicationContext();
    }

    // Return null if an error occurs and the path to the encrypted zip file otherwise
  public String encryptZippedPayload(SecretKeySpec secretKey) {
      String ret = null;

      try {
          MRTDDataHelper mrtdHelper = new MRTDDataHelper(appContext);
          String zippedFile = null;

          if (MRTDConsts.TypeOfDocs.CIE_PIN.toString().equals(mrtdHelper.getDocType())) {
              zippedFile = mrtdHelper.getZippedPayloadForChipAndPinFilePath();
          }
          else {
              zippedFile = mrtdHelper.getZippedPayloadFilePath();
          }

          if (zippedFile == null) {
              return null;
          }

          File file = new File(zippedFile);
          // The buffer is sized from the file length cast to int, and one read fills it.
          byte[] unencryptedBytes = new byte[(int) file.length()];
          BufferedInputStream buf = null;
          try {
              buf = new BufferedInputStream(new FileInputStream(file));
              buf.read(unencryptedBytes, 0, unencryptedBytes.length);
          }
          finally {
              if (buf != null) {
                  buf.close();
              }
          }

          // PKCS5 padding always rounds up to the next 16-byte block: a 1000-byte zip encrypts to
          // 1008 bytes, and a 1008-byte zip to 1024.
          Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
          cipher.init(Cipher.ENCRYPT_MODE, secretKey);
          byte[] encryptedbytes = cipher.doFinal(unencryptedBytes);

          String wsBaseDir = appContext.getCacheDir() + File.separator +
              appContext.getResources().getString(R.string.mrtd_cache_base_dir) + File.separator +
              appContext.getResources().getString(R.string.mrtddatahelper_cache_dir);

          File zipCacheDir = new File(wsBaseDir);
          if (!zipCacheDir.exists()) {
              zipCacheDir.mkdirs();
          }

          // The name has no date stamp, so each call overwrites the previous encrypted file;
          // FileOutputStream truncates it.
          String encryptedZippedFile = wsBaseDir + File.separator +
              appContext.getResources().getString(R.string.mrtddatahelper_encrypted_zip_basename);

          BufferedOutputStream bostrm = null;
          try {
              bostrm = new BufferedOutputStream(new FileOutputStream(encryptedZippedFile));
              bostrm.write(encryptedbytes);
          }
          finally {
              if (bostrm != null) {
                  bostrm.close();
              }
          }

          ret = encryptedZippedFile;
      }
      catch(Exception e) {
          e.printStackTrace();
      }

      return ret;
  }
}
