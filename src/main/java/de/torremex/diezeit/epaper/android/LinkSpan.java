package de.torremex.diezeit.epaper.android;

import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

/**
 * Takes the place of a URLSpan: a click opens the link in the app's web view screen, titled with
 * the link text.
 */
public class LinkSpan extends ClickableSpan {

    private final ZeitActivity activity;
    private final String url;
    private final String title;

    public LinkSpan(ZeitActivity activity, SpannableStringBuilder text, int start, int end, URLSpan original) {
        this.activity = activity;
        this.url = original.getURL();
        this.title = text.subSequence(start, end).toString();
    }

    @Override
    public void onClick(View widget) {
        activity.openWebView(url, title);
    }
}
