package model;

import com.obnomex.p4p.App;

import org.json.JSONObject;

/**
 * An issue together with what the device holds of it: its download and the version downloaded.
 */
public class StoredIssue extends Issue {

    private StoredIssue(JSONObject json, IssueGroup group) {
        super(json, group);
    }

    public static StoredIssue fromJson(JSONObject json, IssueGroup group) {
        return new StoredIssue(json, group);
    }

    public boolean isDownloaded() {
        return App.get().getDownloadFolder(this).getFile(false).exists();
    }

    /**
     * A download seen for the first time counts as the current version.
     */
    public boolean needsUpdate() {
        if (!isDownloaded()) {
            return false;
        }
        int downloaded = DocumentStore.getDownloadedVersion(getId());
        if (downloaded < 0) {
            markUpdated();
            return false;
        }
        return downloaded < getVersion();
    }

    public void markUpdated() {
        DocumentStore.setDownloadedVersion(getId(), getVersion());
    }

    public String getCoverFile() {
        return "cover-" + getId() + "-" + getVersion();
    }
}
