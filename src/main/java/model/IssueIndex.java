/*
 * Indexes issues by key in a hash map that is filled once in the constructor. When two issues
 * share a key, the later one replaces the earlier.
 */
package model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds issues by their key.
 */
public class IssueIndex {

    private final Map<String, Issue> byKey = new HashMap<String, Issue>();

    public IssueIndex(Collection<? extends Issue> issues) {
        for (Issue issue : issues) {
            byKey.put(issue.getKey(), issue);
        }
    }

    public Issue findIssue(String key) {
        // A null key returns null without looking in the map.
        return key == null ? null : byKey.get(key);
    }
}
