/*
 * Opens a wallet for one account. It checks the wallet data, password and account ID in that
 * order, each failure with its own error code. It then converts the data with API._access$100,
 * calls API._access$700 before base64-decoding and parsing, and returns the result of
 * API._access$600.
 */
package com.quateren.aid.lib;

import unnamed.Wallet;
import unnamed.Base64Decoder;
import unnamed.WalletParser;

final class WalletOpenTask extends ApiTask
{
	private final String accountId;
	private final char[] password;
	private final String walletData;
	private final API api;

	WalletOpenTask(API aApi, String aWalletData, char[] aPassword, String aAccountId) throws AIDException
	{
		api = aApi;
		walletData = aWalletData;
		password = aPassword;
		accountId = aAccountId;
	}
	
	@Override
	public final Object run() throws Exception
	{
		if(!API._access$000(walletData)) throw Err.create(32);
		if(!API._access$500(password)) throw Err.create(35);		
		if(!API._access$000(accountId)) throw Err.create(36);		
		
		String data = API._access$100(walletData);
		API._access$700();
		// The parsed wallet is not kept; it goes straight to API._access$600 together with the
		// password and account ID.
		Wallet w = WalletParser.parse(Base64Decoder.decode(data));
		
		return API._access$600(api, accountId, w, password);
	}

	
}
