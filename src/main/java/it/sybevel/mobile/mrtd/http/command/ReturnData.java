package it.sybevel.mobile.mrtd.http.command;

/**
 * status is a string: "0" for success, "-1" for handled failures, otherwise the transport status.
 */
public class ReturnData {
	/**
	 * Riporta il codice di errore per status = -1
	 */
	public String code;
	/**
	 * Dettaglio sull'errore
	 */
	public String message;
	/**
	 * Indica se la chiamata al WS ha avuto successo o meni; -1 ko; 0 ok
	 */
	public String status;
}
