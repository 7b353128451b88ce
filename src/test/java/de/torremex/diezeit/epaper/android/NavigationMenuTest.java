/*
 * Robolectric tests for the side navigation menu. open() launches MainActivity with loaded app
 * data and taps the menu button. tap() clicks rows by their title string, and titles() flattens
 * every visible title into a comma-separated string compared against names() built from the same
 * ids. Tests cover opening and closing with analytics, group order and expansion, list sizing,
 * storage choice, what each entry opens, restore, feedback mail, and login and logout.
 */
package de.torremex.diezeit.epaper.android;

import static de.torremex.wissen.epaper.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.p4p.*;

import de.torremex.wissen.epaper.R;

import model.Config;
import model.PrintAboAccounts;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import testutil.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class NavigationMenuTest {
	/**
	 * Short names for menu title string ids, which tap and names take instead of view ids.
	 */
	static final int S = menu_settings_item, PAY = menu_settings_payments, COUP = menu_settings_coupons, MSG = menu_settings_messages, PRIV = menu_settings_privacy,
			TUT = menu_tutorial_button, PUSH = menu_settings_messages_push, HELLO = menu_settings_messages_hello, INAPP = menu_settings_messages_inapp,
			FEED = menu_settings_feedback, LOGIN = menu_login_button;
	TestEnv env;

	@Before
	public void up() throws Exception {
		env = TestEnv.start();
	}

	@After
	public void down() {
		env.stop();
	}

	static ZeitActivity open() throws Exception {
		TestEnv.loadAppData();
		Activity a = TestEnv.launch(MainActivity.class, null);
		a.findViewById(R.id.top_menu_button).performClick();
		return (ZeitActivity) a;
	}

	/**
	 * Each title is found as text in the right drawer, and its parent row is clicked at its
	 * position in the enclosing ExpandableListView. Titles are tapped in order, so a path such as
	 * S, MSG expands settings before looking for messages. titles(a) is called only for its
	 * idling.
	 */
	static void tap(Activity a, int... titles) {
		for (int t : titles) {
			ArrayList<View> rows = new ArrayList<>();
			titles(a);
			a.findViewById(R.id.right_drawer).findViewsWithText(rows, a.getString(t), View.FIND_VIEWS_WITH_TEXT);
			View row = (View) rows.get(0).getParent();
			ExpandableListView l = (ExpandableListView) row.getParent();
			int p = l.getPositionForView(row);
			l.performItemClick(row, p, p);
		}
		TestEnv.idleUntil(() -> true);
	}

	static String titles(Activity a) {
		TestEnv.idleUntil(() -> true);
		return titles(a.findViewById(R.id.right_drawer));
	}

	/**
	 * Depth-first, so titles come out in tree order, and titles that are not shown are skipped.
	 */
	static String titles(View v) {
		String s = v.getId() == R.id.menuTitleTextView && v.isShown() ? ((TextView) v).getText() + "," : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += titles(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static String names(int... ids) {
		String s = "";
		for (int id : ids) s += App.getContext().getString(id) + ",";
		return s;
	}

	/**
	 * Returns the ck9_identifier parameter of the last analytics event, which the tests expect to
	 * be "open" or "close".
	 */
	static Object logged() {
		List<FirebaseAnalytics.Event> log = FirebaseAnalytics.getLoggedEvents();
		return log.get(log.size() - 1).params.get("ck9_identifier");
	}

	@Test
	public void openAndCloseMenu() throws Exception {
		TestEnv.loadAppData();
		ActivityController<SmArchiveActivity> c = Robolectric.buildActivity(SmArchiveActivity.class).setup();
		Activity a = c.get();
		View menu = a.findViewById(R.id.top_menu_button), close = a.findViewById(R.id.top_close_button), content = a.findViewById(R.id.content_frame);
		ViewGroup box = a.findViewById(R.id.menuFragmentContainer);
		// Three ways of closing the coupon page: the close button, back, and pause/resume.
		// Settings is tapped only in the first round, so the later rounds rely on it staying
		// expanded.
		for (int way = 0; way < 3; way++) {
			menu.performClick();
			assertEquals("open", logged());
			if (way == 0) tap(a, S);
			tap(a, COUP);
			// Back leaves the subpage but keeps the menu open with the close button visible.
			a.findViewById(R.id.backBtn).performClick();
			assertTrue(box.getChildCount() == 0 && close.isShown());
			tap(a, COUP);
			// While the page is open, the content frame is shifted left by the container width.
			assertTrue(box.getChildCount() == 1 && close.isShown() && !menu.isShown() && content.getTranslationX() == -box.getWidth());
			if (way == 0) close.performClick(); else if (way == 1) a.onBackPressed(); else c.pause().resume();
			assertTrue(box.getChildCount() == 0 && !close.isShown() && menu.isShown() && content.getTranslationX() == 0 && !a.isFinishing());
			assertEquals("close", logged());
		}
	}

	@Test
	public void orderAndOneOpenGroup() throws Exception {
		Activity a = open();
		// Top-level entries that follow the settings group in every expected list.
		String top = names(menu_pinnwand_item, menu_archive_item, menu_demo_item, menu_impressum_item, menu_faq_item, TUT, LOGIN);
		tap(a, S, MSG);
		assertEquals(names(S, PAY, COUP, MSG, PUSH, HELLO, INAPP, PRIV, FEED) + top, titles(a));
		// Expanding payments collapses messages, so only one subgroup is open at a time.
		tap(a, PAY);
		assertEquals(names(S, PAY, menu_settings_payments_restore, menu_settings_payments_appid, menu_settings_payments_all_abos, COUP, MSG, PRIV, FEED) + top, titles(a));
	}

	@Test
	public void openGroupsLeaveNoBandAndClipNoRow() throws Exception {
		Activity a = open();
		// Taps settings, then payments, then payments again to collapse it, checking the list
		// sizing after each tap.
		for (int g : new int[] {S, PAY, PAY}) {
			tap(a, g);
			fits(a.findViewById(R.id.menuListViewiew));
		}
	}

	/**
	 * For every MenuExpandableListView, every item must be laid out as a child and the last
	 * child's bottom must equal the list height. A list that clipped a row or left a band below it
	 * would fail.
	 */
	static void fits(View v) {
		if (v instanceof MenuExpandableListView) {
			ListView l = (ListView) v;
			assertEquals(l.getCount(), l.getChildCount());
			assertEquals(l.getHeight(), l.getChildAt(l.getChildCount() - 1).getBottom());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) fits(((ViewGroup) v).getChildAt(i));
	}

	/**
	 * Reports two external storages: the first is null and the second is "sd" under the files dir.
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class TwoStorages extends ShadowContextImpl {
		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			return new File[] {null, new File(App.getContext().getFilesDir(), "sd")};
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = TwoStorages.class)
	public void storageChoiceAndEntryVisibility() throws Exception {
		// Renaming helloMessage and inAppMessages removes those config entries. The hello and
		// in-app rows must then be gone (PRIV follows PUSH directly), while an SD card row
		// appears.
		env.put("appdata.json", new String(Files.readAllBytes(new File(env.data, "appdata.json").toPath()), "UTF-8").replace("\"helloMessage\"", "\"x\"").replace("\"inAppMessages\"", "\"y\""));
		Activity a = open();
		tap(a, S, MSG);
		assertTrue(titles(a).contains(names(COUP, menu_settings_sdcard, MSG, PUSH, PRIV)));
		tap(a, menu_settings_sdcard);
		// Choosing item 1 must put the current issue's download folder two levels below files/sd.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals(new File(App.getContext().getFilesDir(), "sd"), App.get().getDownloadFolder(App.get().getDocumentStore().getStoredIssue(App.get().getAppData().getCurrentIssue())).getDir().getParentFile().getParentFile());
	}

	@Test
	public void eachEntryDoesItsJob() throws Exception {
		TestEnv.loadAppData();
		Config c = App.get().getAppData().getConfig();
		// paths[k] is the row sequence to tap, and want[k] is a substring expected in got. got
		// joins the current settings fragment class, the started intent's class and extras, and
		// any new dialog fragment's name, hello string and pending messages.
		int[][] paths = {{S, PAY, menu_settings_payments_appid}, {S, PAY, menu_settings_payments_all_abos}, {S, COUP}, {S, MSG, PUSH},
				{S, PRIV, menu_settings_privacy_switch}, {LOGIN}, {menu_pinnwand_item}, {menu_archive_item}, {menu_demo_item}, {menu_impressum_item},
				{menu_faq_item}, {S, MSG, HELLO}, {S, MSG, INAPP}, {TUT}, {S, PRIV, menu_settings_privacy_info}};
		String web = "WebViewActivityBundle[{EXTRA_URL=", d = " InAppMessageDialogFragment";
		String[] want = {"SettingAppId", "SettingActiveAbos", "SettingRedeemCoupon", "SettingPush", "SettingPrivacySwitch", "SettingPrintAbo", "BookmarksActivity",
				"ArchiveActivityBundle[{EXTRA_SHOW_ALL_ITEMS=false}]", "ArchiveDetailsActivityBundle[{EXTRA_DEMO_MODE=true}]", "InfoActivity", web + c.getValue("faqUrl"),
				d + c.getHelloMessage().getMessage() + null, d + null + c.getInAppMessages(), "Custom" + d.trim() + c.getTutorial() + null, web + c.getValue("privacyUrl")};
		for (int k = 0; k < paths.length; k++) {
			ZeitActivity a = open();
			Fragment old = a.getSupportFragmentManager().findFragmentByTag("");
			tap(a, paths[k]);
			Fragment page = a.currentSettingsFragment, f = a.getSupportFragmentManager().findFragmentByTag("");
			Intent i = shadowOf(a).getNextStartedActivity();
			String got = (page == null ? "" : page.getClass().getName()) + (i == null ? "" : i.getComponent().getClassName() + i.getExtras())
					+ (f == old ? "" : " " + f.getClass().getSimpleName() + f.getArguments().getString("helloMessageString") + f.getArguments().get("pendingMessages"));
			assertTrue(got, got.contains(want[k]));
			// The close button must be visible exactly for the first six paths, which open
			// settings fragments. The last path is not checked.
			assertTrue(k > 13 || a.findViewById(R.id.top_close_button).isShown() == k < 6);
		}
	}

	@Test
	public void restoreShowsProgressThenNothingOwned() throws Exception {
		Activity a = open();
		// Restore must end on the none-found message, and a progress dialog must have been shown
		// and dismissed by then.
		tap(a, S, PAY, menu_settings_payments_restore);
		assertTrue(TestEnv.idleUntil(() -> a.getString(restorePurchasesNone).equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		boolean progress = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) progress |= d instanceof ProgressDialog && !d.isShowing();
		assertTrue(progress);
	}

	@Test
	public void feedbackMailToLanguageAddress() throws Exception {
		Activity a = open();
		tap(a, S, FEED);
		Intent i = shadowOf(a).getNextStartedActivity();
		// The mail intent must use SENDTO with a bare mailto URI, the subject string and a fixed
		// first recipient. Its body must hold the app version line and no literal "null".
		assertEquals(Intent.ACTION_SENDTO + " mailto: " + a.getString(feedbackMailSubject) + " " + "feedback-en@example.org",
				i.getAction() + " " + i.getData() + " " + i.getCharSequenceExtra(Intent.EXTRA_SUBJECT) + " " + i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String text = i.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("App-Version: 1.0\n") && !text.contains("null"));
	}

	@Test
	public void loginTitleTurnsToLogoutWhichLogsOut() throws Exception {
		// With these credentials, login adds an account and the last title becomes logout.
		// Confirming logout clears the accounts and restores the login title.
		env.put("accounts.json", "{\"u\":\"p\"}");
		Activity a = open();
		tap(a, LOGIN);
		((TextView) a.findViewById(R.id.printAboUserEdit)).setText("u");
		((TextView) a.findViewById(R.id.printAboPassEdit)).setText("p");
		a.findViewById(R.id.printAboSendButton).performClick();
		assertTrue(TestEnv.idleUntil(() -> !PrintAboAccounts.getAccounts().isEmpty()));
		assertTrue(titles(a).endsWith(names(TUT, menu_logout_button)));
		tap(a, menu_logout_button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestEnv.idleUntil(() -> PrintAboAccounts.getAccounts().isEmpty()));
		assertTrue(titles(a).endsWith(names(TUT, LOGIN)));
	}
}
