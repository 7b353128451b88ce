/*
 * Binds one archive grid cell to an issue and keeps it current. bind fetches the IssueGridItem and
 * the issue's full-download request, registers as that request's listener and starts the cover
 * load; showState then draws the progress, delete button and action label from the item's state.
 * Download callbacks recompute the state and redraw, and the cover arrives through onImageLoaded.
 * Clicks first record on the item what was pressed and then go to the base class listener.
 */
package grid;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cache.IssueCache;

import de.torremex.wissen.epaper.R;

import download.DownloadListener;
import download.DownloadRequest;
import download.DownloadTask;

import imagecache.ImageCache;
import imagecache.ImageRequest;
import imagecache.ImageRequestListener;

import model.StoredIssue;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * An issue cell: cover, date, the action its state offers, download progress, and buttons for
 * details (issues with linked editions) and delete (issues on the device).
 */
public class IssueViewHolder extends GridItemViewHolder implements DownloadListener, ImageRequestListener {

    private final Context context;
    private final ImageView coverImage;
    private final TextView dateText;
    private final TextView actionText;
    private final ProgressBar progressBar;
    private final View detailsButton;
    private final View deleteButton;

    private IssueGridItem gridItem;
    private DownloadRequest request;
    private ImageRequest coverRequest;

    public IssueViewHolder(View view, ItemClickListener clickListener, Context context) {
        super(view, clickListener);
        this.context = context;
        coverImage = (ImageView) view.findViewById(R.id.gridIssueCover);
        dateText = (TextView) view.findViewById(R.id.gridIssueDate);
        actionText = (TextView) view.findViewById(R.id.gridIssueAction);
        progressBar = (ProgressBar) view.findViewById(R.id.gridIssueProgress);
        detailsButton = view.findViewById(R.id.gridIssueDetailsBtn);
        deleteButton = view.findViewById(R.id.gridIssueDeleteBtn);
        // Each button is optional in the layout; when present, its clicks go to onClick like
        // clicks on the cell itself.
        if (detailsButton != null) {
            detailsButton.setOnClickListener(this);
        }
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
        }
    }

    public void bind(StoredIssue issue, int position) {
        // A recycled cell is still listening to the previous issue's request, so it unregisters
        // before switching.
        if (request != null) {
            request.removeListener(this);
        }
        gridItem = IssueCache.getInstance().getItem(issue);
        gridItem.updateState();
        item = gridItem;
        // create is true so a request always exists here; showState reads its max and progress
        // even when nothing is loading.
        request = DownloadTask.forIssue(issue, false).getRequest(true);
        request.addListener(this);

        if (coverImage != null) {
            coverRequest = ImageCache.getInstance().request(issue.getCoverUrl(false), issue.getCoverFile(), this);
            // The bitmap is null unless the image was already in memory; otherwise the cell shows
            // none until onImageLoaded.
            coverImage.setImageBitmap(coverRequest.getBitmap());
            coverImage.setContentDescription(issue.getTitle());
        }
        if (dateText != null) {
            dateText.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(issue.getDate()));
        }
        if (detailsButton != null) {
            boolean linked = issue.getLinkedIssues() != null && !issue.getLinkedIssues().isEmpty();
            detailsButton.setVisibility(linked ? View.VISIBLE : View.GONE);
        }
        showState();
    }

    private void showState() {
        IssueState state = gridItem.state;
        if (progressBar != null) {
            progressBar.setVisibility(state == IssueState.DOWNLOADING ? View.VISIBLE : View.GONE);
            // Max and progress are set whatever the state; the bar is only hidden outside
            // DOWNLOADING.
            progressBar.setMax(request.getMax());
            progressBar.setProgress(request.getProgress());
        }
        if (deleteButton != null) {
            boolean onDevice = state == IssueState.DOWNLOADED || state == IssueState.FULLY_DOWNLOADED
                    || state == IssueState.TO_UPDATE;
            deleteButton.setVisibility(onDevice ? View.VISIBLE : View.GONE);
        }
        if (actionText != null) {
            actionText.setText(context.getString(actionLabel(state)));
        }
    }

    private static int actionLabel(IssueState state) {
        switch (state) {
            case TO_BUY:
                return R.string.grid_action_buy;
            case TO_DOWNLOAD:
                return R.string.grid_action_download;
            case DOWNLOADING:
                return R.string.grid_action_loading;
            case TO_UPDATE:
                return R.string.grid_action_update;
            // DOWNLOADED, FULLY_DOWNLOADED and TO_DELETE all show the read label.
            default:
                return R.string.grid_action_read;
        }
    }

    @Override
    public void onClick(View v) {
        if (gridItem != null) {
            if (v == deleteButton) {
                // The state is changed before the listener is called, so it sees TO_DELETE;
                // showDetails is true only for the details button and is reset on any other click.
                gridItem.state = IssueState.TO_DELETE;
            }
            gridItem.showDetails = v == detailsButton;
        }
        super.onClick(v);
    }

    @Override
    public void onDownloadProgress(DownloadRequest request, int progress) {
        // Ignores callbacks from a request this cell listened to before being rebound.
        if (request == this.request) {
            gridItem.updateState();
            showState();
        }
    }

    @Override
    public void onDownloadFinished(DownloadRequest request) {
        // Finish and failure take the same path as progress: the state is recomputed from the task
        // and redrawn.
        onDownloadProgress(request, request.getProgress());
    }

    @Override
    public void onDownloadFailed(DownloadRequest request) {
        onDownloadProgress(request, request.getProgress());
    }

    @Override
    public boolean onImageLoaded(ImageRequest request) {
        // A late cover for an issue this cell no longer shows fails the identity check and returns
        // false.
        if (request != coverRequest || coverImage == null) {
            return false;
        }
        coverImage.setImageBitmap(request.getBitmap());
        return true;
    }
}
