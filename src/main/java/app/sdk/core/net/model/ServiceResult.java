package app.sdk.core.net.model;

/**
 * Base for the registry results: resultCode "0" on success, "-1" with error otherwise. All fields
 * start unset.
 */
public class ServiceResult {

	public String resultCode;

	public ServiceError error;

	public ServiceResult() {

	}

}
