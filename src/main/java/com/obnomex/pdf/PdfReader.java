/*
 * Stores the last page read for each issue in the preferences and builds the intent that opens
 * PdfViewerActivity on an issue file and page. A LaunchBuilder fills the extras in its
 * constructor, and optional reader settings add a title. The intent is then started either plainly
 * or for a result under REQUEST_CODE.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obnomex.p4p.App;

import reader.ReaderSettings;

/**
 * Opens issues in the reader screen and keeps the last page read of each issue.
 */
public class PdfReader {

    public static final int REQUEST_CODE = 111;

    private static final String LAST_PAGE_KEY = "pdfLastPage.";
    private static final PdfReader INSTANCE = new PdfReader();

    public static PdfReader getInstance() {
        return INSTANCE;
    }

    public int getLastPage(int issueId) {
        // There is one key per issue, e.g. "pdfLastPage.42"; an issue never stored gives page 0.
        return App.getPreferences().getInt(LAST_PAGE_KEY + issueId, 0);
    }

    public void setLastPage(int issueId, int page) {
        App.getPreferences().edit().putInt(LAST_PAGE_KEY + issueId, page).apply();
    }

    /**
     * The intent for the reader screen: extras "extPdfId", "page", "preview", "pdfPath" and "title".
     */
    public static class LaunchBuilder {

        private final Context context;
        private final Intent intent;

        public LaunchBuilder(Context context, int issueId, String pdfPath, int page, boolean preview) {
            this.context = context;
            intent = new Intent(context, PdfViewerActivity.class);
            intent.putExtra("extPdfId", issueId);
            intent.putExtra("page", page);
            intent.putExtra("preview", preview);
            intent.putExtra("pdfPath", pdfPath);
        }

        public Intent getIntent() {
            return intent;
        }

        public LaunchBuilder setReaderSettings(ReaderSettings settings) {
            if (settings != null) {
                intent.putExtra("title", settings.getTitle());
            }
            return this;
        }

        public void launch() {
            // A context that is not an activity needs a new task to start the reader.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }

        public void launchForResult(Activity activity) {
            // Uses the given activity, not the builder's context, so the result returns to that
            // activity.
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
