/*
 * Envelope subtype adding one public suffix string to the inherited fields.
 */
package app.jwt.model;

public final class EncryptedEnvelope extends Envelope {

	public String suffix;

	public EncryptedEnvelope() {
	}

}
