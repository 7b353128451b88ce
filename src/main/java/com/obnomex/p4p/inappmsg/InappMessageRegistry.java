/*
 * Stores the ids of shown in-app messages as a string set in the preferences.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.App;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which in-app messages were shown (their ids, in the preferences).
 */
public class InappMessageRegistry {

    private static final String PREF_KEY = "inappMessagesShown";
    private static final InappMessageRegistry INSTANCE = new InappMessageRegistry();

    public static InappMessageRegistry getInstance() {
        return INSTANCE;
    }

    public void markShown(InappMessage message) {
        // Copied first because the set returned by getStringSet must not be changed in place.
        Set<String> shown = new HashSet<String>(App.getPreferences().getStringSet(PREF_KEY, new HashSet<String>()));
        // Writes only when the id is new; String.valueOf turns a null id into text instead of
        // throwing.
        if (shown.add(String.valueOf(message.getId()))) {
            App.getPreferences().edit().putStringSet(PREF_KEY, shown).apply();
        }
    }

    public boolean isShown(InappMessage message) {
        return App.getPreferences().getStringSet(PREF_KEY, new HashSet<String>()).contains(String.valueOf(message.getId()));
    }
}
