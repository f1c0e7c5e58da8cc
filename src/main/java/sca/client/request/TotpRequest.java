/*
 * Plain holder of TOTP parameters: digit count, timestamp and time step.
 */
package sca.client.request;

public class TotpRequest {
	
	public int digits;
	public long timestamp;
	public int timeStep;

}
