/*
 * Converts between bytes and Base32 text using the shared BASE32 instance, which is built from a
 * 32-symbol alphabet. encode streams bits through an int buffer and emits one symbol per 5 bits.
 * It zero-pads the final group and adds no '=' characters. decode normalizes the text, maps each
 * symbol back to its 5-bit value and emits a byte whenever 8 bits have accumulated, dropping
 * leftover bits. For example, the byte 0xFF encodes to "74", and "74" decodes back to 0xFF.
 */
package encoding.otp;

import java.util.HashMap;

import common.util.text.log.AppLog;

public final class Base32 {

    /**
     * Per RFC 4648, Section 6. 
     */
    public String alphabet; 
    
    /**
     * The amount we shift the string to get each value.
     */
    public int bitsPerChar;
    
    /**
     * The & mask necessary to grab just the number of bits from the alphabet.
     */
    public int mask;
    
    /**
     * The alphabet represented as an array for fast access.
     */
    public char[] alphabetChars;
    
    /**
     * The shared instance.
     */
    public static final Base32 BASE32 = new Base32("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567");
    
    /**
     * A HashMap used to get the numerical value associated with each character 
     * in the alphabet.
     */
    public HashMap<Character, Integer> charIndex;
    
    public Base32(String _alphabet) {
        this.alphabet = _alphabet;
        this.alphabetChars = alphabet.toCharArray();
        mask = alphabetChars.length - 1;
        // The alphabet length must be a power of two for these to work: with 32 symbols, mask is
        // 31 and bitsPerChar is 5.
        bitsPerChar = Integer.numberOfTrailingZeros(alphabetChars.length);
        charIndex = new HashMap<Character, Integer>();
        for (int i = 0 ; i < alphabetChars.length ; i++) {
            charIndex.put(Character.valueOf(alphabetChars[i]), Integer.valueOf(i));
        }
    }
    
    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Cloning is always refused.
        throw new CloneNotSupportedException();
    }

    public static String encode(byte[] input) {
    	Base32 base32 = BASE32;
        if (input.length == 0) {
            return "";
        }
        // Inputs of 2^28 bytes or more are rejected, which keeps input.length * 8 within int
        // range.
        if (input.length >= (1 << 28)) {
            throw new IllegalArgumentException();
        }
        int bytecount = input.length;
        int resultLength = AppLog.computeLength(input.length * 8, base32.bitsPerChar, 1, base32.bitsPerChar);
        StringBuilder result = new StringBuilder(resultLength);
        int buffer = input[0];
        int next = 1;
        int bitsLeft = 8;
        // The loop continues while unread bits remain in the buffer or unread bytes remain in the
        // input.
        while (bitsLeft > 0 || (bytecount > next)) {
            if (bitsLeft < base32.bitsPerChar) {
                if (bytecount > next) {
                    buffer <<= 8;
                    buffer |= input[next++] & 0xff;
                    bitsLeft += 8;
                } else {
                    // This handles the last partial group: for the single byte 0xFF, 3 bits
                    // remain, so the buffer shifts left by 2 and the final symbol is 28, which is
                    // '4'.
                    int pad = base32.bitsPerChar - bitsLeft;
                    buffer <<= pad;
                    bitsLeft += pad;
                }
            }
            // Takes the top bitsPerChar unread bits; the mask clears any higher bits, including
            // sign extension from input[0].
            int index = base32.mask & (buffer >> (bitsLeft - base32.bitsPerChar));
            bitsLeft -= base32.bitsPerChar;
            result.append(base32.alphabetChars[index]);
        }
        return result.toString();
    }
    
    public static byte[] decode(String input) throws DecodeException {
    	Base32 base32 = BASE32;
        // Hyphens and spaces are removed and letters are upper-cased, so "mzxw-6ytb" decodes the
        // same as "MZXW6YTB".
        input = input.trim().replaceAll("-", "").replaceAll(" ", "").toUpperCase();
        int l = input.length();
        if (l == 0) {
            return new byte[0];
        }
        int bitsLeft = 0;
        int tempVal = 0;
        int byteCount = 0;
        // The output holds floor(length * 5 / 8) bytes; 2 symbols give 1 byte, and the leftover 2
        // bits are discarded.
        byte[] returnArray = new byte[input.length() * base32.bitsPerChar / 8];
        for (char c : input.toCharArray()) {
            if (!base32.charIndex.containsKey(Character.valueOf(c))) {
                throw new DecodeException("Illegal character: " + c);
            }
            tempVal <<= base32.bitsPerChar;
            tempVal |= base32.charIndex.get(Character.valueOf(c)) & base32.mask;
            bitsLeft += base32.bitsPerChar;
            if (bitsLeft >= 8) {
                // The byte cast keeps only the low 8 bits of the shifted value, so older bits left
                // in tempVal do not affect the result.
                returnArray[byteCount++] = (byte)(tempVal >> (bitsLeft - 8));
                bitsLeft -= 8;
            }
        }
        return returnArray;
    }

    public static final class DecodeException extends Exception {
		public DecodeException(String msg) {
            super(msg);
        }
    }
}
