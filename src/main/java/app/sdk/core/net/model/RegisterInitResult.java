package app.sdk.core.net.model;

/**
 * Result of v2/registerInit; adds the server public key (Base64). Final, so it has no subclasses.
 */
public final class RegisterInitResult extends ServiceResult {

	public String pubServerKey;

	public RegisterInitResult() {

	}

}
