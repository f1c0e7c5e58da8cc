package app.sdk.core.net.model;

/**
 * Result of v2/register and v2/registerUpdate; adds the reply body (a JWE). Final, so it has no
 * subclasses.
 */
public final class RegistrationResult extends ServiceResult {

	public String response;

	public RegistrationResult() {
	}

}
