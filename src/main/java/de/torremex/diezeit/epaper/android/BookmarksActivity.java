/*
 * Shows the stored bookmarks as a two-column grid in which each issue header is followed by its
 * bookmarks, and opens or deletes them on click. loadBookmarks drives everything: it reloads the
 * BookmarkStore, groups the bookmarks with groupBookmarks and findIssue, flattens them with
 * mergeCategories into the adapter's rows and rebuilds the header selection. It runs on create,
 * again in onAppDataLoaded, and after each delete task reports, so a grouping made before the
 * issue list was known is redone. Opening goes through openPage, which picks the PDF viewer or the
 * archive details.
 */
package de.torremex.diezeit.epaper.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bookmarks.Bookmark;
import bookmarks.BookmarkStore;
import bookmarks.DeleteBookmarksTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppData;
import com.obnomex.pdf.PdfReader;

import de.torremex.wissen.epaper.R;

import grid.BookmarkHeaderSelection;
import grid.GridItemViewHolder;
import grid.GridTopBar;

import model.Issue;
import model.StoredIssue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bookmarks, grouped under their issues (newest first, pages in order). A click opens the
 * issue at the bookmarked page. Small screens get SmBookmarksActivity.
 */
public class BookmarksActivity extends ZeitActivity {

    /**
     * True while app data is missing; a grouping made then holds no bookmark at all, because
     * findIssue returns null without app data.
     */
    protected boolean loading;
    protected ArrayList<Bookmark> bookmarks = new ArrayList<>();
    /**
     * Maps each issue to its bookmarks; the LinkedHashMap keeps the newest-first order from
     * groupBookmarks, which mergeCategories and the header selection rely on.
     */
    protected Map<Issue, ArrayList<Bookmark>> bookmarkMap = new LinkedHashMap<>();
    protected BookmarkGridAdapter adapter;
    protected GridLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    protected GridTopBar topBar;
    protected BookmarkHeaderSelection bookmarkHeaderSelection;
    protected ProgressDialog progressDialog;
    protected String singlePageLabel;

    protected final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishActivity();
        }
    };

    protected final GridItemViewHolder.ItemClickListener listener = new GridItemViewHolder.ItemClickListener() {
        @Override
        public void onItemClick(GridItemViewHolder holder, View view, Object item) {
            // Rows are either Bookmark or Issue objects, matching what mergeCategories puts in.
            if (item instanceof Bookmark) {
                Bookmark bookmark = (Bookmark) item;
                // The delete button is told apart by its view id, and any other click on a
                // bookmark cell opens its page. The task gets a one-element list and reports
                // through deleteListener.
                if (view != null && view.getId() == R.id.gridBookmarkDeleteBtn) {
                    ArrayList<Bookmark> list = new ArrayList<>();
                    list.add(bookmark);
                    new DeleteBookmarksTask(list, deleteListener).execute();
                } else {
                    // If the bookmark's issue is no longer known, findIssue gives null and
                    // openPage does nothing.
                    openPage(findIssue(bookmark.getIssueId()), bookmark.getPage());
                }
            } else if (item instanceof Issue) {
                Issue issue = (Issue) item;
                // A header click opens the issue at the page PdfReader holds as last read for it.
                openPage(issue, PdfReader.getInstance().getLastPage(issue.getId()));
            }
        }
    };

    protected final BookmarkHeaderSelection.SortListener sortListener = new BookmarkHeaderSelection.SortListener() {
        @Override
        public void onIssueSelected(Issue issue) {
            if (issue != null) {
                // The issue's header row index is its position in the flat row list.
                recyclerView.scrollToPosition(adapter.items.indexOf(issue));
            }
        }
    };

    protected final DeleteBookmarksTask.Listener deleteListener = new DeleteBookmarksTask.Listener() {
        @Override
        public void onDeleteStarted() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        public void onBookmarksDeleted(boolean success) {
            // The grid is rebuilt whatever the success flag says, so it shows what the reloaded
            // store holds.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            loadBookmarks();
        }
    };

    private final class Adapter extends BookmarkGridAdapter {

        Adapter(ArrayList<Object> rows, GridItemViewHolder.ItemClickListener clickListener) {
            super(rows, clickListener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // View type 0 is an issue header and any other type gets a bookmark cell;
            // onBindViewHolder casts by the same test, so both must agree with the row kinds.
            if (viewType != 0) {
                return new BookmarkItemViewHolder(inflater.inflate(R.layout.sm_grid_item_bookmark, parent, false),
                        clickListener);
            }
            return new IssueHeaderViewHolder(inflater.inflate(R.layout.grid_item_doc_header, parent, false),
                    clickListener);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) != 0) {
                ((BookmarkItemViewHolder) holder).bind((Bookmark) items.get(position), position);
            } else {
                ((IssueHeaderViewHolder) holder).bind((Issue) items.get(position), position);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        redirectOnSmallScreen(SmBookmarksActivity.class);
        loading = true;
        bindViews();
        // Without app data the first loadBookmarks finds no issues; onAppDataLoaded reloads the
        // grid once the data is there.
        if (App.get().getAppData() == null) {
            App.get().initialize();
        }
        loadBookmarks();
    }

    @Override
    public void onAppDataLoaded(AppData appData) {
        super.onAppDataLoaded(appData);
        loadBookmarks();
    }

    protected void bindViews() {
        setContentView(R.layout.act_bookmarks);
        singlePageLabel = getString(R.string.pdf_singlePage);
        recyclerView = (RecyclerView) findViewById(R.id.bookmarkRecyclerView);
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);

        topBar = new GridTopBar(findViewById(R.id.inclGridTopBar));
        topBar.backButton.setOnClickListener(closeClickListener);
        topBar.titleText.setText(R.string.gridBookmarkTitle);

        // Built once and reused for each delete; it cannot be cancelled, so it stays until
        // onBookmarksDeleted dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getText(R.string.archiveDeleteProgressMsg));
    }

    protected void loadBookmarks() {
        BookmarkStore.getInstance().reload();
        bookmarks = BookmarkStore.getInstance().getBookmarks();
        bookmarkMap = groupBookmarks();
        // Scroll state is saved before the new adapter replaces the old one and restored after, so
        // a reload after a delete keeps the grid near where it was.
        Parcelable state = layoutManager.onSaveInstanceState();
        adapter = new Adapter(mergeCategories(), listener);
        recyclerView.setAdapter(adapter);
        layoutManager.onRestoreInstanceState(state);
        loading = App.get().getAppData() == null;
        // Rebuilt on each load with the current issues in the map's newest-first order.
        bookmarkHeaderSelection = new BookmarkHeaderSelection(findViewById(R.id.inclGridHeaderSelection),
                new ArrayList<>(bookmarkMap.keySet()), sortListener);
    }

    /**
     * The bookmarks by issue, issues newest first; bookmarks of unknown issues are left out.
     */
    protected LinkedHashMap<Issue, ArrayList<Bookmark>> groupBookmarks() {
        // Bookmarks are gathered per issue id, and an issue is looked up only at the first
        // bookmark of its id. A bookmark whose issue is unknown leaves no entry, so each later
        // bookmark of that id is looked up again and skipped too.
        LinkedHashMap<Integer, ArrayList<Bookmark>> byId = new LinkedHashMap<>();
        ArrayList<Issue> issues = new ArrayList<>();
        for (Bookmark bookmark : bookmarks) {
            ArrayList<Bookmark> list = byId.get(bookmark.getIssueId());
            if (list == null) {
                Issue issue = findIssue(bookmark.getIssueId());
                if (issue == null) {
                    continue;
                }
                issues.add(issue);
                list = new ArrayList<>();
                byId.put(bookmark.getIssueId(), list);
            }
            list.add(bookmark);
        }
        Collections.sort(issues, new Comparator<Issue>() {
            @Override
            public int compare(Issue a, Issue b) {
                // Comparing b to a gives descending order: an issue with a later date comes ahead
                // of an earlier one.
                return b.getDate().compareTo(a.getDate());
            }
        });
        LinkedHashMap<Issue, ArrayList<Bookmark>> map = new LinkedHashMap<>();
        for (Issue issue : issues) {
            ArrayList<Bookmark> list = byId.get(issue.getId());
            Collections.sort(list, new Comparator<Bookmark>() {
                @Override
                public int compare(Bookmark a, Bookmark b) {
                    // Pages ascend within an issue, e.g. bookmarks on pages 7, 2 and 12 end up as
                    // 2, 7, 12.
                    return Integer.compare(a.getPage(), b.getPage());
                }
            });
            map.put(issue, list);
        }
        return map;
    }

    /**
     * The rows: each issue followed by its bookmarks.
     */
    protected ArrayList<Object> mergeCategories() {
        // Example: issue A with pages 2 and 5 and issue B with page 1 give the rows A, 2, 5, B, 1.
        ArrayList<Object> rows = new ArrayList<>();
        for (Map.Entry<Issue, ArrayList<Bookmark>> entry : bookmarkMap.entrySet()) {
            rows.add(entry.getKey());
            rows.addAll(entry.getValue());
        }
        // An empty row list, whether from no bookmarks or from none with a known issue, shows the
        // empty-state text.
        findViewById(R.id.bookmarkEmptyText).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        return rows;
    }

    /**
     * Looks the id up in the issue list first and falls back to the demo issue when its id
     * matches; null when app data is not loaded or neither matches.
     */
    static Issue findIssue(int issueId) {
        AppData data = App.get().getAppData();
        if (data == null) {
            return null;
        }
        Issue issue = data.getIssues().getIssue(issueId);
        if (issue == null && data.getDemoIssue() != null && data.getDemoIssue().getId() == issueId) {
            issue = data.getDemoIssue();
        }
        return issue;
    }

    private void openPage(Issue issue, int page) {
        if (issue == null) {
            return;
        }
        StoredIssue stored = App.get().getDocumentStore().getStoredIssue(issue);
        // Reading needs both: an issue not yet downloaded, or a downloaded one without access,
        // goes to its archive details.
        if (stored.isDownloaded() && App.get().getAccessManager().hasAccess(stored)) {
            openPdfViewer(stored, page, false);
        } else {
            openArchiveDetails(stored);
        }
    }
}
