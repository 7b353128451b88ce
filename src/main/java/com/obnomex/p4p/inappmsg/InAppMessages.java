/*
 * Reads the in-app messages from the loaded app data's config, giving an empty list whenever the
 * data, its config or the list is missing.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppData;

import java.util.Collections;
import java.util.List;

/**
 * The in-app messages of the loaded app data.
 */
public class InAppMessages {

    private static final InAppMessages INSTANCE = new InAppMessages();

    public static InAppMessages getInstance() {
        return INSTANCE;
    }

    public static boolean isAvailable() {
        AppData data = App.get().getAppData();
        // Data that exists but is not yet loaded counts as unavailable.
        return data != null && data.isLoaded() && data.getConfig() != null;
    }

    public List<InappMessage> getMessages() {
        if (!isAvailable()) {
            return Collections.emptyList();
        }
        List<InappMessage> messages = App.get().getAppData().getConfig().getInAppMessages();
        return messages == null ? Collections.<InappMessage>emptyList() : messages;
    }
}
