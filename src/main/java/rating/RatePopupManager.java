/*
 * Shows a store-rating dialog at most three times, driven by three timer strings saved in the
 * preferences. The first popup waits for timer one, counted from the first call. Each later popup
 * waits for the next timer, counted from when the previous one was shown. Choosing rate or never
 * stops any further popups, while later only closes the dialog.
 */
package rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obnomex.p4p.App;

import de.torremex.wissen.epaper.R;

/**
 * Asks for a store rating up to three times: after the first timer (ms since the first start),
 * then after the second and third timer (ms since the popup was last shown). An answer ends it.
 */
public class RatePopupManager {

    public static final RatePopupManager INSTANCE = new RatePopupManager();

    /**
     * The number of popups already shown is used as the index into this array, so the array's
     * length caps the total at three.
     */
    private static final String[] TIMER_KEYS = {"rate.timer1", "rate.timer2", "rate.timer3"};
    private static final String FIRST_START = "rate.firstStart";
    private static final String LAST_SHOWN = "rate.lastShown";
    private static final String SHOWN_COUNT = "rate.shownCount";
    private static final String ANSWERED = "rate.answered";

    private AlertDialog dialog;

    public static void setRatePopupTimer(String ms) {
        storeTimer(0, ms);
    }

    public static void setRatePopup2Timer(String ms) {
        storeTimer(1, ms);
    }

    public static void setRatePopup3Timer(String ms) {
        storeTimer(2, ms);
    }

    /**
     * A null value removes the timer, which blocks that step. Any other string is stored as given
     * and only parsed when the popup is checked.
     */
    private static void storeTimer(int index, String ms) {
        SharedPreferences.Editor editor = App.getPreferences().edit();
        if (ms == null) {
            editor.remove(TIMER_KEYS[index]);
        } else {
            editor.putString(TIMER_KEYS[index], ms);
        }
        editor.apply();
    }

    public void showRatePopupIfDue(final Activity activity) {
        final SharedPreferences prefs = App.getPreferences();
        long now = System.currentTimeMillis();
        // The first call records the start time that the first timer is measured from.
        if (!prefs.contains(FIRST_START)) {
            prefs.edit().putLong(FIRST_START, now).apply();
        }
        int shown = prefs.getInt(SHOWN_COUNT, 0);
        // Returns early when the user has answered, when all three steps are used up, or while
        // this manager's dialog is still showing.
        if (prefs.getBoolean(ANSWERED, false) || shown >= TIMER_KEYS.length || (dialog != null && dialog.isShowing())) {
            return;
        }
        long timer;
        try {
            // A missing timer reads as an empty string. That string, like any other text that is
            // not a number after trimming, throws NumberFormatException, and the method returns
            // without a popup.
            timer = Long.parseLong(prefs.getString(TIMER_KEYS[shown], "").trim());
        } catch (NumberFormatException e) {
            return;
        }
        // Measures from the last time the popup was shown, or from the first start if it was never
        // shown. Example: timer one is "86400000" and the first start was at T; a call at T plus
        // one day shows popup one, and timer two is then counted from that moment.
        long since = prefs.getLong(LAST_SHOWN, prefs.getLong(FIRST_START, now));
        // A negative timer turns its step off for good, because the shown count then never moves
        // past it.
        if (timer < 0 || now - since < timer) {
            return;
        }
        // The count and the time are saved before the dialog appears, so choosing later or
        // dismissing the dialog still uses up this step.
        prefs.edit().putInt(SHOWN_COUNT, shown + 1).putLong(LAST_SHOWN, now).apply();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.ratePopupTitle)
                .setMessage(R.string.ratePopupMessage)
                .setPositiveButton(R.string.ratePopupRate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Set before opening the store page, so even if no activity can handle the
                        // market link, the popup is never asked again.
                        prefs.edit().putBoolean(ANSWERED, true).apply();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (Exception e) {
                        }
                    }
                })
                .setNeutralButton(R.string.ratePopupLater, null)
                .setNegativeButton(R.string.ratePopupNever, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        prefs.edit().putBoolean(ANSWERED, true).apply();
                    }
                })
                .create();
        dialog.show();
    }
}
