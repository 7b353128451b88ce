/*
 * Shows an imprint page in a WebView under a top bar that has only its back button visible. The
 * page comes from the configured "imprintUrl"; if that is absent or empty, from an
 * "impressum.html" in the custom assets; otherwise from the bundled asset file. Each resume logs a
 * page call to the analytics tracker, and showHelloMsg shows the configured hello message in a
 * dialog.
 */
package de.torremex.diezeit.epaper.android;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.obnomex.p4p.App;
import com.obnomex.uilib.MessageDialog;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;
import de.torremex.wissen.epaper.R;

import model.HelloMessage;

import grid.GridTopBar;

public class InfoActivity extends ZeitActivity {

    protected GridTopBar topBar;
    WebView webView;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_info);

        topBar = new GridTopBar(findViewById(R.id.inclGridTopBar));

        topBar.backButton.setVisibility(View.VISIBLE);
        topBar.backButton.setOnClickListener(backListener);
        topBar.titleText.setVisibility(View.GONE);
        topBar.menuButton.setVisibility(View.GONE);
        topBar.settingsButton.setVisibility(View.GONE);

        webView = (WebView) findViewById(R.id.infoWebView);
        webView.getSettings().setAllowFileAccess(true);

        String customImpressumUrl = App.get().getAppData().getConfig().getValue("imprintUrl");
        // A null or empty URL falls back to local HTML, and a null custom file falls back to the
        // bundled asset.
        if (customImpressumUrl == null || customImpressumUrl.isEmpty()) {

            String customImpressum = App.get().getCustomAssets().readFile("impressum.html");
            if (customImpressum == null) webView.loadUrl("file:///android_asset/impressum.html");
            else webView.loadData(customImpressum, "text/html; charset=UTF-8", null);
        } else webView.loadUrl(customImpressumUrl);



    }

    protected final View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {

            // The top-bar back button behaves like the system back key.
            onBackPressed();
        }
    };



    public void showHelloMsg(View targetFromLayout) {
        HelloMessage helloMsgs = App.get().getAppData().getConfig().getHelloMessage();
        if(helloMsgs != null) {
            String title = helloMsgs.getTitle();
            String message = helloMsgs.getMessage();
            // The dialog is shown when either title or message is present; only when both are null
            // does nothing happen.
            if (message == null && title == null)return;
            new MessageDialog(this, title, message).show();
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Logged on every resume, not just on creation, so returning to the page counts again.
        AnalyticsTracker.logPageCall("impressum.site|epaper.example/impressum",
                AnalyticsTracker.getCustomerId(), AnalyticsTracker.getEverId());
    }
}
