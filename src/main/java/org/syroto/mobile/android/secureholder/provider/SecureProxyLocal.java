/*
 * Implements the same credential contract as SecureProxy but always goes straight to this app's
 * SecureHolder store, with no provider lookup. Any exception is swallowed and reported as null,
 * false or 0.
 */
package org.syroto.mobile.android.secureholder.provider;

import android.content.Context;

import org.syroto.mobile.android.secureholder.holder.CredentialRecord;
import org.syroto.mobile.android.secureholder.holder.SecureHolder;
import org.syroto.mobile.android.secureholder.holder.SecureStore;

public class SecureProxyLocal implements SecureProxyContract {

	private Context context = null;


	/**
	 * A null context is rejected at once, since every method needs it to reach the store.
	 */
	public SecureProxyLocal(Context context) {
		if ( null == context )	{
			throw new IllegalArgumentException("Il contesto deve essere valido");
		}// if
		this.context = context;
	}// SecureProxyLocal


	@Override
	public final CredentialRecord getCredential(
			final String inUsername) {
		CredentialRecord result = null;

		try	{
			final SecureStore store = SecureHolder
					.getInstance(this.context)
					.getStore();

			return store.getCredential(inUsername);
		}// try
		catch(Exception e)	{
			// Do nothing
		}// catch

		return result;
	}// getCredential


	@Override
	public final boolean saveCredential(
			final CredentialRecord inCert) {
		boolean result = false;

		try	{
			final SecureStore store = SecureHolder
					.getInstance(this.context)
					.getStore();
			return store.saveCredential(inCert);
		}// try
		catch(Exception e)	{
			// Do nothing
		}// catch

		return result;
	}// saveCredential


	@Override
	public final boolean setHStatus() {
		boolean result = false;

		try	{
			final SecureStore store = SecureHolder
					.getInstance(this.context)
					.getStore();

			// This method never sends false, matching SecureProxy.
			return store.setHStatus(true);			
		}// try
		catch (Exception e) {
			// Do nothing
		}// catch

		return result;
	}// setHStatus


	@Override
	public final int removeCredential(
			final String inUsername) {
		int result = 0;

		try	{
			final SecureStore store = SecureHolder
					.getInstance(this.context)
					.getStore();
			boolean res = store.removeCredential(inUsername);
			// Mapped to 1 or 0 so the result matches what the provider's delete returns.
			return res ? 1 : 0;
		}// try
		catch(Exception e)	{
			// Do nothing
		}// catch

		return result;
	}// removeCredential

}// SecureProxyLocal
