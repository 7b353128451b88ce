/*
 * Builds the paths of one issue's PDFs from its id under the storage folder selected at call time,
 * and deletes them.
 */
package download;

import com.obnomex.p4p.StorageManager;

import model.StoredIssue;

import java.io.File;

/**
 * The folder of one issue under the selected storage folder, holding the issue and preview PDFs.
 */
public class DownloadFolder {

    private final int issueId;

    public DownloadFolder(StoredIssue issue) {
        this.issueId = issue.getId();
    }

    public File getDir() {
        // The layout is selected dir, then issues, then the id, e.g. issue 4711 lives in
        // issues/4711; it is recomputed on each call, so a change of selected storage is followed.
        return new File(new File(StorageManager.getInstance().getSelectedDir(), "issues"),
                Integer.toString(issueId));
    }

    public File getFile(boolean preview) {
        return new File(getDir(), preview ? "preview.pdf" : "issue.pdf");
    }

    public void clear() {
        // Files directly inside go first, since File.delete removes a folder only once it is
        // empty; a missing folder lists as null and is skipped.
        File[] files = getDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        getDir().delete();
    }
}
