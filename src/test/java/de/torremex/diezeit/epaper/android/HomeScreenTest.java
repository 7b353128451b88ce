/*
 * Robolectric tests for the home screen of MainActivity. Each test starts a TestEnv backed by an
 * appdata.json fixture and may first rewrite that fixture with a regex. It then launches the
 * activity, loads app data, clicks home buttons or cover layouts, and checks the started intent,
 * button labels, dialogs or analytics. Six scenarios also have a Large variant that reruns the
 * same body under the w600dp-h960dp qualifiers, so both layout sets are exercised. Work that
 * finishes asynchronously is awaited with TestEnv.idleUntil rather than asserted at once.
 */
package de.torremex.diezeit.epaper.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfViewerActivity;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;
import de.torremex.diezeit.epaper.android.view.CustomInAppMessageDialogFragment;
import de.torremex.wissen.epaper.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import model.StoredIssue;
import testutil.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	private static final String L = "w600dp-h960dp";
	/**
	 * View ids of the home buttons (details/read, buy, preview, demo). Helpers take ids rather
	 * than views because each call looks the view up afresh on the current activity.
	 */
	private static final int D = R.id.homeShowDetailsBtn, B = R.id.homeBuyBtn, P = R.id.homePreviewBtn, E = R.id.homeShowDemoBtn;
	/**
	 * M and G are the main and magazine issue layouts. C is the cover image id, which exists
	 * inside both, so it is looked up through cover(layout, id).
	 */
	private static final int M = R.id.homeMainIssueLayout, G = R.id.homeMagazineIssueLayout, C = R.id.coverImageView;
	private TestEnv env;
	/**
	 * Set by home(), or directly in noAppDataUntilRetry. Every view helper reads from it, so the
	 * activity must be launched first.
	 */
	private MainActivity a;

	@Before
	public void start() throws Exception {
		env = TestEnv.start();
	}

	@After
	public void stop() {
		env.stop();
	}

	/**
	 * Reads appdata.json from env.data, applies replaceAll with the given regex and replacement
	 * (so $1 back-references work) and stores the result through env.put. Tests call it before
	 * home() or before a.refresh() so the edited data is what gets loaded.
	 */
	private void data(String regex, String text) throws Exception {
		File f = new File(env.data, "appdata.json");
		env.put(f.getName(), new String(Files.readAllBytes(f.toPath()), "UTF-8").replaceAll(regex, text));
	}

	/**
	 * Launches MainActivity with no intent, then loads app data into it, and keeps the activity in
	 * a for the helpers.
	 */
	private void home() throws Exception {
		a = (MainActivity) TestEnv.launch(MainActivity.class, null);
		TestEnv.loadAppData();
	}

	/**
	 * Looks up an issue by id in the currently loaded app data and casts it to StoredIssue. Ids 3
	 * and 103 are the ones shown in the main and magazine layouts.
	 */
	private static StoredIssue issue(int id) {
		return (StoredIssue) App.get().getAppData().getIssues().getIssue(id);
	}

	private View v(int id) {
		return a.findViewById(id);
	}

	/**
	 * Restricts the lookup to one layout, because both issue layouts contain views with the same
	 * ids.
	 */
	private View cover(int layout, int id) {
		return v(layout).findViewById(id);
	}

	private String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Handles an ImageView button, compared by the drawable resource it was created from, and a
	 * text button, compared with the string resource. This lets one check cover both layout
	 * variants.
	 */
	private boolean shows(int id, int str, int img) {
		View b = v(id);
		return b instanceof ImageView ? shadowOf(((ImageView) b).getDrawable()).getCreatedFromResId() == img : text(b).equals(a.getString(str));
	}

	/**
	 * Waits until an intent has been queued, consumes it with getNextStartedActivity so the next
	 * call sees the following intent, and asserts its target class and one extra. For example,
	 * opened(PdfViewerActivity.class, "page", 4) passes only if the reader was asked for page 4.
	 */
	private Intent opened(Class<?> type, String key, Object value) {
		TestEnv.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		assertEquals(value, i.getExtras().get(key));
		return i;
	}

	/**
	 * performClick returns false when the view has no click listener, so this also asserts that
	 * the view is clickable.
	 */
	private void click(int id) {
		assertTrue(v(id).performClick());
	}

	@Test
	@Config(qualifiers = L)
	public void currentIssueLarge() throws Exception {
		currentIssueSmall();
	}

	@Test
	public void currentIssueSmall() throws Exception {
		// Both cover images load asynchronously; the test waits until each layout has a drawable.
		home();
		assertTrue(TestEnv.idleUntil(() -> ((ImageView) cover(M, C)).getDrawable() != null
				&& ((ImageView) cover(G, C)).getDrawable() != null));
		assertEquals(issue(3).getHeader(), text(v(R.id.homeHeaderText)));
		assertEquals(issue(103).getDescription(), cover(G, C).getContentDescription());
		assertTrue(v(R.id.homeSubtitleText).isShown());
		// Pattern.quote makes issue 3's subtitle match literally even if it holds regex
		// characters. Removing it and refreshing must reload the data and hide the subtitle view.
		data(Pattern.quote(issue(3).getSubtitle()), "");
		a.refresh();
		assertTrue(TestEnv.idleUntil(() -> !v(R.id.homeSubtitleText).isShown()));
	}

	@Test
	@Config(qualifiers = L)
	public void readLarge() throws Exception {
		readSmall();
	}

	@Test
	public void readSmall() throws Exception {
		// Renames every "subGroups" key in the fixture to "none" before launch.
		data("\"subGroups\"", "\"none\"");
		// Owns issue 3 and stores 4 as its last page, so reading is expected to resume at page 4.
		App.get().getAccessManager().recordPurchase("issue.3");
		PdfReader.getInstance().setLastPage(3, 4);
		home();
		// Before download the details button shows its download state, and clicking it starts the
		// download.
		assertTrue(shows(D, R.string.homeReadLadenBtnLabel, R.drawable.btn_to_download_sm));
		click(D);
		assertTrue(TestEnv.idleUntil(() -> issue(3).isDownloaded()));
		// After download the progress text reads 100 % and the overlay is hidden.
		assertEquals("100 %", text(cover(M, R.id.coverProgressText)));
		assertFalse(cover(M, R.id.coverProgressOverlay).isShown());
		// After the event the same button must switch to its read state and open the reader at the
		// stored page.
		EventBus.dispatch(null, "p$d");
		assertTrue(shows(D, R.string.homeReadBtnLabel, R.drawable.btn_read_sm));
		click(D);
		opened(PdfViewerActivity.class, "page", 4);
		// Zeroing downloadedVersion.3 makes issue 3 need an update. The next click shows a choice
		// in which item 1 still opens the stored copy at page 4. Tapping the main layout shows the
		// update dialog, and its item 0 downloads again until needsUpdate is false.
		App.getPreferences().edit().putInt("downloadedVersion.3", 0).commit();
		click(D);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		opened(PdfViewerActivity.class, "page", 4);
		click(M);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(update.isShowing());
		shadowOf(update).clickOnItem(0);
		assertTrue(TestEnv.idleUntil(() -> issue(3).isDownloaded() && !issue(3).needsUpdate()));
	}

	@Test
	@Config(qualifiers = L)
	public void buyLarge() throws Exception {
		buySmall();
	}

	@Test
	public void buySmall() throws Exception {
		home();
		// Nothing is owned, so the test waits for the formatted price and an enabled buy button,
		// and the details button stays hidden.
		assertTrue(TestEnv.idleUntil(() -> text(v(B)).equals("5,90 €") && v(B).isEnabled()));
		assertFalse(v(D).isShown());
		click(B);
		// The buy button, the main cover and the magazine cover all open BuyActivity, with
		// documentId 3, 3 and 103 respectively.
		opened(BuyActivity.class, "documentId", 3);
		click(M);
		opened(BuyActivity.class, "documentId", 3);
		click(G);
		opened(BuyActivity.class, "documentId", 103);
	}

	@Test
	public void unknownPrice() throws Exception {
		// With issue.3 renamed no price is found, so idleUntil is expected to time out and return
		// false. The buy button stays disabled with its plain label.
		data("issue\\.3", "issue.none");
		home();
		assertFalse(TestEnv.idleUntil(() -> v(B).isEnabled()));
		assertEquals(a.getString(R.string.buyButton), text(v(B)));
	}

	@Test
	@Config(qualifiers = L)
	public void previewLarge() throws Exception {
		previewSmall();
	}

	@Test
	public void previewSmall() throws Exception {
		home();
		// While the preview loads, the progress bar replaces the preview button. The first reader
		// launch carries page 0, and a later click must carry preview=true.
		click(P);
		assertTrue(v(R.id.homePreviewProgressBar).isShown());
		assertFalse(v(P).isShown());
		opened(PdfViewerActivity.class, "page", 0);
		assertTrue(v(P).isShown());
		click(P);
		Intent reader = opened(PdfViewerActivity.class, "preview", true);
		// A RESULT_OK from the reader with the buyAfterPreview action must lead to BuyActivity for
		// issue 3 with useBigCenterLayout set.
		shadowOf(a).receiveResult(reader, Activity.RESULT_OK, new Intent("buyAfterPreview"));
		assertTrue(opened(BuyActivity.class, "documentId", 3).getBooleanExtra("useBigCenterLayout", false));
	}

	@Test
	public void previewFailed() throws Exception {
		// Deleting issue 3's preview PDF makes the preview fail. The button must come back, the
		// progress bar must hide, and no activity may start.
		assertTrue(new File(env.data, "pdf/3-preview.pdf").delete());
		home();
		click(P);
		assertTrue(TestEnv.idleUntil(() -> v(P).isShown()));
		assertFalse(v(R.id.homePreviewProgressBar).isShown());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = L)
	public void buttonsLarge() throws Exception {
		buttonsSmall();
	}

	@Test
	public void buttonsSmall() throws Exception {
		// Unlike buySmall, owning issue 3 makes the magazine cover open archive details for 103.
		App.get().getAccessManager().recordPurchase("issue.3");
		home();
		click(G);
		opened(ArchiveDetailsActivity.class, "EXTRA_DOCUMENT_ID", 103);
		ArrayList<View> f = new ArrayList<>();
		// The archive button is found by its label text, not by id.
		a.getWindow().getDecorView().findViewsWithText(f, a.getString(R.string.homeArchiveBtnLabel), View.FIND_VIEWS_WITH_TEXT);
		f.get(0).performClick();
		opened(ArchiveActivity.class, "EXTRA_SHOW_ALL_ITEMS", true);
		// The demo button shows its download state until the demo issue is downloaded and
		// readable, then switches to its read state after the event.
		assertTrue(shows(E, R.string.homeDemoIssueLadenLabel, R.drawable.btn_demo_laden_sm));
		click(E);
		opened(ArchiveDetailsActivity.class, "EXTRA_DEMO_MODE", true);
		App.get().startDownload(App.get().getAppData().getDemoIssue());
		assertTrue(TestEnv.idleUntil(() -> ZeitApplication.getInstance().isDemoReadable()));
		EventBus.dispatch(null, "p$d");
		assertTrue(shows(E, R.string.homeDemoIssueLesenLabel, R.drawable.btn_demo_lesen_sm));
	}

	@Test
	@Config(qualifiers = L)
	public void accessLarge() throws Exception {
		accessSmall();
	}

	@Test
	public void accessSmall() throws Exception {
		// Recording a purchase and dispatching the event must swap buy and preview for the details
		// button without a relaunch. Details then opens archive details for issue 3, which ends up
		// downloaded.
		home();
		assertTrue(v(B).isShown());
		assertFalse(v(D).isShown());
		App.get().getAccessManager().recordPurchase("issue.3");
		EventBus.dispatch(null, "p$d");
		assertFalse(v(B).isShown());
		assertFalse(v(P).isShown());
		assertTrue(v(D).isShown());
		click(D);
		opened(ArchiveDetailsActivity.class, "EXTRA_DOCUMENT_ID", 3);
		assertTrue(TestEnv.idleUntil(() -> issue(3).isDownloaded()));
	}

	@Test
	public void appDataLoaded() throws Exception {
		// Sets every ratePopupTimer and numbered ratePopupNTimer value to "0" ($1 keeps the key),
		// and the rate dialog is then expected at launch. The pendingDownloads entry is expected
		// to make issue 1 download.
		data("\"(ratePopup\\d?Timer)\"\\s*:\\s*\"\\d+\"", "\"$1\":\"0\"");
		App.getPreferences().edit().putStringSet("pendingDownloads", Collections.singleton("1:f")).commit();
		// The event count before launch is the index of the first event logged by this launch,
		// which must carry issue 3's ePaper URL.
		int pageCalls = FirebaseAnalytics.getLoggedEvents().size();
		home();
		// The hello message fragment is registered under the empty tag, and after it is shown the
		// message is no longer unread.
		Object hello = a.getSupportFragmentManager().findFragmentByTag("");
		assertTrue(hello instanceof CustomInAppMessageDialogFragment);
		assertFalse(App.get().getAppData().getConfig().getHelloMessage().isUnread());
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.ratePopupTitle), shadowOf(rate).getTitle());
		assertFalse(ShadowLog.getLogsForTag("FirebaseMessaging").isEmpty());
		FirebaseAnalytics.Event last = FirebaseAnalytics.getLoggedEvents().get(pageCalls);
		assertEquals(AnalyticsTracker.getEpaperUrl(issue(3)), last.params.getString("contentID"));
		assertTrue(TestEnv.idleUntil(() -> issue(1).isDownloaded()));

		// Declining the rate dialog and refreshing must load a new AppData object without showing
		// the rate dialog again. The same hello fragment instance must remain rather than a new
		// one being added.
		rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Object first = App.get().getAppData();
		a.refresh();
		assertTrue(TestEnv.idleUntil(() -> App.get().getAppData() != first));
		assertNotEquals(a.getString(R.string.ratePopupTitle), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertSame(hello, a.getSupportFragmentManager().findFragmentByTag(""));
	}

	@Test
	public void noAppDataUntilRetry() throws Exception {
		// With the environment stopped, app data cannot load. The activity must end on a
		// non-cancelable retry error, with no progress dialog still showing.
		env.stop();
		a = (MainActivity) TestEnv.launch(MainActivity.class, null);
		assertTrue(TestEnv.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.networkErrorTryAgain), shadowOf(error).getMessage().toString());
		assertTrue(error.isShowing() && !shadowOf(error).isCancelable());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		}

		// After the restart, retry loads the data. The first dialog shown after the retry must be
		// a non-cancelable progress dialog, and both it and the error must be gone once the header
		// is filled.
		env = TestEnv.start();
		int shown = ShadowDialog.getShownDialogs().size();
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestEnv.idleUntil(() -> text(v(R.id.homeHeaderText)).length() > 0));
		assertEquals(issue(3).getHeader(), text(v(R.id.homeHeaderText)));
		Dialog loading = ShadowDialog.getShownDialogs().get(shown);
		assertTrue(loading instanceof ProgressDialog && !shadowOf(loading).isCancelable());
		assertFalse(loading.isShowing() || error.isShowing());
	}
}
