// Stands in for com.urbanairship.push.PushManager (Urban Airship / Airship SDK): the user-notifications flag in memory.
package com.urbanairship.push;

public class PushManager {
    private volatile boolean userNotificationsEnabled;

    /** getUserNotificationsEnabled. */
    public boolean G() {
        return userNotificationsEnabled;
    }

    /** setUserNotificationsEnabled. */
    public void T(boolean enabled) {
        userNotificationsEnabled = enabled;
    }
}
