/*
 * Cell that shows an issue's date and title above its bookmarks and keeps the issue as its click
 * item.
 */
package de.torremex.diezeit.epaper.android;

import android.view.View;
import android.widget.TextView;

import de.torremex.wissen.epaper.R;

import grid.GridItemViewHolder;

import model.Issue;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The issue header above its bookmarks.
 */
public class IssueHeaderViewHolder extends GridItemViewHolder {

    private final TextView headerText;

    public IssueHeaderViewHolder(View view, ItemClickListener clickListener) {
        super(view, clickListener);
        headerText = (TextView) view.findViewById(R.id.gridHeaderText);
    }

    public void bind(Issue issue, int position) {
        item = issue;
        if (headerText != null) {
            String date = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(issue.getDate());
            // The date as dd.MM.yyyy, then two spaces and the title; with no title only the date
            // is shown.
            headerText.setText(issue.getTitle() != null ? date + "  " + issue.getTitle() : date);
        }
    }
}
