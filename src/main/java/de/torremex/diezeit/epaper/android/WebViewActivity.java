/*
 * Activity that loads one URL from its intent into a WebView under a title bar with a back button.
 * The title extra labels both the window and the bar, and without a URL extra the web view stays
 * empty. Closing runs finish, which plays the slide-out animation.
 */
package de.torremex.diezeit.epaper.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.torremex.wissen.epaper.R;

/**
 * Shows the page EXTRA_URL under the title EXTRA_TITLE. The back button closes the screen.
 */
public class WebViewActivity extends Activity {

    public static final String EXTRA_URL = "EXTRA_URL";
    /**
     * Intent extra keys; both are optional.
     */
    public static final String EXTRA_TITLE = "EXTRA_TITLE";

    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_webview);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        setTitle(title);
        ((TextView) findViewById(R.id.webViewTitleText)).setText(title);
        findViewById(R.id.webViewBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.webViewWebView);
        // links open inside this screen, not in a browser
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra(EXTRA_URL);
        // A missing URL leaves the web view blank instead of loading anything.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation for the next screen and slide_out for this one, applied on each
        // close.
        overridePendingTransition(0, R.anim.slide_out);
    }
}
