/*
 * Sends one HTTP or HTTPS request and folds every outcome, failures included, into an
 * HttpResponse. The constructor reads SecureStorage flag 0 and, for pinning, loads the static
 * trust store from asset certificates once per process. request resolves the URL, sets up TLS,
 * adds SessionStore cookies and HeaderStore headers for the base URL, sends the body, and stores
 * the reply's cookies and headers back under that base URL.
 */
package app.sdk.core.net;

import android.content.res.AssetManager;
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
import java.io.Writer;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.network.ServerUrls;
import app.storage.SecureStorage;

/**
 * TLS Http client
 */
public final class HttpClient {

	/**
	 * Set by each request call and disconnected in its finally block; every request on one client
	 * instance goes through this single field.
	 */
	public HttpURLConnection connection; // stream connection
	// http client trust store
	public static KeyStore trustStore;

	public HttpClient() {
		// Flag value 0 uses the pinned store from assets; any other value clears the static store.
		// A load failure is swallowed and leaves trustStore null, so later HTTPS calls under flag
		// 0 end with status 404.
		if (SecureStorage.getInstance().flags[0] == 0) { //index 0 is trustStore Flag
			if (trustStore == null) {
				try {
					trustStore = loadTrustStore();
				} catch (Exception e) {
				}
			}
		} else {
			trustStore = null;
		}
	}

	public final HttpResponse post(String baseUrl, String path, String body) {
		return request("POST", baseUrl, path, body);
	}

	public final HttpResponse request(String method, String baseUrl, String path, String body) {
		HttpResponse response = new HttpResponse();
		try {
			// The base URL is resolved before a non-empty path is appended. For GET the body is
			// appended to the URL as is, so it must already hold any "?" and query text.
			String fullUrl = ServerUrls.resolve(baseUrl);
			if (path != null && !"".equals(path)) {
				fullUrl = fullUrl + path;
			}
			URL u;
			if ("GET".equals(method)) {
				u = new URL(fullUrl + body);
			} else {
				u = new URL(fullUrl);
			}

			// 1 - connect to url
			if (fullUrl.startsWith("https://")) {
				connection = (HttpsURLConnection) u.openConnection();

				// Flag 1 trusts the platform's default CAs; if building that context fails, the
				// error is swallowed and the connection keeps the socket factory it was opened
				// with.
				if (SecureStorage.getInstance().flags[0] == 1) { // 1 = platform default trust store
					try {
						TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
						defaultTmf.init((KeyStore) null);
						final SSLContext sc = SSLContext.getInstance("TLS");
						sc.init(null, defaultTmf.getTrustManagers(), new SecureRandom());
						((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
					} catch (Exception e) {
					}
				} else {
					if (trustStore == null) {
						throw new IOException("pinned trust store not available");
					}
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init(trustStore);
					final SSLContext sc = SSLContext.getInstance("TLS");
					sc.init(null, tmf.getTrustManagers(), null);
					final SSLSocketFactory sf = sc.getSocketFactory();
					if (sf != null) {
						((HttpsURLConnection) connection).setSSLSocketFactory(sf);
					}
				}
			} else {
				connection = (HttpURLConnection) u.openConnection();
			}

			// 2 - add cookies in header
			final CookieManager cookieManager = new CookieManager();
			// Cookies and headers are keyed by the unresolved baseUrl, the same key step 6 stores
			// under, so they only pair up when callers pass the same base URL string.
			Collection<HttpCookie> cookies = SessionStore.getInstance().getCookies(baseUrl);
			if (cookies != null && !cookies.isEmpty()) {
				connection.setRequestProperty("Cookie", TextUtils.join(";", cookies));
			}

			// 3 - add optional header key,value
			Map<String, List<String>> headers = HeaderStore.getInstance().getHeaders(baseUrl);
			if (headers != null) {
				for (String key : headers.keySet()) {
					String value = TextUtils.join(";", headers.get(key));
					connection.setRequestProperty(key, value);
				}
			}

			if ("POST".equals(method)) {
				connection.setDoOutput(true);
			}

			// 4 - chunked streaming, no compression
			connection.setChunkedStreamingMode(0);
			// Asking for identity encoding keeps the reply uncompressed, so readStream gets plain
			// bytes to decode.
			connection.setRequestProperty("Accept-Encoding", "identity");

			// 60,000 ms is 60 seconds for both connecting and each read; running out raises
			// SocketTimeoutException, reported as status 799.
			int timeout = 60_000;
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			// Redirects are not followed, so a 3xx reply reaches the error branch with its own
			// code.
			connection.setInstanceFollowRedirects(false);

			// 5 - Post data
			if ("POST".equals(method)) {
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream os = connection.getOutputStream();
				// A null body for POST throws NullPointerException here, which the last catch
				// reports as status 999.
				os.write(body.getBytes("UTF-8"));
				os.close();
			}

			// 6 - read response cookie & header
			Map<String, List<String>> mm = connection.getHeaderFields();
			if (mm != null) {
				Set<String> s = mm.keySet();
				if (s != null) {
					for (String key : mm.keySet()) {
						// The status-line entry has a null key: it misses both name checks and
						// reaches putHeader, which drops null keys.
						if ("Set-Cookie".equals(key)) {
							List<String> cookiesHeader = mm.get("Set-Cookie");
							List<HttpCookie> cookieList = new ArrayList<HttpCookie>();
							if (cookiesHeader != null) {
								for (String cookie : cookiesHeader) {
									HttpCookie ck = HttpCookie.parse(cookie).get(0);
									cookieList.add(ck);
								}
								SessionStore.getInstance().setCookies(baseUrl, cookieList);
							}
						} else if (!"Content-Length".equalsIgnoreCase(key) && !"Transfer-Encoding".equalsIgnoreCase(key)) {
							// The reply's own length and framing are not replayed: the connection
							// frames each request body itself.
							HeaderStore.getInstance().putHeader(baseUrl, key, mm.get(key));
						}
					}
				}
			}

			// 7 - get response
			BufferedInputStream inputStream = null;
			try {
				// getInputStream throws for error statuses; that is swallowed and the error stream
				// is read below instead.
				inputStream = new BufferedInputStream(connection.getInputStream());
			} catch (Exception e1) {
			}

			// Any 2xx code is reported as 200, so a 201 reply returns statusCode 200 with its
			// body.
			if (connection.getResponseCode() >= 200 && connection.getResponseCode() <= 299) { //ok
				response.statusCode = 200;
				if (inputStream != null) {
					response.body = readStream(inputStream);
				}
			} else {
				InputStream errorStream = connection.getErrorStream();
				String error = "";
				if (errorStream != null) {
					inputStream = new BufferedInputStream(errorStream);
					error = readStream(inputStream);
				}
				response = errorResponse(connection.getResponseCode(), error);
			}
		} catch (MalformedURLException e) {
			response = errorResponse(404, "MALFORMED URL " + e.getLocalizedMessage());
		} catch (SocketTimeoutException e) {
			response = errorResponse(799, e.getLocalizedMessage());
		} catch (IOException e) {
			response = errorResponse(404, "IOEX e=" + e.getLocalizedMessage());
		} catch (NetworkOnMainThreadException e) {
			response = errorResponse(600, e.getLocalizedMessage());
		} catch (Exception e) {
			response = errorResponse(999, e.getLocalizedMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String readStream(InputStream inStream) throws IOException {
		// Reads 1024 chars at a time into a StringWriter until end of stream; the finally block
		// closes the input stream even when decoding fails.
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			if (inStream != null) {
				inStream.close();
			}
			writer.close();
		}

		return writer.toString();
	}

	public static HttpResponse errorResponse(int status, String statusMessage) {
		HttpResponse res = new HttpResponse();
		res.statusCode = status;
		res.body = statusMessage;
		if (status == 401) {
			res.body = "AUTHENTICATION ERROR : RESOLVE ERROR 401";
		}
		return res;
	}

	/**
	 * Each name in SecureStorage.certAssets is opened as an asset and parsed as one X.509
	 * certificate; any failure aborts the whole load, and a null or empty list throws.
	 */
	public static KeyStore loadTrustStore() throws Exception {
		//instance certificate object
		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		android.content.Context context = SecureStorage.getInstance().context;
		AssetManager assetManager = context.getAssets();
		List<Certificate> caList = new ArrayList<Certificate>();
		if (SecureStorage.getInstance().certAssets != null && !SecureStorage.getInstance().certAssets.isEmpty()) {
			for (String caAssetName : SecureStorage.getInstance().certAssets) {
				InputStream caInput = null;
				try {
					caInput = new BufferedInputStream(assetManager.open(caAssetName));
					Certificate ca = cf.generateCertificate(caInput);
					caList.add(ca);
				} finally {
					if (caInput != null) {
						caInput.close();
					}
				}
			}
		}

		if (caList.isEmpty()) {
			throw new Exception("input public certificate not valid");
		}

		//instance key store and load certificate 
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore_ = KeyStore.getInstance(keyStoreType);
		// A KeyStore must be loaded before entries are set; loading with null creates an empty
		// in-memory store. Entries are named by position, so the second asset becomes "ca1".
		keyStore_.load(null, null);
		//populate the truststore with certificates
		for (int i = 0; i < caList.size(); i++) {
			keyStore_.setCertificateEntry("ca" + String.valueOf(i), caList.get(i));
		}

		return keyStore_;
	}

}
