/*
 * Protects a secret string with an AES-256 CBC key kept in the Android keystore under one fixed
 * alias. initEncryptCipher creates a new key that requires user authentication, initializes the
 * shared cipher and writes its IV to a private file; encrypt then stores the Base64 ciphertext in
 * private preferences. initDecryptCipher reads that IV back to set up the cipher for decrypt. The
 * cipher field carries state between these calls, so each init must come before its matching
 * encrypt or decrypt.
 */
package sybevel.posteapp.appposteid.fingerprint;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import common.util.text.log.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class PinKeyGenerator {

	public KeyGenerator keyGenerator;
	public Cipher cipher;

	public Context context;
	public KeyStore keyStore;


	/**
	 * The keystore, key generator and cipher are fetched once here. A failure is only printed and
	 * leaves that field null.
	 */
	public PinKeyGenerator(Context context) {
		super();
		this.context = context;
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			cipher = Cipher.getInstance(
					KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
							+ KeyProperties.ENCRYPTION_PADDING_PKCS7);

		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}


	// Decrypt text with AES
	public String decrypt(String dataCipher) {
		// Expects cipher to be in decrypt mode from initDecryptCipher and the input to be the
		// Base64 text that encrypt stored. The plaintext bytes are decoded as UTF-8. Padding,
		// block-size or encoding failures return an empty string instead of throwing.
		try {
			String data = null;
			data = dataCipher;
			byte[] encodedData = Base64.decode(data.getBytes("UTF-8"), Base64.DEFAULT);
			byte[] decodedData = cipher.doFinal(encodedData);
			return new String(decodedData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		}
		return "";
	}

	public SecretKey createSecretKey() {
		try {
			// Load the key store
			keyStore.load(null);

			// Generating under an existing alias replaces the earlier key, so ciphertext made
			// before can no longer be decrypted. The new key can be used only after user
			// authentication.
			keyGenerator.init(new KeyGenParameterSpec.Builder("posteid",
							KeyProperties.PURPOSE_ENCRYPT |
									KeyProperties.PURPOSE_DECRYPT)
							.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
							.setKeySize(256)
							.setUserAuthenticationRequired(true)
							.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
							.build());


			// Generate the key
			return keyGenerator.generateKey();

		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
			e.printStackTrace();
		}
		return null;
	}


	// Decrypt text with AES
	public Cipher initDecryptCipher() {
		try {
			// Load the key
			keyStore.load(null);
			SecretKey secretKey = (SecretKey) keyStore.getKey("posteid", null);

			//Read the file iv from internal storage
			int length = (int) new File(this.context.getFilesDir() + "/" + "iv").length();
			// The IV file is written by initEncryptCipher, and its whole length, 16 bytes for
			// AES-CBC, is read into this buffer.
			byte[] bytes = new byte[length];
			FileInputStream in = this.context.openFileInput("iv");
			in.read(bytes, 0, length);
			in.close();

			// Init decryption
			IvParameterSpec ivParams = new IvParameterSpec(bytes);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);

			return cipher;

		} catch (KeyPermanentlyInvalidatedException e) {
			// The keystore raises KeyPermanentlyInvalidatedException when the key can no longer be
			// used, such as after fingerprint enrollment changes; this returns null. Other
			// failures become a RuntimeException.
			return null;
		}catch (KeyStoreException | CertificateException
				| UnrecoverableKeyException | IOException
				| NoSuchAlgorithmException | InvalidKeyException e) {
			throw new RuntimeException("Failed to init Cipher", e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException("Failed to parameter Cipher", e);
		}
	}

	// Encrypt text with AES
	public Cipher initEncryptCipher() {
		try {
			// Load the key
			keyStore.load(null);
			// Each encrypt setup makes a fresh key. createSecretKey returns null on failure, and
			// then this method also returns null.
			SecretKey secretKey = createSecretKey();
			if (secretKey != null) {
				// Init encryption
				cipher.init(Cipher.ENCRYPT_MODE, secretKey);

				// The provider picks a random IV at init. It is saved to the private "iv" file
				// because decryption needs the same IV with this key.
				byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
				FileOutputStream out = context.openFileOutput("iv", Context.MODE_PRIVATE);
				out.write(iv);
				out.close();

				return cipher;
			}
		} catch (KeyPermanentlyInvalidatedException e) {
			return null;
		} catch (CertificateException | IOException
				| NoSuchAlgorithmException | InvalidKeyException e) {
			throw new RuntimeException("Failed to init Cipher", e);
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException("invalid Parameter init Cipher", e);
		}
		return null;
	}

	/**
	 * Deletes only the keystore key and leaves the stored ciphertext and the IV file. True means
	 * no exception was thrown.
	 */
	public boolean deleteKey() {
		try {
			keyStore.load(null);
			keyStore.deleteEntry("posteid");
			return true;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	// Encrypt text with AES
	public boolean encrypt(String data) {
		try {
			String encData = "";
			byte[] bytes = cipher.doFinal(data.getBytes());
			encData = Base64.encodeToString(bytes, Base64.DEFAULT);
			// The ciphertext is stored under the alias name in the private fp_preferences file.
			// commit writes synchronously before true is returned; an encryption failure returns
			// false.
			SharedPreferences.Editor editor = this.context.getSharedPreferences("fp_preferences", Context.MODE_PRIVATE).edit();
			editor.putString("posteid", encData);
			editor.commit();
			return true;
		} catch (BadPaddingException | IllegalBlockSizeException e) {
			String exceptionMessage = "Failed to encrypt the data with the generated key.";

			exceptionMessage=AppLog.message(exceptionMessage).append(e.getMessage()).toString();
		}
		return false;
	}


	/**
	 * Static cleanup that needs no instance: it removes the stored ciphertext and deletes the
	 * keystore entry. The preference removal is committed only after the keystore steps succeed,
	 * so any failure keeps the stored value and returns false.
	 */
	public static boolean deleteStoredKey(Context context) {
		try {
			SharedPreferences.Editor editor = context.getSharedPreferences("fp_preferences", Context.MODE_PRIVATE).edit();
			editor.remove("posteid");

			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			keyStore.deleteEntry("posteid");

			editor.commit();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
