package com.obnomex.p4p;

import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * The app id: one made on the device once, replaced by an id the device is registered to.
 */
public final class AppIdentity {

    private static final String DEVICE_ID_KEY = "deviceAppId";
    private static final String REGISTERED_ID_KEY = "registeredAppId";
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final AppIdentity INSTANCE = new AppIdentity();

    private AppIdentity() {
    }

    public static AppIdentity getInstance() {
        return INSTANCE;
    }

    public synchronized String getAppId() {
        String registered = App.getPreferences().getString(REGISTERED_ID_KEY, null);
        return registered != null ? registered : getDeviceId();
    }

    /**
     * The id made on this device; it also names the device to the server.
     */
    public synchronized String getDeviceId() {
        SharedPreferences prefs = App.getPreferences();
        String id = prefs.getString(DEVICE_ID_KEY, null);
        if (id == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder made = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                made.append(CHARS.charAt(random.nextInt(CHARS.length())));
            }
            id = made.toString();
            prefs.edit().putString(DEVICE_ID_KEY, id).commit();
        }
        return id;
    }

    synchronized void setRegisteredId(String appId) {
        if (appId == null) {
            App.getPreferences().edit().remove(REGISTERED_ID_KEY).commit();
        } else {
            App.getPreferences().edit().putString(REGISTERED_ID_KEY, appId).commit();
        }
    }
}
