/*
 * Lazily created shared holder for the Android context, the selected environment, a seed array and
 * the parsed JSON config, all reached through getInstance.
 */
package sca.client.config;

import android.content.Context;

import org.json.JSONObject;

public final class AppContextHolder 
{
	public static AppContextHolder instance;
	
	public Context context ;
	public Environment environment;
	
	public byte[] seed = {0};
	public JSONObject config = null;
	
	public static enum Environment
    {		
		 DEV,STAGE,PROD
    }
	/**
	 * Not synchronized; the first call creates the instance that every later call returns.
	 */
	public static AppContextHolder getInstance() 
	{
		if (instance == null)
			instance = new AppContextHolder();
		return instance;
	}
}
