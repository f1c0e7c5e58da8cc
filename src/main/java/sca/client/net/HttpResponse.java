/*
 * Status and body of one HttpClient request; any 2xx is stored as 200.
 */
package sca.client.net;

public final class HttpResponse {
	public int statusCode;
	public String body;
	
}
