/*
 * Holds a debug switch and the raw device model used in feedback mails.
 */
package com.obnomex.p4p;

import android.os.Build;

public class P4PConfig {

    public static boolean DEBUG = false;

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
