/*
 * Base adapter for a row list that mixes Issue headers with bookmarks; subclasses create and bind
 * the view holders. The list is held by reference, not copied, so a caller that changes it must
 * notify the adapter.
 */
package de.torremex.diezeit.epaper.android;

import androidx.recyclerview.widget.RecyclerView;

import grid.GridItemViewHolder;

import model.Issue;

import java.util.ArrayList;

/**
 * Bookmark rows: an Issue is a header (view type 0), every other row a Bookmark (view type 1).
 */
public abstract class BookmarkGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final GridItemViewHolder.ItemClickListener clickListener;
    protected ArrayList<Object> items;

    public BookmarkGridAdapter(ArrayList<Object> rows, GridItemViewHolder.ItemClickListener clickListener) {
        this.items = rows;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not an Issue gets type 1, null included, since instanceof is false for
        // null.
        return items.get(position) instanceof Issue ? 0 : 1;
    }
}
