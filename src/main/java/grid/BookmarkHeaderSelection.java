/*
 * Offers a spinner with an "all" entry followed by one dd.MM.yyyy date per issue, and reports the
 * chosen issue to the SortListener.
 */
package grid;

import android.view.View;
import android.widget.AdapterView;

import model.Issue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The selection above the bookmarks: "all" or one issue to jump to.
 */
public class BookmarkHeaderSelection implements AdapterView.OnItemSelectedListener {

    public interface SortListener {
        /** issue is the chosen one, or null for all bookmarks */
        void onIssueSelected(Issue issue);
    }

    private final List<Issue> issues;
    private final SortListener sortListener;

    public BookmarkHeaderSelection(View view, List<Issue> issues, SortListener sortListener) {
        this.issues = issues;
        this.sortListener = sortListener;
        // Dates are collected in issue order, so spinner position n+1 shows the date of
        // issues.get(n).
        ArrayList<Date> dates = new ArrayList<>();
        for (Issue issue : issues) {
            dates.add(issue.getDate());
        }
        IssueHeaderSelection.bind(view, new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY), dates, this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (sortListener != null) {
            // Position 0 is the "all" entry added by bind, so it yields null; position 2, for
            // example, yields issues.get(1).
            sortListener.onIssueSelected(position > 0 ? issues.get(position - 1) : null);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
