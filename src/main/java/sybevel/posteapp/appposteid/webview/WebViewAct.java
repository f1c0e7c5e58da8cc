/*
 * Shows one of four fixed web pages in a WebView, chosen by the PAGE extra of the launching
 * intent, with an optional URL_EXTRA_PATH suffix and an optional X-KEY request header. An unknown
 * or missing page, or any error during setup, finishes the activity at once. File inputs on the
 * page go through FileChooserClient, which opens a document picker; onActivityResult hands the
 * picked URI back to the pending WebView callback and clears it. Downloads go to an external
 * ACTION_VIEW intent, and the Back key walks the WebView history before closing.
 */
package sybevel.posteapp.appposteid.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import sybevel.posteapp.appposteid.R;

import app.ui.util.StatusBarUtils;
import app.web.LogoutWebViewClient;
import app.network.ServerConfig;
import app.network.ServerUrls;

import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

import java.util.HashMap;
import java.util.Map;

public class WebViewAct extends AppCompatActivity {

    private static final int FILECHOOSER_RESULTCODE = 1;
    public WebView webView;
    public ValueCallback<Uri[]> filePathCallback;
    public ValueCallback<Uri> uploadCallback;
    public PosteToolbar toolbar;

    /**
     * Answers page file inputs with a system picker; the WebView callback waits in
     * filePathCallback until onActivityResult delivers the result.
     */
    public class FileChooserClient extends android.webkit.WebChromeClient {
        // For Lollipop 5.0+ Devices
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A callback still pending from an earlier chooser is answered with null, so it is not
            // left open when this chooser replaces it.
            if (WebViewAct.this.filePathCallback != null) {
                WebViewAct.this.filePathCallback.onReceiveValue(null);
            }
            WebViewAct.this.filePathCallback = filePathCallback;

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // setType accepts any type, while EXTRA_MIME_TYPES narrows the picker to images and
            // PDFs.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Seleziona documento");

            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
            // Returning true tells the WebView that this client will invoke the callback itself.
            return true;
        }


    } // end class FileChooserClient


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // On API 21 and above, a successful pick becomes a one-element Uri array; a cancel,
        // missing data or an empty data string gives null, meaning no file. The callback is
        // cleared afterwards so the next chooser starts fresh, and other request codes go to the
        // superclass.
        int version = Build.VERSION.SDK_INT;

        if (version >= 21) {
            if (requestCode == FILECHOOSER_RESULTCODE && this.filePathCallback != null) {
                Uri[] results = null;

                // Check that the response is a good one
                if (resultCode == RESULT_OK && intent != null) {
                    String dataString = intent.getDataString();
                    if (dataString != null && !"".equals(dataString)) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }

                this.filePathCallback.onReceiveValue(results);
                this.filePathCallback = null;
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else if (version <= 19) {
            // API 19 and below use the single-Uri uploadCallback instead, with null for a cancel
            // or missing data.
            if(requestCode == FILECHOOSER_RESULTCODE && uploadCallback != null){
                Uri result = null;
                try{
                    if (resultCode != RESULT_OK) {
                        result = null;
                    } else {
                        result = intent == null ? null : intent.getData();
                    }

                }catch(Exception e){
                    Toast.makeText(getApplicationContext(), "activity :"+e,
                            Toast.LENGTH_LONG).show();
                }
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }

    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492909);
        toolbar = (PosteToolbar) findViewById(R.id.toolbarView);
        setSupportActionBar(toolbar);
        toolbar.setTitleText(R.string.app_name);

        // The left toolbar icon closes the activity.
        toolbar.setLeftIcon(2131230888, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar.hideRightItems();
        toolbar.setVisibility(View.VISIBLE);

        StatusBarUtils.setStatusBarColor(this, 2131099734);

        WebView myWebView = (WebView) findViewById(R.id.webviewIAB);
        webView = myWebView;
        // LogoutWebViewClient handles page navigation, while FileChooserClient handles file
        // inputs.
        webView.setWebViewClient(new LogoutWebViewClient(this));
        webView.setWebChromeClient(new FileChooserClient());

        myWebView.getSettings().setJavaScriptEnabled(true);

        // Downloads are not handled in-app: the URL goes to whichever app resolves ACTION_VIEW for
        // it, and a missing handler is only logged.
        myWebView.setDownloadListener(new DownloadListener(){
            @Override
            public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype, long contentLength) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });

        try {
            Intent intent = this.getIntent();
            if (intent != null && intent.getExtras() != null) {
                String xKey = intent.getStringExtra("X-KEY");
                final String page = intent.getStringExtra("PAGE");
                String urlPath = intent.getStringExtra("URL_EXTRA_PATH");
                String actualURL = "";


                // A null PAGE makes this switch throw a NullPointerException, which the outer
                // catch turns into finish, just like an unknown key.
                switch (page) {
                    case "REGISTRAZIONE_URL_KEY":
                        ServerConfig.getServerUrls();
                        actualURL = "https://id.provider.example/index.shtml";

                        break;
                    case "POSTEID_FAQ_URL_KEY":
                        ServerConfig.getServerUrls();
                        actualURL = "https://www.provider.example/faq-app-id.html";

                        break;
                    case "RECUPERO_CREDENZIALI_PAGE_KEY":
                        ServerConfig.getServerUrls();
                        actualURL = "https://id.provider.example/recuperocredenziali.shtml";
                        break;

                    case "COMPLETA_REGISTRAZIONE_DIGITALE_URL_KEY":
                        ServerConfig.getServerUrls();
                        actualURL = "https://id.provider.example";
                        break;


                    default:
                        finish();
                        return;
                }

                // A non-empty URL_EXTRA_PATH is appended to the chosen base address as-is, with no
                // separator added.
                if ( urlPath != null &&!"".equals( urlPath )){
                    actualURL += urlPath;
                }
                if (actualURL != null && !"".equals(actualURL)) {
                    // The X-KEY header is sent only when the extra is present and non-empty;
                    // either way the address passes through ServerUrls.resolve before loading.
                    if (xKey != null && !"".equals(xKey)) {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("X-KEY", xKey);
                        myWebView.loadUrl(ServerUrls.resolve(actualURL), headers);
                    } else {
                        myWebView.loadUrl(ServerUrls.resolve(actualURL));
                    }
                } else {
                    finish();
                }

            } else {
                finish();
            }

        }catch (Throwable ex){
            // Any failure during setup closes the activity instead of showing a blank page.
            finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView history while there is a previous page; at the first page
        // the key falls through and closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
