/*
 * Marker interface with no methods; SafeDecoder implements it, and Otp casts to it.
 */
package encoding.otp;

public interface Decoder {
}
