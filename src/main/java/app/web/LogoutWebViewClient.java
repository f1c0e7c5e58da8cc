/*
 * Intercepts WebView navigation so that a URL containing /logoutidentificazione opens LoginAct and
 * finishes the hosting activity instead of loading the page. Other URLs get the default
 * WebViewClient behavior. The String overload serves older WebView versions and the
 * WebResourceRequest overload newer ones.
 */
package app.web;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import sybevel.posteapp.appposteid.loginout.LoginAct;

public class LogoutWebViewClient extends WebViewClient {

    public Activity activity;

    public LogoutWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if(url.contains("/logoutidentificazione")) {
            activity.startActivity(new Intent(activity.getApplicationContext(), LoginAct.class));
            activity.finish();
            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        try {
            // Only the URL path is matched here, while the String overload matches anywhere in the
            // full URL, query included; returning true tells the WebView the load was handled.
            if(request.getUrl().getPath()!=null && request.getUrl().getPath().contains("/logoutidentificazione")) {
                activity.startActivity(new Intent(activity.getApplicationContext(), LoginAct.class));
                activity.finish();
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return super.shouldOverrideUrlLoading(view, request);

    }

}
