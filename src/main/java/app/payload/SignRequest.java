package app.payload;

/**
 * Plain data holder with public fields and no validation.
 */
public class SignRequest {
	
	public String key;
	public String secret;
	public String issuer;
	
}
