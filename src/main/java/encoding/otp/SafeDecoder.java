/*
 * Wraps Base32.decode and returns an empty array instead of throwing on an illegal character.
 */
package encoding.otp;

public final class SafeDecoder implements Decoder {
    public final byte[] decode(String input) {
        try {
            return Base32.decode(input);
        } catch (Base32.DecodeException e) {
            return new byte[0];
        }
    }
}
