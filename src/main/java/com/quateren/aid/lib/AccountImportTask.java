/*
 * Imports an encoded account for a provisioning URL. It checks the URL and the account text, takes
 * the URL's host, builds the Account, and passes its wallet to checkWallet. It then binds the
 * account to that host and its domain, resets the usage counters, and saves the account through
 * the API.
 */
package com.quateren.aid.lib;

import java.util.Date;

import unnamed.ParsedUrl;
import unnamed.HostUtil;
import unnamed.UrlFormatException;

final class AccountImportTask extends ApiTask
{
	private final String encodedAccount;
	private final String url;
	private final API api;

	AccountImportTask(API aApi, String aUrl, String aEncodedAccount) throws AIDException
	{
		api = aApi;
		url = aUrl;
		encodedAccount = aEncodedAccount;
	}
	
	@Override
	public final Object run() throws Exception
	{
		// The URL is checked first, so error 31 wins when both inputs fail; a malformed URL maps
		// to the same code.
		if(!API._access$000(url)) throw Err.create(31);
		if(!API._access$000(encodedAccount)) throw Err.create(32);		
		
		ParsedUrl u;
		try
		{
			u=new ParsedUrl(url);
		}
		catch(UrlFormatException e)
		{
			throw Err.create(31);
		}

		String host=u.host;
		String ns=HostUtil.domainOf(host);

		String data = API._access$100(encodedAccount);
		Account a = new Account(data);
		API._access$200(api).checkWallet(a.wallet);
		a.ns=host;
		// After this call "crossdomain" is non-null, so allowHost matches against this list rather
		// than ns.
		a.addDomain(ns);
		a.provisioningURL=url;
		
		// An account without a name shows its accountId instead.
		if(a.name == null)
			a.name=a.accountId;
		
		a.creationTime = new Date().getTime();
		a.lastUsed = 0;
		a.uses = 0;
		api.saveAccount(a);
		
		return a;
	}

	
}
