package app.cie.model;

import java.security.SecureRandom;

/**
 * What a CIE read collects: public data and keys from the opening exchange, the Diffie-Hellman
 * values and session keys, and the result (certificate, signature, or the error).
 */
public class CieCard {

    // Result, read by NFCReaderCIEAct.
    public byte[] certificate;
    public String signedHash;
    public String serialNumber;
    public String publicKey;
    public String serviceId;

    public boolean error;
    public String errorCode;
    public String errorMessage;

    // Card's DAPP public key: modulus (hex) and public exponent (decimal).
    public String modulus;
    public String publicExponent;

    // Diffie-Hellman parameters (hex) and keys.
    public String dhG;
    public String dhP;
    public String dhQ;
    public byte[] dhPublicKey;
    public byte[] dhIccPublicKey;
    public byte[] sharedSecret;

    // Secure messaging keys (two-key 3DES).
    public byte[] sessionKey;
    public byte[] macKey;

    private String internalAuthChallenge;

    public void setApduStatus(String[] status) {
        if (status != null && status.length > 0) {
            errorCode = status[0];
            if (status.length > 1) {
                errorMessage = status[1];
            }
        }
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return error;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public void setSignature(String signature) {
        this.signedHash = signature;
    }

    /** An 8-byte random challenge (hex) for the internal authentication, made once per card. */
    public String getInternalAuthChallenge() {
        if (internalAuthChallenge == null) {
            byte[] challenge = new byte[8];
            new SecureRandom().nextBytes(challenge);
            StringBuilder sb = new StringBuilder();
            for (byte b : challenge) {
                sb.append(String.format("%02X", b & 0xFF));
            }
            internalAuthChallenge = sb.toString();
        }
        return internalAuthChallenge;
    }

    public String getModulus() {
        return modulus;
    }

    public String getPublicExponent() {
        return publicExponent;
    }

    public String getDhG() {
        return dhG;
    }

    public String getDhP() {
        return dhP;
    }

    public String getDhQ() {
        return dhQ;
    }

    public byte[] getDhPublicKey() {
        return dhPublicKey;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }
}
