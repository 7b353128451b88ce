/*
 * Shows one issue and its linked issues, or the demo issue, as a vertical list of issue cells
 * inflated straight into a ViewGroup. entries and holders are parallel lists: holders at index i
 * shows entries at index i. showEntries rebuilds both from app data, and rebindEntries rebinds the
 * same entries after a resume, an issue update and every click. Clicks reuse the archive's static
 * helpers, but deletion uses a local confirmation dialog and nothing is tracked.
 */
package de.torremex.diezeit.epaper.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppData;

import de.torremex.wissen.epaper.R;

import grid.GridItemViewHolder;
import grid.GridTopBar;
import grid.IssueGridItem;
import grid.IssueState;
import grid.IssueViewHolder;

import model.Issue;
import model.StoredIssue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One issue with its linked editions (extra EXTRA_DOCUMENT_ID), or the demo issue (extra
 * EXTRA_DEMO_MODE). Each entry buys, loads, updates, opens or deletes like the archive.
 */
public class ArchiveDetailsActivity extends ZeitActivity implements GridItemViewHolder.ItemClickListener {

    private final ArrayList<StoredIssue> entries = new ArrayList<>();
    /**
     * Cleared and refilled together with entries, so the two lists always have the same length.
     */
    private final ArrayList<IssueViewHolder> holders = new ArrayList<>();
    private boolean demoMode;
    private int documentId;
    private ViewGroup list;
    private GridTopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        demoMode = getIntent().getBooleanExtra("EXTRA_DEMO_MODE", false);
        // -1 when the extra is missing; demo mode never reads this value.
        documentId = getIntent().getIntExtra("EXTRA_DOCUMENT_ID", -1);
        setContentView(R.layout.archive_details);
        list = (ViewGroup) findViewById(R.id.archiveDetailsList);
        topBar = new GridTopBar(findViewById(R.id.inclGridTopBar));
        topBar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        // Without app data, showEntries shows nothing until onAppDataLoaded calls it again.
        if (App.get().getAppData() == null) {
            App.get().initialize();
        }
        showEntries();
    }

    @Override
    protected void onResume() {
        super.onResume();
        rebindEntries();
    }

    @Override
    public void onAppDataLoaded(AppData appData) {
        super.onAppDataLoaded(appData);
        showEntries();
    }

    @Override
    protected void updateIssue(Object obj) {
        super.updateIssue(obj);
        rebindEntries();
    }

    private void showEntries() {
        // Views and both lists are cleared together so their indices stay aligned.
        list.removeAllViews();
        entries.clear();
        holders.clear();
        AppData data = App.get().getAppData();
        if (data == null) {
            return;
        }
        Issue main = demoMode ? data.getDemoIssue() : data.getIssues().getIssue(documentId);
        if (main == null) {
            return;
        }
        entries.add(App.get().getDocumentStore().getStoredIssue(main));
        // Linked issues are added only outside demo mode and after the main issue, so the main
        // issue is always at index 0.
        if (!demoMode && main.getLinkedIssues() != null) {
            for (Issue linked : main.getLinkedIssues()) {
                entries.add(App.get().getDocumentStore().getStoredIssue(linked));
            }
        }
        // Outside demo mode the title is the main issue's date as day.month.year in German
        // formatting.
        topBar.titleText.setText(demoMode ? getString(R.string.archive_details_demo_title)
                : new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(main.getDate()));
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < entries.size(); i++) {
            // Inflated with the list as parent for its layout params but not attached, then added
            // explicitly.
            View view = inflater.inflate(R.layout.sm_grid_item_newspaper, list, false);
            list.addView(view);
            IssueViewHolder holder = new IssueViewHolder(view, this, this);
            holder.bind(entries.get(i), i);
            holders.add(holder);
        }
    }

    private void rebindEntries() {
        for (int i = 0; i < holders.size(); i++) {
            holders.get(i).bind(entries.get(i), i);
        }
    }

    @Override
    public void onItemClick(GridItemViewHolder holder, View view, Object item) {
        final IssueGridItem gridItem = (IssueGridItem) item;
        final StoredIssue issue = gridItem.issue;
        gridItem.showDetails = false;
        // Demo mode skips the access check, so the demo issue can be loaded and opened without a
        // purchase.
        if (!demoMode && !App.get().getAccessManager().hasAccess(issue)) {
            openBuyActivity(issue, ArchiveActivity.isLatest(issue), true);
            // Rebinding right away shows the cleared details state in the cell.
            rebindEntries();
        } else if (gridItem.state == IssueState.TO_DELETE) {
            DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes rebinds only after removeIssue has deleted the files and called back on
                    // the main thread; No rebinds at once from the stored issue.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ArchiveActivity.removeIssue(issue, new Runnable() {
                            @Override
                            public void run() {
                                rebindEntries();
                            }
                        });
                    } else {
                        rebindEntries();
                    }
                }
            };
            new AlertDialog.Builder(this)
                    .setMessage(R.string.archiveDeleteConfirmMsg)
                    .setPositiveButton(R.string.yes, confirm)
                    .setNegativeButton(R.string.no, confirm)
                    .setCancelable(false)
                    .show();
        } else {
            // The tracking name that startAction returns is not used here.
            ArchiveActivity.startAction(this, gridItem);
            rebindEntries();
        }
    }
}
