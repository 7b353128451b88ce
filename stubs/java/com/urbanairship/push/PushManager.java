// Stands in for com.urbanairship.push.PushManager (Urban Airship / Airship SDK): the user-notifications flag in memory.
package com.urbanairship.push;

public class PushManager {
    private volatile boolean userNotificationsEnabled;

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }
}
