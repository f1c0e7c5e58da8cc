/*
 * Plain field holder for data to sign plus two separate parts.
 */
package sca.client.request;

public class SignRequest {
	
	public String data;
	public String firstPart;
	public String secondPart;
	
}
