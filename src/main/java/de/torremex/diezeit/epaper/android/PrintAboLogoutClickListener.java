package de.torremex.diezeit.epaper.android;

import android.app.Activity;
import android.content.DialogInterface;

import com.obnomex.p4p.App;

import access.AccessProvider;
import model.PrintAboAccounts;

/**
 * Yes on the print subscription logout question: every print subscription account is logged out
 * and the menu of the current screen is refreshed.
 */
public class PrintAboLogoutClickListener implements DialogInterface.OnClickListener {

    /**
     * menu is the asking navigation menu, whose type is private to ZeitActivity; it is refreshed
     * through the current screen.
     */
    public PrintAboLogoutClickListener(Object menu) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        for (AccessProvider account : PrintAboAccounts.getAccounts()) {
            account.logout();
        }
        dialog.dismiss();
        Activity activity = App.get().getCurrentActivity();
        if (activity instanceof ZeitActivity) {
            ((ZeitActivity) activity).refreshMenu();
        }
    }
}
