/*
 * Converts accounts between a "key=value&" text form and Account objects, and also wraps a SHA-1
 * digest. parse splits the text into a table and chooses a decoder by "version": a missing value
 * or "1.0" goes to the legacy path, "1.1" goes to the current path, and anything else returns
 * null. format always writes version 1.1. The digest methods need the int constructor, because the
 * default constructor leaves digest null.
 */
package com.quateren.aid.lib;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.Base64Encoder;
import unnamed.ParamEncoder;
import unnamed.ParamDecoder;
import unnamed.LegacyDecoder;
import unnamed.Initializer;
import unnamed.Tokenizer;

/**
 * Class to parse and format account data. 
 */
public class AccountCodec 
{
	private MessageDigest digest;
	
	public AccountCodec()
	{
	}
	
	/**
	 * Only type 1 is accepted; any other type, or SHA-1 being unavailable, ends in a
	 * RuntimeException.
	 */
	public AccountCodec(int aDigest)
	{
		// digest type 1 selects SHA-1
		if(aDigest == 1)
		{
			try
			{
				digest = MessageDigest.getInstance("SHA-1");
			}
			catch(NoSuchAlgorithmException e)
			{
			}
		}
		
		if(digest == null)
		{
			throw new RuntimeException("Digest type "+aDigest+" not supported");
		}
	}
	
	/**
	 * Parses a textual account and returns the corresponding Account object. 
	 * @param aDataIn account data in text format.
	 * @return parsed account
	 */
	public static Account parse(String aDataIn)
	{
		// Each token is split at its first "=", so a value can contain more "=" signs; a repeated
		// key overwrites the earlier one, and values are stored still encoded.
		Tokenizer t=new Tokenizer(aDataIn, "&");
		String data;
		Hashtable params = new Hashtable();
		
		while((data = t.next()) != null )
		{
			int e = data.indexOf("="); 
			params.put(data.substring(0, e), data.substring(e+1));
		}
		
		String version = (String) params.get("version");		
		if(version==null || version.equals("1.0")) 
			return parseVersion10(params);
		else if(version.equals("1.1"))
			return parseVersion11(params);
		else
			return null;
	}
	
	/**
	 * The aid is legacy-decoded and then re-encoded as base64 because the Account constructor
	 * expects base64 input. Each other key is legacy-decoded and either overrides a field or
	 * becomes a byte attribute.
	 */
	private static Account parseVersion10(Hashtable params)
	{ 
		String data;
		
		data = (String) params.get("aid");		
		Initializer.ensureInitialized();
		data = Base64Encoder.encode(LegacyDecoder.decode(data));
		
		Account account = null;
		
		try
		{
			account = new Account(data);
		}
		catch(AIDException e)
		{
			throw new RuntimeException("Error parsing account - "+e.getMessage());
		}
		
		account.version = "1.0";
		
		Enumeration en = params.keys();
		byte[] bdata;
		
		while(en.hasMoreElements())
		{
			String key = (String) en.nextElement();
			if(key.equals("version") || key.equals("aid")) continue;
			data = (String) params.get(key);
			bdata = LegacyDecoder.decode(data);

			// new String(byte[]) decodes using the platform default charset.
			if(key.equals("userid")) account.accountId = new String(bdata);
			else if (key.equals("ns"))	         account.ns = new String(bdata);
			else if (key.equals("org"))	         account.org = new String(bdata);
			else if (key.equals("name"))	     account.name = new String(bdata);
			else if (key.equals("logoUrl"))	     account.logoUrl = new String(bdata);
			else if (key.equals("provUrl"))	     account.provisioningURL = new String(bdata);
			else
			{
				try {
					// A reserved name such as "Creation" is rejected by checkAttribute and becomes
					// a RuntimeException.
					account.setAttribute(key,bdata);
				} catch (AIDException e) {
					throw new RuntimeException("Error parsing account - "+e.getMessage());
				}
			}
		}
		
		return account;
	}
	
	/**
	 * Formats an account as text. 
	 * @param aAid account to be formatted.
	 * @return Account in text format.
	 */
	public static String format(Account aAid)
	{
		return formatVersion11(aAid);
	}
	
	/**
	 * A null value is left out entirely; every emitted pair ends with "&".
	 */
	private static String formatParam(String aName, String aValue)
	{ 
		String ret = "";
		
		if(aValue != null)
		{
			ret += aName +"=" + ParamEncoder.encode(aValue)+ "&";
		}
		
		return ret;
	}
	
	private static Account parseVersion11(Hashtable params)
	{ 
		String encodedData = null;
		String key;
		Account account = null;
		
		encodedData = (String) params.get("aid");
		
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
	
			char c = ' ';
			
			// Manual form decoding: "+" becomes a space, and "%XX" becomes one character from two
			// hex digits, which are then skipped; for example, "a%2Bb" gives 'a', '+', 'b'. The
			// resulting bytes are read as UTF-8.
			for(int i = 0; i < encodedData.length(); i++)
			{
				c = encodedData.charAt(i);
				
				if(c == '+') c = ' ';
				if(c == '%')
				{
					c = (char) Integer.parseInt(encodedData.substring(i + 1, i + 3), 16);
					i += 2;
				}
				
				baos.write(c);
			}
			
			byte[] aidData = baos.toByteArray();
			
			account = new Account(new String(aidData, "utf-8"));
		}
		catch(Exception ex){
				throw new RuntimeException("Error parsing account" + ex.getMessage());
		}
		
		Enumeration en = params.keys();
		String data;
		
		while(en.hasMoreElements())
		{
			key = (String) en.nextElement();
			
			if(key.equals("version") || key.equals("aid")) continue;
			
			data = ParamDecoder.decode((String) params.get(key));

			// These three keys go to the numeric fields, outside any try block, so a bad number
			// propagates as NumberFormatException; all other keys become string attributes.
			if(key.equals(Account.A_CREATION)) account.creationTime = Long.parseLong(data);
			else if(key.equals(Account.A_LASTUSED)) account.lastUsed = Long.parseLong(data);
			else if(key.equals(Account.A_USES)) account.uses = Integer.parseInt(data);
			else
			{
				try {
					account.setAttribute(key, data);
				} catch (Exception e) {
					throw new RuntimeException("Error parsing account - "+e.getMessage());
				}
			}
		}
		
		account.version = "1.1";
		
		return account;
	}
	
	private static String formatVersion11(Account aidAccount)
	{
		// For example, the output looks like "version=1.1&aid=...&Creation=...&Last=...&Uses=0&".
		// The three numbers are never null, so they are always present, and the text ends with
		// "&".
		String data = "version=1.1&";
		String encodeddata = "";
		
		try {
			encodeddata+=(("aid="+ParamEncoder.escape(aidAccount.getBase64Aid()) + "&"));
		} catch (Exception e) {
			throw new RuntimeException("Error formatting account - "+e.getMessage());
		}		
		data += encodeddata +
			formatParam(Account.A_CREATION, aidAccount.creationTime+"")+
			formatParam(Account.A_LASTUSED, aidAccount.lastUsed+"")+
			formatParam(Account.A_USES, aidAccount.uses+"");
		
		return data;
	}
	
	/**
	 * All four digest methods rely on digest, which only the int constructor sets.
	 */
	public int getDigestLength()
	{
		return digest.getDigestLength();
	}
	
	public void update(byte[] aData)
	{
		digest.update(aData, 0, aData.length);
	}
	
	public byte[] digest()
	{
		return digest.digest();
	}
	
	public void reset()
	{
		digest.reset();
	}
}
