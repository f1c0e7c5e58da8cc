/*
 * Plain field holder for a registration token, IdP access token and user PIN.
 */
package sca.client.request;

public class RegisterRequest{
	
	public String registerToken;
	public String idpAccessToken;
	public String userPin;
	
}
