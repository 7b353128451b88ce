package com.obnomex.uilib;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;

import de.torremex.wissen.epaper.R;

/**
 * A simple dialog with a title, an HTML message and an OK button; either text may be null.
 */
public class MessageDialog {

    private final AlertDialog dialog;

    public MessageDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        }
        builder.setPositiveButton(R.string.ok, null);
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }
}
