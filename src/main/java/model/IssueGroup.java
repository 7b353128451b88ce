/*
 * Builds a tree of issue groups from JSON and answers date questions about one group's issues.
 * fromJson first fills the issue list, passing this group to each stored issue. It then recurses
 * into subGroups, and every nested group gets the same publication. The lookups scan only this
 * group's own issues, never its sub-groups, and return null when the list is empty or nothing
 * fits.
 */
package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A series of issues of one publication, with its sub-series (e.g. a magazine beside the paper).
 */
public class IssueGroup {

    private final boolean story;
    private final Publication publication;
    private final List<Issue> issues = new ArrayList<Issue>();
    private final List<IssueGroup> subGroups = new ArrayList<IssueGroup>();

    private IssueGroup(boolean story, Publication publication) {
        this.story = story;
        this.publication = publication;
    }

    public static IssueGroup fromJson(JSONObject json, Publication publication) {
        // Missing fields fall back to defaults: story becomes false, and an absent array leaves
        // its list empty because the loop checks for null first.
        IssueGroup group = new IssueGroup(json.optBoolean("story"), publication);
        JSONArray issues = json.optJSONArray("issues");
        for (int i = 0; issues != null && i < issues.length(); i++) {
            group.issues.add(StoredIssue.fromJson(issues.optJSONObject(i), group));
        }
        JSONArray subGroups = json.optJSONArray("subGroups");
        for (int i = 0; subGroups != null && i < subGroups.length(); i++) {
            group.subGroups.add(fromJson(subGroups.optJSONObject(i), publication));
        }
        return group;
    }

    public boolean isStory() {
        return story;
    }

    public Publication getPublication() {
        return publication;
    }

    public List<Issue> getIssues() {
        return issues;
    }

    public List<IssueGroup> getSubGroups() {
        return subGroups;
    }

    public Issue getLatestIssue() {
        Issue latest = null;
        for (Issue issue : issues) {
            // The strict after test keeps the earlier entry on equal dates, so when two issues
            // share a date the first one in the list wins.
            if (latest == null || issue.getDate().after(latest.getDate())) {
                latest = issue;
            }
        }
        return latest;
    }

    public Issue getMatchingIssue(Date date) {
        // Both dates are formatted as yyyyMMdd in the default time zone, so this compares calendar
        // days: issues at 10:00 and 23:59 on the same day both match, and the first match in the
        // list is returned.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String wanted = day.format(date);
        for (Issue issue : issues) {
            if (wanted.equals(day.format(issue.getDate()))) {
                return issue;
            }
        }
        return null;
    }

    public Issue getNearestIssue(Date date) {
        Issue nearest = null;
        long best = Long.MAX_VALUE;
        for (Issue issue : issues) {
            // Example: with issues on the 1st and the 4th and a date on the 3rd, the distances are
            // two days and one day, so the 4th is chosen. A tie keeps the earlier list entry.
            long distance = Math.abs(issue.getDate().getTime() - date.getTime());
            if (distance < best) {
                best = distance;
                nearest = issue;
            }
        }
        return nearest;
    }
}
