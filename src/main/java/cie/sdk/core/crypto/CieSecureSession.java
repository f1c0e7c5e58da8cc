package cie.sdk.core.crypto;

import java.math.BigInteger;

/**
 * The terminal's side of the Diffie-Hellman exchange with a CIE: its private value, kept out of
 * the card data.
 */
public class CieSecureSession {

    public BigInteger privateKey;
}
