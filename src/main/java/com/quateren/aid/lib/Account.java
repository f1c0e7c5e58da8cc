/*
 * Wraps one account wallet: the constructor base64-decodes and parses the wallet, keeps the
 * attribute map of its first entry, and copies the reserved attributes into the public fields. The
 * public fields are the working copy, and getBase64Aid writes them back into that map and the
 * wallet before re-encoding everything to base64, so edits to the fields reach the encoded form
 * only through that call. The generic attribute accessors reject the reserved names, so those
 * values can change only through the fields. A comma-separated "crossdomain" attribute, kept by
 * addDomain, decides which hosts allowHost accepts.
 */
package com.quateren.aid.lib;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.Wallet;
import unnamed.Base64Decoder;
import unnamed.Base64Encoder;
import unnamed.AttributesEncoder;
import unnamed.Attributes;
import unnamed.WalletEntry;
import unnamed.SequenceBuilder;
import unnamed.WalletParser;
import unnamed.Encoder;
import unnamed.KeyParameters;
import unnamed.KeyData;
import unnamed.Initializer;
import unnamed.Tokenizer;

/**
 * This Class holds an account ID wallet.
 * It provides methods to 
 *  - set and get attributes 
 *  - set and get the associated name space (typically a hostname).
 *  
 */
public class Account 
{
	/**
	 * Attributes mirrored into public fields; checkAttribute rejects every one of them except
	 * "crossdomain".
	 */
	private static final String A_CROSS_DOMAIN = "crossdomain";
	private static final String A_NAME = "name";
	private static final String A_PROVURL = "provurl";
	private static final String A_LOGOURL = "logourl";
	private static final String A_ORG = "Org";
	private static final String A_DOMAIN = "domain";
	
	/**
	 * AccountCodec writes these as separate text parameters, and checkAttribute also rejects them,
	 * so they cannot be stored as wallet attributes.
	 */
	public static final String A_CREATION = "Creation";
	public static final String A_LASTUSED = "Last";
	public static final String A_USES = "Uses";
	
	public String org;
	public String accountId;
	public String provisioningURL;
	public String logoUrl;
	public String ns;
	public String name;
	
	/**
	 * Milliseconds from Date.getTime, as set by the no-argument constructor and by
	 * AccountImportTask.
	 */
	public long creationTime;
	public long lastUsed;
	public int uses;
	
	protected String version;
	protected String storeId;
	
	protected Wallet wallet;
	private WalletEntry walletEntry;
	private Attributes attributes;

	/**
	 * The decoded wallet must hold at least one entry, or elementAt(0) throws; only that first
	 * entry's attributes are read and later written back.
	 */
	protected Account(String aidData) throws AIDException
	{
		Initializer.ensureInitialized();
		wallet = WalletParser.parse(Base64Decoder.decode(aidData));

		walletEntry= (WalletEntry)wallet.entries.elementAt(0);
		attributes = walletEntry.attributes;

		accountId = wallet.accountId;
		ns = attributes.get(A_DOMAIN);
		org = attributes.get(A_ORG);
		name = attributes.get(A_NAME);
		logoUrl = attributes.get(A_LOGOURL);
		provisioningURL = attributes.get(A_PROVURL);
	}

	/**
	 * Bypasses checkAttribute, so the reserved names appear in this enumeration as well.
	 */
	protected Enumeration getAttributeNames()
	{
		return attributes.values.keys();	
	}

	/**
	 * Null and the reserved names raise error 38; "crossdomain" is allowed, which lets addDomain
	 * and allowHost use the generic accessors.
	 */
	private static void checkAttribute(String aName) throws AIDException
	{
		if(aName == null || aName.equals(A_DOMAIN)|| aName.equals(A_LOGOURL)|| aName.equals(A_NAME) || aName.equals(A_ORG)
			|| aName.equals(A_PROVURL) || aName.equals(A_CREATION) || aName.equals(A_LASTUSED) || aName.equals(A_USES))
			throw Err.create(38);
	}

	/**
	 * The new host is lowercased, but existing entries are compared as stored; for example, with
	 * the list "a.com", adding "B.com" stores "a.com,b.com", while adding "a.com" changes nothing.
	 */
	protected void addDomain(String aHost) throws AIDException
	{
		aHost=aHost.toLowerCase();
		String domains = getAttribute(A_CROSS_DOMAIN);

		if(domains==null)
		{
			setAttribute(A_CROSS_DOMAIN, aHost);
			return;
		}

		Tokenizer t=new Tokenizer(domains,",");
		
		for(;;)
		{
			String st=t.next();
			
			if(st==null)
				break;

			if(st.equals(aHost))
				return;
		}

		domains=domains+","+aHost;

		setAttribute(A_CROSS_DOMAIN, domains);
	}

	/**
	 * With no "crossdomain" list, the host must equal ns or be a subdomain of it. With a list, an
	 * entry starting with "." matches the bare domain and any subdomain, so ".ex.org" accepts
	 * "ex.org" and "w.ex.org" but not "myex.org"; any other entry must match exactly.
	 */
	protected boolean allowHost(String aHost) throws AIDException
	{
		String domains = getAttribute(A_CROSS_DOMAIN);
		aHost=aHost.toLowerCase();
		boolean match=false;

		if(domains!=null)
		{
			Tokenizer st=new Tokenizer(domains,",");
			String t=st.next();

			for(;t!=null;t=st.next())
			{
				t=t.toLowerCase();
				
				if(t.startsWith("."))
				{
					if(aHost.endsWith(t) || aHost.equals(t.substring(1)))
						match = true;
				}
				else
				{
					// A plain assignment is enough because the loop breaks on the first match.
					match = aHost.equals(t);
				}
				if(match) break;
			}
		}
		else
		{
			match = true;
			
			// ns must be non-null here. For example, ns "Shop.example" accepts "shop.example" and
			// "a.shop.example" but not "myshop.example".
			String fns = ns.toLowerCase();

			// the host name has to be equal to the name space or a subdomain of it
			if(!aHost.equals(fns) && !aHost.endsWith("."+fns))
			{
				match = false;
			}
		}
		
		return match;
	}

	public String getAttribute(String aAttribName) throws AIDException
	{
		checkAttribute(aAttribName);
		return attributes.get(aAttribName);
	}
	
	protected byte[] getAttributeBytes(String aAttribName) throws AIDException
	{
		checkAttribute(aAttribName);
		return attributes.getBytes(aAttribName);
	}
	
	/**
	 * The fields are put back first, so changes to accountId, ns, org, name, logoUrl or
	 * provisioningURL are part of the output.
	 */
	public String getBase64Aid() throws AIDException 
	{
		wallet.accountId=accountId;
		attributes.put(A_DOMAIN,ns);
		attributes.put(A_ORG, org);
		attributes.put(A_NAME, name);
		attributes.put(A_LOGOURL, logoUrl);
		attributes.put(A_PROVURL, provisioningURL);
		
		Wallet w=wallet;
		
		SequenceBuilder wts=new SequenceBuilder();
		wts.add(Encoder.integer(w.version));
		wts.add(Encoder.string(w.accountId));

		Vector walletEntries=w.entries;
		SequenceBuilder entries=new SequenceBuilder();

		for(int i=0;i<walletEntries.size();++i)
		{
			WalletEntry we=(WalletEntry)walletEntries.elementAt(i);

			SequenceBuilder entry=new SequenceBuilder();
			entry.add(Encoder.integer(we.version));
			entry.add(Encoder.string(we.name));

			// The key is encoded as a sequence of algorithm octets and nested parameters (salt,
			// iterations, label, keySize, flags) followed by the key value, all wrapped in tag 0.
			KeyData na1=we.key;
			SequenceBuilder na=new SequenceBuilder();

			KeyParameters t1=na1.parameters;
			SequenceBuilder f=new SequenceBuilder();
			SequenceBuilder sea=new SequenceBuilder();

			f.add(Encoder.octets(t1.algorithm));
			sea.add(Encoder.octets(t1.salt));
			sea.add(Encoder.integer(t1.iterations));
			sea.add(Encoder.string(t1.label));
			sea.add(Encoder.integer(t1.keySize));
			sea.add(Encoder.integer(t1.flags));
			f.add(sea);

			na.add(f);

			na.add(Encoder.octets(na1.value));
			entry.add(Encoder.tagged(0, na));
			
			entry.add(Encoder.time(we.created));
			// The first entry's attributes are the same object as this class's attributes field,
			// so the reserved puts above are included here.
			entry.add(Encoder.tagged(3,AttributesEncoder.encode(we.attributes)));
			
			entries.add(entry);
		}
		
		wts.add(entries);
		wts.add(AttributesEncoder.encode(w.attributes));
		
		byte[] result = Encoder.encode(wts);
		Initializer.ensureInitialized();
		return Base64Encoder.encode(result);
	}

	/**
	 * Nulls count as empty, and the parts are joined without a separator and lowercased; for
	 * example, accountId "Bob", org null and ns "Host.Example" give "bobhost.example".
	 */
	public String getId()
	{ 
		String cid=accountId;
		
		if(cid==null) cid="";

		String corg=org;
		if(corg==null) corg="";

		String dom=ns;
		if(dom==null) dom="";

		return (cid+corg+dom).toLowerCase();
	}

	public void setAttribute(String aName, String aValue) throws AIDException 
	{
		checkAttribute(aName);
		attributes.put(aName,aValue);
	}
	
	/**
	 * Byte values get the same reserved-name check as string values.
	 */
	protected void setAttribute(String aName, byte[] aValue) throws AIDException 
	{
		checkAttribute(aName);
		attributes.putBytes(aName,aValue);
	}

	private Account()
	{
		org = null;
		accountId=null;
		provisioningURL=null;
		logoUrl=null;
		ns=null;
		name=null;
		creationTime = lastUsed = new Date().getTime();
		uses = 0; 
	}


}
