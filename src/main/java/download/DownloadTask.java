package download;

import downloadmanager.DownloadManager;

import model.StoredIssue;

import java.io.File;
import java.util.HashMap;

/**
 * The download of one issue PDF (full or preview). Its state is 0 when idle, 1 when queued, 2
 * while loading and 3 when the file is on the device.
 */
public class DownloadTask {

    private static final HashMap<String, DownloadTask> tasks = new HashMap<>();

    StoredIssue issue;
    final boolean preview;
    private DownloadRequest request;

    private DownloadTask(StoredIssue issue, boolean preview) {
        this.issue = issue;
        this.preview = preview;
    }

    public static synchronized DownloadTask forIssue(StoredIssue issue, boolean preview) {
        String key = issue.getId() + (preview ? "p" : "f");
        DownloadTask task = tasks.get(key);
        if (task == null) {
            task = new DownloadTask(issue, preview);
            tasks.put(key, task);
        }
        // the latest issue object carries the current version and URLs
        task.issue = issue;
        return task;
    }

    File getFile() {
        return new DownloadFolder(issue).getFile(preview);
    }

    File getPartFile() {
        return new File(getFile().getPath() + ".part");
    }

    public int getState() {
        DownloadRequest current = request;
        if (current != null && current.isActive()) {
            return current.getStateValue();
        }
        return getFile().exists() ? DownloadRequest.DONE : DownloadRequest.NEW;
    }

    /**
     * Returns the current request. With create set, a new one is made when there is none or the
     * last one has ended; without it the result may be null.
     */
    public synchronized DownloadRequest getRequest(boolean create) {
        if (create && (request == null || request.hasEnded())) {
            request = new DownloadRequest(this);
        }
        return request;
    }

    public synchronized void reset() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        getPartFile().delete();
        getFile().delete();
        DownloadManager.getInstance().removePending(issue.getId(), preview);
    }
}
