/*
 * Keeps two preference string sets, pending download entries and opened issue ids, and restarts
 * pending downloads on request. addPending and removePending build the same "id:f" or "id:p"
 * entry, and resumeDownloads turns each stored entry back into an issue and its DownloadTask.
 * Every change goes through read, add and remove, which work on a copy and write back only when
 * the set changed.
 */
package downloadmanager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppData;

import download.DownloadTask;

import model.Issue;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the downloads that were started but have not ended, so resumeDownloads can start them
 * again after the app was closed. Entries are "issueId:f" (full issue) or "issueId:p" (preview).
 */
public class DownloadManager {

    private static final String KEY_PENDING = "pendingDownloads";
    private static final String KEY_OPENED = "openedIssues";

    private static DownloadManager instance;

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void resumeDownloads() {
        AppData data = App.get().getAppData();
        if (data == null) {
            return;
        }
        // The loop runs over a copy, so the remove calls below do not disturb it.
        for (String entry : read(KEY_PENDING)) {
            int colon = entry.indexOf(':');
            boolean preview = entry.endsWith(":p");
            Issue issue = null;
            try {
                // An entry without a colon makes substring(0, -1) throw, and a non-numeric id
                // makes parseInt throw; both are caught and leave issue null, so the entry is
                // dropped below.
                int id = Integer.parseInt(entry.substring(0, colon));
                issue = data.getIssues().getIssue(id);
                if (issue == null && data.getDemoIssue() != null && data.getDemoIssue().getId() == id) {
                    issue = data.getDemoIssue();
                }
            } catch (RuntimeException ignored) {
            }
            if (issue == null) {
                remove(KEY_PENDING, entry);
                continue;
            }
            DownloadTask task = DownloadTask.forIssue(App.get().getDocumentStore().getStoredIssue(issue), preview);
            // State 0 (idle) means the download never finished, so a fresh request is started;
            // state 3 means the file is already there and the entry is cleared; queued or loading
            // tasks are left alone.
            if (task.getState() == 0) {
                task.getRequest(true).start();
            } else if (task.getState() == 3) {
                remove(KEY_PENDING, entry);
            }
        }
    }

    public void markOpened(int issueId) {
        add(KEY_OPENED, Integer.toString(issueId));
    }

    public void addPending(int issueId, boolean preview) {
        add(KEY_PENDING, issueId + (preview ? ":p" : ":f"));
    }

    public void removePending(int issueId, boolean preview) {
        remove(KEY_PENDING, issueId + (preview ? ":p" : ":f"));
    }

    private synchronized Set<String> read(String key) {
        return new HashSet<>(App.getPreferences().getStringSet(key, new HashSet<String>()));
    }

    private synchronized void add(String key, String value) {
        Set<String> values = read(key);
        if (values.add(value)) {
            App.getPreferences().edit().putStringSet(key, values).apply();
        }
    }

    private synchronized void remove(String key, String value) {
        Set<String> values = read(key);
        if (values.remove(value)) {
            App.getPreferences().edit().putStringSet(key, values).apply();
        }
    }
}
