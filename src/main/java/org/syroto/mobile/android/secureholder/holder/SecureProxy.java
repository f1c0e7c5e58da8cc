/*
 * Gives callers credential storage shared between apps signed with the same certificate. Each
 * operation first looks for a matching content provider on the device. When one answers the ping,
 * the request goes to it as a content URI (uData, store, setHStatus, rm); otherwise it falls back
 * to this app's own SecureHolder store. Every method swallows exceptions and reports failure as
 * null, false or 0, so callers cannot tell an error from an absent record.
 */
package org.syroto.mobile.android.secureholder.holder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import org.syroto.mobile.android.secureholder.provider.SecureProxyContract;

public class SecureProxy implements SecureProxyContract {

	private Context context = null;


	public SecureProxy(Context context) {
		if ( null == context )	{
			throw new IllegalArgumentException("Il contesto deve essere valido");
		}// if
		this.context = context;
	}// SecureProxy


	/**
	 * The provider reads the username from the selection arguments, not from the selection string,
	 * and answers with cert, pk2 and sosp in columns 0 to 2. An empty cursor, or a failure before
	 * the first row, gives null.
	 */
	@Override
	public final CredentialRecord getCredential(
			final String inUsername) {
		CredentialRecord result = null;
		Cursor c;

		try	{
			final String providerAuthority;

			providerAuthority = this.findProviderAuthority();

			Uri uri = null;
			if ( null == providerAuthority || ""
					.equals(providerAuthority)) {
				final SecureStore store;
				
				store = SecureHolder
						.getInstance(this.context)
						.getStore();

				return store.getCredential(inUsername);
			}// if
			
			uri = Uri.parse("content://" 
					+ providerAuthority + "/uData");

			c = this.context.getContentResolver().query( uri,
					null,                       // Projection
					"input1",                   // Selection
					new String[]{inUsername},         // Selection args
					null                        // Sort order
					);
			new StringBuilder("Cursor : ").append(c.toString());
			if (c.isAfterLast()) {
				c.close();
				return result;
			}// if
			c.moveToNext();
			result = new CredentialRecord();
		}// try
		catch(Exception e)	{
			return result;
		}// catch

		// If reading a column fails, the partly filled record is still returned rather than null.
		try	{
			result.cert = c.getString(0);
			result.pk2 = c.getString(1);
			// The provider sends sosp as text, and new Boolean(String) is true only for "true" in
			// any letter case, so null or any other text gives false.
			result.sosp = new Boolean(c.getString(2));
			result.username = inUsername;
			c.close();
		}// try
		catch (Exception e) {
			c.close();
		}// catch

		return result;
	}// getCredential


	/**
	 * The remote insert counts as success only when the provider returns a non-null URI, which it
	 * does when its store accepted the record.
	 */
	@Override
	public final boolean saveCredential(
			final CredentialRecord inCert) {
		boolean result = false;

		try	{
			final String providerAuthority;

			providerAuthority = this.findProviderAuthority();

			Uri uri = null;
			if ( null == providerAuthority || ""
					.equals(providerAuthority)) {
				final SecureStore store;
				
				store = SecureHolder
						.getInstance(this.context)
						.getStore();

				return store.saveCredential(inCert);
			}// if
			
			uri = Uri.parse("content://" + providerAuthority + "/store");

			final ContentResolver resolver = this.context
					.getContentResolver();

			ContentValues data = new ContentValues();
			data.put("username", inCert.username);
			data.put("cert", inCert.cert);
			data.put("pk2", inCert.pk2);
			data.put("sosp", Boolean.valueOf(inCert.sosp));

			if( resolver.insert(uri, data) != null ) {
				result = true;
			}// if
		}// try
		catch(Exception e)	{
			// Do nothing
		}// catch

		return result;
	}// saveCredential


	/**
	 * This method never sends false; both paths set the status to true.
	 */
	@Override
	public final boolean setHStatus() {
		boolean result = false;

		try	{
			final String providerAuthority;
			boolean uriIsDefault = true;

			providerAuthority = this.findProviderAuthority();

			Uri uri = null;
			if (null == providerAuthority
					|| "".equals(providerAuthority)) {
				uriIsDefault = false;
			} else {
				uri = Uri.parse("content://" + providerAuthority
						+ "/setHStatus");
			}

			if (!uriIsDefault) {
				final SecureStore store;

				store = SecureHolder.getInstance(this.context).getStore();

				return store.setHStatus(true);
			}// if

			final ContentResolver resolver = context.getContentResolver();

			final ContentValues data = new ContentValues();
			data.put("status", true);

			if (resolver.insert(uri, data) != null) {
				result = true;
			}
		} catch (final Exception e) {
			// Do nothing
		}

		return result;
	}// setHStatus


	/**
	 * Both paths give 1 when a record was removed and 0 otherwise, since the provider's delete
	 * returns at most 1.
	 */
	@Override
	public final int removeCredential(
			final String inUsername) {
		int result = 0;

		try	{
			final String providerAuthority;
			boolean uriIsDefault = true;
			Uri uri = null;

			providerAuthority = this.findProviderAuthority();

			if( null == providerAuthority
					|| "".equals( providerAuthority ) ) {
				uriIsDefault = false;
			}// if
			else	{
				uri = Uri.parse("content://" + providerAuthority + "/rm");
			}// else

			if (!uriIsDefault) {
				final SecureStore store;

				store = SecureHolder.getInstance(this.context)
						.getStore();
				boolean res = store.removeCredential(inUsername);
				return res ? 1 : 0;
			}// if

			final ContentResolver resolver = context.getContentResolver();

			// The provider ignores the selection string and takes the username from the first
			// selection argument.
			result = resolver.delete(uri, "inputX", new String[] { inUsername });
		}// try
		catch(Exception e)	{
			// Do nothing
		}// catch

		return result;
	}// removeCredential


	// Returns the authority of the last installed Poste provider, of an app signed as this one, that
	// answers "OK" to a ping, or null
	private String findProviderAuthority() {
		String ret;
		final PackageManager pk = this.context.getPackageManager();
		// 8 = GET_PROVIDERS
		final List<PackageInfo> packs = pk.getInstalledPackages(8);
		String auth = null;
		for (final PackageInfo t : packs) {
			final ProviderInfo pPp[] = t.providers;
			// The signature check comes first, so providers of apps signed differently are never
			// pinged.
			if (pPp != null && pk.checkSignatures(this.context.getPackageName(), t.packageName)
					== PackageManager.SIGNATURE_MATCH) {
				for (int p = 0; p < pPp.length; p++) {
					if (pPp[p].authority.contains("it.poste")
							|| pPp[p].authority.contains("sybevel")
							|| pPp[p].authority.contains("posteapp")) {
						new StringBuilder("provider: ").append(pPp[p].authority);
						try {
							final String pingUri = "content://"
									+ pPp[p].authority + "/ping";
							final Cursor c = this.context
									.getContentResolver()
									.query(Uri.parse(pingUri),
											null, // Projection
											null, // Selection
											null, // Selection args
											null // Sort order
											);
							new StringBuilder("Ping Cursor : ")
									.append(c.toString());
							// A ping returns one row, and a provider whose active user has no key
							// answers "KO" and is passed over.
							if (!c.isAfterLast()) {
								c.moveToNext();
								final String ping = c.getString(0);
								new StringBuilder("ping : ")
										.append(pingUri).append(" - ")
										.append(ping);
								if ("OK".equals(ping)) {
									auth = pPp[p].authority;
								}// if
								c.close();
							}
						} catch (Exception e) {
							// A provider that fails or refuses the query is skipped, and the scan
							// goes on.
							new StringBuilder("ERRORE ")
								.append(pPp[p].authority).append(" - ")
								.append(e.getLocalizedMessage());
						}
					}
				}// for
			}// if
		}// for
		ret = auth;
		return ret;
	}// findProviderAuthority

}// SecureProxy
