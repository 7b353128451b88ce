package de.torremex.wissen.epaper;

import com.urbanairship.UAirship;

import de.torremex.diezeit.epaper.android.ZeitApplication;

import push.PushManager;

public class StartZeitApplication extends ZeitApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Airship starts from the app's push setting, which delivery follows, so the push page
        // shows what is delivered.
        UAirship.shared().getPushManager().setUserNotificationsEnabled(PushManager.getInstance().isPushEnabled(null));
    }
}
