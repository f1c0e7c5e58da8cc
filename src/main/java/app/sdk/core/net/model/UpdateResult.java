package app.sdk.core.net.model;

/**
 * Result of v1/update, with no fields beyond the inherited resultCode and error.
 */
public final class UpdateResult extends ServiceResult {

	public UpdateResult() {

	}

}
