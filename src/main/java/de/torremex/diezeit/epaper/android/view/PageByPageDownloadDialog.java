/*
 * Asks the user whether to download page by page and records a refusal in a private preferences
 * file. shouldShow reads that flag. Only instances made by newInstance with a non-null context get
 * preferences. Without them, a refusal is not stored and shouldShow always returns true.
 */
package de.torremex.diezeit.epaper.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import de.torremex.wissen.epaper.R;

public class PageByPageDownloadDialog extends GenericAlertDialog {

    public static final int REQUEST_CODE = 0;

    /**
     * Null when newInstance got a null context or the dialog was created another way.
     */
    protected SharedPreferences preferences;

    public static PageByPageDownloadDialog newInstance(Context context) {
        PageByPageDownloadDialog dialog = new PageByPageDownloadDialog();
        // Uses the application context, so the preferences do not hold on to an activity.
        if (context != null)
            dialog.preferences = context.getApplicationContext().getSharedPreferences("pageByPageSharedPreferences", Context.MODE_PRIVATE);

        return dialog;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // A listener already set on the inherited field is kept. In that case the refusal is not
        // recorded by this class.
        if (clickListener == null) {
            clickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only the negative button is handled; the positive button just closes the
                    // dialog.
                    if (which == DialogInterface.BUTTON_NEGATIVE){
                        // Der Nutzer hat sich gegen den Download entschieden
                        if (preferences != null) {
                            try {
                                // Wir merken uns, dass der Dialog angezeigt wurde
                                preferences.edit().putBoolean("wasShownParam", true).apply();
                            } catch (Exception ex) {
                                /* ignore */
                            }
                        }
                    }
                }
            };
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setPositiveButton(R.string.page_by_page_positive_btn_label, clickListener);
        dialog.setNegativeButton(R.string.page_by_page_negative_btn_label, clickListener);
        dialog.setMessage(R.string.page_by_page_download_dialog_body);
        dialog.setTitle(R.string.page_by_page_download_dialog_title);
        return dialog.create();
    }

    /**
     * Returns true until the negative button has been pressed once with preferences available, and
     * always true when preferences are null.
     */
    public final boolean shouldShow() {
        if (preferences != null) {
            // Nur anzeigen, wenn die Frage noch nicht abgelehnt wurde
            return !preferences.getBoolean("wasShownParam", false);
        }
        return true;
    }

}
