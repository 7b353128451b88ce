/*
 * Opens http and https links from a prepared web view in a new screen of this activity, which
 * loads the URL passed in its extra. setupWebView prepares other screens' web views. onCreate
 * gives this screen its own web view, whose plain client keeps further links inside it. Back walks
 * that web view's history before leaving.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page inside the app; links in message web views open here.
 */
public class InappBrowserActivity extends Activity {

    public static final String EXTRA_URL = "url";

    private WebView webView;

    public static void setupWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String scheme = request.getUrl().getScheme();
                // Returning false lets the web view handle other schemes itself.
                if (!"http".equals(scheme) && !"https".equals(scheme)) {
                    return false;
                }
                Context context = view.getContext();
                Intent intent = new Intent(context, InappBrowserActivity.class);
                intent.putExtra(EXTRA_URL, request.getUrl().toString());
                // Starting an activity from a context that is not an activity needs a new task.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // Without the extra the page stays blank.
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // The screen closes only when the page history is empty.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
