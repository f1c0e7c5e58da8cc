package org.syroto.mobile.android.secureholder.holder;

/**
 * A user's credential as the secure holder keeps it: the certificate, the protected key (pk2) and
 * whether the credential is suspended (sosp).
 */
public class CredentialRecord {
	public String username;
	public String cert;
	public String pk2;
	public Boolean sosp = Boolean.FALSE;
}
