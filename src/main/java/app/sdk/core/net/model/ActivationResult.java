package app.sdk.core.net.model;

/**
 * Result of v2/activation, with no fields beyond the inherited resultCode and error.
 */
public final class ActivationResult extends ServiceResult {

	public ActivationResult() {

	}

}
