/*
 * Handles the OK button of an alert: it dismisses the dialog and, when asked, also finishes the
 * activity.
 */
package de.torremex.diezeit.epaper.android;

import android.content.DialogInterface;

/**
 * OK of ZeitActivity.showAlert. finishActivity "true" also closes the screen.
 */
public class AlertOkClickListener implements DialogInterface.OnClickListener {

    private final ZeitActivity activity;
    private final boolean finish;

    public AlertOkClickListener(ZeitActivity activity, String finishActivity) {
        this.activity = activity;
        // parseBoolean yields true only for "true" in any letter case; null or any other text
        // keeps the screen open.
        this.finish = Boolean.parseBoolean(finishActivity);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissed before finishing, so the dialog is closed before the activity ends.
        dialog.dismiss();
        if (finish) {
            activity.finishActivity();
        }
    }
}
