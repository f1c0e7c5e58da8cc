/*
 * Builds self-signed RSA certificates that carry a caller string in their Subject Key Identifier
 * extension, and computes URL-safe Base64 HMAC-SHA256 tags. The static block registers the
 * SpongyCastle provider first, and the "SC" lookups below depend on it.
 */
package sca.client;

import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.x509.X509V3CertificateGenerator;

public final class CryptoUtils
  {
    static
      {
        // Position 1 puts SpongyCastle ahead of the platform providers. Any getInstance call that
        // names "SC" fails unless this has run.
        Security.insertProviderAt( new BouncyCastleProvider(), 1 );
      }
  
    /**
     * Returns a certificate whose subject and issuer are both dn, valid for 30 years from now. It
     * is signed by a fresh 2048-bit RSA key pair whose private half is used only for signing and
     * is not returned.
     */
    public static final X509Certificate createSelfSignedCertificate( String publicKey, String dn ) throws Exception
    {
        X509V3CertificateGenerator v1CertGen = new X509V3CertificateGenerator();  
        
        // The platform default charset turns publicKey into the extension bytes. KeyStoreManager
        // later rebuilds the string with new String(...), which uses the same default.
        byte[] snBytes = publicKey.getBytes();
        
        KeyPair caKey = null;
        try
        {
            final KeyPairGenerator keyGen = KeyPairGenerator.getInstance( "RSA", "SC" );
            keyGen.initialize( 2048, new SecureRandom() );
            final KeyPair key = keyGen.generateKeyPair();
            final PrivateKey privkey = key.getPrivate();
            final PublicKey pubkey = key.getPublic();
            caKey = new KeyPair(pubkey, privkey);
          }
        catch ( Exception ex )
          {
          }
  
        Calendar cal = Calendar.getInstance();
        Calendar cal1 = Calendar.getInstance();
        cal1.add( Calendar.YEAR, 30 );
  
        // The serial is the current time in milliseconds, so two certificates made in the same
        // millisecond share a serial.
        v1CertGen.setSerialNumber( BigInteger.valueOf( System.currentTimeMillis() ) );
        v1CertGen.setIssuerDN( new X500Principal( dn ) );
        v1CertGen.setNotBefore( cal.getTime() );
        v1CertGen.setNotAfter( cal1.getTime() );
        v1CertGen.setSubjectDN( new X500Principal( dn ) );
  
        v1CertGen.setPublicKey( caKey.getPublic() );
        v1CertGen.setSignatureAlgorithm( "SHA256WithRSAEncryption" );
  
        /* il valore viene conservato nell'estensione Subject Key Identifier */
        v1CertGen.addExtension( Extension.subjectKeyIdentifier.getId(), false, snBytes );
  
        X509Certificate cert = v1CertGen.generateX509Certificate( caKey.getPrivate(), "SC" );
        return cert;
      }
    
    /**
     * Keys the MAC with the bytes of value and signs the bytes of data. The 32-byte digest becomes
     * 43 URL-safe Base64 characters with no padding or line break. Any failure is logged and the
     * method returns null.
     */
    public static final String computeHmacSha256( String value, String data )
      {
        try
          {
            Mac mac;
            try
              {
                mac = Mac.getInstance( "HmacSHA256", "SC" );
              }
            catch ( NoSuchAlgorithmException e )
              {
                // This alias is tried only when the standard name is not found under "SC".
                mac = Mac.getInstance( "HMAC-SHA-256", "SC" );
              }
            SecretKeySpec secret = new SecretKeySpec( value.getBytes(), "RAW" );
            mac.init( secret );
            byte[] digest = mac.doFinal( data.getBytes() );
            return Base64.encodeToString( digest, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE );
          }
        catch ( Exception e )
          {
            Log.e( "CryptoUtils", "HMAC-SHA256 computation failed", e );
          }
        return null;
      }
}
