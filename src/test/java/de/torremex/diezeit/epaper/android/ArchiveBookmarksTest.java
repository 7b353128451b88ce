/*
 * Robolectric tests for the archive, archive details, bookmark and reader screens, run against
 * TestEnv with the app data loaded. setUp records a purchase of "issue.2", so issue 2 is owned and
 * issues 1 and 3 are not unless a test buys them. The helpers find rows of the visible list, read
 * their texts and take the next started intent and the last analytics click. The loaded data shows
 * issue 3 dated 10.12.2026, issue 2 dated 03.12.2026 and issue 1 dated 26.11.2026.
 */
package de.torremex.diezeit.epaper.android;

import static de.torremex.wissen.epaper.R.id.*;
import static grid.IssueState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestEnv.idleUntil;
import android.app.*;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.view.*;
import android.widget.*;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfViewerActivity;
import access.AccessProvider;
import com.sun.net.httpserver.HttpServer;
import download.DownloadFolder;
import grid.IssueGridItem;
import model.StoredIssue;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import testutil.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class ArchiveBookmarksTest {
	TestEnv env;

	@Before
	public void setUp() throws Exception {
		env = TestEnv.start();
		TestEnv.loadAppData();
		App.get().getAccessManager().recordPurchase("issue.2");
	}

	@After
	public void stop() {
		env.stop();
	}

	@Test
	public void archiveListsAllOrOwnIssuesByDate() throws Exception {
		Activity all = archive(true);
		assertEquals("Alle Ausgaben", text(all, gridTopBarTitle));
		// Month header rows come before the issues of that month, newest first, and they count as
		// rows: row 1 is issue 3, row 2 is issue 2, and row 4 is issue 1.
		assertEquals("[Dezember 2026, 10.12.2026, 03.12.2026, November 2026, 26.11.2026]", rows(all));
		assertTrue(idleUntil(() -> cover(row(all, 1), gridIssueCover)));
		Activity mine = archive(false);
		assertEquals("Meine Ausgaben", text(mine, gridTopBarTitle));
		// Only issue 2, the one purchased in setUp, is listed as owned.
		assertEquals("[Dezember 2026, 03.12.2026]", rows(mine));
		mine.findViewById(gridTopBarBackBtn).performClick();
		assertTrue(mine.isFinishing());
	}

	@Test
	public void archiveHeaderSelectionJumpsAndReloadKeepsScroll() throws Exception {
		ArchiveActivity a = archive(true);
		assertEquals("11/2026", jump(a, 2));
		int top = row(a, 3).getTop();
		// Entry 2 is the November header, which is row 3, so the list must be scrolled so that
		// this header's top is at the top.
		assertTrue(top > 0 && top == a.recyclerView.getScrollY());
		// Delivering the app data again rebuilds the list, and the scroll position must survive
		// that.
		a.onAppDataLoaded(App.get().getAppData());
		idle();
		assertEquals(top, a.recyclerView.getScrollY());
	}

	@Test
	public void itemStateFollowsAccessFilesAndVersion() throws Exception {
		StoredIssue paper = issue(2);
		// Issue 1 is not owned, so it must be bought. Issue 2 is owned but has no file yet, so it
		// must be downloaded.
		assertEquals(TO_BUY, new IssueGridItem(issue(1)).state);
		assertEquals(TO_DOWNLOAD, new IssueGridItem(paper).state);
		file(paper);
		assertEquals(DOWNLOADED, new IssueGridItem(paper).state);
		// Issue 102 is linked to issue 2, as the details test shows. Once the file of 102 also
		// exists, issue 2 counts as fully downloaded.
		file(issue(102));
		assertEquals(FULLY_DOWNLOADED, new IssueGridItem(paper).state);
		// Writes a stored downloaded version of 0 directly. The expected TO_UPDATE shows that this
		// is below issue 2's own version.
		App.getPreferences().edit().putInt("downloadedVersion.2", 0).commit();
		assertEquals(TO_UPDATE, new IssueGridItem(paper).state);
	}

	@Test
	public void archiveClickActsByState() throws Exception {
		file(issue(2));
		PdfReader.getInstance().setLastPage(2, 4);
		ArchiveActivity a = archive(true);
		row(a, 1).performClick();
		// Row 1 (issue 3, not owned) opens the next screen with abos enabled, while row 4 (issue
		// 1) opens it with abos disabled.
		assertTrue(next(a).getBooleanExtra("abosEnabled", false));
		row(a, 4).performClick();
		assertFalse(next(a).getBooleanExtra("abosEnabled", true));
		row(a, 2).performClick();
		// The downloaded issue 2 opens at the last page saved for it earlier, which is 4.
		assertEquals(4, next(a).getIntExtra("page", 0));
		assertEquals("open", lastClick());
		row(a, 2).findViewById(gridIssueDetailsBtn).performClick();
		assertEquals(2, next(a).getIntExtra("EXTRA_DOCUMENT_ID", 0));
		App.getPreferences().edit().putInt("downloadedVersion.2", 0).commit();
		// setupGrid rebuilds the rows so that they pick up the changed stored version.
		a.setupGrid();
		assertEquals("Aktualisieren", action(a, 2));
		row(a, 2).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("update", lastClick());
	}

	@Test
	public void archiveDownloadShowsProgress() throws Exception {
		Semaphore gate = new Semaphore(0);
		// A local server on a free port announces 2000 bytes, sends 1000 of them, then blocks on
		// the semaphore. This holds the download at exactly half.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", x -> {
			x.sendResponseHeaders(200, 2000);
			OutputStream out = x.getResponseBody();
			out.write(new byte[1000]);
			out.flush();
			gate.acquireUninterruptibly();
			out.write(new byte[1000]);
			x.close();
		});
		slow.setExecutor(Executors.newCachedThreadPool());
		slow.start();
		Activity a = archive(false);
		// The server URL is changed after the archive opens but before the click, so only the
		// download goes to the slow server.
		App.getPreferences().edit().putString("serverUrl", "http://127.0.0.1:" + slow.getAddress().getPort() + "/").commit();
		row(a, 1).performClick();
		assertEquals("download_all", lastClick());
		ProgressBar bar = row(a, 1).findViewById(gridIssueProgress);
		// 1000 of 2000 bytes must show as 500 on the progress bar.
		assertTrue(idleUntil(() -> bar.isShown() && bar.getProgress() == 500));
		// Releasing permits lets the waiting server threads write the remaining bytes, so the
		// download can finish.
		gate.release(9);
		assertTrue(idleUntil(() -> action(a, 1).equals("Lesen")));
		slow.stop(0);
	}

	@Test
	public void archiveDeleteConfirmsThenClearsIssue() throws Exception {
		file(issue(2));
		ArchiveActivity a = archive(false);
		row(a, 1).findViewById(gridIssueDeleteBtn).performClick();
		assertEquals("delete", lastClick());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(() -> action(a, 1).equals("Laden")));
		// The delete progress dialog must have been shown, and by now it must be closed again
		// while the file is gone.
		assertTrue(ShadowDialog.getShownDialogs().contains(a.deleteProgressDialog));
		assertFalse(a.deleteProgressDialog.isShowing() || issue(2).isDownloaded());
	}

	@Test
	@Config(qualifiers = "w600dp-h960dp")
	public void largeArchiveLogsAction() throws Exception {
		file(issue(2));
		row(archive(false), 1).performClick();
		assertEquals("open", lastClick());
	}

	@Test
	public void detailsShowLinkedEditionsAndDemo() throws Exception {
		Activity d = launch(ArchiveDetailsActivity.class, "EXTRA_DOCUMENT_ID", 2);
		// Issue 2's details list two editions, and the second one downloads and opens issue 102.
		assertEquals(2, grid(d).getChildCount());
		assertEquals(102, downloadAndOpen(d, 1));
		Activity demo = launch(ArchiveDetailsActivity.class, "EXTRA_DEMO_MODE", true);
		assertEquals("Demo-Ausgabe", text(demo, gridTopBarTitle));
		// Demo mode needs no document id and opens the demo document 900.
		assertEquals(900, downloadAndOpen(demo, 0));
	}

	@Test
	public void bookmarksGroupedByIssueWithPageAndCover() throws Exception {
		// No bookmarks file has been written yet, so the list is empty. The extra has an empty
		// name because launch always adds one.
		Activity empty = launch(BookmarksActivity.class, "", 0);
		assertTrue(empty.findViewById(bookmarkEmptyText).isShown());
		Activity b = bookmarks();
		assertFalse(b.findViewById(bookmarkEmptyText).isShown());
		// Bookmarks are grouped under the issue date, newest issue first, and the pages are shown
		// one higher than stored: stored page 2 shows as "Seite 3". The bookmark for the unknown
		// issue 77 does not appear.
		assertEquals("[10.12.2026, Seite 3, 26.11.2026, Seite 1, Seite 6]", rows(b));
		assertTrue(idleUntil(() -> cover(row(b, 1), gridBookmarkCover)));
		b.findViewById(gridTopBarBackBtn).performClick();
		assertTrue(b.isFinishing());
	}

	@Test
	public void bookmarkSelectionJumpsAndClickOpensPage() throws Exception {
		App.get().getAccessManager().recordPurchase("issue.3");
		file(issue(3));
		BookmarksActivity b = bookmarks();
		assertEquals("26.11.2026", jump(b, 2));
		// Entry 2 is the header for 26.11.2026, which is row 2.
		assertEquals(row(b, 2).getTop(), b.recyclerView.getScrollY());
		row(b, 1).performClick();
		Bundle reader = next(b).getExtras();
		// Row 1 is issue 3's bookmark on page 2, and issue 3 is owned and downloaded here, so it
		// opens the reader at that page.
		assertEquals("3 2", reader.get("extPdfId") + " " + reader.get("page"));
	}

	@Test
	public void readerSetsBookmarkWhichOpensTheReaderOnlyWithAccess() throws Exception {
		env.put("accounts.json", "{\"anna\":\"geheim\"}");
		SubscriptionValidator abo = new SubscriptionValidator("anna", "geheim");
		// The validator is checked against the accounts.json just served. Issue 3 is never bought
		// in this test, so access to it comes only from this subscription.
		assertEquals(AccessProvider.CheckResult.VALID, abo.check());
		App.get().getAccessManager().addProvider(abo);
		file(issue(3));
		Activity reader = launch(PdfViewerActivity.class, "extPdfId", 3);
		// Turns to the next page and sets a bookmark there, so the bookmark lands on stored page
		// 1, which the list shows as "Seite 2".
		for (String button : new String[] {"Nächste Seite", "Lesezeichen setzen"}) {
			ArrayList<View> found = new ArrayList<>();
			reader.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
			found.get(0).performClick();
		}
		BookmarksActivity b = (BookmarksActivity) launch(BookmarksActivity.class, "", 0);
		assertEquals("[10.12.2026, Seite 2]", rows(b));
		assertTrue(idleUntil(() -> cover(row(b, 1), gridBookmarkCover)));
		row(b, 1).performClick();
		Bundle open = next(b).getExtras();
		assertEquals("3 1", open.get("extPdfId") + " " + open.get("page"));
		abo.logout();
		// Once logged out, the same bookmark leads to the issue's details instead of the reader.
		row(b, 1).performClick();
		assertEquals(ArchiveDetailsActivity.class.getName(), next(b).getComponent().getClassName());
	}

	@Test
	public void bookmarkDeleteKeepsOthersAndScroll() throws Exception {
		BookmarksActivity b = bookmarks();
		// Scrolls first so that the test can check the position is kept after the delete.
		b.recyclerView.scrollTo(0, 30);
		// Row 3 is issue 1's bookmark on stored page 0, shown as "Seite 1". The other bookmarks
		// must remain.
		row(b, 3).findViewById(gridBookmarkDeleteBtn).performClick();
		assertTrue(b.progressDialog.isShowing());
		assertTrue(idleUntil(() -> rows(b).equals("[10.12.2026, Seite 3, 26.11.2026, Seite 6]")));
		assertEquals(30, b.recyclerView.getScrollY());
	}

	static Activity launch(Class<? extends Activity> type, String extra, Serializable value) throws Exception {
		Activity a = TestEnv.launch(type, new Intent(App.getContext(), type).putExtra(extra, value));
		// Runs the tasks queued on the main looper, so the screen is filled before the test reads
		// it.
		idle();
		return a;
	}

	static ArchiveActivity archive(boolean all) throws Exception {
		return (ArchiveActivity) launch(ArchiveActivity.class, "EXTRA_SHOW_ALL_ITEMS", all);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static BookmarksActivity bookmarks() throws Exception {
		// Rewrites the bookmarks file before each launch. It holds two bookmarks for issue 1, one
		// for issue 3 and one for issue 77, which the app data does not contain.
		Files.write(new File(App.getContext().getFilesDir(), "bookmarks.json").toPath(), ("[{\"issueId\":1,\"page\":5},{\"issueId\":3,\"page\":2},"
				+ "{\"issueId\":1,\"page\":0},{\"issueId\":77,\"page\":1}]").getBytes());
		return (BookmarksActivity) launch(BookmarksActivity.class, "", 0);
	}

	static String jump(Activity a, int entry) {
		Spinner spinner = a.findViewById(gridSelectionSpinner);
		// Each screen's spinner is expected to hold three entries.
		assertEquals(3, spinner.getCount());
		spinner.setSelection(entry);
		idle();
		return (String) spinner.getItemAtPosition(entry);
	}

	static int downloadAndOpen(Activity a, int index) {
		row(a, index).performClick();
		// The first click starts the download, and the action text changes to "Lesen" once it is
		// done. The second click then opens the reader.
		assertTrue(idleUntil(() -> action(a, index).equals("Lesen")));
		row(a, index).performClick();
		return next(a).getIntExtra("extPdfId", 0);
	}

	static StoredIssue issue(int id) {
		return (StoredIssue) App.get().getAppData().getIssues().getIssue(id);
	}

	static void file(StoredIssue issue) throws Exception {
		// An empty file at the issue's download location counts as downloaded, because only the
		// file's existence is checked.
		File file = new DownloadFolder(issue).getFile(false);
		file.getParentFile().mkdirs();
		file.createNewFile();
	}

	static ViewGroup grid(Activity a) {
		return a.findViewById(a instanceof BookmarksActivity ? bookmarkRecyclerView
				: a instanceof ArchiveActivity ? archiveRecyclerView : archiveDetailsList);
	}

	static View row(Activity a, int index) {
		return grid(a).getChildAt(index);
	}

	static String action(Activity a, int index) {
		return text(row(a, index), gridIssueAction);
	}

	static String rows(Activity a) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < grid(a).getChildCount(); i++) {
			View row = row(a, i);
			// Header rows are plain TextViews. Only the part of their text before the first double
			// space is kept.
			rows.add(row instanceof TextView ? text(row, gridHeaderText).split("  ")[0]
					: text(row, a instanceof BookmarksActivity ? gridBookmarkPage : gridIssueDate));
		}
		return rows.toString();
	}

	static String text(Object p, int id) {
		return ((TextView) (p instanceof View ? ((View) p).findViewById(id) : ((Activity) p).findViewById(id))).getText().toString();
	}

	static boolean cover(View row, int id) {
		// True once the cover image holds a bitmap. The cast assumes the view already has a
		// BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap() != null;
	}

	static Intent next(Activity a) {
		// Each call takes the next started intent off the queue, so repeated calls see successive
		// starts, and null once none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	static String lastClick() {
		List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getLoggedEvents();
		// The identifier of the most recently logged analytics event names the action of the last
		// click.
		return events.get(events.size() - 1).params.getString("ck9_identifier");
	}
}
