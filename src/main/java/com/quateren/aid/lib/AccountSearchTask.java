/*
 * Returns the accounts from getAllAccounts that meet every criterion given, keeping their stored
 * order. A null criterion does not filter. Host uses allowHost, while org and accountId compare
 * the results of API._access$400 on both sides.
 */
package com.quateren.aid.lib;

import java.util.Vector;

final class AccountSearchTask extends ApiTask
{
	private final String org;
	private final String host;
	private final String accountId;
	private final API api;

	AccountSearchTask(API aApi, String aHost, String aOrg, String aAccountId) throws AIDException
	{
		api = aApi;
		host = aHost;
		org = aOrg;
		accountId = aAccountId;
	}
	
	@Override
	public final Object run() throws Exception
	{
		Account accounts[] = api.getAllAccounts();
		Vector v=new Vector();

		for(int i = 0; i < accounts.length; i++)
		{
			Account a = accounts[i];

			// m1 is the org test, m2 the account ID test and m3 the host test.
			boolean m1 = true, m2 = true, m3 = true;

			if(host != null)
			{
				if(!accounts[i].allowHost(host))
					m3 = false;
			}

			if(org != null)
			{
				if(!API._access$400(org).equals(API._access$400(a.org)))
					m1 = false;
			}
			
			if(accountId != null)
			{
				if(!API._access$400(accountId).equals(API._access$400(a.accountId)))
					m2 = false;
			}

			if(m1 && m2 && m3)
				v.addElement(a);
		}

		Account[] result = new Account[v.size()];
		for(int i=0;i<v.size();++i) result[i]=(Account)v.elementAt(i);
		
		return result;
	}

	
}
