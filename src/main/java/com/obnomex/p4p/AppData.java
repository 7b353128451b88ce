/*
 * Parses the server's app data JSON into publications, a flat issue list, an index over that list
 * and two chosen issues. The constructor walks every publication's issue groups depth-first and
 * collects each issue id once. It then builds the index and resolves the current and demo issues
 * from ids given in the JSON.
 */
package com.obnomex.p4p;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.Config;
import model.Issue;
import model.IssueGroup;
import model.IssueIndex;
import model.IssueList;
import model.Publication;

/**
 * The app data the server hands out: publications with their issues, and the config.
 */
public class AppData {

    private final Config config;
    private final List<Publication> publications = new ArrayList<Publication>();
    private final IssueList issues = new IssueList();
    private final IssueIndex issueIndex;
    private final Issue currentIssue;
    private final Issue demoIssue;

    private AppData(JSONObject json) throws JSONException {
        config = Config.fromJson(json.optJSONObject("config"));
        // A missing "publications" array throws JSONException out of parse; "config" is read with
        // optJSONObject, so its absence passes null to Config.fromJson.
        JSONArray pubs = json.getJSONArray("publications");
        for (int i = 0; i < pubs.length(); i++) {
            Publication publication = Publication.fromJson(pubs.getJSONObject(i));
            publications.add(publication);
            for (IssueGroup group : publication.getGroups()) {
                collect(group);
            }
        }
        issueIndex = new IssueIndex(issues);
        // When the lookup gives null, the latest issue of the first group of the first publication
        // is used; with no publications or no groups, the current issue stays null.
        Issue current = issues.getIssue(json.optInt("currentIssue", -1));
        if (current == null && !publications.isEmpty() && !publications.get(0).getGroups().isEmpty()) {
            current = publications.get(0).getGroups().get(0).getLatestIssue();
        }
        currentIssue = current;
        demoIssue = issues.getIssue(json.optInt("demoIssue", -1));
    }

    public static AppData parse(JSONObject json) throws JSONException {
        return new AppData(json);
    }

    private void collect(IssueGroup group) {
        for (Issue issue : group.getIssues()) {
            // The first occurrence of an id wins, so an issue listed in several groups appears
            // once, where the walk first met it; a group's own issues come before those of its
            // subgroups.
            if (issues.getIssue(issue.getId()) == null) {
                issues.add(issue);
            }
        }
        for (IssueGroup sub : group.getSubGroups()) {
            collect(sub);
        }
    }

    public boolean isLoaded() {
        // Data with publications but no issues counts as not loaded, which makes App.shouldReload
        // ask for a new load.
        return !issues.isEmpty();
    }

    public Config getConfig() {
        return config;
    }

    public Issue getCurrentIssue() {
        return currentIssue;
    }

    public Issue getDemoIssue() {
        return demoIssue;
    }

    public IssueList getIssues() {
        return issues;
    }

    public IssueIndex getIssueIndex() {
        return issueIndex;
    }

    public List<Publication> getPublications() {
        return publications;
    }
}
