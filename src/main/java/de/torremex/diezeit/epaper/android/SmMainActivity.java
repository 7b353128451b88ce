/*
 * Drives the home screen, which shows the current main issue and one related magazine issue
 * together with buy, preview, details and archive actions. refreshIssues runs on the UI thread. It
 * reads the current issue, fills the header texts, binds both covers and the nested
 * PurchaseController, and then shows either the buy buttons or the details button depending on
 * access. PurchaseController keeps the preview download state that bindIssue, startPreview and the
 * download callbacks share. It also shows the single product's price once the store returns it.
 * While the activity is registered as listener, between onResume and onPause, text changes to the
 * main issue arrive through onIssueChanged.
 */
package de.torremex.diezeit.epaper.android;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import billing.BillingManager;
import billing.StoreProduct;

import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReader;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;
import de.torremex.wissen.epaper.R;

import download.DownloadRequest;
import download.DownloadTask;
import download.DownloadListener;

import model.Issue;
import model.IssueGroup;
import model.StoredIssue;
import model.Product;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SmMainActivity extends MainActivity {
    /**
     * bindIssue sets previewTask only for an issue without access. activeTask is the request whose
     * progress is shown, and pendingIssue is the issue opened when that request reports
     * completion.
     */
    private final class PurchaseController implements DownloadListener, BillingManager.ProductsListener {
        private DownloadTask previewTask = null;
        private DownloadRequest activeTask = null;
        private StoredIssue pendingIssue = null;
        protected Button buyButton;
        protected View previewButton;
        protected ProgressBar previewProgress;
        private Product product;

        public PurchaseController(Activity activity) {
            buyButton = (Button) activity.findViewById(R.id.homeBuyBtn);
            previewButton = activity.findViewById(R.id.homePreviewBtn);
            previewProgress = (ProgressBar) activity.findViewById(R.id.homePreviewProgressBar);
        }

        /**
         * A null, empty or "--" price disables the button and shows the default label. Only in
         * that case, and only when asked to, it queries the store for the product's SKU, and the
         * answer comes back to onProductsLoaded. That callback passes false, so a price that is
         * still missing does not start another query.
         */
        private void updateBuyButton(boolean tryToRefreshProducts) {
            String price = null;
            if (product != null) {
                price = product.getPrice();
            }
            if (price == null || price.length() <= 0 || price.equalsIgnoreCase("--")) {
                if (product != null && tryToRefreshProducts) {
                    ArrayList<Product> products = new ArrayList<Product>();
                    products.add(product);
                    Vector storeIds = Product.getSkus(products);
                    BillingManager storeClient = BillingManager.getInstance();
                    List storeSkus = ZeitApplication.toSkuList(storeIds);
                    BillingManager.getInstance().connect();
                    // Bind them to IAP shop
                    storeClient.queryProducts(this, storeSkus);
                }
                buyButton.setText(R.string.buyButton);
                buyButton.setEnabled(false);
            } else {
                buyButton.setText(price);
                buyButton.setEnabled(true);
            }
        }

        /**
         * Progress from any request other than activeTask is ignored, matched by id. At 1000 or
         * more, the progress bar gives way to the preview button and pendingIssue, if set, opens
         * at page 0. Below 1000, the bar takes its max and progress from the request itself, not
         * from totalProgress.
         */
        @Override
        public final void onDownloadProgress(DownloadRequest task, int totalProgress) {
            if (activeTask != null && task.getId() == activeTask.getId()) {
                if (totalProgress >= 1000) {
                    previewButton.setVisibility(View.VISIBLE);
                    previewProgress.setVisibility(View.INVISIBLE);
                    if (pendingIssue != null) {
                        openPdfViewer(pendingIssue, 0, true);
                    }
                } else {
                    previewProgress.setMax(task.getMax());
                    previewProgress.setProgress(task.getProgress());
                }
            }
        }

        /**
         * Any finished request brings back the preview button, whichever request it was.
         */
        @Override
        public final void onDownloadFinished(DownloadRequest task) {
            previewButton.setVisibility(View.VISIBLE);
            previewProgress.setVisibility(View.INVISIBLE);
        }

        /**
         * Store products are matched to the bound product by SKU, ignoring case. A match copies
         * its price and is removed from the passed list. Nothing happens when no list arrived or
         * no product is bound.
         */
        @Override
        public final void onProductsLoaded(ArrayList storeProducts) {
            if (storeProducts == null || this.product == null) {
                return;
            }
            for (Iterator iterator = storeProducts.iterator(); iterator.hasNext(); ) {
                StoreProduct shopProd = (StoreProduct) iterator.next();
                if (shopProd.getSku().equalsIgnoreCase(product.getSku())) {
                    product.setPrice(shopProd.getPrice());
                    iterator.remove();
                }
            }
            updateBuyButton(false);
        }

        /**
         * Does nothing while no preview task is bound, which is the case for an owned issue.
         * With status 3 the preview opens at once. Otherwise the download starts and the preview
         * opens once progress reaches 1000.
         */
        public final void startPreview() {
            if (previewTask != null) {
                int state = previewTask.getState();
                // status 3: the preview can be opened right away
                if (state == 3) {
                    openPdfViewer(mainIssue.issue, 0, true);
                } else {
                    pendingIssue = mainIssue.issue;
                    previewButton.setVisibility(View.INVISIBLE);
                    previewProgress.setVisibility(View.VISIBLE);
                    // The controller listens to the request before start is called, so it does not
                    // miss the first progress update.
                    activeTask = previewTask.getRequest(true);
                    activeTask.addListener(this);
                    activeTask.start();
                }
            }
        }

        /**
         * For an owned issue, all preview state is cleared and every purchase control is hidden.
         * For others, the listener is attached to the preview task at once, so the progress of a
         * download already running is shown.
         */
        public final void bindIssue(Issue issue) {
            if (App.get().getAccessManager().hasAccess(issue)) {
                previewTask = null;
                activeTask = null;
                pendingIssue = null;
                previewProgress.setVisibility(View.INVISIBLE);
                previewButton.setVisibility(View.INVISIBLE);
                buyButton.setVisibility(View.INVISIBLE);
            } else {
                buyButton.setVisibility(View.VISIBLE);
                // The buy button shows the price of the issue's single product, and a store query
                // starts if that price is not known yet.
                product = issue.getSingleProduct();
                updateBuyButton(true);
                previewTask = App.getPreviewTask(issue);
                DownloadRequest task = previewTask.getRequest(true);
                // The listener is attached whatever the state, but activeTask is set here only
                // while the download runs. For example, with state 3 the bar stays hidden and the
                // preview button shows.
                task.addListener(this);
                int state = previewTask.getState();
                // status 1 or 2: preview download still running
                if (state == 1
                        || state == 2) {
                    activeTask = task;
                    this.previewProgress.setMax(task.getMax());
                    this.previewProgress.setProgress(task.getProgress());
                    previewProgress.setVisibility(View.VISIBLE);
                    previewButton.setVisibility(View.INVISIBLE);
                } else {
                    previewProgress.setVisibility(View.INVISIBLE);
                    previewButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    protected TextView titleText2;
    protected TextView subtitleText2;
    protected View showDetailsButton2;
    protected IssueCoverView magazineIssueView;
    protected View buyButtonsLayout2;
    /**
     * The controller's buttons are looked up in the layout set in initViews, so it must be created
     * after setContentView.
     */
    protected PurchaseController purchaseController;
    private ImageButton demoButton;

    /**
     * Must run before refreshIssues, which uses every view found here.
     */
    @Override
    protected final void initViews() {
        setContentView(R.layout.act_main);

        this.headerText = (TextView) findViewById(R.id.homeHeaderText);
        this.titleText2 = (TextView) findViewById(R.id.homeTitleText);
        this.subtitleText2 = (TextView) findViewById(R.id.homeSubtitleText);
        this.mainIssue = new IssueCoverView(findViewById(R.id.homeMainIssueLayout));
        this.magazineIssueView = new IssueCoverView(findViewById(R.id.homeMagazineIssueLayout));
        this.buyButtonsLayout2 = findViewById(R.id.homeBuyButtonsLayout);
        // showDetailsButton and showDetailsButton2 refer to the same view.
        this.showDetailsButton = this.showDetailsButton2 = findViewById(R.id.homeShowDetailsBtn);
        this.purchaseController = new PurchaseController(this);
        this.demoButton = (ImageButton) findViewById(R.id.homeShowDemoBtn);
    }

    /**
     * Each of header, title and subtitle is shown only when its text is non-empty. A visible
     * subtitle returns early. Every other path, including a null issue, falls through to hiding
     * the subtitle. With a null issue, all three texts are cleared and hidden.
     */
    final void bindIssueTexts(final Issue issue) {
        if (issue != null) {
            this.headerText.setText(ZeitApplication
                    .getInstance()
                    .getIssueTexts()
                    .getHeader(issue));
            this.titleText2.setText(ZeitApplication
                    .getInstance()
                    .getIssueTexts()
                    .getTitle(issue));
            this.subtitleText2.setText(ZeitApplication
                    .getInstance()
                    .getIssueTexts()
                    .getSubtitle(issue));

            if (this.headerText.getText().length() > 0) {
                this.headerText.setVisibility(View.VISIBLE);
            } else {
                this.headerText.setVisibility(View.GONE);
            }
            // set title visiblity
            if (this.titleText2.getText().length() > 0) {
                this.titleText2.setVisibility(View.VISIBLE);
            } else {
                this.titleText2.setVisibility(View.GONE);
            }
            // set subtitle visiblity
            if (this.subtitleText2.getText().length() > 0) {
                this.subtitleText2.setVisibility(View.VISIBLE);
                return;
            }

        } else {
            this.headerText.setText(null);
            this.titleText2.setText(null);
            this.subtitleText2.setText(null);
            this.headerText.setVisibility(View.GONE);
            this.titleText2.setVisibility(View.GONE);
        }
        // Reached when the subtitle is empty or the issue is null.
        this.subtitleText2.setVisibility(View.GONE);
    }

    /**
     * Opens the archive and tracks the click.
     */
    @Override
    public void layoutShowArchiv(View view) {
        // The archive opens before the click is logged, so a tracking failure cannot stop it from
        // opening.
        openArchive(true);
        try {
            AnalyticsTracker.logClick(AnalyticsTracker.getEpaperUrl(this.mainIssue.issue),
                    "app-start", null, null, null,
                    "weitere_ausgaben");
        } catch (Exception ex) {
        }
    }

    /**
     * Called when the buy button was clicked.
     */
    @Override
    public void layoutShowBuy(View view) {
        // The buy screen opens for the main issue as displayed, not for the copy looked up in the
        // issue index.
        openBuyActivity(this.mainIssue.issue, true, false);
    }

    /**
     * Called when the preview button was clicked.
     */
    @Override
    public void layoutShowPreview(View view) {
        this.purchaseController.startPreview();
    }

    /**
     * Opens, downloads or shows the details of the main issue if the user has
     * access to it, otherwise opens the buy screen.
     */
    @Override
    public void layoutCoverClick(View view) {
        // The issue index may hold another object with the same key. That object is preferred for
        // the access check, the details and the buy screen, while the viewer, the update and the
        // download still use mainIssue.issue.
        final Issue actIssue =
                App.get().getAppData().getIssueIndex().findIssue(this.mainIssue.issue.getKey());
        // find actual issue object
        final Issue scheduledIssue = actIssue != null ? actIssue : this.mainIssue.issue;
        // if issue was bought
        if (App.get().getAccessManager().hasAccess(scheduledIssue)) {

            // With at most one entry in issueList, the cover acts on the issue itself. With two or
            // more, it opens the details. Download states other than 0 and 3 do nothing.
            if (this.mainIssue.issueList.size() <= 1) {
                // status 3: downloaded, status 0: not downloaded yet
                if (this.mainIssue.downloadTask.getState() == 3) {
                    if (!mainIssue.issue.needsUpdate()) {
                        openPdfViewer(this.mainIssue.issue, PdfReader
                                .getInstance().getLastPage(this.mainIssue.issue.getId()), false);
                    } else {
                        showUpdateDialog(mainIssue.issue);
                    }
                } else if (this.mainIssue.downloadTask.getState() ==
                        0) {
                    // The screen is rebound right after the download starts.
                    App.get().startDownload(this.mainIssue.issue);
                    refreshIssues();
                }
            } else {
                // show issue details
                openArchiveDetails(scheduledIssue);
            }

        } else {// issue was not bought
            openBuyActivity(scheduledIssue, true, false);
        }
    }

    /**
     * Handles a click on the magazine cover.
     */
    @Override
    public void layoutCoverMagazineClick(View view) {
        // Uses the same index lookup as the main cover, but with access it always opens the
        // details.
        final Issue actIssue =
                App.get().getAppData().getIssueIndex().findIssue(this.magazineIssueView.issue.getKey());
        // find actual issue object
        final Issue scheduledIssue =
                actIssue != null ? actIssue : this.magazineIssueView.issue;
        // if issue was bought
        if (App.get().getAccessManager().hasAccess(scheduledIssue)) {
            openArchiveDetails(scheduledIssue);
        } else {// issue was not bought
            openBuyActivity(scheduledIssue, true, false);
        }

    }

    /**
     * Handles a click on the 'details' button.
     */
    @Override
    public void layoutShowDetails(View view) {
        // Unlike the cover click, this checks no access and uses mainIssue.issue directly.
        // refreshIssues shows this button only when the main issue has access.
        final boolean noSubSections = this.mainIssue.issueList.size() <= 1;

        // status 3: downloaded, status 0: not downloaded yet
        if (mainIssue.downloadTask.getState() ==
                3) {
            if (noSubSections) {
                if (!mainIssue.issue.needsUpdate()) {
                    openPdfViewer(mainIssue.issue, PdfReader
                            .getInstance().getLastPage(mainIssue.issue.getId()), false);
                } else {
                    showUpdateDialog(mainIssue.issue);
                }
            } else {
                openArchiveDetails(mainIssue.issue);
            }
        } else if (mainIssue.downloadTask.getState() ==
                0) {
            // With several sub-sections, the details open right after the download starts. With a
            // single one, only the download starts.
            App.get().startDownload(mainIssue.issue);
            refreshIssues();

            if (!noSubSections) {
                openArchiveDetails(mainIssue.issue);
            }
        }

        // The click is logged in every case, even when the state matched neither branch.
        try {
            AnalyticsTracker.logClick(AnalyticsTracker.getEpaperUrl(mainIssue.issue),
                    "app-start", null, null, null,
                    "ausgabe_laden");
        } catch (Exception ex) {
        }

    }

    @Override
    protected final void updateDemoButton() {
        // The demo button's image depends on whether the demo is readable.
        if (ZeitApplication.getInstance().isDemoReadable()) {
            demoButton.setImageDrawable(getResources().
                    getDrawable(R.drawable.btn_demo_lesen_sm));
        } else {
            demoButton.setImageDrawable(getResources().
                    getDrawable(R.drawable.btn_demo_laden_sm));
        }
    }

    /**
     * All binding is posted to the UI thread, so callers may use any thread. The main issue, its
     * texts and the purchase controls are bound before the magazine view and the buttons. Anything
     * thrown in the run is caught, and views not yet reached keep their previous state.
     */
    @Override
    protected final void refreshIssues() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final SmMainActivity activity = SmMainActivity.this;

                    // get the main gazette
                    final Issue gazette = App.get().getAppData().getCurrentIssue();
                    final IssueGroup collection = gazette.getGroup();
                    // SET HEADER
                    bindIssueTexts(gazette);

                    activity.mainIssue.bindIssue(gazette);
                    activity.purchaseController.bindIssue(gazette);
                    // MAGAZINE
                    Issue storyIssue = null;
                    // check if is a collection
                    if (collection.getSubGroups() != null
                            && collection.getSubGroups().size() > 0) {
                        // enumerate all subcollections and check if issues are
                        // "compatible"
                        scan:
                        for (IssueGroup subCollection : collection
                                .getSubGroups()) {
                            // if is a story collection
                            if (ZeitApplication.isStoryGroup(subCollection)) {
                                // For a story group, the issue with the main issue's date is
                                // preferred, then the nearest, then the latest. The first story
                                // group that yields one ends the scan; one that yields none
                                // keeps the fallback.
                                Issue fallback = storyIssue;
                                // For a story group, the issue with the main issue's date comes
                                // first, then the nearest issue, then the latest.
                                storyIssue = subCollection.getMatchingIssue(gazette.getDate());
                                if (storyIssue == null) {
                                    storyIssue = subCollection.getNearestIssue(gazette.getDate());
                                }
                                if (storyIssue == null) {
                                    storyIssue = subCollection.getLatestIssue();
                                }
                                if (storyIssue != null) {
                                    break scan;
                                }
                                storyIssue = fallback;
                            } else if (storyIssue == null) {
                                // A non-story subgroup supplies its latest issue only while
                                // nothing has been chosen yet. For example, [non-story with latest
                                // X, story matching Y] gives Y, while [non-story with latest X,
                                // story with no issue] gives X back through fallback.
                                storyIssue = subCollection.getLatestIssue();
                            }
                        }
                    }


                    // to avoid NPE
                    if (storyIssue != null) {
                        // Without a candidate, the magazine view keeps its previous binding.
                        activity.magazineIssueView.bindIssue(storyIssue);
                    }

                    // refresh buttons

                    if (App.get().getAccessManager().hasAccess(gazette)) {
                        // With access, the buy buttons give way to the details button. Without
                        // access, it is the other way round.
                        activity.buyButtonsLayout2
                                .setVisibility(View.INVISIBLE);
                        activity.showDetailsButton2
                                .setVisibility(View.VISIBLE);
                    } else {
                        activity.buyButtonsLayout2
                                .setVisibility(View.VISIBLE);
                        activity.showDetailsButton2
                                .setVisibility(View.INVISIBLE);
                    }
                } catch (Throwable t) {
                    // IGNORE
                }

            }
        });
    }

    /**
     * Only a change to the issue currently shown as main, matched by id, rebinds the texts. The
     * rebind is posted to the UI thread.
     */
    @Override
    public final void onIssueChanged(final Issue changedIssue) {
        if (changedIssue == null || mainIssue.issue == null ||
                changedIssue.getId() != mainIssue.issue.getId()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bindIssueTexts(changedIssue);
            }
        });
    }

    @Override
    protected final void onDestroy() {
        ZeitApplication.getInstance().getIssueTexts().unregisterListener(this);
        super.onDestroy();
    }

    @Override
    protected final void onPause() {
        ZeitApplication.getInstance().getIssueTexts().unregisterListener(this);
        super.onPause();
    }

    /**
     * Registering in onResume and unregistering in onPause limits text updates to the time the
     * screen is in the foreground.
     */
    @Override
    protected final void onResume() {
        super.onResume();
        ZeitApplication.getInstance().getIssueTexts().registerListener(this);
    }
}
