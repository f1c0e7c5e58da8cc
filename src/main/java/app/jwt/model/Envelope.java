/*
 * Mutable base holder that pairs a name with a Signature detail object.
 */
package app.jwt.model;

public class Envelope {

	public String name;

	public Signature detail;

	public Envelope() {

	}

}
