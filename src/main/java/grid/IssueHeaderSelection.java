package grid;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.torremex.wissen.epaper.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The selection above the archive grid: "all" or one of the grid's date headers. Mode 1 names the
 * headers with the month written out, mode 2 with numbers.
 */
public class IssueHeaderSelection implements AdapterView.OnItemSelectedListener {

    public interface DateHolder {
        /** date is the chosen header, or null for all issues */
        void onDateSelected(Date date);
    }

    private final List<Date> dates;
    private final DateHolder dateHolder;

    public IssueHeaderSelection(View view, List<Date> dates, DateHolder dateHolder, int mode) {
        this.dates = dates;
        this.dateHolder = dateHolder;
        bind(view, new SimpleDateFormat(mode == 1 ? "MMMM yyyy" : "MM/yyyy", Locale.GERMANY), dates, this);
    }

    /** Fills the spinner with "all" and the formatted dates. */
    static void bind(View view, SimpleDateFormat format, List<Date> dates, AdapterView.OnItemSelectedListener listener) {
        ArrayList<String> entries = new ArrayList<>();
        entries.add(view.getContext().getString(R.string.grid_selection_all));
        for (Date date : dates) {
            entries.add(format.format(date));
        }
        Spinner spinner = (Spinner) view.findViewById(R.id.gridSelectionSpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(),
                android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(listener);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (dateHolder != null) {
            dateHolder.onDateSelected(position > 0 ? dates.get(position - 1) : null);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
