/*
 * Envelope subtype adding no fields beyond the inherited name and detail.
 */
package app.jwt.model;

public final class PlainEnvelope extends Envelope {

	public PlainEnvelope() {

	}

}
