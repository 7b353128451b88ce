package com.obnomex.p4p;

/**
 * Which store purchases go through. This app sells through the Google Play store only.
 */
public final class PurchaseSettings {
    public static final String STORE_GOOGLE_PLAY = "googleplay";

    private static final PurchaseSettings INSTANCE = new PurchaseSettings();

    public static PurchaseSettings getInstance() {
        return INSTANCE;
    }

    public String getStoreType() {
        return STORE_GOOGLE_PLAY;
    }
}
