/*
 * Lists issues in a three-column grid: month headers as Date rows, each followed by that month's
 * StoredIssue rows, newest first, with a header selector that scrolls to a month. A click goes
 * through handleIssueAction, which opens the buy screen, a delete confirmation, the details screen
 * or a state action. For a delete, pendingDelete holds the issue for confirmListener and
 * eventListener holds the clicked item until finishDelete reports the outcome. setupGrid rebuilds
 * the rows on creation and when app data arrives, keeping the scroll position. The static helpers
 * are package-visible for reuse.
 */
package de.torremex.diezeit.epaper.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cache.IssueCache;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppData;
import com.obnomex.pdf.PdfReader;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;
import de.torremex.wissen.epaper.R;

import download.DownloadFolder;
import download.DownloadTask;

import events.EventHandler;

import grid.GridItemViewHolder;
import grid.GridTopBar;
import grid.IssueGridItem;
import grid.IssueHeaderSelection;
import grid.IssueState;
import grid.IssueViewHolder;

import model.Issue;
import model.IssueGroup;
import model.Publication;
import model.StoredIssue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The archive: all issues (extra EXTRA_SHOW_ALL_ITEMS) or only the user's own (bought or on the
 * device), newest first under month headers. Small screens get SmArchiveActivity.
 */
public class ArchiveActivity extends ZeitActivity {

    protected boolean showAllIssues;
    /**
     * True while app data has not arrived; setupGrid recomputes it on every rebuild.
     */
    protected boolean loading;
    /**
     * Rows of two types, Date headers and StoredIssue entries, in the order loadIssues produces.
     */
    protected ArrayList<Object> issues = new ArrayList<>();
    protected IssueGridAdapter adapter;
    protected GridLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    protected GridTopBar topBar;
    protected IssueHeaderSelection headerSelection;
    protected AlertDialog deleteConfirmDialog;
    protected ProgressDialog deleteProgressDialog;
    /**
     * The grid item waiting for a delete outcome; it is set in handleIssueAction and cleared by
     * finishDelete after one event.
     */
    protected EventHandler eventListener;
    /**
     * Taken and cleared by confirmListener, so a second callback for the same dialog, such as
     * cancel after a button, finds null and does nothing.
     */
    private StoredIssue pendingDelete;

    protected final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishActivity();
        }
    };

    protected final GridItemViewHolder.ItemClickListener listener = new GridItemViewHolder.ItemClickListener() {
        @Override
        public void onItemClick(GridItemViewHolder holder, View view, Object item) {
            if (item instanceof IssueGridItem) {
                IssueGridItem gridItem = (IssueGridItem) item;
                handleIssueAction(gridItem);
                // After any click the details state is closed, so the next click acts on the issue
                // instead of reopening details.
                gridItem.showDetails = false;
                // an item waiting for the delete confirmation keeps its TO_DELETE state
                if (eventListener != gridItem) {
                    gridItem.updateState();
                }
            }
        }
    };

    protected final IssueHeaderSelection.DateHolder dateHolder = new IssueHeaderSelection.DateHolder() {
        @Override
        public void onDateSelected(Date date) {
            if (date != null) {
                // indexOf matches with Date.equals, so only a date equal to a header row's month
                // start finds its row.
                recyclerView.scrollToPosition(issues.indexOf(date));
            }
        }
    };

    protected final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            final StoredIssue issue = pendingDelete;
            pendingDelete = null;
            if (issue == null) {
                return;
            }
            // Every answer other than Yes counts as a cancel, including the dialog cancel path,
            // which passes BUTTON_NEGATIVE.
            if (which != DialogInterface.BUTTON_POSITIVE) {
                finishDelete(issue, "evDocDeleteCancelled");
                return;
            }
            // The progress dialog is not cancelable, so it blocks input until removeIssue calls
            // back on the main thread.
            if (deleteProgressDialog != null) {
                deleteProgressDialog.show();
            }
            removeIssue(issue, new Runnable() {
                @Override
                public void run() {
                    if (deleteProgressDialog != null && deleteProgressDialog.isShowing()) {
                        deleteProgressDialog.dismiss();
                    }
                    finishDelete(issue, "evDocDeleted");
                    // Rows are rebuilt because the own-issues view lists an issue without access
                    // only while it is downloaded, so after deletion it may drop out.
                    setupGrid();
                }
            });
        }
    };

    private final class Adapter extends IssueGridAdapter {

        Adapter(GridItemViewHolder.ItemClickListener clickListener) {
            super(clickListener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // View type 0 is bound as a Date header; every other type is bound as an issue cell.
            if (viewType != 0) {
                return new IssueViewHolder(inflater.inflate(R.layout.sm_grid_item_newspaper, parent, false),
                        headerClickListener, ArchiveActivity.this);
            }
            return new HeaderViewHolder(inflater.inflate(R.layout.grid_item_doc_header, parent, false),
                    headerClickListener);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) != 0) {
                ((IssueViewHolder) holder).bind((StoredIssue) items.get(position), position);
            } else {
                ((HeaderViewHolder) holder).bind(position, (Date) items.get(position));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before any views are built, so small screens are routed to SmArchiveActivity
        // first.
        redirectOnSmallScreen(SmArchiveActivity.class);
        showAllIssues = getIntent().getBooleanExtra("EXTRA_SHOW_ALL_ITEMS", false);
        loading = true;
        bindViews();
        // Without app data, initialization is started and loadIssues returns no rows;
        // onAppDataLoaded later rebuilds the grid.
        if (App.get().getAppData() == null) {
            App.get().initialize();
        }
        setupGrid();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            // Rebinds every cell with the same rows; a change in which issues belong to the list
            // needs setupGrid.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAppDataLoaded(AppData appData) {
        super.onAppDataLoaded(appData);
        setupGrid();
    }

    @Override
    protected void updateIssue(Object obj) {
        super.updateIssue(obj);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void bindViews() {
        setContentView(R.layout.act_archive);
        recyclerView = (RecyclerView) findViewById(R.id.archiveRecyclerView);
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);

        topBar = new GridTopBar(findViewById(R.id.inclGridTopBar));
        topBar.backButton.setVisibility(View.VISIBLE);
        topBar.backButton.setOnClickListener(closeClickListener);
        topBar.titleText.setText(showAllIssues ? R.string.gridArchiveTitle : R.string.gridMyArchiveTitle);

        deleteProgressDialog = new ProgressDialog(this);
        deleteProgressDialog.setIndeterminate(true);
        deleteProgressDialog.setCancelable(false);
        deleteProgressDialog.setMessage(getText(R.string.archiveDeleteProgressMsg));
        // Both buttons share confirmListener, which tells them apart by the which argument.
        deleteConfirmDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.archiveDeleteConfirmMsg)
                .setPositiveButton(R.string.yes, confirmListener)
                .setNegativeButton(R.string.no, confirmListener).create();
    }

    protected void setupGrid() {
        issues = loadIssues();
        loading = App.get().getAppData() == null;
        // Saving the layout state before setAdapter and restoring it after keeps the scroll
        // position across a rebuild after a delete or a data load.
        Parcelable state = layoutManager.onSaveInstanceState();
        if (adapter == null) {
            adapter = new Adapter(listener);
        }
        // The adapter's current sort mode is passed back in, so a rebuild keeps the user's sort.
        adapter.setData(issues, adapter.sortMode);
        recyclerView.setAdapter(adapter);
        layoutManager.onRestoreInstanceState(state);
        headerSelection = new IssueHeaderSelection(findViewById(R.id.inclGridHeaderSelection),
                adapter.getDates(), dateHolder, ZeitApplication.getInstance().isKioskIncluded() ? 1 : 2);
    }

    protected void handleIssueAction(IssueGridItem item) {
        StoredIssue issue = item.issue;
        // Access is checked first, so an issue without access always opens the buy screen,
        // whatever its state.
        if (!App.get().getAccessManager().hasAccess(issue)) {
            openBuyActivity(issue, isLatest(issue), true);
        } else if (item.state == IssueState.TO_DELETE) {
            // Remembering the item lets finishDelete report the outcome to it, and makes the click
            // listener skip updateState so TO_DELETE stays.
            eventListener = item;
            deleteIssue(issue);
            logAction(issue, "delete");
        } else if (item.showDetails) {
            openArchiveDetails(issue);
        } else {
            // startAction returns null when the state needs no action, and logAction then logs
            // nothing.
            logAction(issue, startAction(this, item));
            adapter.notifyDataSetChanged();
        }
    }

    private void logAction(StoredIssue issue, String action) {
        if (action != null) {
            AnalyticsTracker.logClick(AnalyticsTracker.getEpaperUrl(issue), "content",
                    showAllIssues ? "alle_ausgaben" : "meine_ausgaben", null, null, action);
        }
    }

    protected void deleteIssue(StoredIssue issue) {
        pendingDelete = issue;
        // Back or a touch outside the dialog is routed to confirmListener as No, so the waiting
        // item still gets evDocDeleteCancelled.
        deleteConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                confirmListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        deleteConfirmDialog.show();
    }

    private void finishDelete(StoredIssue issue, String eventId) {
        if (eventListener != null) {
            eventListener.handleEvent(issue, eventId);
            eventListener = null;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected ArrayList<Object> loadIssues() {
        ArrayList<Object> rows = new ArrayList<>();
        AppData data = App.get().getAppData();
        if (data == null || data.getPublications() == null) {
            return rows;
        }
        ArrayList<StoredIssue> list = new ArrayList<>();
        for (Publication publication : data.getPublications()) {
            for (IssueGroup group : publication.getGroups()) {
                for (Issue issue : group.getIssues()) {
                    // Demo issues are always left out; showing all lists every other issue, and
                    // otherwise only downloaded issues or issues with access are listed.
                    StoredIssue stored = App.get().getDocumentStore().getStoredIssue(issue);
                    if (!issue.isDemo() && (showAllIssues || stored.isDownloaded()
                            || App.get().getAccessManager().hasAccess(stored))) {
                        list.add(stored);
                    }
                }
            }
        }
        // Sorted by date, newest first; Collections.sort is stable, so issues of the same date
        // keep their catalog order.
        Collections.sort(list, new Comparator<StoredIssue>() {
            @Override
            public int compare(StoredIssue a, StoredIssue b) {
                return b.getDate().compareTo(a.getDate());
            }
        });
        // Because the list is sorted, each month forms one run and gets one header: dates 12 Mar,
        // 3 Mar, 28 Feb yield 1 Mar, 12 Mar, 3 Mar, 1 Feb, 28 Feb.
        Date header = null;
        for (StoredIssue issue : list) {
            Date month = monthOf(issue.getDate());
            if (!month.equals(header)) {
                header = month;
                rows.add(header);
            }
            rows.add(issue);
        }
        return rows;
    }

    private static Date monthOf(Date date) {
        // The calendar uses the device's default time zone, so month boundaries follow that zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    static boolean isLatest(Issue issue) {
        IssueGroup group = issue.getGroup();
        Issue latest = group != null ? group.getLatestIssue() : null;
        // Compared by id; false when the issue has no group or the group has no latest issue.
        return latest != null && latest.getId() == issue.getId();
    }

    /**
     * Download, update dialog or reader, as the state of an owned issue asks for; returns the
     * action's tracking name, or null when there was none.
     */
    static String startAction(ZeitActivity activity, IssueGridItem item) {
        StoredIssue issue = item.issue;
        // TO_DELETE and any other state not listed here fall through to null and start nothing.
        if (item.state == IssueState.TO_DOWNLOAD) {
            App.get().startDownload(issue);
            return "download_all";
        } else if (item.state == IssueState.TO_UPDATE) {
            activity.showUpdateDialog(issue);
            return "update";
        } else if (item.state == IssueState.DOWNLOADED || item.state == IssueState.FULLY_DOWNLOADED) {
            // The reader opens at the page PdfReader last remembered for this issue.
            activity.openPdfViewer(issue, PdfReader.getInstance().getLastPage(issue.getId()), false);
            return "open";
        }
        return null;
    }

    /**
     * Removes the issue's files in the background, then runs done on the main thread.
     */
    static void removeIssue(final StoredIssue issue, final Runnable done) {
        // The store is reset and persisted on the calling thread before the file work starts, so
        // the stored state already reads as removed while files are still being deleted.
        App.get().getDocumentStore().resetIssue(issue);
        App.get().getDocumentStore().persist();
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadTask.forIssue(issue, false).reset();
                DownloadTask.forIssue(issue, true).reset();
                new DownloadFolder(issue).clear();
                // Posting to the main looper runs the cache invalidation and done on the UI
                // thread, where done touches views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        IssueCache.getInstance().invalidate(issue.getId());
                        done.run();
                    }
                });
            }
        }, "delete-" + issue.getId()).start();
    }
}
