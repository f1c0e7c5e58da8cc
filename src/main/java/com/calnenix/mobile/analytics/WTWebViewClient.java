package com.calnenix.mobile.analytics;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the WTWebViewClient class that we use to intercept JSBridge
 * calls in our embedded WebView. Other callbacks are passed to the
 * delegate WebViewClient if one is set.
 */
public class WTWebViewClient extends WebViewClient {
    /**
     * Read only by openAsset to reach the AssetManager; it is protected so WTOptWebView can assign
     * it after building the client with a null context.
     */
    protected Context context;
    /**
     * Prefix that marks a URL as a local asset; it is also stripped from the URL before the asset
     * path is resolved.
     */
    final String assetBaseUrl;
    /**
     * Optional; when set it is called after every onPageFinished, once the delegate or base has
     * run.
     */
    private PageFinishedListener listener;
    /**
     * When null, each forwarded callback falls back to the WebViewClient default.
     */
    private WebViewClient delegate;

    /**
     * Receives the view and this client, so one listener can tell several clients apart.
     */
    public interface PageFinishedListener {
        public void onPageFinished2(WebView view, WTWebViewClient client);
    }

    /**
     * A null context is allowed here, but it must be replaced before any asset request reaches
     * openAsset, which calls getAssets on it.
     */
    public WTWebViewClient(Context context) {
        super();
        this.assetBaseUrl = "file:///android_asset/";
        this.context = context;
        this.listener = null;
    }

    /**
     * Replaces any earlier listener; passing null stops the notification.
     */
    public void setPageFinishedListener(PageFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect on the next callback; null restores the base behaviour.
     */
    public void setDelegate(WebViewClient delegate) {
        this.delegate = delegate;
    }

    @TargetApi(11)
    @Deprecated
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView mWebView, String url) {
        InputStream bis = null;
        if (url.startsWith(this.assetBaseUrl) && url.contains("?")) {
            bis = openAsset(url);
            if (bis != null) {
                // The query is cut off before guessing, so "page.html?v=2" is judged as
                // "page.html" and maps to text/html.
                String mime = URLConnection.guessContentTypeFromName(url.substring(0, url.indexOf("?")));
                if (mime == null) {
                    try {
                        // When the name gives no type, the first bytes of the stream are sniffed;
                        // an IOException only logs and leaves mime null.
                        mime = URLConnection.guessContentTypeFromStream(bis);
                    } catch (IOException e) {
                        Logger.debug();
                    }
                }
                // text/html is the fallback when neither the name nor the content gives a type.
                mime = mime == null ? "text/html" : mime;
                return new WebResourceResponse(mime, null, bis);
            }
        }
        // Reached when the URL does not match or the asset could not be opened, so such requests
        // still get normal handling.
        if (this.delegate != null) {
            return this.delegate.shouldInterceptRequest(mWebView, url);
        }
        return super.shouldInterceptRequest(mWebView, url);
    }

    private InputStream openAsset(String url) {
        InputStream bis = null;
        String find = url.replaceFirst(this.assetBaseUrl, "");
        try {
            AssetManager assetManager = this.context.getAssets();
            // A missing asset throws IOException, which is caught so the method returns null
            // rather than failing the request.
            bis = assetManager.open(Uri.parse(find).getPath(), AssetManager.ACCESS_STREAMING);
        } catch (IOException e) {
            // could not find the file, oh well.
            Logger.debug();
        }
        // Null tells the caller to fall through to the delegate or base.
        return bis;
    }

    @Override
    public void onLoadResource(WebView mWebView, String url) {
        if (url.startsWith("wtdc://")) {

            try {
                // The payload is everything after the first '?'; with no '?' indexOf gives -1, so
                // the whole URL is taken, fails to parse as JSON, and ends in the catch below.
                String callString = url.substring(url.indexOf("?") + 1);
                Analytics analytics = Analytics.getInstance();
                // Example payload after decoding: ["onCustomEvent",["/home","tap",{"k":1}]] gives
                // command "onCustomEvent" and a three-element args array.
                JSONArray jsonCall = new JSONArray(URLDecoder.decode(callString, "UTF-8"));
                String command = jsonCall.getString(0);
                JSONArray args = jsonCall.getJSONArray(1);

                // Each case maps args by position: plain strings through getOptionalString, the
                // map argument through readStringMap; trailing arguments left out arrive as null.
                switch (command) {
                    case "onApplicationStart":
                        analytics.onApplicationStart(getOptionalString(args, 0), readStringMap(args, 1));
                        break;
                    case "onApplicationError":
                        analytics.onApplicationError(getOptionalString(args, 0), readStringMap(args, 1));
                        break;
                    case "onApplicationTerminate":
                        analytics.onApplicationTerminate(getOptionalString(args, 0), readStringMap(args, 1));
                        break;
                    case "onActivityStart":
                        analytics.onActivityStart(getOptionalString(args, 0), readStringMap(args, 1));
                        break;
                    case "onActivityEnd":
                        analytics.onActivityEnd(getOptionalString(args, 0), readStringMap(args, 1));
                        break;
                    case "onButtonClick":
                        analytics.onButtonClick(getOptionalString(args, 0),
                                getOptionalString(args, 1),
                                getOptionalString(args, 2),
                                readStringMap(args, 3));
                        break;
                    case "onScreenView":
                        analytics.onScreenView(getOptionalString(args, 0),
                                getOptionalString(args, 1),
                                getOptionalString(args, 2),
                                readStringMap(args, 3),
                                getOptionalString(args, 4));
                        break;
                    case "onCustomEvent":
                        analytics.onCustomEvent(getOptionalString(args, 0),
                                getOptionalString(args, 1),
                                readStringMap(args, 2));
                        break;
                    case "onMediaEvent":
                        analytics.onMediaEvent(getOptionalString(args, 0),
                                getOptionalString(args, 1),
                                getOptionalString(args, 2),
                                readStringMap(args, 3),
                                getOptionalString(args, 4),
                                getOptionalString(args, 5),
                                getOptionalString(args, 6),
                                getOptionalString(args, 7));
                        break;
                    case "onProductView":
                        analytics.onProductView(getOptionalString(args, 0),
                                getOptionalString(args, 1),
                                getOptionalString(args, 2),
                                readStringMap(args, 3),
                                getOptionalString(args, 4),
                                getOptionalString(args, 5),
                                getOptionalString(args, 6));
                        break;
                    case "onSearchEvent":
                        analytics.onSearchEvent(getOptionalString(args, 0),
                                getOptionalString(args, 1),
                                getOptionalString(args, 2),
                                readStringMap(args, 3),
                                getOptionalString(args, 4),
                                getOptionalString(args, 5));
                        break;
                    case "onConversionEvent":
                        analytics.onConversionEvent(getOptionalString(args, 0),
                                getOptionalString(args, 1),
                                getOptionalString(args, 2),
                                readStringMap(args, 3),
                                getOptionalString(args, 4),
                                getOptionalString(args, 5));
                        break;
                    // The fifth argument here is a string array, read by getStringArray from args
                    // index 4.
                    case "onAdImpressionEvent":
                        analytics.onAdImpressionEvent(getOptionalString(args, 0),
                                getOptionalString(args, 1),
                                getOptionalString(args, 2),
                                readStringMap(args, 3),
                                getStringArray(args));
                        break;
                    case "onAdClickEvent":
                        analytics.onAdClickEvent(getOptionalString(args, 0),
                                getOptionalString(args, 1),
                                getOptionalString(args, 2),
                                readStringMap(args, 3),
                                getOptionalString(args, 4));
                        break;
                    // An unknown command name calls nothing on Analytics; it is only logged.
                    default:
                        Logger.error();
                        break;
                }
            } catch (Exception e) {
                new StringBuilder("Error parsing JSON from embedded webview: ").append(url).append(" ").append(e);
                Logger.error();
            }
            return;
        }
        if (this.delegate != null) {
            this.delegate.onLoadResource(mWebView, url);
        } else {
            super.onLoadResource(mWebView, url);
        }
    }

// ** ** ** ** ** ** ** ** JSON UTILITY METHODS ** ** ** ** ** ** ** //

    /**
     * Read an optional JSON string map from an array
     */
    private static Map<String, String> readStringMap(JSONArray array, int i) throws JSONException {
        // isNull is true both for JSON null and for an index past the end, so a missing map
        // argument becomes null instead of throwing.
        if (array.isNull(i))
            return null;

        // Throws JSONException when the element is not an object; onLoadResource catches it and
        // drops the whole call.
        JSONObject object = array.getJSONObject(i);
        Map<String, String> map = new HashMap<>();

        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            // Every value is stored as text: {"n":3} gives "3", and a nested object gives its JSON
            // text.
            map.put(key, object.get(key).toString());
        }

        return map;
    }

    private static String getOptionalString(JSONArray array, int i) throws JSONException {
        // Same rule as readStringMap: absent or JSON-null elements yield null.
        if (array.isNull(i))
            return null;

        return array.getString(i);
    }

    private static String[] getStringArray(JSONArray array) throws JSONException {
        // Always reads args index 4; a missing or null element gives null instead of an empty
        // array.
        if (array.isNull(4))
            return null;

        JSONArray jsonArray = array.getJSONArray(4);
        // Each element goes through getOptionalString, so a JSON null inside the array becomes a
        // null entry.
        String[] strArray = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++)
            strArray[i] = getOptionalString(jsonArray, i);

        return strArray;
    }

// ** ** ** ** ** ** ** ** WEB CLIENT METHODS ** ** ** ** ** ** ** //

    @Override
    public void onPageFinished(WebView mWebView, String url) {
        // The delegate or base runs first, so the listener sees the page after that handling is
        // done.
        if (this.delegate != null) {
            this.delegate.onPageFinished(mWebView, url);
        } else {
            super.onPageFinished(mWebView, url);
        }
        if (listener != null) {
            listener.onPageFinished2(mWebView, this);
        }
    }


    /**
     * Like the callbacks below, this passes the call unchanged to the delegate when set and
     * otherwise to the base class.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (delegate != null) {
            return delegate.shouldOverrideUrlLoading(view, url);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (delegate != null) {
            delegate.onPageStarted(view, url, favicon);
        } else {
            super.onPageStarted(view, url, favicon);
        }
    }


    /**
     * Declared for API 23; older platforms do not call it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (delegate != null) {
            delegate.onPageCommitVisible(view, url);
        } else {
            super.onPageCommitVisible(view, url);
        }
    }


    /**
     * This overload does no asset serving itself; without a delegate the base implementation
     * passes the URL string to the overload above, while with a delegate the request goes straight
     * to the delegate and bypasses asset serving.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (delegate != null) {
            return delegate.shouldInterceptRequest(view, request);
        }
        return super.shouldInterceptRequest(view, request);
    }


    /**
     * Deprecated redirect callback, forwarded like the others.
     */
    @Deprecated
    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (delegate != null) {
            delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }


    /**
     * Legacy error callback; the API 23 overload below is forwarded separately, so a delegate sees
     * whichever the platform calls.
     */
    @Deprecated
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (delegate != null) {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Request-based error callback for API 23 and later.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (delegate != null) {
            delegate.onReceivedError(view, request, error);
        } else {
            super.onReceivedError(view, request, error);
        }
    }

    /**
     * Forwards HTTP error responses for API 23 and later.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (delegate != null) {
            delegate.onReceivedHttpError(view, request, errorResponse);
        } else {
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }


    /**
     * The choice between dontResend and resend is left to the delegate or base.
     */
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (delegate != null) {
            delegate.onFormResubmission(view, dontResend, resend);
        } else {
            super.onFormResubmission(view, dontResend, resend);
        }
    }


    /**
     * Forwarded with isReload unchanged.
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (delegate != null) {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        } else {
            super.doUpdateVisitedHistory(view, url, isReload);
        }
    }


    /**
     * Whether to proceed or cancel on the handler is decided entirely by the delegate or the base
     * default.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (delegate != null) {
            delegate.onReceivedSslError(view, handler, error);
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Client certificate requests, API 21 and later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (delegate != null) {
            delegate.onReceivedClientCertRequest(view, request);
        } else {
            super.onReceivedClientCertRequest(view, request);
        }
    }


    /**
     * Credentials for the host and realm are supplied only by the delegate, if any.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (delegate != null) {
            delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }


    /**
     * The returned value decides whether WebView handles the key, so it is passed back as given.
     */
    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (delegate != null) {
            return delegate.shouldOverrideKeyEvent(view, event);
        } else {
            return super.shouldOverrideKeyEvent(view, event);
        }
    }


    /**
     * Deprecated key callback, forwarded like the others.
     */
    @Deprecated
    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (delegate != null) {
            delegate.onUnhandledKeyEvent(view, event);
        } else {
            super.onUnhandledKeyEvent(view, event);
        }
    }


    /**
     * Request-based variant for API 24 and later; it writes a trace log line and then forwards,
     * returning the delegate's or base's answer.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        new StringBuilder("WTWebViewClient.shouldOverrideUrlLoading(").append(view.toString()).append(", ")
                .append(request.toString()).append(")");
        Logger.trace();
        if (delegate != null) {
            return delegate.shouldOverrideUrlLoading(view, request);
        } else {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }


    /**
     * Both scales are passed through unchanged.
     */
    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (delegate != null) {
            delegate.onScaleChanged(view, oldScale, newScale);
        } else {
            super.onScaleChanged(view, oldScale, newScale);

        }
    }

    /**
     * Auto-login request callback for API 12 and later, forwarded like the rest.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (delegate != null) {
            delegate.onReceivedLoginRequest(view, realm, account, args);
        } else {
            super.onReceivedLoginRequest(view, realm, account, args);
        }
    }
}
