/*
 * Base adapter for the archive grid, holding a flat list of rows in which Date objects are month
 * headers and the rest are issues; subclasses create and bind the cells. setData replaces the rows
 * and the sort mode together and redraws the grid, and getDates reads the headers back in row
 * order.
 */
package de.torremex.diezeit.epaper.android;

import androidx.recyclerview.widget.RecyclerView;

import grid.GridItemViewHolder;

import java.util.ArrayList;
import java.util.Date;

/**
 * Archive grid rows: a Date is a header (view type 0), every other row an issue (view type 1).
 */
public abstract class IssueGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final GridItemViewHolder.ItemClickListener headerClickListener;
    protected ArrayList<Object> items = new ArrayList<>();
    protected int sortMode;

    public IssueGridAdapter(GridItemViewHolder.ItemClickListener clickListener) {
        this.headerClickListener = clickListener;
    }

    public void setData(ArrayList<Object> rows, int sortMode) {
        // Null rows become an empty list, so getItemCount and getItemViewType never meet null.
        this.items = rows != null ? rows : new ArrayList<Object>();
        this.sortMode = sortMode;
        notifyDataSetChanged();
    }

    public ArrayList<Date> getDates() {
        ArrayList<Date> dates = new ArrayList<>();
        for (Object row : items) {
            if (row instanceof Date) {
                dates.add((Date) row);
            }
        }
        return dates;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof Date ? 0 : 1;
    }
}
