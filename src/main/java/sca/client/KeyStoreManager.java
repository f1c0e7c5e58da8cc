/*
 * Persists small strings as certificate entries in a UBER-type key store and reads them back.
 * loadKeyStore starts from a bundled asset until saveKeyStore first writes a copy under the app's
 * files directory; after that the file is read instead. The two getters pull the Subject Key
 * Identifier bytes out of the certificate stored under a prefixed alias, which undoes the encoding
 * done by CryptoUtils.createSelfSignedCertificate.
 */
package sca.client;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import sca.client.store.KeyStoreSource;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.x509.Extension;

public final class KeyStoreManager implements KeyStoreSource
  {
    
    public Context context;
    /**
     * storeName plus storeExtension names both the asset and the saved file. storeName alone is
     * also the password used when saving and when loading the file.
     */
    public String storeName = "SCA_HOLDER";
    public String storeExtension = ".ubr";
    
    public KeyStoreManager(Context context)  throws Exception
    {
        if (context == null) {
            throw new Exception("Contesto non valido!");
        }
        // Keeping the application context means the object does not hold on to an activity.
        this.context = context.getApplicationContext();
    }
    
    public String getAppRegisterId(String prefix)
    {
        try
        {
            KeyStore keyStore = loadKeyStore();
            // With an empty prefix the alias is "_APP_REGISTER_ID", the alias that
            // ScaLibrary.registerApp writes.
            X509Certificate certificate = (X509Certificate)keyStore.getCertificate(prefix + "_APP_REGISTER_ID");
            if (certificate != null)
            {
                // getExtensionValue returns the extension value still wrapped in a DER OCTET
                // STRING. Parsing it once yields the octet string whose bytes are the stored
                // string.
                byte[] extensionValue = certificate.getExtensionValue(Extension.subjectKeyIdentifier.getId());
                if (extensionValue != null)
                {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(extensionValue);
                    ASN1Primitive primitive = new ASN1InputStream(inputStream).readObject();
                    if (primitive instanceof DEROctetString)
                    {
                        ASN1OctetString octetString = (DEROctetString)primitive;
                        getClass().getSimpleName();
                        new String(octetString.getOctets());
                        return new String(octetString.getOctets());
                    }
                }
            }
            return null;
        }
        catch (Exception e) { }
        // Load, parse and cast failures are all swallowed, so callers see null both for a missing
        // entry and for an error.
        return null;
    }
    
    public String getAppSecret(String prefix)
    {
        try
        {
            KeyStore keyStore = loadKeyStore();
            // Same steps as getAppRegisterId, but under the alias prefix + "_APP_SECRET".
            X509Certificate certificate = (X509Certificate)keyStore.getCertificate(prefix + "_APP_SECRET");
            if (certificate != null)
            {
                byte[] extensionValue = certificate.getExtensionValue(Extension.subjectKeyIdentifier.getId());
                if (extensionValue != null)
                {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(extensionValue);
                    ASN1Primitive primitive = new ASN1InputStream(inputStream).readObject();
                    if (primitive instanceof DEROctetString)
                    {
                        ASN1OctetString octetString = (DEROctetString)primitive;
                        getClass().getSimpleName();
                        new String(octetString.getOctets());
                        return new String(octetString.getOctets());
                    }
                }
            }
            return null;
        }
        catch (Exception e) { }
        return null;
    }
    
    public KeyStore loadKeyStore()
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException
    {
        // UBER is a SpongyCastle key store type, so a provider offering it must be registered, as
        // CryptoUtils' static block does.
        KeyStore keyStore = KeyStore.getInstance("UBER");
        File file = new File(this.context.getFilesDir(), this.storeName + this.storeExtension);
        if (!file.exists()) {
            // Before the first save, the bundled asset is loaded with a null password. A missing
            // asset throws IOException to the caller.
            try (InputStream inputStream = this.context.getAssets().open(this.storeName + this.storeExtension, 0)) {
                keyStore.load(inputStream, null);
            }
        } else {
            try (FileInputStream inputStream = new FileInputStream(file)) {
                // The saved file is read with the same password that saveKeyStore writes it with.
                keyStore.load(inputStream, this.storeName.toCharArray());
            }
        }
        return keyStore;
    }
    
    public void saveKeyStore(KeyStore keyStore)
    {
        try
        {
            File file = new File(this.context.getFilesDir(), this.storeName + this.storeExtension);
            FileOutputStream outputStream = new FileOutputStream(file);
            // This overwrites the whole file. Callers load, change and then save, so the latest
            // save wins.
            keyStore.store(outputStream, this.storeName.toCharArray());
            outputStream.close();
        }
        catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            // Checked failures surface as IllegalStateException, which ScaLibrary.registerApp maps
            // to FS01.
            throw new IllegalStateException(e);
        }
    }
}
