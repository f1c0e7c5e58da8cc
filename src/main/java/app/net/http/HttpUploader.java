/*
 * Sends one multipart/form-data POST per upload call and turns the outcome into an UploadResponse.
 * upload resolves the base URL through ServerUrls, opens a plain or HTTPS connection and replays
 * the cookies and headers stored for that base URL. It then writes form fields and files with
 * writeTextPart and writeFilePart, and ends with the closing boundary. Reply headers are fed back
 * into CookieStore and HeaderStore before the body or the error text is read. Failures are
 * returned as numeric codes chosen by exception type, not thrown.
 */
package app.net.http;

import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import app.network.ServerUrls;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class HttpUploader {

    /**
     * Holds the last opened connection. It is shared between calls on the same instance and is
     * disconnected in upload's finally block.
     */
    public HttpURLConnection connection;

    /**
     * Decodes the whole stream as UTF-8 in chunks of 1024 chars, and closes the input stream even
     * when reading fails.
     */
    public String readStream(InputStream is) throws IOException {
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                String message = "byte letti : " + n;
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
            writer.close();
        }
        return writer.toString();
    }

    /**
     * For 301 and 302 the server's text is kept. A 401 replaces it with a fixed authentication
     * message, and every other code keeps the text as given.
     */
    public UploadResponse buildResponse(int code, String text) {
        UploadResponse r = new UploadResponse();
        r.code = code;
        r.body = text;
        if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP) {
            // redirects keep the server's text
        } else if (code == HttpsURLConnection.HTTP_UNAUTHORIZED) {
            r.body = "AUTHENTICATION ERROR : RESOLVE ERROR 401";
        }


        return r;
    }

    public UploadResponse upload(String baseUrl, String addPath, Map<String, String> form,
                                 Map<String, File> files) {

        // addPath is appended as is, but cookies and headers below stay keyed by baseUrl alone. The
        // host goes through the one server setting (ServerUrls).
        String url = ServerUrls.resolve(baseUrl);
        UploadResponse response = new UploadResponse();
        try {

            // Example: a resolved base ending in /api plus addPath /doc gives .../api/doc. A null
            // or empty addPath leaves the base unchanged.
            if (addPath != null && !"".equals(addPath))
                url = url + addPath;

            URL uri = new URL(url);


            String urlMessage = "upload url: " + url;

            // The prefix test is case-sensitive and looks only at the resolved base URL.
            if (url.startsWith("https://")) {
                connection = (HttpsURLConnection) uri.openConnection();

                // With trust-all set, the connection gets a fresh SSL context, built with the
                // default key and trust managers, and the forwarding hostname verifier. A setup
                // failure is printed, and the connection keeps its defaults.
                if (TrustSettings.getInstance().isTrustAll()) {

                    HostnameVerifier hostnameVerifier = new AllowAllHostnameVerifier();

                    try {
                        SSLContext sc = SSLContext.getInstance("SSL");
                        sc.init(null, null, new SecureRandom());
                        ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
                        ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


            } else connection = (HttpURLConnection) uri.openConnection();


            CookieManager cookieManager = new CookieManager();

            Collection<HttpCookie> cookies = CookieStore.getInstance().getCookies(baseUrl);
            if (cookies != null && !cookies.isEmpty()) {
                // Stored cookies go out as one Cookie header, joined with ';' through each
                // cookie's toString.
                connection.setRequestProperty("Cookie", TextUtils.join(";", cookies));
            }

            Map<String, List<String>> headers = HeaderStore.getInstance().getHeaders(baseUrl);

            if (headers != null) {

                for (String key : headers.keySet()) {
                    // Each stored header becomes one request property with its values joined by
                    // ';'. These are set before the fixed headers below, so a stored Content-Type
                    // or Accept-Encoding is overwritten.
                    String value = TextUtils.join(";", headers.get(key));
                    connection.setRequestProperty(key, value);
                    String message = key + ": " + value;
                }
            }

            connection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body streams without a
            // Content-Length and files need not be buffered in memory.
            connection.setChunkedStreamingMode(0);

            // Asks for an uncompressed reply.
            connection.setRequestProperty("Accept-Encoding", "identity");

            // A random UUID as the boundary makes a clash with part content unlikely.
            String boundary = UUID.randomUUID().toString();

            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Connect and read timeouts are each 60000 ms. A timeout surfaces as
            // SocketTimeoutException, which is reported as code 799 below.
            connection.setConnectTimeout(1000 * 60);
            connection.setReadTimeout(1000 * 60);


            // Redirects are not followed, so a 301 or 302 reaches buildResponse with the server's
            // text.
            connection.setInstanceFollowRedirects(false);


            OutputStream outputStream = connection.getOutputStream();
            // The text writer and the raw file bytes share one stream. Part headers are flushed
            // before any raw bytes so the two writers' output keeps its order.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, Charset.defaultCharset()), true);


            if (form != null && !form.isEmpty())
                for (String name : form.keySet()) {
                    String value = form.get(name);
                    writeTextPart(writer, boundary, name, value);

                }

            if (files != null && !files.isEmpty()) {

                for (String name : files.keySet()) {
                    File file = files.get(name);
                    writeFilePart(writer, outputStream, boundary, name, file);

                }
            }

            writer.flush();

            // The closing boundary has trailing dashes. Closing the writer also closes the request
            // stream, which ends the chunked body.
            writer.append("--" + boundary + "--").append("\r\n");
            writer.close();


            // Set-Cookie is matched case-sensitively; other headers are stored instead.
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            // Fetching the header fields sends the request and waits for the reply.
            if (headerFields != null && headerFields.keySet() != null) {
                for (String name : headerFields.keySet()) {
                    if ("Set-Cookie".equals(name)) {
                        List<String> setCookies = headerFields.get("Set-Cookie");
                        List<HttpCookie> cookieList = new ArrayList<HttpCookie>();
                        if (setCookies != null) {
                            for (String s : setCookies) {
                                String message = "Cookie letto in risposta : " + s;
                                // Only the first cookie of each Set-Cookie value is kept. A parse
                                // failure falls through to the generic handler, which returns code
                                // 999.
                                cookieList.add(HttpCookie.parse(s).get(0));
                            }
                            // Per setCookies, this replaces the cookies stored earlier for the
                            // base URL.
                            CookieStore.getInstance().setCookies(baseUrl, cookieList);
                        }
                    } else if (!"Content-Length".equalsIgnoreCase(name) && !"Transfer-Encoding".equalsIgnoreCase(name)) {
                        // The reply's own length and framing are not replayed: the connection
                        // frames each request body itself.
                        String nameMessage = "Header letto in risposta : " + name;
                        String valueMessage = "Header letto in risposta (Valore): " + headerFields.get(name).toString();
                        // The status line arrives under a null key. It passes the test above, and
                        // setHeader then drops it because the name is null.
                        HeaderStore.getInstance().setHeader(baseUrl, name, headerFields.get(name));
                    }
                }
            }

            BufferedInputStream stream;
            try {
                // getInputStream throws for error statuses. The stream is then left null, and the
                // error stream is read below.
                stream = new BufferedInputStream(connection.getInputStream());
            } catch (Exception e) {
                e.printStackTrace();
                stream = null;
            }

            // Any 2xx status is reported as 200. Body and headers are filled in only when a body
            // stream was obtained.
            if (connection.getResponseCode() >= 200 && connection.getResponseCode() <= 299) {
                response.code = 200;

                if (stream != null) {

                    response.body = readStream(stream);

                    String message = "response: " + response.body;

                    response.headers = connection.getHeaderFields();

                }
            } else {
                InputStream errorStream = connection.getErrorStream();
                // Uses the status message when the reply has no error body.
                String text = errorStream != null
                        ? readStream(new BufferedInputStream(errorStream))
                        : connection.getResponseMessage();

                response = buildResponse(connection.getResponseCode(), text);

                String message = "response: " + text;

            }
        } catch (MalformedURLException e) {
            // Synthetic codes: a malformed URL or any other I/O error gives 404, a timeout 799,
            // network use on the main thread 600, and anything else 999. The
            // SocketTimeoutException clause must come before IOException because it is a subclass.
            response = buildResponse(404, "MALFORMED URL " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            response = buildResponse(799, e.getLocalizedMessage());
            e.printStackTrace();
        } catch (IOException e) {
            response = buildResponse(404, "IOEX e=" + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (NetworkOnMainThreadException e) {
            response = buildResponse(600, e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Exception e) {
            response = buildResponse(999, e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            // Runs on every path, so the connection is released after the body or error text has
            // been read.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }


    /**
     * Writes one part: the boundary line, the disposition with the field name, text/plain in the
     * platform default charset, a blank line, then the value and CRLF. The flush keeps it ahead of
     * any later raw bytes.
     */
    public final void writeTextPart(PrintWriter writer, String boundary, String name,
                                    String value) {

        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append("\r\n");
        writer.append("Content-Type: text/plain; charset=" + Charset.defaultCharset()).append("\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();

    }


    /**
     * Writes the part header through the writer and flushes it. It then copies the file bytes raw
     * to the same stream in 4096-byte blocks and ends the part with CRLF. The content type is
     * guessed from the file name, and a missing file throws IOException, which upload reports as
     * 404.
     */
    public final void writeFilePart(PrintWriter writer, OutputStream os, String boundary,
                                    String name, File file) throws IOException {

        String filename = file.getName();

        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"").append("\r\n");
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(filename)).append("\r\n");
        writer.append("\r\n");
        writer.flush();

        FileInputStream fis = new FileInputStream(file);
        try {
            byte[] buff = new byte[1024 * 4];
            int n;
            while ((n = fis.read(buff)) != -1) {
                os.write(buff, 0, n);
            }
            os.flush();
        } finally {
            fis.close();
        }

        writer.append("\r\n");
        writer.flush();
    }

}
