package sca.client.net;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import sca.client.config.AppContextHolder;
import sca.client.config.ServerSettings;
import app.model.envelope.Envelope;
import app.model.envelope.Header;

public class ServerClient {
	
	/**
	 * Returns null if anything throws, including when pinEnabled is null. On 200 the envelope
	 * carries the body. Otherwise header.name holds the status code as text and body is left
	 * unset.
	 */
	public static Envelope postPublicRequest(String host,String resource,String json)
	{
		try {
			
			HttpClient c = new HttpClient();
			// a first byte of 1 sets the client's trustAllCerts flag
			if(AppContextHolder.getInstance().seed[0] == (byte)1 )
				c.trustAllCerts=true;

			ServerSettings config = ServerSettings.getInstance();
			if(config.pinEnabled)
			{
				c.useCustomTrust=true;
				c.trustStore = config.certificates;
			}
			String postfix = ServerSettings.getInstance().contextPath;
			if(postfix==null || "".equals(postfix.trim()))
				postfix="example-secure-holder2-web/";
			HttpResponse r = c.request("POST", host+postfix+"public/app/", resource, json);
			 
			  new StringBuilder("CODE : ").append(r.statusCode);
			  new StringBuilder(">>>>>>>> JSON RETURNED : ").append(r.body);
			  Envelope env = new Envelope();
				if (200 == r.statusCode) {
					
					 List<HttpCookie> l = new ArrayList<HttpCookie>(CookieStore.getInstance().getCookies(host));
					 new StringBuilder("MSG : ").append(r.body);
					  env.body = r.body;
				}
		
				else{
					Header h = new Header();
					h.name = r.statusCode +"";
					String json0 = r.body;
					env.header =h;
					 new StringBuilder("MSG : ").append(r.body);
				}
		 return env; 
		}
		catch (Exception e) {
		}
		 
		return null;
		
	}

}
