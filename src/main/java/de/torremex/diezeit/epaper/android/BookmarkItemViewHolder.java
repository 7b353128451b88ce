/*
 * Binds one Bookmark into a grid cell: a page line, an optional label and the issue's cover from
 * ImageCache, with this holder as the load listener. coverRequest remembers the latest request, so
 * a late callback for an earlier bind of a recycled cell leaves the image alone. The page word
 * comes from the hosting BookmarksActivity when it sets singlePageLabel, and from a string
 * resource otherwise.
 */
package de.torremex.diezeit.epaper.android;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bookmarks.Bookmark;

import de.torremex.wissen.epaper.R;

import grid.GridItemViewHolder;

import imagecache.ImageCache;
import imagecache.ImageRequest;
import imagecache.ImageRequestListener;

import model.StoredIssue;

/**
 * A bookmark cell: issue cover, page number and label. Its delete button, when the layout has
 * one, goes to the click listener like the cell itself.
 */
public class BookmarkItemViewHolder extends GridItemViewHolder implements ImageRequestListener {

    protected Bookmark bookmark;
    private final TextView pageText;
    private final TextView labelText;
    private final ImageView coverImage;
    /**
     * The request from the latest bind; onImageLoaded compares against it to ignore older
     * requests.
     */
    private ImageRequest coverRequest;

    public BookmarkItemViewHolder(View view, ItemClickListener clickListener) {
        super(view, clickListener);
        pageText = (TextView) view.findViewById(R.id.gridBookmarkPage);
        labelText = (TextView) view.findViewById(R.id.gridBookmarkLabel);
        coverImage = (ImageView) view.findViewById(R.id.gridBookmarkCover);
        View deleteButton = view.findViewById(R.id.gridBookmarkDeleteBtn);
        // The delete button is optional in the layout; when present, its clicks reach the same
        // listener as the cell's.
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
        }
    }

    public void bind(Bookmark bookmark, int position) {
        this.bookmark = bookmark;
        // Setting the base class's item lets the click listener receive the bookmark.
        item = bookmark;
        Context context = itemView.getContext();
        String pageLabel = context instanceof BookmarksActivity && ((BookmarksActivity) context).singlePageLabel != null
                ? ((BookmarksActivity) context).singlePageLabel : context.getString(R.string.pdf_singlePage);
        if (pageText != null) {
            // Bookmark pages are zero-based, so page 0 shows as 1.
            pageText.setText(context.getString(R.string.grid_bookmark_page, pageLabel, bookmark.getPage() + 1));
        }
        if (labelText != null) {
            labelText.setText(bookmark.getLabel());
            // A null label hides the view with GONE, so it takes no space.
            labelText.setVisibility(bookmark.getLabel() != null ? View.VISIBLE : View.GONE);
        }
        StoredIssue issue = (StoredIssue) BookmarksActivity.findIssue(bookmark.getIssueId());
        if (coverImage != null) {
            coverRequest = ImageCache.getInstance().request(issue.getCoverUrl(false), issue.getCoverFile(), this);
            // Shows whatever the request holds now; onImageLoaded sets the bitmap once the load
            // completes.
            coverImage.setImageBitmap(coverRequest.getBitmap());
        }
    }

    @Override
    public boolean onImageLoaded(ImageRequest request) {
        // A request from an earlier bind of this recycled cell is not the current one and leaves
        // the image untouched.
        if (request != coverRequest) {
            return false;
        }
        coverImage.setImageBitmap(request.getBitmap());
        return true;
    }
}
