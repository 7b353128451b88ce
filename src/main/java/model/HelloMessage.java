/*
 * Holds the welcome message fields parsed from JSON, and records in the preferences whether the
 * message was read, under a key built from its id.
 */
package model;

import com.obnomex.p4p.App;

import org.json.JSONObject;

/**
 * The welcome message of the app data; whether it was read is kept in the preferences.
 */
public class HelloMessage {

    /**
     * The full key appends the message id, so messages with the same id share one read flag.
     */
    private static final String READ_KEY = "helloMessageRead.";

    private final String id;
    private final String title;
    private final String message;
    private final String buttonText;
    private final String link;

    private HelloMessage(JSONObject json) {
        id = json.optString("id");
        // Absent fields stay null instead of becoming empty strings.
        title = json.optString("title", null);
        message = json.optString("message", null);
        buttonText = json.optString("buttonText", null);
        link = json.optString("link", null);
    }

    public static HelloMessage fromJson(JSONObject json) {
        return new HelloMessage(json);
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getLink() {
        return link;
    }

    public boolean isUnread() {
        // Without a stored flag the message counts as unread until markAsRead stores true.
        return !App.getPreferences().getBoolean(READ_KEY + id, false);
    }

    public void markAsRead() {
        App.getPreferences().edit().putBoolean(READ_KEY + id, true).apply();
    }
}
