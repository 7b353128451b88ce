/*
 * Keeps the push-enabled flag in the shared preferences and counts how many of the app's screens
 * are currently resumed. There is a single instance, but the resume counter is static, so the
 * answer to isAppInForeground is the same from anywhere.
 */
package push;

import android.app.Activity;

import com.obnomex.p4p.App;

/**
 * Push settings (enabled flag in the preferences) and whether a screen of the app is in the foreground.
 */
public class PushManager {

    private static final String PREF_KEY = "pushEnabled";
    private static final PushManager INSTANCE = new PushManager();

    /**
     * Raised by onActivityResumed and lowered by onActivityPaused, so each screen must report both
     * calls for the count to stay correct.
     */
    private static int resumedActivities;

    public interface PushStatusListener {
        void onPushStatusChanged(boolean enabled);
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public boolean isPushAvailable() {
        return true;
    }

    public boolean isPushEnabled(PushStatusListener listener) {
        // When the preference has never been written, push counts as enabled.
        return App.getPreferences().getBoolean(PREF_KEY, true);
    }

    public void setPushEnabled(boolean enabled, PushStatusListener listener) {
        // apply updates the in-memory preferences at once and writes to disk later, so
        // isPushEnabled sees the new value immediately. The listener is then called on the
        // caller's thread.
        App.getPreferences().edit().putBoolean(PREF_KEY, enabled).apply();
        if (listener != null) {
            listener.onPushStatusChanged(enabled);
        }
    }

    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    public void onActivityPaused(Activity activity) {
        // The count is clamped at zero, so an extra pause never makes it negative.
        if (resumedActivities > 0) {
            resumedActivities--;
        }
    }

    public static boolean isAppInForeground() {
        return resumedActivities > 0;
    }
}
