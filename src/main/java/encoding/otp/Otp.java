/*
 * Computes an HOTP-style one-time password. The Base32 key is decoded, and the challenge is
 * HMAC-SHA1-signed as an 8-byte big-endian counter. Four hash bytes are dynamically truncated to a
 * 31-bit number and reduced to otpLength digits. The result optionally gets a Luhn check digit and
 * is left-padded with zeros.
 */
package encoding.otp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Otp {
    public static final int[] powersOfTen = {1, 10, 100, 1_000, 10_000, 100_000, 1_000_000, 10_000_000, 100_000_000};
    /**
     * Entry d holds the digit sum of 2*d, which is what Luhn doubling needs.
     */
    public static final int[] doubleDigitSum = {0, 2, 4, 6, 8, 1, 3, 5, 7, 9};
	public Decoder decoder;

    public Otp() {
        this.decoder = new SafeDecoder();
    }
	
	public final String generate(String key, long challenge, int otpLength, boolean addChecksum, int truncationOffset)
		throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] k = ((SafeDecoder) decoder).decode(key);
		int digits = addChecksum ? otpLength + 1 : otpLength;
		
		// counter as 8 big-endian bytes
		byte[] c = new byte[8];
		long value = challenge;
		for (int i = 7; i >= 0; i--) {
			c[i] = (byte)(value & 0xFF);
			value = value >> 8;
		}
		Mac hmac;
		try {
			hmac = Mac.getInstance("HmacSHA1");
		} catch (NoSuchAlgorithmException e) {
			hmac = Mac.getInstance("HMAC-SHA-1");
		}
		SecretKeySpec macKey = new SecretKeySpec(k, "RAW");
		hmac.init(macKey);
		byte[] hash = hmac.doFinal(c);
		// The offset comes from the low nibble of the hash's last byte, unless truncationOffset
		// lies between 0 and hash.length - 5.
		int offset = hash[hash.length - 1] & 0xF;
		if (truncationOffset >= 0 && truncationOffset < (hash.length - 4)) {
			offset = truncationOffset;
		}
		// Masking the first byte with 0x7F keeps the value non-negative.
		int binary =
		((hash[offset] & 0x7F) << 24)
		| ((hash[offset + 1] & 0xFF) << 16)
		| ((hash[offset + 2] & 0xFF) << 8)
		| (hash[offset + 3] & 0xFF);
		// otpLength must be 0 to 8 to index powersOfTen.
		int otp = (binary) % powersOfTen[otpLength];
		if (addChecksum) {
            // Luhn check digit over the otpLength digits, appended as last digit
            long tmpVal = otp;
            otp *= 10;
            int result = 0;
            boolean doubleDigit = true;
            // Doubling starts at the rightmost digit; for 123456 the sum is 3+5+8+3+4+1 = 24,
            // which gives check digit 6 and the result 1234566.
            while (otpLength-- > 0) {
                int digit = (int)(tmpVal % 10);
                tmpVal /= 10;
                if (doubleDigit) {
                    digit = doubleDigitSum[digit];
                }
                result += digit;
                doubleDigit = !doubleDigit;
            }
            result = result % 10;
            result = (result > 0) ? (10 - result) : result;
            otp += result;
        }
        String result = Integer.toString(otp);
		// Pads to the digits count, so 42 with six digits becomes "000042".
		while (result.length() < digits) {
			result = "0" + result;
		}
		return result;
	}

}
