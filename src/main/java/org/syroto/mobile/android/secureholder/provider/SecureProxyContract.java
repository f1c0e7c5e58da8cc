package org.syroto.mobile.android.secureholder.provider;

import org.syroto.mobile.android.secureholder.holder.CredentialRecord;

/**
 * Credential operations of the secure holder, served locally (SecureProxyLocal) or through the
 * provider of another app of the maker (SecureProxy).
 */
public interface SecureProxyContract {

	CredentialRecord getCredential(String inUsername);

	boolean saveCredential(CredentialRecord inCert);

	boolean setHStatus();

	int removeCredential(String inUsername);
}
