package grid;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.torremex.wissen.epaper.R;

import model.Issue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        ArrayList<String> entries = new ArrayList<>();
        entries.add(view.getContext().getString(R.string.grid_selection_all));
        for (Issue issue : issues) {
            entries.add(format.format(issue.getDate()));
        }
        Spinner spinner = (Spinner) view.findViewById(R.id.gridSelectionSpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(),
                android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (sortListener != null) {
            sortListener.onIssueSelected(position > 0 ? issues.get(position - 1) : null);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
