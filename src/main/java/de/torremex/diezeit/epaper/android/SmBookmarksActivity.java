/*
 * Supplies the bookmarks screen: a one-column grid in which issue headers are followed by their
 * bookmarks, and each bookmark cell has its own delete button. bindViews has to run before
 * loadBookmarks, which uses the recycler view and layout manager it creates. loadBookmarks reloads
 * the bookmark store and groups the bookmarks. It then builds a new adapter from the merged
 * categories while keeping the scroll position, and builds the header selection from the group
 * keys. A delete click hands its single bookmark to a DeleteBookmarksTask, which reports to the
 * activity's deleteListener.
 */
package de.torremex.diezeit.epaper.android;

import android.app.ProgressDialog;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bookmarks.Bookmark;
import bookmarks.BookmarkStore;
import bookmarks.DeleteBookmarksTask;

import de.torremex.wissen.epaper.R;

import grid.BookmarkHeaderSelection;
import grid.GridItemViewHolder;
import grid.GridTopBar;

import model.Issue;

import java.util.ArrayList;

public class SmBookmarksActivity extends BookmarksActivity {

    @Override
    protected final void bindViews() {
        setContentView(R.layout.act_bookmarks);
        this.singlePageLabel = getString(R.string.pdf_singlePage);

        this.recyclerView = (RecyclerView) findViewById(R.id.bookmarkRecyclerView);

        this.layoutManager = new GridLayoutManager(this, 1);
        this.recyclerView.setLayoutManager(layoutManager);

        this.topBar = new GridTopBar(findViewById(R.id.inclGridTopBar));
        this.topBar.backButton.setOnClickListener(this.closeClickListener);

        this.topBar.titleText.setText(R.string.gridBookmarkTitle);
        this.topBar.menuButton.setVisibility(View.GONE);

        // The user cannot cancel the progress dialog, and it shows the same delete message as the
        // archive.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(getText(R.string.archiveDeleteProgressMsg));
    }

    /**
     * Unlike the archive grid, this creates a new adapter on every call. The layout manager's
     * state is saved before setAdapter and restored after it, so the scroll position is kept
     * across reloads.
     */
    @Override
    protected final void loadBookmarks() {
        BookmarkStore.getInstance().reload();
        this.bookmarks = BookmarkStore.getInstance().getBookmarks();

        // The header selection below takes its keys from this map, so the map must be built before
        // it.
        this.bookmarkMap = groupBookmarks();

        Parcelable state = this.layoutManager.onSaveInstanceState();
        this.adapter = new BookmarkAdapter(mergeCategories(), this.listener);
        this.recyclerView.setAdapter(this.adapter);
        this.layoutManager.onRestoreInstanceState(state);

        this.loading = false;

        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

        // The header keys are copied into a new list, in the map's iteration order.
        this.bookmarkHeaderSelection =
                new BookmarkHeaderSelection(findViewById(R.id.inclGridHeaderSelection),
                        new ArrayList<>(bookmarkMap.keySet()),
                        this.sortListener);
    }

    /**
     * In items, an Issue sits at each header position and a Bookmark at every other position. View
     * type 0 marks a header.
     */
    final class BookmarkAdapter extends BookmarkGridAdapter {
        public BookmarkAdapter(ArrayList categoryMerge,
                               GridItemViewHolder.ItemClickListener headerClickListener) {
            super(categoryMerge, headerClickListener);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // view type 0 is an issue header, every other type a bookmark
            if (viewType != 0) {
                View view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.sm_grid_item_bookmark, parent, false);
                // Bookmark and header holders both get the adapter's clickListener.
                return new BookmarkViewHolder(view, this.clickListener);
            }

            View header = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.grid_item_doc_header, parent, false);
            return new IssueHeaderViewHolder(header, this.clickListener);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) != 0) {
                BookmarkViewHolder newsHolder =
                        (BookmarkViewHolder) holder;
                Bookmark mark = (Bookmark) items.get(position);

                newsHolder.bind(mark, position);
            } else {
                ((IssueHeaderViewHolder) holder)
                        .bind((Issue) this.items.get(position), position);
            }
        }

    }

    /**
     * The holder is the delete button's click listener. Clicks on any other view fall through to
     * the base holder.
     */
    final class BookmarkViewHolder extends BookmarkItemViewHolder {

        View deleteButton;

        public BookmarkViewHolder(View view, GridItemViewHolder.ItemClickListener headerClickListener) {
            super(view, headerClickListener);

            this.deleteButton = view.findViewById(R.id.gridBookmarkDeleteBtn);

            this.deleteButton.setClickable(true);
            this.deleteButton.setFocusable(true);
            // The button is clickable and focusable but not focusable in touch mode, so a single
            // tap fires the delete instead of first taking focus.
            this.deleteButton.setFocusableInTouchMode(false);

            this.deleteButton.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            if (v == this.deleteButton) {
                Bookmark mark = this.bookmark;
                try {
                    // The task takes a list, so the bookmark last bound to this holder is wrapped
                    // in a list of one.
                    ArrayList<Bookmark> list = new ArrayList<>();
                    list.add(mark);
                    new DeleteBookmarksTask(list, SmBookmarksActivity.this.deleteListener).execute();
                } catch (Exception ex) {
                }
            } else {
                super.onClick(v);
            }
        }

    }

}
