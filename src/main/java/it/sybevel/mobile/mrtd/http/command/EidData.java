package it.sybevel.mobile.mrtd.http.command;

/**
 * Upload inputs. Both values must be non-null, or the upload returns code U01.
 */
public class EidData {
	/**
	 * eid_az_code encoded in base64
	 */
	public String eidAzCodeB64;
	/**
	 * RSA public key for encrypting AES key array exchange
	 */
	public String eidPubKeyB64;

	public String getEidAzCodeB64() {
		return eidAzCodeB64;
	}

	public String getEidPubKeyB64() {
		return eidPubKeyB64;
	}

	public void setEidAzCodeB64(String eidAzCodeB64) {
		this.eidAzCodeB64 = eidAzCodeB64;
	}

	public void setEidPubKeyB64(String eidPubKeyB64) {
		this.eidPubKeyB64 = eidPubKeyB64;
	}
}
