/*
 * Static shortcuts to the tutorial and the welcome message of the current app data's config; each
 * returns null when there is no app data.
 */
package model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppData;

public final class HelloMessages {

    private HelloMessages() {
    }

    private static Config config() {
        AppData data = App.get().getAppData();
        return data == null ? null : data.getConfig();
    }

    public static String getTutorialMessage() {
        Config config = config();
        return config == null ? null : config.getTutorial();
    }

    public static HelloMessage getHelloMessage() {
        Config config = config();
        return config == null ? null : config.getHelloMessage();
    }

    public static boolean hasHelloMessages() {
        HelloMessage message = getHelloMessage();
        // A welcome message with no text counts as none.
        return message != null && message.getMessage() != null;
    }
}
