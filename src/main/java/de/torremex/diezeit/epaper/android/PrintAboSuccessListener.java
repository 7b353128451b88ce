package de.torremex.diezeit.epaper.android;

import android.content.DialogInterface;

/**
 * OK on the print subscription success message: the buy screen closes, or the login page of the
 * settings closes.
 */
public class PrintAboSuccessListener implements DialogInterface.OnClickListener {

    private BuyActivity buyActivity;
    private SettingsFragments$SettingPrintAbo loginPage;

    public PrintAboSuccessListener(BuyActivity buyActivity) {
        this.buyActivity = buyActivity;
    }

    public PrintAboSuccessListener(SettingsFragments$SettingPrintAbo loginPage) {
        this.loginPage = loginPage;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (buyActivity != null) {
            buyActivity.finish();
        } else if (loginPage != null && loginPage.activity != null) {
            loginPage.activity.hideKeyboard(loginPage.rootView);
            loginPage.activity.onBackBtnSettingsClick(null);
        }
    }
}
