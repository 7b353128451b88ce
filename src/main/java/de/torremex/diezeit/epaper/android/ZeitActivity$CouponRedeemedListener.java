package de.torremex.diezeit.epaper.android;

import android.app.Activity;
import android.content.DialogInterface;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;

/**
 * OK on the coupon success message: the screens showing access are told ("p$d") and the coupon
 * page closes.
 */
public class ZeitActivity$CouponRedeemedListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        EventBus.dispatch(null, "p$d");
        Activity activity = App.get().getCurrentActivity();
        if (activity instanceof ZeitActivity) {
            ((ZeitActivity) activity).onBackBtnSettingsClick(null);
            ((ZeitActivity) activity).refreshMenu();
        }
    }
}
