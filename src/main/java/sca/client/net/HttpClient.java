/*
 * Sends one HTTP request and returns its outcome as an HttpResponse, turning exceptions into
 * synthetic status codes instead of throwing them. request resolves the host through ServerUrls
 * and opens a plain or TLS connection, optionally with a custom trust store. It attaches cookies
 * and headers from CookieStore and HeaderStore and writes any POST body. It then saves the reply's
 * Set-Cookie and other headers back into those stores before reading the body. The connection
 * lives in a field, so calls on one instance must not overlap.
 */
package sca.client.net;

import app.network.ServerUrls;
import android.os.Build;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class HttpClient {

	public KeyStore trustStore = null;
	public boolean trustAllCerts = false;
	/**
	 * On an https host, trustStore feeds a TrustManagerFactory whose socket factory replaces the
	 * default one; a null trustStore makes init use the platform's default trust.
	 */
	public boolean useCustomTrust = false;	
	public String contentType = "application/json; charset=UTF-8"; //$NON-NLS-1$

	/**
	 * Set by each request and disconnected in its finally block.
	 */
	public HttpURLConnection connection;

	public final HttpResponse request(String method,String host, String resource, String data) {

		HttpResponse response = new HttpResponse();
	   	try {

			int sdk = Build.VERSION.SDK_INT;
			
	        URL url;
			// The host goes through the one server setting (ServerUrls); stores stay keyed by host.
			String target = ServerUrls.resolve(host);
			// For a resolved target T, resource "/login" gives "T/login"; a null or empty resource
			// uses T alone.
			if (resource != null && !"".equals(resource)){
				resource = target + resource;}
			else
				resource = target;
			
			if ("GET".equals(method)){
				// For GET, data is appended to the URL as it is, so it must already carry its
				// leading ? and encoding.
				url = new URL(resource+data);
			}
			else			
				url = new URL(resource);
			
	         
			// The scheme is decided from the resolved host, not from the combined resource.
			if (!target.startsWith("https://")) {
				this.connection = (HttpURLConnection) url.openConnection();
			} else {
				
				this.connection = (HttpsURLConnection) url.openConnection();
			
				
				if (!this.trustAllCerts) 
				{
					if (this.useCustomTrust) 
					{					
							
														
							// A new factory is built for every request. If the store lacks the
							// server's chain, the handshake fails later as an IOException and is
							// reported as 404.
							TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					        tmf.init(this.trustStore);
					        				        	       
					        SSLContext context = SSLContext.getInstance("TLS"); //$NON-NLS-1$			       
					        context.init(null, tmf.getTrustManagers(), null);			 
					        SSLSocketFactory sslSocketFactory = context.getSocketFactory();
						    if (sslSocketFactory != null) 
							{
								((HttpsURLConnection) this.connection).setSSLSocketFactory(sslSocketFactory);
							}
					       
						}
				} else if (this.useCustomTrust) {
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init(this.trustStore);
					SSLContext context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
					context.init(null, tmf.getTrustManagers(), null);
					SSLSocketFactory sslSocketFactory = context.getSocketFactory();
					if (sslSocketFactory != null) 
					{
						((HttpsURLConnection) this.connection).setSSLSocketFactory(sslSocketFactory);
					}
				}
				
			}

			try {

				
				CookieManager cookieManager = new CookieManager();
				
				// Each cookie is written with HttpCookie.toString and the cookies are joined with
				// ";" into one Cookie header.
				Collection<HttpCookie> cookies = CookieStore.getInstance().getCookies(host);
				if(cookies!=null && !cookies.isEmpty()){
					String s = TextUtils.join(";", cookies);
					this.connection.setRequestProperty("Cookie",
					                   s);
				}
				
				
				Map<String, List<String>> hmap = HeaderStore.getInstance().getHeaders(host);
				if(hmap!=null ){
					for(String k:hmap.keySet()){
						// Every stored header of this host is replayed, with its values joined by
						// ";".
						String s = TextUtils.join(";", hmap.get(k));
						this.connection.setRequestProperty(k,
			                   s);
					}
				}   
				
				if ("POST".equals(method))
					this.connection.setDoOutput(true);
			
				
				this.connection
				.setChunkedStreamingMode(0);
				this.connection.setRequestProperty("Accept-Encoding", "identity"); //$NON-NLS-1$ //$NON-NLS-2$
				this.connection.setConnectTimeout(60000);
				this.connection.setReadTimeout(60000);
				// Redirects are not followed, so a 3xx reply goes to the error branch with its own
				// code.
				this.connection.setInstanceFollowRedirects(false);
				
				if ("POST".equals(method)) { //$NON-NLS-1$
					this.connection.setRequestProperty("Content-Type",
							this.contentType);
					OutputStream output = this.connection.getOutputStream();
					output.write(data
							.getBytes("UTF-8")); //$NON-NLS-1$
					output.close();
				}
				
				
			    // Reading the header fields sends the request and waits for the reply. Cookies and
			    // headers are stored before the status is checked, so error replies also update
			    // the stores.
			    Map<String,List<String>> map = connection.getHeaderFields();
			    if(map!=null && map.keySet()!=null){
			    	   for (String key : map.keySet()) 
			    	   {
			    	       if("Set-Cookie".equals(key))
			    	       {
			    	    	   List<String> listCookies = map.get("Set-Cookie"); 
			    	    	   List<HttpCookie> l = new ArrayList<HttpCookie>();
			    	    	   if(listCookies!=null){
			    	    		   for(String cookieAsString:listCookies)
			    	    		   {
			    	    			  // Only the first cookie of each header line is kept. A line
			    	    			  // that HttpCookie.parse rejects throws
			    	    			  // IllegalArgumentException, which ends the request with code
			    	    			  // 999.
			    	    			  HttpCookie cookie = HttpCookie.parse(cookieAsString).get(0);
			    	    			  l.add(cookie);	
			    	    		   }
			    	    		   // One call per reply with all its cookies, replacing the host's
			    	    		   // previous non-session cookies.
			    	    		   CookieStore.getInstance().storeCookies(host, l);
			    	    	   }
			    	       }
			    	       else if (!"Content-Length".equalsIgnoreCase(key) && !"Transfer-Encoding".equalsIgnoreCase(key)){
			    	    	   // The reply's own length and framing are not replayed: the connection
			    	    	   // frames each request body itself.
			    	    	   // The status line arrives under a null key and is dropped by
			    	    	   // storeHeader's key check.
			    	    	   HeaderStore.getInstance().storeHeader(host, key, map.get(key));
			    	       }
			    	}
			    }

                InputStream is = null;
				// getInputStream throws for 4xx and 5xx replies; that failure is ignored here and
				// the error stream is read below instead.
				try {
					is = new BufferedInputStream(connection.getInputStream());
				} catch (Exception ioex) {				
				}
				if (this.connection.getResponseCode() >= 200
						&& this.connection.getResponseCode() <= 299) {
					
					// Any 2xx code is reported as 200.
					response.statusCode = 200;
					if (is != null) {

						String s = readStream(is);
						response.body = s;
						this.connection.getHeaderFields();

					}
				} else {

					// getErrorStream returns null when there is no error body. The body is then
					// empty and the real status code is kept.
					InputStream errRaw = connection.getErrorStream();
					String s = "";
					if (errRaw != null) {
						InputStream err = new BufferedInputStream(errRaw);
						s = readStream(err);
					}
					
					response = errorResponse(this.connection.getResponseCode(), s);
				}

			} catch (MalformedURLException mue) {
				
				// Code 404 covers malformed URLs and I/O failures, 799 timeouts, 600 network use
				// on the main thread and 999 anything else. The outer catches apply the same
				// mapping to failures while building the URL or the TLS context.
				response = errorResponse(404, "MALFORMED URL "+mue.getLocalizedMessage()); //$NON-NLS-1$
			} catch (SocketTimeoutException e) {
				
				response = errorResponse(799, e.getLocalizedMessage());
			} catch (IOException ioex) {
				
				response = errorResponse(404, "IOEX e=" + ioex.getLocalizedMessage()); //$NON-NLS-1$
			} catch (NetworkOnMainThreadException nex) {
				
				response = errorResponse(600, nex.getLocalizedMessage());
			} catch (Exception e) {
				
				response = errorResponse(999, e.getLocalizedMessage());
				}

		}
	    catch (MalformedURLException mue) {
	    	response = errorResponse(404, "MALFORMED URL "+mue.getLocalizedMessage()); //$NON-NLS-1$
		} catch (SocketTimeoutException e) {
			
			response = errorResponse(799, e.getLocalizedMessage());
		} catch (IOException ioex) {
			
			response = errorResponse(404, "IOEX e=" + ioex.getLocalizedMessage()); //$NON-NLS-1$
		} catch (NetworkOnMainThreadException nex) {
			
			response = errorResponse(600, nex.getLocalizedMessage());
		} catch (Exception e) {
			
			response = errorResponse(999, e.getLocalizedMessage());
			} 

		finally {

			// Runs on every path, after the body has been read.
			if (this.connection != null) {
				this.connection.disconnect();
			}
		}
		return response;
	}
	
	 /**
	  * Decodes the stream as UTF-8 in 1024-char chunks and closes it even when reading fails.
	  */
	 public static String  readStream(InputStream in) throws IOException  {
		 
		 StringWriter writer = new StringWriter();
		 try{
		   char[] buffer = new char[1024];
		   Reader reader = new BufferedReader(
	                new InputStreamReader(in, "UTF-8"));
		   int n;
		   while ((n = reader.read(buffer)) != -1) {
		       writer.write(buffer, 0, n);
		   }
		   
		 }
		 finally{
			 
			in.close();
			writer.close();
			
		 }
		 return writer.toString();
	}

	public static HttpResponse errorResponse(int code, String msg) {
		
		HttpResponse r = new HttpResponse();
		r.statusCode = code;
		r.body = msg;
		// For 401 the given message is replaced by a fixed text; every other code keeps msg.
		if(code==401){
			r.body = "AUTHENTICATION ERROR : RESOLVE ERROR 401";
		}
	     return r;
	}
}
