package app.sdk.core.net.model;

/**
 * Code and message pair held as a result's error. Both start null.
 */
public final class ServiceError {

	public String code,
			message;

	public ServiceError() {

	}

}
