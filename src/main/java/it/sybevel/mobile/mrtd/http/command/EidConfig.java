/*
 * Holds the base URL the upload tasks post to, plus skipSSL.
 */
package it.sybevel.mobile.mrtd.http.command;

public class EidConfig {
	public String baseUrl;
	public boolean skipSSL;

}
