// Stands in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config): settings in memory, nothing fetched.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private volatile FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return new Task<Void>(null);
    }

    /** There is no remote config to fetch, so nothing gets activated. */
    public Task<Boolean> fetchAndActivate() {
        return new Task<Boolean>(Boolean.FALSE);
    }
}
