/*
 * Drives the home screen: it binds the current issue and an optional linked magazine issue into
 * two IssueCoverView holders, fills the header texts, and switches the buy, preview, read and demo
 * controls by access rights and download task state. refreshIssues is the central rebind step; it
 * runs on the UI thread after app data loads, on the "p$d" event and after downloads start, and
 * feeds updateHeader, both cover views and BuyButtonController. Click handlers choose between
 * opening the PDF at its last page, showing the update dialog, starting a download, opening
 * archive details or opening the buy screen. initViews must run before any of these, because it
 * creates every view field and both helpers.
 */
package de.torremex.diezeit.epaper.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppData;
import com.obnomex.p4p.PurchaseSettings;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.Formatter;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;
import de.torremex.diezeit.epaper.android.view.CustomInAppMessageDialogFragment;
import de.torremex.wissen.epaper.R;

import billing.BillingManager;
import billing.StoreProduct;
import model.HelloMessage;
import model.Issue;
import model.IssueGroup;
import model.Product;
import model.StoredIssue;
import download.DownloadListener;
import download.DownloadRequest;
import download.DownloadTask;
import downloadmanager.DownloadManager;
import events.EventHandler;
import imagecache.ImageCache;
import imagecache.ImageRequest;
import imagecache.ImageRequestListener;
import issuetexts.ListenerHost;
import rating.RatePopupManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Home screen. It shows the current issue's cover, an optional linked magazine cover, header
 * texts, and buttons to read, buy, preview or open the demo.
 */
public class MainActivity
	extends ZeitActivity
	implements View.OnClickListener, ListenerHost.IssueChangeListener
{
	protected View previewButtonLayout;
	protected View buyButtonsLayout;
	
	protected View showDetailsButton;
	protected View buyButton;

	private View showDemoButton;
	
	/**
	 * Created in initViews and rebound by refreshIssues with the current issue.
	 */
	protected BuyButtonController buyController;
	
	protected IssueCoverView mainIssue;
	protected IssueCoverView magazineIssue;
	
	protected TextView headerText;
	protected TextView subtitleText;

	protected TextView titleText;
	
	/**
	 * Owns the price text of the buy button and the preview download for an issue the user has no
	 * access to. It listens both for billing product lookups and for preview download progress.
	 */
	private final class BuyButtonController
		implements DownloadListener, BillingManager.ProductsListener
	{
		protected Button		buyButton;
		protected View			previewButton;
		protected ProgressBar	previewProgress;
		
		/**
		 * The single-issue product of the bound issue; its price is filled in later by
		 * onProductsLoaded.
		 */
		private Product     		product 		= null;
		
		private DownloadTask 		downloadTask 	= null;
		/**
		 * Set only by onPreviewClicked, so onDownloadProgress applies progress only after the user
		 * has started a preview.
		 */
		private DownloadRequest 	downloadRequest = null;
		/**
		 * Issue to open in the viewer once the preview download reports progress of 1000 or more.
		 */
		private StoredIssue 			pendingIssue 	= null;
		
		public BuyButtonController(Activity activity)
		{
			buyButton = ((Button)activity.findViewById(R.id.homeBuyBtn));
			previewButton = activity.findViewById(R.id.homePreviewBtn);
			previewProgress = ((ProgressBar)activity.findViewById(R.id.homePreviewProgressBar));
		}
		
		/**
		 * Shows a usable price, or else disables the button with the generic label. When query is
		 * true and a product exists, it also asks BillingManager for prices, and onProductsLoaded
		 * calls back with query false so the lookup is not repeated.
		 */
		private void updateBuyButton(boolean query) {
			String s = (product != null ? product.getPrice() : null);
			// An empty price or "--" counts as no price, so the button stays disabled until the
			// store lookup supplies one.
			if ((s != null) && (s.length() > 0) && !s.equalsIgnoreCase("--"))
			{
				buyButton.setText(s);
				buyButton.setEnabled(true);
				return;
			}

			if ((product != null) && query)
			{
				// Product.getSkus takes a list, so the single product is wrapped in a one-element
				// list before its SKUs are converted for the store query.
				ArrayList<Object> temp = new ArrayList<>();
				temp.add(product);

				Vector<String> skus = Product.getSkus(temp);
				BillingManager purchaseManager = BillingManager.getInstance();
				List purchases = ZeitApplication.toSkuList(skus);
				PurchaseSettings.getInstance().getStoreType();
				purchaseManager.queryProducts(this, purchases);
			}

			buyButton.setText(R.string.buyButton);
			buyButton.setEnabled(false);
		}
		
		/**
		 * A null issue or one the user already has access to clears all preview state and hides
		 * every buy control. Otherwise it reads the price and attaches to the issue's preview
		 * task.
		 */
		public final void bindIssue(Issue issue)
		{
			if ((issue == null) || App.get().getAccessManager().hasAccess(issue))
			{
				downloadTask = null;
				downloadRequest = null;
				pendingIssue = null;
				previewProgress.setVisibility(View.INVISIBLE);
				previewButton.setVisibility(View.INVISIBLE);
				buyButton.setVisibility(View.INVISIBLE);
				return;
			}

			buyButton.setVisibility(View.VISIBLE);
			product = issue.getSingleProduct();
			updateBuyButton(true);
			downloadTask = App.getPreviewTask(issue);

			DownloadRequest request = downloadTask.getRequest(true);
			request.addListener(this);

			// States 1 and 2 show the progress bar with the request's current values in place of
			// the preview button; any other state shows the button.
			if ((downloadTask.getState() == 1) || (downloadTask.getState() == 2))
			{
				previewProgress.setMax(request.getMax());
				previewProgress.setProgress(request.getProgress());
				previewProgress.setVisibility(View.VISIBLE);
				previewButton.setVisibility(View.INVISIBLE);
			}
			else
			{
				previewProgress.setVisibility(View.INVISIBLE);
				previewButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public final void onDownloadFinished(DownloadRequest request) {
			previewButton.setVisibility(View.VISIBLE);
			previewProgress.setVisibility(View.INVISIBLE);
		}

		@Override
		public final void onDownloadProgress(DownloadRequest request, int progress) {
			// Ignores events from any request other than the one started by onPreviewClicked, such
			// as the request bound in bindIssue.
			if ((downloadRequest == null) || (request.getId() != downloadRequest.getId()))
			{
				return;
			}

			// Progress below 1000 only moves the bar. A value of 1000 or more restores the button
			// and opens the pending preview on its first page.
			if (progress < 1000)
			{
				previewProgress.setMax(request.getMax());
				previewProgress.setProgress(request.getProgress());
				return;
			}

			previewButton.setVisibility(View.VISIBLE);
			previewProgress.setVisibility(View.INVISIBLE);

			if (pendingIssue != null)
			{
				MainActivity.this.openPdfViewer(pendingIssue, 0, true);
			}
		}

		@Override
		public final void onProductsLoaded(ArrayList purchases) {
			// Returns without touching the button when there is no result or no bound product.
			if ((purchases == null) || (product == null))
			{
				return;
			}

			// Search loaded purchases for product
			for (Iterator i = purchases.iterator(); i.hasNext(); )
			{
				StoreProduct p = (StoreProduct)i.next();

				// SKUs are compared case-insensitively; each match copies the store price onto the
				// product and is removed from the shared result list.
				if (p.getSku().equalsIgnoreCase(product.getSku()))
				{
					// Set price text and remove purchase from list
					product.setPrice(p.getPrice());
					i.remove();
				}
			}

			updateBuyButton(false);
		}

		/**
		 * Does nothing until bindIssue has set a preview task. State 3 opens the preview at once;
		 * otherwise it remembers the issue and starts the download, which onDownloadProgress
		 * completes.
		 */
		public final void onPreviewClicked()
		{
			if (downloadTask == null)
			{
				return;
			}

			if (downloadTask.getState() == 3)
			{
				openPdfViewer(mainIssue.issue, 0, true);
			}
			else
			{
				pendingIssue = mainIssue.issue;
				previewButton.setVisibility(View.INVISIBLE);
				previewProgress.setVisibility(View.VISIBLE);

				downloadRequest = downloadTask.getRequest(true);
				downloadRequest.addListener(this);
				downloadRequest.start();
			}
		}
	}
	
	/**
	 * Holds the views of one cover tile and binds a stored issue to them: cover image, download
	 * progress overlay and update label.
	 */
	final class IssueCoverView
		implements ImageRequestListener, DownloadListener
	{
		StoredIssue issue;
		
		ImageRequest coverRequest;
		
		ImageView coverImage;
		
		View progressOverlay;
		ProgressBar progressBar;
		TextView progressText;

		View updateLabel;
		
		DownloadTask downloadTask;
		
		/**
		 * The bound issue first, followed by the stored issues of the linked subgroups that match
		 * its date. A size above one is what the click handlers treat as archive visible.
		 */
		ArrayList<StoredIssue> issueList;
		
		IssueCoverView(View view)
		{
			issueList = new ArrayList<StoredIssue>();
			
			coverImage = ((ImageView)view.findViewById(R.id.coverImageView));
			progressOverlay = view.findViewById(R.id.coverProgressOverlay);
			progressBar = ((ProgressBar)view.findViewById(R.id.coverProgressBar));
			progressText = ((TextView)view.findViewById(R.id.coverProgressText));
			
			updateLabel = view.findViewById(R.id.coverUpdateLabel);
		}
		
		/**
		 * Resolves the stored issue, rebuilds issueList, starts the cover image request and
		 * attaches to the issue's download task. It can be called again on the same tile to
		 * refresh it.
		 */
		public final void bindIssue(Issue issue)
		{
			this.issue = App.get().getDocumentStore().getStoredIssue(issue);
			coverImage.setContentDescription(ZeitApplication.getInstance().getIssueTexts().getDescription(this.issue));

			issueList.clear();
			issueList.add(this.issue);
			
			// Subgroups without a matching issue for this date are skipped, so issueList can stay
			// at one entry even when subgroups exist.
			if ((this.issue.getGroup().getSubGroups() != null) && (this.issue.getGroup().getSubGroups().size() > 0))
			{
				for (IssueGroup link : this.issue.getGroup().getSubGroups())
				{
					Issue linkedIssue = link.getMatchingIssue(this.issue.getDate());
					
					if (linkedIssue != null)
					{
						issueList.add(App.get().getDocumentStore().getStoredIssue(linkedIssue));
					}
				}
			}
			
			// The request is kept in coverRequest so onImageLoaded can tell its own callback from
			// older ones; the returned bitmap is shown at once and may be replaced when loading
			// finishes.
			coverImage.setImageBitmap((coverRequest = ImageCache.getInstance().request(this.issue.getCoverUrl(true), this.issue.getCoverFile(), this)).getBitmap());
			
			downloadTask = App.get().getDownloadTask(this.issue);
			
			DownloadRequest request = downloadTask.getRequest(true);
			request.addListener(this);
			
			// States 1 and 2 show the progress overlay with text and bar. State 3 hides it and
			// shows the update label only when the issue needs an update; any other state hides
			// both.
			if ((downloadTask.getState() == 1) || (downloadTask.getState() == 2))
			{
				progressText.setText(Formatter.formatProgress(request.getProgress(), request.getMax()));
				progressBar.setMax(request.getMax());
				progressBar.setProgress(request.getProgress());
				
				progressOverlay.setVisibility(View.VISIBLE);
				updateLabel.setVisibility(View.INVISIBLE);
			}
			else if (downloadTask.getState() == 3)
			{
				progressOverlay.setVisibility(View.INVISIBLE);
				
				if (this.issue.needsUpdate())
				{
					updateLabel.setVisibility(View.VISIBLE);
				}
				else
				{
					updateLabel.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				progressOverlay.setVisibility(View.INVISIBLE);
				updateLabel.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public final boolean onImageLoaded(ImageRequest request)
		{
			// Only the latest request for this tile is applied; returning false for other requests
			// leaves them unhandled here.
			if (coverRequest == request)
			{
				Bitmap coverBitmap = coverRequest.getBitmap();

				if (coverBitmap != null)
				{
					coverImage.setImageBitmap(coverBitmap);
					coverImage.postInvalidate();
				}

				return true;
			}
			
			return false;
		}
		
		@Override
		public final void onDownloadFinished(DownloadRequest request) {
			progressOverlay.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public final void onDownloadProgress(DownloadRequest request, int progress) {
			
			// Progress callbacks are posted to the UI thread before any view is touched.
			runOnUiThread(new DownloadProgressRunnable(this, request, progress));
		}
		
	}
	
	/**
	 * Fills the three header texts from the issue texts and hides each one whose text is empty.
	 * For a null issue it clears all three and hides them. If the subtitle is empty, the branch
	 * falls through to the final line, which hides it; a non-empty subtitle returns early and
	 * stays visible.
	 */
	static void updateHeader(MainActivity activity, Issue issue)
	{
		if (issue != null)
		{
			activity.headerText.setText(ZeitApplication.getInstance().getIssueTexts().getHeader(issue));
			activity.titleText.setText(ZeitApplication.getInstance().getIssueTexts().getTitle(issue));
			activity.subtitleText.setText(ZeitApplication.getInstance().getIssueTexts().getSubtitle(issue));
			
			if (activity.headerText.getText().length() > 0)
			{
				activity.headerText.setVisibility(View.VISIBLE);
			}
			else
			{
				activity.headerText.setVisibility(View.GONE);
			}

			if (activity.titleText.getText().length() > 0)
			{
				activity.titleText.setVisibility(View.VISIBLE);
			}
			else
			{
				activity.titleText.setVisibility(View.GONE);
			}
	
			if (activity.subtitleText.getText().length() > 0)
			{
				activity.subtitleText.setVisibility(View.VISIBLE);
				return;
			}
		}
		else
		{
			activity.headerText.setText(null);
			activity.titleText.setText(null);
			activity.subtitleText.setText(null);

			activity.headerText.setVisibility(View.GONE);
			activity.titleText.setVisibility(View.GONE);
		}

		activity.subtitleText.setVisibility(View.GONE);
	}
	
	/**
	 * The label depends on readability and screen size: large screens set a text label and small
	 * screens set a drawable. Any exception leaves the button as it was; the demo button is
	 * updated after it in every case.
	 */
	protected final void updateReadButton()
	{
		try
		{
			if (ZeitApplication.getInstance().isReadable())
			{
				if (!isSmallScreen()) {
					((TextView)showDetailsButton).setText(R.string.homeReadBtnLabel);
				} else {
					((ImageView)showDetailsButton).setImageDrawable(getResources().getDrawable(R.drawable.btn_read_sm));
				}
			} else if (!isSmallScreen()) {
				((TextView)showDetailsButton).setText(R.string.homeReadLadenBtnLabel);
			} else {
				((ImageView)showDetailsButton).setImageDrawable(getResources().getDrawable(R.drawable.btn_to_download_sm));
			}
		}
		catch (Exception e)
		{
			
		}
		
		updateDemoButton();
	}
	
	@Override
	public void layoutShowNewHelloMessages(View view)
	{
		try
		{
			super.layoutShowNewHelloMessages(view);

			AppData appData;
			HelloMessage helloMessage;
			String dialogMessage;
			
			// Returns unless app data is loaded and it has an unread hello message with text. Each
			// assignment runs only when the checks before it passed, so later checks never see a
			// null earlier value.
			if (
				((appData = App.get().getAppData()) == null || !appData.isLoaded()) ||
				((helloMessage = appData.getConfig().getHelloMessage()) == null) ||
				!helloMessage.isUnread() ||
				((dialogMessage = helloMessage.getMessage()) == null)
			) {
				return;
			}
			
			CustomInAppMessageDialogFragment fragment = new CustomInAppMessageDialogFragment();
			
			Bundle args = new Bundle();
			// These keys and values configure the full-screen dialog layout and the message text
			// the fragment shows.
			args.putInt("dialogLayoutResId", R.layout.hello_message_dialog_fullscreen);
			args.putString("helloMessageString", dialogMessage);
			args.putBoolean("shouldDialogBeFullScreen", true);
			
			fragment.setArguments(args);
			fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogStyle);

            fragment.show(getSupportFragmentManager(), "");

			// Marked read only after show has been called, so a failure before that keeps the
			// message unread for a later attempt.
			helloMessage.markAsRead();
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Runs when app data becomes available: it resumes downloads, logs the push token, rebinds the
	 * screen, logs the page call and sets up the rate popup. Each optional step has its own try
	 * block, so a failure in one does not stop the next.
	 */
	@Override
	public final void onAppDataLoaded(AppData appData)
	{
		hideLoadingIndicator();
		DownloadManager.getInstance().resumeDownloads();
		
		// Request the push token
		try
		{
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
			{
				@Override
				public final void onComplete(Task<String> task)
				{
					if (task.isSuccessful()) Log.d("FirebaseMessaging", "push token " + task.getResult());
				}
			});
		}
		catch (Throwable t)
		{
			Log.e("PushService", "startServiceFailed!", t);
		}
		
		ArrayList<?> issues = null;
		
		try
		{
			// The copy only serves to check that the issue list can be read; refreshIssues runs
			// only if it could.
			issues = new ArrayList<>(App.get().getAppData().getIssues());
		}
		catch (Throwable t) {}
		
		if (issues != null)
		{
			refreshIssues();
		}
		
		updateReadButton();
		
		try
		{
			AnalyticsTracker.logPageCall(AnalyticsTracker.getEpaperUrl(App.get().getAppData().getCurrentIssue()), AnalyticsTracker.getCustomerId(), AnalyticsTracker.getEverId());
		} catch (Exception e) {}
		
		try
		{
			RatePopupManager ratePopupManager = RatePopupManager.INSTANCE;
			// Rate popup timers come from the loaded config before the due check runs.
			RatePopupManager.setRatePopupTimer(appData.getConfig().getValue("ratePopupTimer"));
			RatePopupManager.setRatePopup3Timer(appData.getConfig().getValue("ratePopup3Timer"));
			RatePopupManager.setRatePopup2Timer(appData.getConfig().getValue("ratePopup2Timer"));
			ratePopupManager.showRatePopupIfDue(this);
		} catch (Exception e) {}
	}
	
	/**
	 * The read button's handler. With download state 3 it shows the update dialog, opens the
	 * viewer at the last read page, or opens archive details when linked issues exist. With state
	 * 0 it starts the download, rebinds the screen and, if linked issues exist, opens archive
	 * details too. Other states only log the click.
	 */
	public void layoutShowDetails(View view)
	{
		boolean isArchiveVisible = (mainIssue.issueList.size() > 1) ? true : false;

		if (mainIssue.downloadTask.getState() == 3)
		{
			if (!isArchiveVisible)
			{
				if (mainIssue.issue.needsUpdate())
				{
					showUpdateDialog(mainIssue.issue);
				}
				else
				{
					openPdfViewer(
						mainIssue.issue,
						PdfReader.getInstance().getLastPage(mainIssue.issue.getId()),
						false
					);
				}
			}
			else
			{
				openArchiveDetails(mainIssue.issue);
			}
		}
		else if (mainIssue.downloadTask.getState() == 0)
		{
			App.get().startDownload(mainIssue.issue);
			refreshIssues();

			if (isArchiveVisible)
			{
				openArchiveDetails(mainIssue.issue);
			}
		}
		
		try
		{
			AnalyticsTracker.logClick(AnalyticsTracker.getEpaperUrl(mainIssue.issue), "app-start", null, null, null, "ausgabe_laden");
		} catch (Exception e) {}
	}
	
	@Override
	protected final void openIssue(Object object)
	{
		// The main tile's issue is mapped to its IssueCoverView; any object that does not resolve
		// to a cover view is ignored.
		if (object == mainIssue.issue) object = mainIssue;
		if (object instanceof IssueCoverView)
		{
			IssueCoverView coverView = (IssueCoverView)object;
			openPdfViewer(
				coverView.issue,
				PdfReader.getInstance().getLastPage(coverView.issue.getId()),
				false
			);
		}
	}
	
	@Override
	protected final void updateIssue(Object object)
	{
		// Same mapping as openIssue. The stored issue and its task are reset and marked opened
		// before the download restarts, and the tile is rebound only if the restart succeeds.
		if (object == mainIssue.issue) object = mainIssue;
		if (object instanceof IssueCoverView)
		{
			IssueCoverView coverView = (IssueCoverView)object;
			App.get().getDocumentStore().resetIssue(coverView.issue);
			coverView.downloadTask.reset();
			DownloadManager.getInstance().markOpened(coverView.issue.getId());
			
			if (App.get().startDownload(coverView.issue))
			{
				coverView.bindIssue(coverView.issue);
			}
		}
	}
	
	/**
	 * Rebinds header, main tile, buy controller and magazine tile from the current issue on the UI
	 * thread, then sets which buttons are shown. Large screens hide views with GONE and small
	 * screens use INVISIBLE for the whole buy layout. Any exception is swallowed and leaves the
	 * screen partly updated.
	 */
	protected void refreshIssues()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public final void run()
			{
				try
				{
					Issue issue = App.get().getAppData().getCurrentIssue();
					MainActivity.updateHeader(MainActivity.this, issue);
					
					mainIssue.bindIssue(issue);
					buyController.bindIssue(issue);
					
					Issue magazineIssue = ZeitApplication.getInstance().getMagazine(issue);

					// With no magazine issue the magazine tile keeps its previous binding.
					if (magazineIssue != null)
					{
						MainActivity.this.magazineIssue.bindIssue(magazineIssue);
					}
					
					if (App.get().getAccessManager().hasAccess(issue))
					{
						if (!isSmallScreen()) {
							buyButton.setVisibility(View.GONE);
							previewButtonLayout.setVisibility(View.GONE);
						} else {
							buyButtonsLayout.setVisibility(View.INVISIBLE);
						}
						
						showDetailsButton.setVisibility(View.VISIBLE);
					}
					else
					{
						if (!isSmallScreen()) {
							buyButton.setVisibility(View.VISIBLE);
							previewButtonLayout.setVisibility(View.VISIBLE);
							showDetailsButton.setVisibility(View.GONE);
						} else {
							buyButtonsLayout.setVisibility(View.VISIBLE);
							showDetailsButton.setVisibility(View.INVISIBLE);
						}
					}
				}
				catch (Throwable t)
				{
					
				}
			}
			
		});
	}
	
	/**
	 * Same pattern as the read button: the demo button label depends on demo readability and
	 * screen size, and exceptions are ignored.
	 */
	protected void updateDemoButton()
	{
		try
		{
			if (ZeitApplication.getInstance().isDemoReadable())
			{
				if (!isSmallScreen()) {
					((TextView)showDemoButton).setText(R.string.homeDemoIssueLesenLabel);
				} else {
					((ImageView)showDemoButton).setImageDrawable(getResources().getDrawable(R.drawable.btn_demo_lesen_sm));
				}
			}
			else
			{
				if (!isSmallScreen()) {
					((TextView)showDemoButton).setText(R.string.homeDemoIssueLadenLabel);
				} else {
					((ImageView)showDemoButton).setImageDrawable(getResources().getDrawable(R.drawable.btn_demo_laden_sm));
				}
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	@Override
	protected final void onMenuShown()
	{
		
	}
	
	@Override
	protected void onMenuInitialized()
	{
		
	}
	
	/**
	 * On the "p$d" event it rebinds the screen and the read button and reports the event as
	 * handled; all other ids return false.
	 */
	protected final EventHandler eventListener = new EventHandler()
	{
		@Override
		public final boolean handleEvent(Object payload, String eventId)
		{
			if (eventId.equalsIgnoreCase("p$d"))
			{
				refreshIssues();
				updateReadButton();
				return true;
			}
			else
			{
				return false;
			}
		}
	};
	
	@Override
	public void onIssueChanged(Issue issue)
	{
		// Only changes to the issue shown on the main tile rebuild the header; ids are compared,
		// so a different instance of the same issue also counts.
		if ((issue == null) || (mainIssue.issue == null) || (issue.getId() != mainIssue.issue.getId()))
		{
			return;
		}
		
		runOnUiThread(new Runnable()
		{
			@Override
			public final void run()
			{
				MainActivity.updateHeader(MainActivity.this, issue);
			}
		});
	}
	
	/**
	 * The layout must be set before the lookups. Both cover views and the buy controller read
	 * child views, so it must also run before refreshIssues or any click handler.
	 */
	protected void initViews()
	{
		setContentView(R.layout.act_main);
		
		headerText = ((TextView)findViewById(R.id.homeHeaderText));
		titleText = ((TextView)findViewById(R.id.homeTitleText));
		subtitleText = ((TextView)findViewById(R.id.homeSubtitleText));
		
		mainIssue = this.new IssueCoverView(findViewById(R.id.homeMainIssueLayout));
		magazineIssue = this.new IssueCoverView(findViewById(R.id.homeMagazineIssueLayout));

		buyButtonsLayout = findViewById(R.id.homeBuyButtonsLayout);
		buyButton = findViewById(R.id.homeBuyBtn);
		previewButtonLayout = findViewById(R.id.homePreviewBtnLayout);
		
		showDetailsButton = findViewById(R.id.homeShowDetailsBtn);
		buyController = new BuyButtonController(this);
		
		showDemoButton = findViewById(R.id.homeShowDemoBtn);
	}
	
	public void layoutShowArchiv(View view)
	{
		openArchive(true);
		try {
			AnalyticsTracker.logClick(AnalyticsTracker.getEpaperUrl(mainIssue.issue), "app-start", null, null, null, "weitere_ausgaben"); 
		} catch (Exception e) {}
	}
	
	public void layoutHideArchiv(View view)
	{
		
	}
	
	/**
	 * Looks up a fresher issue by key from the index and falls back to the tile's issue. Without
	 * access it opens the buy screen; with access it follows the same state 3 and state 0 rules as
	 * layoutShowDetails, except that with linked issues it goes straight to archive details.
	 */
	public void layoutCoverClick(View view)
	{
		Issue currentIssue = App.get().getAppData().getIssueIndex().findIssue(mainIssue.issue.getKey());
		
		if (currentIssue == null)
		{
			currentIssue = mainIssue.issue;
		}
		
		if (App.get().getAccessManager().hasAccess(currentIssue))
		{
			boolean isArchiveVisible = (mainIssue.issueList.size() > 1) ? true : false;
			
			if (!isArchiveVisible)
			{
				if (mainIssue.downloadTask.getState() == 3)
				{
					if (mainIssue.issue.needsUpdate())
					{
						showUpdateDialog(mainIssue.issue);
					}
					else
					{
						openPdfViewer(
							currentIssue,
							PdfReader.getInstance().getLastPage(currentIssue.getId()),
							false
						);
					}
				}
				else if (mainIssue.downloadTask.getState() == 0)
				{
					App.get().startDownload(currentIssue);
					refreshIssues();
				}
			}
			else
			{
				openArchiveDetails(currentIssue);
			}
		}
		else
		{
			openBuyActivity(currentIssue, true, false);
		}
	}
	
	public void layoutShowPreview(View view)
	{
		buyController.onPreviewClicked();
	}
	
	public void layoutShowBuy(View view)
	{
		openBuyActivity(mainIssue.issue, true, false);
	}
	
	public void layoutCloseSub(View view)
	{
		
	}
	
	public void coverClicked(View view)
	{
		onClick(buyButton);
	}
	
	/**
	 * Unlike the main cover, an accessible magazine issue always opens archive details. The lookup
	 * is guarded because magazineIssue.issue is null until a magazine has been bound; in that case
	 * the method returns.
	 */
	public void layoutCoverMagazineClick(View view)
	{
		Issue currentIssue = null;
		
		try
		{
			currentIssue = App.get().getAppData().getIssueIndex().findIssue(magazineIssue.issue.getKey());
		}
		catch (Exception e) {}
		
		if (currentIssue == null)
		{
			currentIssue = magazineIssue.issue;
		}
		
		if (currentIssue == null)
		{
			return;
		}
		
		if (App.get().getAccessManager().hasAccess(currentIssue))
		{
			openArchiveDetails(currentIssue);
		}
		else
		{
			openBuyActivity(currentIssue, true, false);
		}
	}

	@Override
    public final void onBackPressed()
    {
		super.onBackPressed();
    }

	@Override
	protected final void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
	    // The small-screen redirect runs before the views are inflated.
	    redirectOnSmallScreen(SmMainActivity.class);
	    initViews();
	    App.get().initialize();
	    
	    FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
	    firebaseRemoteConfig.setConfigSettingsAsync(
				new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(0).build()
		);
	    firebaseRemoteConfig.fetchAndActivate();
	}
	
	@Override
	protected void onDestroy()
	{
		ZeitApplication.getInstance().getIssueTexts().unregisterListener(this);
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		ZeitApplication.getInstance().getIssueTexts().unregisterListener(this);
		super.onPause();
	}

	@Override
    protected void onResume()
    {
        super.onResume();

        // Reloads when the app reports it should, then registers the listeners that onPause
        // removes and refreshes the read and demo buttons.
        if (App.get().shouldReload(false))
        {
            refresh();
        }
        
        ZeitApplication.getInstance().getIssueTexts().registerListener(this);
        
        EventBus.register("p$d", eventListener);
        
        updateReadButton();
    }
	
	@Override
	protected final void onStart()
	{
		super.onStart();
	}

	@Override
	protected final void onStop()
	{
		super.onStop();
	}

	/**
	 * Only the buy button is handled. With access, state 0 starts the download and rebinds the
	 * tile if it started, state 3 opens the viewer or the update dialog, and other states do
	 * nothing. Without access it opens the buy screen for the issue found in the index, or for the
	 * tile's issue if none is found.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == buyButton)
		{
			IssueCoverView issueCover;
			
			if (App.get().getAccessManager().hasAccess((issueCover = mainIssue).issue))
			{
				switch (issueCover.downloadTask.getState())
				{
					case 0:
	                    if (App.get().startDownload(issueCover.issue))
	                    {
	                        issueCover.bindIssue(issueCover.issue);
	                    }
						break;
					case 3:
						if (issueCover.issue.needsUpdate())
						{
							showUpdateDialog(issueCover.issue);
						}
						else
						{
							openPdfViewer(
								issueCover.issue,
								PdfReader.getInstance().getLastPage(issueCover.issue.getId()),
								false
							);
						}
						break;
				}
			}
			else
			{
				Issue issue = App.get().getAppData().getIssueIndex().findIssue(issueCover.issue.getKey());
				
				if (issue == null)
				{
					issue = issueCover.issue;
				}
				
				openBuyActivity(issue, true, false);
			}
		}
	}
	
	@Override
	protected final void onBuyAfterPreview(Issue issue)
	{
		if (issue != null)
		{
			openBuyActivity(
				issue,
				(issue.getGroup().getLatestIssue().getId() == issue.getId()),
				true
			);
		}
	}
}
