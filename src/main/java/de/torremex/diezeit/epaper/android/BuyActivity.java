/*
 * Shows the purchase screen for one issue. It looks the issue up by the "documentId" extra, loads
 * covers through the image cache, and asks the billing manager for store prices of the issue's
 * single product and, when subscriptions are enabled, of its subscription products.
 * onProductsLoaded matches the returned store products to app products, puts a PurchaseTag on each
 * matching button and shows it, and onClick reads that tag to start a purchase, guarded by
 * purchasePending. The screen also starts or opens a preview download whose progress arrives
 * through DownloadListener callbacks, and its second flipper page checks print-subscription
 * credentials through PrintAboTask.
 */
package de.torremex.diezeit.epaper.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import billing.BillingManager;
import billing.StoreProduct;

import com.obnomex.p4p.App;
import com.obnomex.p4p.PrintAboTask;

import de.torremex.wissen.epaper.R;

import download.DownloadListener;
import download.DownloadTask;
import download.DownloadRequest;

import imagecache.ImageCache;
import imagecache.ImageRequest;
import imagecache.ImageRequestListener;

import model.Issue;
import abo.AboManager;
import model.Product;
import model.PurchaseRequest;

import util.EnumOrdinals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class BuyActivity extends ZeitActivity implements View.OnClickListener,
		ImageRequestListener, BillingManager.ProductsListener, BillingManager.PurchaseListener,
		DownloadListener, PrintAboTask.Listener {

	ViewFlipper viewSwitcher;

	// buttons for products (normal)

	Button singleIssueButton;
	/**
	 * Three subscription buttons. onProductsLoaded puts product type ordinal 3 on index 0,
	 * ordinals 4 and 5 on index 1, and ordinals 6 and 7 on index 2.
	 */
	Button[] aboButtons;

	// preview button
	View previewButton;
	ProgressBar previewProgress;

	// print subscription send button
	View printAboSendButton;

	// magazine cover
	ImageView coverImage;
	ImageView magazineCoverImage;
	View coverFrame;
	View coverShadow;

	// cover requests
	ImageRequest coverImageRequest;
	ImageRequest magazineCoverImageRequest;


	// data
	Issue issue;

	EditText userEdit;
	EditText passwordEdit;

	//util
	DownloadRequest previewDownload;

	/**
	 * Pairs the app product, whose price is copied from the store, with its store product. It is
	 * set as a button's tag once prices load, and onClick reads it to start the purchase.
	 */
	final class PurchaseTag {

		Product issue;
		StoreProduct product;
	}

	/**
	 * Set when a purchase click is accepted; while it is true, further clicks on purchase buttons
	 * return at once.
	 */
	boolean purchasePending = false;
	/**
	 * Defaults to false, and the "abosEnabled" extra overrides it. When false, no subscription
	 * SKUs are queried and the subscription buttons are left untouched.
	 */
	boolean aboEnabled = false;

	@Override
	public final void finish() {

		super.finish();

		// Called after super.finish() so this activity leaves with the slide-out animation and the
		// one beneath gets no enter animation.
		overridePendingTransition(0, R.anim.slide_out);
	}

	@Override
	protected final void finishActivity() {

		// Routed through finish() so this path also gets the slide-out transition.
		finish();
	}



	@Override
	protected final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		int docId = getIntent().getIntExtra("documentId", -1);
		aboEnabled = getIntent().getBooleanExtra("abosEnabled", aboEnabled);

		// Initialization comes before reading app data. A missing extra yields the default -1,
		// which closes the screen before any layout is set.
		App.get().initialize();
		if (App.get().getAppData() == null || docId < 0) {

			finish();
			return;
		}

		issue = App.get().getAppData().getIssues().getIssue(docId);



		// finish() does not stop this method, so the layout setup sits in the else branch to skip
		// it for an unknown id.
		if (issue == null) finish();
		else {

			setContentView(R.layout.act_buy);

			viewSwitcher = (ViewFlipper) findViewById(R.id.buyViewSwitcher);

			singleIssueButton = (Button) findViewById(R.id.buySingleIssueBtn);
			singleIssueButton.setOnClickListener(this);

			aboButtons = new Button[3];
			aboButtons[0] = (Button) findViewById(R.id.buyAbo1Btn);
			aboButtons[0].setOnClickListener(this);
			aboButtons[1] = (Button) findViewById(R.id.buyAbo2Btn);
			aboButtons[1].setOnClickListener(this);
			aboButtons[2] = (Button) findViewById(R.id.buyAbo3Btn);
			aboButtons[2].setOnClickListener(this);

			TextView infoView = (TextView) findViewById(R.id.buyDateInfoTextView);
			if (infoView != null) {
				infoView.setText(ZeitApplication.getInstance().getIssueTexts().getDateInfo(issue));
			}


			previewButton = findViewById(R.id.buyPreviewBtn);
			previewButton.setOnClickListener(this);
			previewProgress = (ProgressBar) findViewById(R.id.buyPreviewProgressBar);

			printAboSendButton = findViewById(R.id.buyPrintAboSendBtn);
			printAboSendButton.setOnClickListener(this);

			userEdit = (EditText) findViewById(R.id.buyPrintAboUserEdit);
			passwordEdit = (EditText) findViewById(R.id.buyPrintAboPassEdit);

			TextView printAboPrivacy = (TextView) findViewById(R.id.buyPrintAboPrivacyInfo);

			// replace each URLSpan from the HTML text with our own LinkSpan
			CharSequence text = Html.fromHtml(getString(R.string.printAboPrivacyInfoText));
			SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
			// iterate over all spans found in the html text
			for (URLSpan span : strBuilder.getSpans(0, text.length(), URLSpan.class)) {
				// get the style information from the found href span
				int start    = strBuilder.getSpanStart(span);
				int end      = strBuilder.getSpanEnd(span);
				int flags    = strBuilder.getSpanFlags(span);
				// make a new link span
				LinkSpan linkSpan = new LinkSpan(this, strBuilder, start, end, span);
				// overwrite the existing span while keeping the style information
				strBuilder.setSpan(linkSpan, start, end, flags);
				// The URLSpan is removed after LinkSpan is set on the same range and flags, so
				// LinkSpan is the only clickable span left there.
				strBuilder.removeSpan(span);
			}
			printAboPrivacy.setText(strBuilder);
			// this is needed to make links clickable
			printAboPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

			coverImage = (ImageView) findViewById(R.id.buyCoverImageView);
			coverShadow = findViewById(R.id.buyCoverSideShadow);
			coverFrame = findViewById(R.id.buyCoverMagazineFrame);

			// The issue date in milliseconds is the second argument here, whereas the magazine
			// request below passes its cover URL in that place.
			coverImageRequest = ImageCache.getInstance().request(
					issue.getCoverUrl(false), Long.toString(issue.getDate().getTime()), this);

			// A bitmap is returned only if one is already available; otherwise onImageLoaded sets
			// it when loading finishes.
			final Bitmap coverBM = coverImageRequest.getBitmap();
			if (coverBM != null) coverImage.setImageBitmap(coverBM);
			coverImage.setContentDescription(ZeitApplication.getInstance().getIssueTexts().getDescription(issue));

			// collect the products to query
			ArrayList<Product> boughtIssues = new ArrayList<Product>();
			Product singleProduct = this.issue.getSingleProduct();
			if (singleProduct != null) {

				boughtIssues.add(singleProduct);
			}

			if (aboEnabled) {

				for (Product aboIssue : this.issue.getPublication().getProducts()) {

					// only the product types that get a subscription button
					final int aboType = EnumOrdinals.ordinal(aboIssue.getType());
					// These ordinals are the same ones that onProductsLoaded maps onto the three
					// subscription buttons.
					if (aboType == 3
							|| aboType == 4
							|| aboType == 5
							|| aboType == 6 || aboType == 7) {

						boughtIssues.add(aboIssue);
					}
				}
			}

			// With no products to sell, no billing query is made and onProductsLoaded never runs.
			if (boughtIssues.size() > 0) {

				Vector<String> issues = Product.getSkus(boughtIssues);

				BillingManager billingManager = BillingManager.getInstance();
				List<String> skus = ZeitApplication.toSkuList(issues);
				// The billing connection is requested before each product query.
				billingManager.connect();
				// The prices come back in onProductsLoaded.
				billingManager.queryProducts(this, skus);
			}


			setFinishOnTouchOutside(true);

			// The magazine frame and shadow appear only on larger screens, and are hidden again
			// when the issue has no magazine.
			if (!isSmallScreen()) {

				coverFrame.setVisibility(View.VISIBLE);
				coverShadow.setVisibility(View.VISIBLE);

				// prepare magazine
				Issue magazine = ZeitApplication.getInstance().getMagazine(this.issue);
				if (magazine != null) {

					magazineCoverImage = (ImageView) findViewById(R.id.buyCoverMagazineImageView);

					magazineCoverImageRequest = ImageCache.getInstance().request(
							magazine.getCoverUrl(false),
							magazine.getCoverUrl(false), this);

					final Bitmap backCoverBM = magazineCoverImageRequest.getBitmap();
					if (backCoverBM != null) magazineCoverImage.setImageBitmap(backCoverBM);
				} else {

					// no magazine avail
					coverFrame.setVisibility(View.GONE);
					coverShadow.setVisibility(View.GONE);
				}
			}
        }

	}

	@Override
	public void onClick(final View v) {

		if (v == this.singleIssueButton) {

			// Progress is shown and the flag is set before the tag is checked. A button gets its
			// tag only in onProductsLoaded.
			if (purchasePending) return;

			showProgress();
			purchasePending = true;

			if (v.getTag() == null) return;
			final PurchaseTag tag = (PurchaseTag) v.getTag();

			// The PurchaseRequest comes back as the data argument of onPurchaseFinished, where it
			// is passed to onPurchaseCompleted.
			App.get().startPurchase(this, this,
					tag.issue, tag.product,
					new PurchaseRequest(tag.issue, issue, tag.product));
		} else if (v == aboButtons[0] ||
				v == aboButtons[1] ||
				v == aboButtons[2]) {

			if (purchasePending) return;

			showProgress();
			purchasePending = true;

			if (v.getTag() == null) return;

			final PurchaseTag tag = (PurchaseTag) v.getTag();

			App.get().startPurchase( this, this,
					tag.issue, tag.product,
					new PurchaseRequest(tag.issue, issue, tag.product));
		} else if (v == previewButton) {


			final DownloadTask previewTask = App.getPreviewTask(this.issue);
			// state 3: the issue is already available
			if (previewTask.getState() == 3)
			{

				openPdfViewer(this.issue, 0, true);
			}
			else
			{

				previewButton.setVisibility(View.GONE);
				previewProgress.setVisibility(View.VISIBLE);

				// The listener is added before start() so that no early progress callbacks are
				// missed.
				previewDownload = previewTask.getRequest(true);

				previewDownload.addListener(this);
				previewDownload.start();
			}

		} else if (v == printAboSendButton) {

			String user = userEdit.getText().toString();
			String password = passwordEdit.getText().toString();

			// Both fields must be non-empty; otherwise a message is shown and no task runs.
			if (user.length() < 1 || password.length() < 1) {

				showMessageDialog(0, R.string.printAboLoginOrPasswordTooShort,
						R.string.ok, null);
			}
			else
			{
				// checks the print subscription credentials, the result comes back via onPrintAboResult
				new PrintAboTask(new SubscriptionValidator(user, password),this).execute((Void) null);
			}
		}
	}

	// print abo callback
	@Override
	public final void onPrintAboResult(AboManager.PrintAboResult result) {
		// Clears the progress that onRequestStarted showed when the task began.
		hideProgress();
		switch (result) {
			case SUCCESS:
				showMessageDialog(0, R.string.printAboSuccess, R.string.ok, new PrintAboSuccessListener(this));
				break;
			case INVALID:
			case FAILED:
				showMessageDialog(0, R.string.printAboFailed, R.string.ok, null);
				break;
		}
	}

	@Override
	public final void onPurchaseFinished(StoreProduct product, boolean success, Object data) {

		// The purchase is recorded only on success; the result runnable runs in either case.
		if (success) App.get().onPurchaseCompleted((PurchaseRequest) data, product.getPurchaseData(), true);

		// Posted to the UI thread because the runnable updates views.
		runOnUiThread(new ShowResultRunnable(this, success));
	}

	@Override
	public final boolean onImageLoaded(ImageRequest request) {

		ImageView target;

		// Requests are matched by identity. Unknown requests are ignored, and the method returns
		// true in every case.
		if (coverImageRequest == request) target = coverImage;
		else if (magazineCoverImageRequest == request) target = magazineCoverImage;
		else return true;

		target.setImageBitmap(request.getBitmap());

		return true;
	}


	@Override
	public final void onDownloadProgress(DownloadRequest download, int progress) {

		// Progress runs on a 0 to 1000 scale. For example, 250 shows a quarter-full bar; 1000 or
		// more restores the button and opens the viewer.
		if (download.getId() == previewDownload.getId()) {

			if (progress < 1000) {

				previewButton.setVisibility(View.GONE);
				previewProgress.setVisibility(View.VISIBLE);
				previewProgress.setMax(1000);
				previewProgress.setProgress(download.getProgress());
			}
			else
			{

				previewButton.setVisibility(View.VISIBLE);
				previewProgress.setVisibility(View.GONE);

				openPdfViewer(issue, 0, true);
			}
		}
	}

	@Override
	public final void onDownloadFailed(DownloadRequest download) {

		// Any failure restores the preview button, whichever download reported it.
		previewButton.setVisibility(View.VISIBLE);
		previewProgress.setVisibility(View.GONE);
	}


	@Override
	public void finishFromLayout(
			View clickedView)  {
		
		finish();
	}

	@Override
	public final void onRequestStarted() {

		showProgress();
	}

	public void showPrintAbo(View v) {

		passwordEdit.clearComposingText();

		viewSwitcher.setInAnimation(this, R.anim.slide_in);
		viewSwitcher.setOutAnimation(this, R.anim.no_anim);

		// Moves to the print-subscription page, which is child 1 of the flipper.
		viewSwitcher.showNext();
	}

	public void showPromoAbo(View v) {
		openWebView(ZeitApplication.getInstance().getPromoAboUrl(), getString(R.string.buyPromoTitle));
	}

	@Override
	public void resetPassword(View targetFromLayout) {
		openWebView("https://account.example/password/reset", getString(R.string.remindPassword));
	}

	public void hidePrintAbo(View v) {

		// Runs on the UI thread so it can be called from any thread. The keyboard is hidden before
		// the page slides out.
		runOnUiThread(new Runnable() {

			public final void run() {

				hideKeyboard(viewSwitcher);

				viewSwitcher.setInAnimation(BuyActivity.this, R.anim.no_anim);
				viewSwitcher.setOutAnimation(BuyActivity.this, R.anim.slide_out);

				viewSwitcher.showPrevious();
			}

		});

	}

	@Override
	protected final void onActivityResult(int requestCode,
			int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onBackPressed() {

		// On the print-subscription page, back returns to the product page instead of closing the
		// screen.
		if (viewSwitcher.getDisplayedChild() > 0) hidePrintAbo(null);
		else  super.onBackPressed();
	}

	@Override
	protected final void onPause() {

		super.onPause();

		// The listener is detached while paused and reattached in onResume, so no progress reaches
		// the paused UI; onResume catches the bar up.
		DownloadRequest previewDownload = this.previewDownload;
		if (previewDownload != null) previewDownload.removeListener(this);
	}

	@Override
	protected final void onResume() {

		super.onResume();

		DownloadRequest previewDownload = this.previewDownload;
		if (previewDownload != null) previewDownload.addListener(this);
		// A visible bar means a preview download was running. If it completed while paused,
		// getProgress() returns 1000 and this call opens the viewer.
		if (previewDownload != null && previewProgress.getVisibility() == View.VISIBLE) onDownloadProgress(previewDownload, previewDownload.getProgress());
	}

	@Override
	public final void onProductsLoaded(ArrayList<StoreProduct> products) {

		// A null list leaves every button as it is.
		if (products == null) return;

		final PurchaseTag singleButtonTag = new PurchaseTag();

		// The single product is stored in the tag and tested for null in one step.
		final boolean singleIssueActive = (singleButtonTag.issue = issue.getSingleProduct()) != null;

		if (singleIssueActive) {



			boolean singleFound = false;
			for (Iterator<StoreProduct> iterator = products.iterator(); iterator.hasNext();) {

				StoreProduct e = iterator.next();
				// SKUs match case-insensitively. The matched entry is removed so that the
				// subscription loop below sees only the remaining store products.
				if (e.getSku().equalsIgnoreCase(singleButtonTag.issue.getSku())) {

					singleFound = true;
					singleButtonTag.product = e;
					singleButtonTag.issue.setPrice(singleButtonTag.product.getPrice());
					iterator.remove();
					break;
				}
			}

			if (singleFound) {

				singleIssueButton.setText(getString(R.string.product_singlepurchase) + " " + singleButtonTag.product.getPrice());
				singleIssueButton.setVisibility(View.VISIBLE);
				singleIssueButton.setTag(singleButtonTag);
			} else {
				singleIssueButton.setVisibility(View.GONE);
			}
		} else singleIssueButton.setVisibility(View.GONE);

		if (aboEnabled) {

			int i = 0;
			// i counts the buttons filled, and the loop stops after three. Two products of types 4
			// and 5 both land on aboButtons[1]: the second overwrites the first, yet i still
			// reaches 2.
			for (int j = 0; j < products.size() && i < aboButtons.length; j++) {

				final PurchaseTag tag = new PurchaseTag();
				tag.product = products.get(j);

				// Store products with no publication product, or with a type outside 3 to 7, are
				// skipped without counting.
				final Product p = issue.getPublication().getProduct(tag.product.getSku());
				if (p != null) {

					switch (EnumOrdinals.ordinal(p.getType())) {
						case 3:
							tag.issue = p;
							tag.issue.setPrice(
									tag.product.getPrice());
							aboButtons[0].setTag(tag);
							aboButtons[0].setText(p.getTitle() + ": " + p.getPrice());
							aboButtons[0].setVisibility(View.VISIBLE);
							i++;
							break;
						case 4:
						case 5:
							tag.issue = p;
							tag.issue.setPrice(
									tag.product.getPrice());
							aboButtons[1].setTag(tag);
							aboButtons[1].setText(p.getTitle() + ": " + p.getPrice());
							aboButtons[1].setVisibility(View.VISIBLE);
							i++;
							break;
						case 6:
						case 7:
							tag.issue = p;
							tag.issue.setPrice(
									tag.product.getPrice());
							aboButtons[2].setTag(tag);
							aboButtons[2].setText(p.getTitle() + ": " + p.getPrice());
							aboButtons[2].setVisibility(View.VISIBLE);
							i++;
							break;
					}
				}
			}
		}
	}
}
