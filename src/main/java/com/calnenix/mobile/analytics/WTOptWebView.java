package com.calnenix.mobile.analytics;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * <p>WTOptWebView is a replacement class for WebView that holds a
 * {@link WTWebViewClient}.</p>
 */
public class WTOptWebView extends WebView {
    /**
     * Each view gets its own client, created before the constructor body runs, with no Context and
     * no delegate; each constructor gives it the view's Context and installs it as the WebViewClient.
     */
    private final WTWebViewClient viewClient = new WTWebViewClient(null);

/* ** ** ** ** ** ** ** ** CONSTRUCTORS ** ** ** ** ** ** ** */

    /**
     * Constructor to use when creating a WTOptWebView from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public WTOptWebView(Context context) {
        // Unlike WTOptTextView, neither constructor reads wtIdentifier or any other custom
        // attribute; both forward to WebView and install the client.
        super(context);
        viewClient.context = context;
        setWebViewClient(viewClient);
    }

    /**
     * Constructor that is called when inflating a WTOptWebView from XML.  This is
     * called when a WTOptWebView is being constructed from an XML file,
     * supplying attributes that were specified in the XML file.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public WTOptWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewClient.context = context;
        setWebViewClient(viewClient);
    }
}
