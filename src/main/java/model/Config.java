/*
 * Builds a Config from the app data's JSON object and answers lookups from what was parsed.
 * fromJson copies every scalar top-level field into a string map and reads the feedbackEmails,
 * helloMessage and inAppMessages sections into their own fields; the getters only read these.
 */
package model;

import com.obnomex.p4p.inappmsg.InappMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Settings of the app data: plain values by key, feedback addresses, tutorial and messages.
 */
public class Config {

    private final Map<String, String> values = new HashMap<String, String>();
    private final Map<String, String> feedbackEmails = new HashMap<String, String>();
    private final List<InappMessage> inAppMessages = new ArrayList<InappMessage>();
    private HelloMessage helloMessage;

    public static Config fromJson(JSONObject json) {
        Config config = new Config();
        // A null object gives an empty Config: getValue returns null and the collections are
        // empty.
        if (json == null) {
            return config;
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = json.opt(key);
            // Only strings, numbers and booleans are kept, stored as text, so 3 becomes "3" and
            // true becomes "true"; objects and arrays are skipped here.
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                config.values.put(key, String.valueOf(value));
            }
        }
        JSONObject emails = json.optJSONObject("feedbackEmails");
        if (emails != null) {
            for (Iterator<String> keys = emails.keys(); keys.hasNext();) {
                String key = keys.next();
                // optString turns non-string values into text.
                config.feedbackEmails.put(key, emails.optString(key));
            }
        }
        JSONObject hello = json.optJSONObject("helloMessage");
        if (hello != null) {
            config.helloMessage = HelloMessage.fromJson(hello);
        }
        JSONArray messages = json.optJSONArray("inAppMessages");
        // A missing array skips the loop.
        for (int i = 0; messages != null && i < messages.length(); i++) {
            config.inAppMessages.add(InappMessage.fromJson(messages.optJSONObject(i)));
        }
        return config;
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public Map<String, String> getFeedbackEmails() {
        return feedbackEmails;
    }

    public HelloMessage getHelloMessage() {
        return helloMessage;
    }

    public String getTutorial() {
        // The tutorial is only found when "tutorial" was a scalar top-level field.
        return values.get("tutorial");
    }

    public List<InappMessage> getInAppMessages() {
        return inAppMessages;
    }
}
