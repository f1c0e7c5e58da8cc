package app.payload;

/**
 * Plain data holder with public fields and no validation.
 */
public class TotpRequest {
	
	public int limit;
	public long createdAt;
	public int attempts;

}
