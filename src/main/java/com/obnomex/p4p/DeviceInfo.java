/*
 * Reads device, locale and app version facts for reports such as the feedback mail; the one
 * instance holds no state.
 */
package com.obnomex.p4p;

import android.os.Build;

import java.util.Locale;

public class DeviceInfo {

    private static final DeviceInfo INSTANCE = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    /**
     * Maker and model, e.g. "Google Pixel 8"; the model alone when it already names the maker.
     */
    public static String getDeviceName() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // The match ignores case: maker "Google" with model "Pixel 8" gives "Google Pixel 8", and
        // model "google pixel" gives the model alone. An empty maker matches every model.
        if (model.toLowerCase(Locale.ROOT).startsWith(maker.toLowerCase(Locale.ROOT))) {
            return model;
        }
        return maker + " " + model;
    }

    public String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public String getVersionName() {
        return App.get().getAppVersion();
    }

    public String getBuildInfo() {
        return Build.DISPLAY + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
