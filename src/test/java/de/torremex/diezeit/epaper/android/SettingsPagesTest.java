/*
 * Drives the main activity's settings pages through their views: print subscription login and
 * logout, coupon redemption, app id registration, the active subscription list, and the privacy
 * and push switches. Before each test, a local server starts on a fresh data copy, app data is
 * loaded and the main activity launched. Files written with env.put decide what the server
 * accepts, and env.stop mid-test makes later requests fail. Outcomes are read from the message of
 * the newest alert dialog, polled through the main looper, and from access checks on issues by id.
 */
package de.torremex.diezeit.epaper.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdentity;
import com.urbanairship.UAirship;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;
import de.torremex.wissen.epaper.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import access.AccessManager;
import access.AccessProvider;
import access.AccessProvider.CheckResult;
import push.PushManager;
import testutil.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
	private TestEnv env;
	private ZeitActivity act;
	private int events;
	/**
	 * Counts each received event. The comparison is false for any count reached here, so the
	 * handler always returns false.
	 */
	private final events.EventHandler counter = (o, id) -> ++events < 0;

	@Before
	public void setUp() throws Exception {
		env = TestEnv.start();
		TestEnv.loadAppData();
		act = (ZeitActivity) TestEnv.launch(MainActivity.class, null);
	}

	@After
	public void tearDown() {
		env.stop();
	}

	private void open(SettingsFragments$SettingBaseFragment f) {
		act.showSettingsFragment(f, "t");
	}

	private String s(int res) {
		return act.getString(res);
	}

	/**
	 * Generic, so callers get the type they assign to without a cast. A wrong type fails with a
	 * class cast at the caller.
	 */
	private <T extends View> T v(int id) {
		return act.findViewById(id);
	}

	private void send(int e, String t, int b) {
		((EditText) v(e)).setText(t);
		v(b).performClick();
	}

	/**
	 * Polls until the newest dialog shows the string. Joining with an empty string turns a null
	 * message into the text null instead of throwing.
	 */
	private void shows(int res) {
		assertTrue(s(res), TestEnv.idleUntil(() -> getLatestAlertDialog() != null
				&& s(res).equals("" + shadowOf(getLatestAlertDialog()).getMessage())));
	}

	private void ok() {
		getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// The always-true condition idles the main looper once for 50 ms, so the click's work
		// runs.
		TestEnv.idleUntil(() -> true);
	}

	private boolean access(int id) {
		return App.get().getAccessManager().hasAccess(App.get().getAppData().getIssues().getIssue(id));
	}

	/**
	 * Clicks the last group of the top menu and returns its title, which tells whether login or
	 * logout is offered.
	 */
	private String tapLogin() {
		v(R.id.top_menu_button).performClick();
		ExpandableListView lv = v(R.id.menuListViewiew);
		int pos = lv.getExpandableListAdapter().getGroupCount() - 1;
		View row = lv.getExpandableListAdapter().getGroupView(pos, false, null, lv);
		// The group position is converted to a flat position, because performItemClick indexes
		// flattened rows.
		lv.performItemClick(row, lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(pos)), 0);
		return ((TextView) row.findViewById(R.id.menuTitleTextView)).getText().toString();
	}

	@Test
	public void printAboLoginAndLogout() throws Exception {
		env.put("accounts.json", "{\"anna\":\"geheim\"}");
		EventBus.register("p$d", counter);
		assertEquals(s(R.string.menu_login_button), tapLogin());
		send(R.id.printAboUserEdit, "anna", R.id.printAboSendButton);
		// With the password still empty, sending gives the too-short message.
		shows(R.string.printAboLoginOrPasswordTooShort);
		EditText pass = v(R.id.printAboPassEdit);
		// The show/hide button switches the password field's input type from one value to another
		// and back.
		v(R.id.printAboPassShowHideBtn).performClick();
		assertEquals(0x90, pass.getInputType());
		v(R.id.printAboPassShowHideBtn).performClick();
		assertEquals(0x81, pass.getInputType());
		send(R.id.printAboPassEdit, "falsch", R.id.printAboSendButton);
		shows(R.string.printAboFailed);
		send(R.id.printAboPassEdit, "geheim", R.id.printAboSendButton);
		shows(R.string.printAboSuccess);
		// After the success dialog closes, issue 3 is accessible, the counter has seen one event
		// and one provider is stored.
		ok();
		assertTrue(access(3));
		assertEquals(1, events);
		assertTrue(TestEnv.idleUntil(() -> AccessProvider.getGroups().length == 1));
		assertEquals(1, new AccessManager().getProviders().size());
		// Set before logout to show that logout clears the customer id.
		AnalyticsTracker.setCustomerId("K1");
		// Once logged in, the same menu entry offers logout and asks for confirmation.
		assertEquals(s(R.string.menu_logout_button), tapLogin());
		shows(R.string.printAboLogoutConfirmText);
		ok();
		assertFalse(access(3));
		assertEquals(0, new AccessManager().getProviders().size());
		assertEquals("", AnalyticsTracker.getCustomerId());
		assertEquals(2, events);
		assertTrue(TestEnv.idleUntil(() -> AccessProvider.getGroups().length == 0));
	}

	@Test
	public void validatorMapsHttpCodes() throws Exception {
		env.put("accounts.json", "{\"anna\":\"geheim\"}");
		// A wrong password and an unknown user both give INVALID. With the server stopped, the
		// check reports FAILED_TO_CHECK.
		assertEquals(CheckResult.INVALID, new SubscriptionValidator("anna", "x").check());
		assertEquals(CheckResult.INVALID, new SubscriptionValidator("bob", "x").check());
		env.stop();
		assertEquals(CheckResult.FAILED_TO_CHECK, new SubscriptionValidator("anna", "geheim").check());
	}

	private void redeem(String code) {
		EditText edit = v(R.id.couponRedeemAboCodeEdit);
		edit.setText(code);
		ViewGroup page = (ViewGroup) edit.getParent();
		// The redeem button is taken as the view right after the code field in its parent, so the
		// layout must keep that order.
		page.getChildAt(page.indexOfChild(edit) + 1).performClick();
	}

	@Test
	public void couponGrantsWhatItNames() throws Exception {
		env.put("coupons.json", "{\"WELCOME26\":[\"issue.3\"]}");
		open(new SettingsFragments$SettingRedeemCoupon());
		// A seven-character code is rejected for length, while an eight-character one reaches the
		// server and fails there.
		redeem("UNKNOWN");
		shows(R.string.couponCodeToShort);
		redeem("UNKNOWN1");
		shows(R.string.couponCodeFailed);
		redeem("WELCOME26");
		shows(R.string.couponCodeSuccess);
		// The coupon file names only issue.3, so access is granted to issue 3 and not to issue 2.
		assertTrue(access(3));
		assertFalse(access(2));
		ok();
		open(new SettingsFragments$SettingRedeemCoupon());
		// Stopped after the page is open, so redeeming gives the network error.
		env.stop();
		redeem("WELCOME26");
		shows(R.string.networkErrorTryAgain);
	}

	@Test
	public void appIdMailRegisterUnregister() throws Exception {
		env.put("appids.json", "[\"FAMILY1234\"]");
		String own = AppIdentity.getInstance().getAppId();
		open(new SettingsFragments$SettingAppId());
		TextView shown = v(R.id.settAppIdCurrAppIdTextView);
		assertEquals(own, "" + shown.getText());
		v(R.id.settAppIdSendByMailButton).performClick();
		// The mail intent's text must contain the device's own id.
		assertTrue(shadowOf(act).getNextStartedActivity().getStringExtra("android.intent.extra.TEXT").contains(own));
		// With activity checking on, the mail intent finds no handler and the no-email-app message
		// appears.
		shadowOf(act.getApplication()).checkActivities(true);
		v(R.id.settAppIdSendByMailButton).performClick();
		shows(R.string.noEmailAppFound);
		// FAMILY123 has nine characters and is rejected for length; STRANGER12 has ten and is
		// rejected by the server.
		send(R.id.settAppIdEdit, "FAMILY123", R.id.settAppIdRegisterButton);
		shows(R.string.settAppIdEnterIdTooShort);
		send(R.id.settAppIdEdit, "STRANGER12", R.id.settAppIdRegisterButton);
		shows(R.string.settAppIdDeviceRegisterFailed);
		// Registers twice, undoing once with each unregister button. Each time the shown id
		// becomes FAMILY1234 and the field empties; after confirming, it returns to the device's
		// own id.
		for (int b : new int[] {R.id.settAppIdUnregisterButton, R.id.settAppIdUnregisterAllButton}) {
			send(R.id.settAppIdEdit, "FAMILY1234", R.id.settAppIdRegisterButton);
			shows(R.string.settAppIdDeviceRegisterSuccess);
			assertEquals("FAMILY1234", "" + shown.getText());
			assertEquals(0, ((EditText) v(R.id.settAppIdEdit)).length());
			v(b).performClick();
			ok();
			shows(b == R.id.settAppIdUnregisterButton ? R.string.settAppIdUnregisterDeviceSuccess
					: R.string.settAppIdUnregisterAllDevicesSuccess);
			assertEquals(own, "" + shown.getText());
		}
		env.stop();
		// With the server stopped, registering reports a connection error.
		send(R.id.settAppIdEdit, "FAMILY1234", R.id.settAppIdRegisterButton);
		shows(R.string.errorConnectionFailed);
	}

	@Test
	public void activeAbosListOrEmptyText() {
		open(new SettingsFragments$SettingActiveAbos());
		// With nothing active, the list is hidden. After a purchase and a provider are added,
		// reopening hides the empty text and lists two entries.
		assertEquals(View.GONE, v(R.id.settActiveAbosListView).getVisibility());
		AccessManager m = App.get().getAccessManager();
		m.recordPurchase("abo.month");
		m.addProvider(new SubscriptionValidator("anna", "geheim"));
		open(new SettingsFragments$SettingActiveAbos());
		assertEquals(View.GONE, v(R.id.settActiveAbosTextView).getVisibility());
		assertEquals(2, ((ListView) v(R.id.settActiveAbosListView)).getAdapter().getCount());
	}

	@Test
	public void privacySwitchStoresChoiceAndAnalytics() {
		// Runs off and then on. The box starts in the opposite state, and one click stores the new
		// choice; a logged click adds an event only when on.
		for (boolean on : new boolean[] {false, true}) {
			open(new SettingsFragments$SettingPrivacySwitch());
			CheckBox box = v(R.id.privacyCheckBox);
			assertEquals(!on, box.isChecked());
			box.performClick();
			// The default passed is the opposite of the expected value, so a missing key fails the
			// check.
			assertEquals(on, App.getPreferences().getBoolean("traEnabledPrefKey", !on));
			int n = FirebaseAnalytics.getLoggedEvents().size();
			AnalyticsTracker.logClick("x", "y", null, null, null, "z");
			assertEquals(on ? n + 1 : n, FirebaseAnalytics.getLoggedEvents().size());
		}
	}

	private String lastClick() {
		List<FirebaseAnalytics.Event> all = FirebaseAnalytics.getLoggedEvents();
		return all.get(all.size() - 1).params.getString("ck9_identifier");
	}

	@Test
	public void pushFollowsAirshipSetting() {
		boolean was = UAirship.shared().getPushManager().getUserNotificationsEnabled();
		// The app's setting is set opposite to Airship's, so the box must show Airship's state,
		// and a click must flip both.
		PushManager.getInstance().setPushEnabled(!was, null);
		open(new SettingsFragments$SettingPush());
		CheckBox box = v(R.id.pushCheckBox);
		assertEquals(was, box.isChecked());
		box.performClick();
		assertEquals(!was, UAirship.shared().getPushManager().getUserNotificationsEnabled());
		assertEquals(!was, PushManager.getInstance().isPushEnabled(null));
		// The click is logged as off or on for the new state. Back logs back and closes the page,
		// so the checkbox is gone.
		assertEquals(was ? "off" : "on", lastClick());
		v(R.id.backBtn).performClick();
		assertEquals("back", lastClick());
		assertNull(v(R.id.pushCheckBox));
	}

	/**
	 * Under ZeitApplication the box shows the app's push setting instead, and a click writes the
	 * same new value to both.
	 */
	@Test
	@Config(application = ZeitApplication.class)
	public void pushFollowsPushManagerInOtherApps() {
		boolean ua = UAirship.shared().getPushManager().getUserNotificationsEnabled();
		PushManager.getInstance().setPushEnabled(!ua, null);
		open(new SettingsFragments$SettingPush());
		CheckBox box = v(R.id.pushCheckBox);
		assertEquals(!ua, box.isChecked());
		box.performClick();
		assertEquals(ua, PushManager.getInstance().isPushEnabled(null));
		assertEquals(ua, UAirship.shared().getPushManager().getUserNotificationsEnabled());
	}
}
