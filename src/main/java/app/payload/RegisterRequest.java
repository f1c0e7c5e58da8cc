package app.payload;

/**
 * Plain data holder with public fields and no validation.
 */
public class RegisterRequest{
	
	public String username;
	public String domain;
	public String password;
	
}
