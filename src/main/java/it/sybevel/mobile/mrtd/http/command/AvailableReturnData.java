/*
 * Extends the shared status, code and message result with one availability flag.
 */
package it.sybevel.mobile.mrtd.http.command;

public class AvailableReturnData extends ReturnData {
	public boolean available;
}
