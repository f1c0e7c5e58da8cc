/*
 * Mutable pair of public key and value strings, both null until set.
 */
package app.jwt.model;

public final class Signature {

	public String key,
			value;

	public Signature() {

	}

}
