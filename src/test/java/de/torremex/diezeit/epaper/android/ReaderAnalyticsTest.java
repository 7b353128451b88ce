/*
 * Checks opening issues in the PDF reader, the preview-purchase and update flows, and the
 * analytics events and URLs built for them. Before each test, a local server starts on a fresh
 * data copy and the main activity is launched (following any hand-over it makes) before app data
 * is loaded. After that, issue ids 1 and 2 resolve from the served catalogue. Results are read
 * from the activities recorded as started and from the list of logged analytics events, whose last
 * entry is the newest.
 */
package de.torremex.diezeit.epaper.android;

import static de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfViewerActivity;

import access.AccessProvider;
import cache.IssueCache;
import events.EventHandler;
import model.StoredIssue;
import search.SearchResults;
import testutil.TestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderAnalyticsTest {
	private TestEnv env;
	private ZeitActivity home;

	@Before
	public void setUp() throws Exception {
		env = TestEnv.start();
		home = (ZeitActivity) TestEnv.launch(MainActivity.class, null);
		TestEnv.loadAppData();
	}

	@After
	public void tearDown() {
		env.stop();
	}

	private static StoredIssue issue(int id) {
		// The cast expects the served catalogue to yield stored issues for the ids the tests use.
		return (StoredIssue) App.get().getAppData().getIssues().getIssue(id);
	}

	private static ZeitActivity archive() throws Exception {
		return (ZeitActivity) TestEnv.launch(ArchiveActivity.class, null);
	}

	private static FirebaseAnalytics.Event lastEvent() {
		List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getLoggedEvents();
		// Throws on an empty list, so it is only called right after an action that logs.
		return events.get(events.size() - 1);
	}

	@Test
	public void readerOpensWithExtrasAndNextOpenUsesLastPage() throws Exception {
		ZeitActivity archive = archive();
		StoredIssue issue = issue(1);
		// Opening at page 4 must start the reader with the issue id, title, analytics name and
		// date as extras.
		archive.openPdfViewer(issue, 4, false);
		Intent intent = shadowOf(archive).getNextStartedActivity();
		assertEquals(PdfViewerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("extPdfId", 0));
		assertEquals("DIE WOCHE", intent.getStringExtra("title"));
		assertEquals("diewoche", intent.getStringExtra("extAnalyticsIssueName"));
		assertEquals(issue.getDate(), intent.getSerializableExtra("extAnalyticsIssueDate"));
		// The reader is set up from that intent; the test then expects the next plain open of the
		// issue to carry page 4.
		Robolectric.buildActivity(PdfViewerActivity.class, intent).setup();
		archive.openIssue(issue);
		assertEquals(4, shadowOf(archive).getNextStartedActivity().getIntExtra("page", 0));
	}

	@Test
	public void previewBuyAnswerOpensBuyScreen() {
		// Preview mode starts the reader for a result, with request code 111 and the preview flag
		// set.
		home.openPdfViewer(issue(2), 0, true);
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(111, started.requestCode);
		assertTrue(started.intent.getBooleanExtra("preview", false));
		// An OK result whose action is buyAfterPreview must lead to the buy screen for the same
		// document id.
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, new Intent("buyAfterPreview"));
		Intent buy = shadowOf(home).getNextStartedActivity();
		assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals(2, buy.getIntExtra("documentId", 0));
	}

	@Test
	public void updateRefreshesIssueAndOpenKeepsShownIssue() throws Exception {
		ZeitActivity archive = archive();
		final StoredIssue issue = issue(1);
		// Downloaded first, so the update has existing files to replace.
		App.get().startDownload(issue);
		assertTrue(TestEnv.idleUntil(() -> issue.isDownloaded()));
		// A marker file in the download folder; its removal shows that the update cleared the old
		// files.
		File old = new File(App.get().getDownloadFolder(issue).getDir(), "old");
		assertTrue(old.createNewFile());
		// Kept to show that the cache entry is replaced rather than reused after the update.
		Object cached = IssueCache.getInstance().getItem(issue);
		final Object[] sent = new Object[1];
		// Records the event payload. It returns true only for a non-null payload.
		EventHandler handler = (payload, id) -> (sent[0] = payload) != null;
		EventBus.register("evDocUpdated", handler);
		archive.showUpdateDialog(issue);
		// Item 0 must delete the old files, refresh the cache entry and post the issue with the
		// update event; the issue then downloads again until no update is pending.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(old.exists());
		assertNotSame(cached, IssueCache.getInstance().getItem(issue));
		assertSame(issue, sent[0]);
		assertTrue(TestEnv.idleUntil(() -> issue.isDownloaded() && !issue.needsUpdate()));

		// Two dialogs open in turn. The asserted id is 1, not 2, so the choice made on the latest
		// dialog is expected to open issue 1.
		archive.showUpdateDialog(issue);
		archive.showUpdateDialog(issue(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, shadowOf(archive).getNextStartedActivity().getIntExtra("extPdfId", 0));
	}

	@Test
	public void pageCallsAndClicksReachAnalyticsWhileCollectionIsOn() throws Exception {
		// Ids set here must appear in later events' parameters.
		setEverId("e1");
		setCustomerId("c1");
		TestEnv.launch(InfoActivity.class, null);
		Bundle page = lastEvent().params;
		assertEquals("Pagecall", lastEvent().name);
		assertEquals("impressum.site|epaper.example/impressum", page.getString("contentID"));
		// Joined so one assertion covers four parameters: e1, c1, robolectric and 320x470 in
		// order.
		assertEquals("e1c1robolectric320x470", page.getString("everID") + page.getString("customerID") + page.getString("device") + page.getString("screen_size"));

		// Opening the demo logs a click whose element is the demo issue's URL and whose location
		// and identifier name the app start and the demo load.
		home.showDemoPdfView(null);
		Bundle click = lastEvent().params;
		assertEquals("Klick", lastEvent().name);
		assertEquals(getEpaperUrl(App.get().getAppData().getDemoIssue()), click.getString("element"));
		assertEquals("app-start demoausgabe_laden e1 c1", click.getString("ck5_location") + " " + click.getString("ck9_identifier") + " " + click.getString("everID") + " " + click.getString("customerID"));

		// With collection off, the demo open adds no event and the stored switch reads false.
		// Turned back on, one open adds exactly one event.
		int count = FirebaseAnalytics.getLoggedEvents().size();
		setCollectionEnabled(false);
		home.showDemoPdfView(null);
		assertFalse(App.getPreferences().getBoolean("traEnabledPrefKey", true));
		assertEquals(count, FirebaseAnalytics.getLoggedEvents().size());
		setCollectionEnabled(true);
		home.showDemoPdfView(null);
		assertEquals(count + 1, FirebaseAnalytics.getLoggedEvents().size());
	}

	@Test
	public void idsAreStoredAndReadBack() {
		SharedPreferences prefs = home.getSharedPreferences("firebaseAnalyticsUtilsSpName", 0);
		setEverId("e2");
		setCustomerId("c2");
		assertEquals("e2c2", prefs.getString("spParamEverID", "") + prefs.getString("spParamCustomerID", ""));
		// Cleared first, so the values read back can only come from the direct write into the same
		// preferences file.
		setEverId("");
		setCustomerId("");
		prefs.edit().putString("spParamEverID", "e3").putString("spParamCustomerID", "c3").commit();
		assertEquals("e3", getEverId());
		assertEquals("c3", getCustomerId());
	}

	@Test
	public void urlRules() {
		// Shared date path and text-reader prefix for the expected URLs.
		String paper = "epaper.publisher.example/abo/paper/2026-11-26", text = "verlag.premium.paper..textreader.zede|" + paper;
		// The Christ&Welt section maps to cuw in any letter case. Page URLs end in seite plus the
		// page number.
		assertEquals(paper + "/cuw/seite3", getPageUrl("Christ&Welt", 3, "2026-11-26"));
		assertEquals("verlag.premium.paper..reader.zede|" + paper + "/cuw/seite3", getReaderPageUrl(3, "christ&welt", "2026-11-26"));
		// Without a search entry, the text reader URL ends in the section and uebersicht. With an
		// entry, it points at that entry's page.
		assertEquals(text + "/Politik/uebersicht", getTextReaderUrl("Politik", "2026-11-26", null));
		assertEquals(text + "/cuw/seite5", getTextReaderUrl("CHRIST&WELT", "2026-11-26", new SearchResults.Entry(5)));
		// includeSegments is a static switch shared by all tests; the finally block puts false
		// back even if an assertion fails.
		includeSegments = true;
		try {
			// With the switch set, the Politik section no longer appears in either URL.
			assertEquals(paper + "/seite3", getPageUrl("Politik", 3, "2026-11-26"));
			assertEquals(text + "/uebersicht", getTextReaderUrl("Politik", "2026-11-26", null));
		} finally {
			includeSegments = false;
		}
	}

	@Test
	public void buyerGroupFollowsPrintAboCheckAndLogout() throws Exception {
		// The server's account file decides which login passes.
		env.put("accounts.json", "{\"anna\":\"geheim\"}");
		assertEquals(AccessProvider.CheckResult.INVALID, new SubscriptionValidator("anna", "falsch").check());
		SubscriptionValidator validator = new SubscriptionValidator("anna", "geheim");
		assertEquals(AccessProvider.CheckResult.VALID, validator.check());
		// Groups update asynchronously, so the test polls until exactly group 613 is present, then
		// after logout until the list is empty.
		assertTrue(TestEnv.idleUntil(() -> AccessProvider.getGroups().length == 1 && AccessProvider.getGroups()[0] == 613));
		validator.logout();
		assertTrue(TestEnv.idleUntil(() -> AccessProvider.getGroups().length == 0));
	}
}
