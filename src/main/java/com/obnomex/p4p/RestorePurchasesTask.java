/*
 * Queries the owned skus in the background, records each with the access manager and returns their
 * count. On completion the progress is hidden and, when asked for, a dialog says whether anything
 * was restored.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.List;

import billing.BillingManager;
import de.torremex.wissen.epaper.R;

/**
 * Asks the store which products the user owns, records them and reports the outcome.
 * The parameter says whether to show the outcome.
 */
public class RestorePurchasesTask extends AsyncTask<Boolean, Void, Integer> {

    public interface Callback {
        void showProgress();

        void hideProgress();
    }

    private final Activity activity;
    private final Callback callback;
    private boolean report;

    public RestorePurchasesTask(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.showProgress();
    }

    @Override
    protected Integer doInBackground(Boolean... params) {
        // Boolean.TRUE.equals treats a missing, null or false argument as no report.
        report = params.length > 0 && Boolean.TRUE.equals(params[0]);
        List<String> owned = BillingManager.getInstance().queryOwnedSkus();
        for (String sku : owned) {
            App.get().getAccessManager().recordPurchase(sku);
        }
        return owned.size();
    }

    @Override
    protected void onPostExecute(Integer restored) {
        callback.hideProgress();
        // A count above zero shows the done message and zero shows the none message, both without
        // a title.
        if (report) {
            ((P4PActivity) activity).showMessageDialog(0,
                    restored > 0 ? R.string.restorePurchasesDone : R.string.restorePurchasesNone, R.string.ok, null);
        }
    }
}
