/*
 * Supplies the archive screen's grid: a one-column RecyclerView whose adapter mixes date headers
 * with issue cells, plus a click handler that turns an issue cell's state into buy, delete,
 * details, download, update or read. bindViews has to run first, because setupGrid uses the
 * recycler view and layout manager it creates. setupGrid loads the issues and hands them to the
 * adapter while keeping the scroll position. It then builds the date header selection from the
 * adapter's dates. After delete, download, update or open, handleIssueAction logs a click whose
 * list label depends on showAllIssues.
 */
package de.torremex.diezeit.epaper.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReader;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;
import de.torremex.wissen.epaper.R;

import grid.GridItemViewHolder;
import grid.GridTopBar;
import grid.IssueGridItem;
import grid.IssueHeaderSelection;
import grid.IssueState;
import grid.IssueViewHolder;

import model.StoredIssue;

import java.util.Date;

public class SmArchiveActivity extends ArchiveActivity {

    /**
     * In items, header positions hold a Date and all other positions hold a StoredIssue. The view
     * type for each position comes from the base class, because getItemViewType is not overridden
     * here.
     */
    final class GridAdapter extends IssueGridAdapter {

        public GridAdapter(GridItemViewHolder.ItemClickListener clickListener) {
            super(clickListener);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            // view type 0 is a date header, every other type an issue
            if (viewType != 0) {
                View view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.sm_grid_item_newspaper, parent, false);
                // The issue holder also gets the activity itself, while the header holder gets
                // only the click listener.
                return new IssueViewHolder(view, headerClickListener,
                        SmArchiveActivity.this);
            } else {
                View view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.grid_item_doc_header, parent, false);
                return new HeaderViewHolder(view, headerClickListener);
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast has to match the holder created for the same view type. Header positions
            // hold a Date and all other positions hold a StoredIssue.
            if (getItemViewType(position) != 0) {
                ((IssueViewHolder) holder).bind((StoredIssue) items.get(position), position);
            } else {
                ((HeaderViewHolder) holder).bind(position, (Date) items.get(position));
            }
        }

    }

    /**
     * Without access, the buy screen opens. With access, the checks run in this order: TO_DELETE,
     * then showDetails, then TO_DOWNLOAD, then TO_UPDATE, then DOWNLOADED or FULLY_DOWNLOADED. Any
     * other state does nothing.
     */
    @Override
    protected final void handleIssueAction(IssueGridItem item) {
        final StoredIssue issue = item.issue;

        // The second buy flag compares ids, so it is true only for the newest issue of the issue's
        // own group. For example, an issue with id 42 whose group's latest issue also has id 42
        // passes true.
        if (!App.get().getAccessManager().hasAccess(issue)) {
            // issue not owned
            openBuyActivity(issue, issue.getGroup().getLatestIssue().getId() == issue.getId(), true);
        } else {
            // issue owned
            if (item.state == IssueState.TO_DELETE) {

                // The clicked item is stored in eventListener before deleteIssue is called.
                this.eventListener = item;
                deleteIssue(issue);

                // Tracking runs after the action has started, and its exceptions are caught, so
                // tracking cannot undo or block the action. The same holds for every tracking call
                // below.
                try {
                    AnalyticsTracker.logClick(AnalyticsTracker.getEpaperUrl(issue),
                            "content",
                            showAllIssues ? "alle_ausgaben"
                                    : "meine_ausgaben",
                            null, null,
                            "delete");
                } catch (Exception ex1) {

                }

            } else if (item.showDetails) { // open issue details
                // This branch is tested before the download, update and open states, so a cell
                // with showDetails set always opens the details, whatever its state.
                openArchiveDetails(issue);
            } else if (item.state == IssueState.TO_DOWNLOAD) {
                App.get().startDownload(issue);
                // Every cell is rebound once the download has started.
                adapter.notifyDataSetChanged();

                try {
                    AnalyticsTracker.logClick(AnalyticsTracker.getEpaperUrl(issue),
                            "content",
                            showAllIssues ? "alle_ausgaben" :
                                    "meine_ausgaben",
                            null, null,
                            "download_all");
                } catch (Exception ex1) {

                }

            } else if (item.state == IssueState.TO_UPDATE) {
                showUpdateDialog(issue);

                try {
                    AnalyticsTracker.logClick(AnalyticsTracker.getEpaperUrl(issue),
                            "content",
                            showAllIssues ? "alle_ausgaben"
                                    : "meine_ausgaben",
                            null, null,
                            "update");
                } catch (Exception ex1) {

                }

            } else if (item.state == IssueState.DOWNLOADED ||
                    item.state == IssueState.FULLY_DOWNLOADED) {
                // start viewer
                openPdfViewer(issue, PdfReader.getInstance().getLastPage(issue.getId()), false);
                try {
                    AnalyticsTracker.logClick(AnalyticsTracker.getEpaperUrl(issue),
                            "content",
                            showAllIssues ? "alle_ausgaben"
                                    : "meine_ausgaben",
                            null, null,
                            "open");
                } catch (Exception ex1) {

                }

            }
        }
    }

    /**
     * The adapter is created only on the first call and reused after that. Each call reloads the
     * issues, clears loading and reapplies the data with the adapter's current sort mode.
     */
    @Override
    protected final void setupGrid() {
        this.issues = loadIssues();

        this.loading = false;

        // The layout manager's state is saved before the adapter is set and restored afterwards,
        // so the scroll position survives the reload.
        Parcelable state = this.layoutManager.onSaveInstanceState();
        if (this.adapter == null) {
            this.adapter = new GridAdapter(listener);
        }
        this.adapter.setData(this.issues, this.adapter.sortMode);
        this.recyclerView.setAdapter(this.adapter);
        this.layoutManager.onRestoreInstanceState(state);

        // The header selection is built after setData, from the dates the adapter then holds. Its
        // last argument is 1 when the kiosk is included and 2 otherwise.
        boolean includeKiosk = ZeitApplication.getInstance().isKioskIncluded();
        if (includeKiosk) {
            headerSelection = new IssueHeaderSelection(findViewById(R.id.inclGridHeaderSelection),
                    this.adapter.getDates(), this.dateHolder, 1);
        } else {
            headerSelection = new IssueHeaderSelection(findViewById(R.id.inclGridHeaderSelection),
                    this.adapter.getDates(), this.dateHolder, 2);
        }
    }

    /**
     * The grid uses a GridLayoutManager with a span count of 1, so it lays out as a single column.
     * If the EXTRA_SHOW_ALL_ITEMS extra is missing, the title falls back to the own-archive title.
     */
    @Override
    protected final void bindViews() {
        setContentView(R.layout.act_archive);

        this.recyclerView = (RecyclerView) findViewById(R.id.archiveRecyclerView);
        this.layoutManager = new GridLayoutManager(this, 1);
        this.recyclerView.setLayoutManager(layoutManager);

        this.topBar = new GridTopBar(findViewById(R.id.inclGridTopBar));
        // back button
        this.topBar.backButton.setVisibility(View.VISIBLE);
        this.topBar.backButton.setOnClickListener(this.closeClickListener);
        this.topBar.infoButton.setVisibility(View.GONE);

        if (getIntent().getBooleanExtra("EXTRA_SHOW_ALL_ITEMS", false)) {
            this.topBar.titleText.setText(R.string.gridArchiveTitle);
        } else {
            this.topBar.titleText.setText(R.string.gridMyArchiveTitle);
        }

        // The progress dialog is indeterminate and cannot be cancelled by the user. Both the yes
        // and the no button of the confirm dialog go to the same confirmListener, which has to
        // tell them apart.
        this.deleteProgressDialog = new ProgressDialog(this);
        this.deleteProgressDialog.setIndeterminate(true);
        this.deleteProgressDialog.setCancelable(false);
        this.deleteProgressDialog.setMessage(getText(R.string.archiveDeleteProgressMsg));
        this.deleteConfirmDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.archiveDeleteConfirmMsg)
                .setPositiveButton(R.string.yes, this.confirmListener)
                .setNegativeButton(R.string.no, this.confirmListener).create();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

}
