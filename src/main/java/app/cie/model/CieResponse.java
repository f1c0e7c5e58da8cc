package app.cie.model;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Result of a CIE read as NFCReaderCIEAct returns it under "CIE_RESPONSE_EXTRA".
 */
public class CieResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public X509Certificate certificate;
    public String signature;
    public String serialNumber;
    public String publicKey;
    public String serviceId;

    public boolean isError;
    public String errorCode;
    public String errorMessage;

    /**
     * @param certificate DER bytes of the card's authentication certificate, or null
     */
    public CieResponse(byte[] certificate, String signedHash, String serialNumber, String publicKey, String serviceId)
            throws CertificateException {
        if (certificate != null && certificate.length > 0) {
            this.certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate));
        }
        this.signature = signedHash;
        this.serialNumber = serialNumber;
        this.publicKey = publicKey;
        this.serviceId = serviceId;
    }
}
