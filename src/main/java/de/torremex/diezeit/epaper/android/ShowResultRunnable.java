package de.torremex.diezeit.epaper.android;

import android.content.DialogInterface;

import com.obnomex.events.EventBus;

import de.torremex.wissen.epaper.R;

/**
 * Ends a purchase on the buy screen: the progress goes, the result is shown and after a success
 * the screen closes on OK.
 */
public class ShowResultRunnable implements Runnable {

    private final BuyActivity activity;
    private final boolean success;

    public ShowResultRunnable(BuyActivity activity, boolean success) {
        this.activity = activity;
        this.success = success;
    }

    @Override
    public void run() {
        activity.hideProgress();
        activity.purchasePending = false;
        if (activity.isFinishing()) {
            return;
        }
        if (success) {
            EventBus.dispatch(null, "p$d");
            activity.showMessageDialog(0, R.string.purchaseSuccess, R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
        } else {
            activity.showMessageDialog(0, R.string.purchaseFailed, R.string.ok, null);
        }
    }
}
