/*
 * Envelope subtype adding one public tag string to the inherited fields.
 */
package app.jwt.model;

public final class SignedEnvelope extends Envelope {

	public String tag;

	public SignedEnvelope() {

	}

}
