package de.torremex.diezeit.epaper.android;

import android.content.DialogInterface;

/**
 * Dialog button listener that closes the dialog, whichever button was pressed.
 */
public class DismissClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
