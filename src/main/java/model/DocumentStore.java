/*
 * Stores and clears each issue's downloaded version in the preferences, under "downloadedVersion."
 * followed by the issue id.
 */
package model;

import com.obnomex.p4p.App;

/**
 * Keeps the version of each downloaded issue in the preferences.
 */
public class DocumentStore {

    private static final String VERSION_KEY = "downloadedVersion.";

    public StoredIssue getStoredIssue(Issue issue) {
        // This is a plain cast, so an Issue that is not a StoredIssue throws ClassCastException.
        return (StoredIssue) issue;
    }

    public void resetIssue(StoredIssue issue) {
        App.getPreferences().edit().remove(VERSION_KEY + issue.getId()).apply();
    }

    public void persist() {
        App.getPreferences().edit().commit();
    }

    static int getDownloadedVersion(int issueId) {
        // -1 means no version was recorded.
        return App.getPreferences().getInt(VERSION_KEY + issueId, -1);
    }

    static void setDownloadedVersion(int issueId, int version) {
        App.getPreferences().edit().putInt(VERSION_KEY + issueId, version).apply();
    }
}
