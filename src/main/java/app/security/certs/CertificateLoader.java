/*
 * Builds an in-memory KeyStore from X.509 certificate files in the app's assets, with one entry
 * per file that parses.
 */
package app.security.certs;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import sca.client.config.AppContextHolder;

public class CertificateLoader {

    /**
     * Reads assets through the context held by AppContextHolder, which must be set beforehand. An
     * empty name list returns null rather than an empty store, and a null list throws.
     */
    public static KeyStore loadCertificates(ArrayList<String> certificateNames) throws Exception {
        KeyStore keyStore = null;
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        InputStream caInput = null;
        Certificate ca;
        AssetManager assetManager = AppContextHolder.getInstance().context.getAssets();

        if (certificateNames.size() > 0 ) {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);

            for (int i = 0; i < certificateNames.size(); i++) {
                try {
                    caInput = new BufferedInputStream(assetManager.open(certificateNames.get(i)));
                    ca = certFactory.generateCertificate(caInput);
                    if (ca!=null) {
                        // Aliases use the list index, so a skipped file leaves a gap; for example,
                        // names [a, bad, c] give entries cer0 and cer2.
                        keyStore.setCertificateEntry("cer"+i, ca);
                    }
                } catch (Exception ex) {
                    // A file that fails to open or parse is skipped, and the loop continues with
                    // the next name.
                    new StringBuilder("error loading cert: ").append(ex.getLocalizedMessage());
                } finally {
                    // Closing and clearing the stream on each pass keeps a failed open from
                    // closing the previous file's stream a second time.
                    if (caInput != null) {
                        caInput.close();
                        caInput = null;
                    }
                }
            }
        }
        return keyStore;
    }
}
