package cache;

import grid.IssueGridItem;

import model.StoredIssue;

import java.util.HashMap;

/**
 * Keeps one grid item per issue, so its state survives rebinding; invalidate drops it after the
 * issue changed.
 */
public class IssueCache {

    private static IssueCache instance;

    private final HashMap<Integer, IssueGridItem> items = new HashMap<>();

    public static synchronized IssueCache getInstance() {
        if (instance == null) {
            instance = new IssueCache();
        }
        return instance;
    }

    public synchronized IssueGridItem getItem(StoredIssue issue) {
        IssueGridItem item = items.get(issue.getId());
        if (item == null) {
            item = new IssueGridItem(issue);
            items.put(issue.getId(), item);
        }
        item.issue = issue;
        return item;
    }

    public synchronized void invalidate(int issueId) {
        items.remove(issueId);
    }
}
