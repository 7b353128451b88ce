/*
 * Cell for a month header that keeps the date as its click item and shows it as the full German
 * month name and year.
 */
package de.torremex.diezeit.epaper.android;

import android.view.View;
import android.widget.TextView;

import de.torremex.wissen.epaper.R;

import grid.GridItemViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A month header in the archive grid.
 */
public class HeaderViewHolder extends GridItemViewHolder {

    private final TextView headerText;

    public HeaderViewHolder(View view, ItemClickListener clickListener) {
        super(view, clickListener);
        headerText = (TextView) view.findViewById(R.id.gridHeaderText);
    }

    public void bind(int position, Date date) {
        item = date;
        // Without the text view only the item is set.
        if (headerText != null) {
            headerText.setText(new SimpleDateFormat("MMMM yyyy", Locale.GERMANY).format(date));
        }
    }
}
