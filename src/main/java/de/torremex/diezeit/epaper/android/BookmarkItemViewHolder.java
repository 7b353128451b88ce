package de.torremex.diezeit.epaper.android;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import bookmarks.Bookmark;

import de.torremex.wissen.epaper.R;

import grid.GridItemViewHolder;

/**
 * A bookmark cell: page number and label. Its delete button, when the layout has one, goes to the
 * click listener like the cell itself.
 */
public class BookmarkItemViewHolder extends GridItemViewHolder {

    protected Bookmark bookmark;
    private final TextView pageText;
    private final TextView labelText;

    public BookmarkItemViewHolder(View view, ItemClickListener clickListener) {
        super(view, clickListener);
        pageText = (TextView) view.findViewById(R.id.gridBookmarkPage);
        labelText = (TextView) view.findViewById(R.id.gridBookmarkLabel);
        View deleteButton = view.findViewById(R.id.gridBookmarkDeleteBtn);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
        }
    }

    public void bind(Bookmark bookmark, int position) {
        this.bookmark = bookmark;
        item = bookmark;
        Context context = itemView.getContext();
        String pageLabel = context instanceof BookmarksActivity && ((BookmarksActivity) context).singlePageLabel != null
                ? ((BookmarksActivity) context).singlePageLabel : context.getString(R.string.pdf_singlePage);
        if (pageText != null) {
            pageText.setText(context.getString(R.string.grid_bookmark_page, pageLabel, bookmark.getPage() + 1));
        }
        if (labelText != null) {
            labelText.setText(bookmark.getLabel());
            labelText.setVisibility(bookmark.getLabel() != null ? View.VISIBLE : View.GONE);
        }
    }
}
