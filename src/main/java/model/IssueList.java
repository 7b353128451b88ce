/*
 * An ArrayList of issues with a linear search by id that returns the first match, or null if none
 * matches.
 */
package model;

import java.util.ArrayList;

public class IssueList extends ArrayList<Issue> {

    public Issue getIssue(int id) {
        for (Issue issue : this) {
            if (issue.getId() == id) {
                return issue;
            }
        }
        return null;
    }
}
