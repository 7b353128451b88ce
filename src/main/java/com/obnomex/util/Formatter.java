package com.obnomex.util;

public class Formatter {

    /**
     * Progress as a percentage, e.g. 250 of 1000 gives "25 %".
     */
    public static String formatProgress(int progress, int max) {
        if (max <= 0) {
            return "0 %";
        }
        return (progress * 100L / max) + " %";
    }
}
