package grid;

import com.obnomex.p4p.App;

import download.DownloadTask;

import events.EventHandler;

import model.Issue;
import model.StoredIssue;

/**
 * An issue in the archive grid with its state. DOWNLOADED means the issue is on the device while
 * some of its linked editions are not; FULLY_DOWNLOADED means all of them are.
 */
public class IssueGridItem implements EventHandler {

    public StoredIssue issue;
    public boolean showDetails;
    public IssueState state;

    public IssueGridItem(StoredIssue issue) {
        this.issue = issue;
        updateState();
    }

    public void updateState() {
        int download = DownloadTask.forIssue(issue, false).getState();
        if (download == 1 || download == 2) {
            state = IssueState.DOWNLOADING;
        } else if (download == 3) {
            state = issue.needsUpdate() ? IssueState.TO_UPDATE
                    : linkedDownloaded() ? IssueState.FULLY_DOWNLOADED : IssueState.DOWNLOADED;
        } else {
            state = App.get().getAccessManager().hasAccess(issue) ? IssueState.TO_DOWNLOAD : IssueState.TO_BUY;
        }
    }

    private boolean linkedDownloaded() {
        if (issue.getLinkedIssues() != null) {
            for (Issue linked : issue.getLinkedIssues()) {
                if (!App.get().getDocumentStore().getStoredIssue(linked).isDownloaded()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean handleEvent(Object payload, String eventId) {
        if (payload instanceof Issue && ((Issue) payload).getId() == issue.getId()) {
            updateState();
            return true;
        }
        return false;
    }
}
