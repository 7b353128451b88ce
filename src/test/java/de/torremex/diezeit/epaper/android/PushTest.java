/*
 * Checks how incoming push messages become notifications and how the push and
 * notification-permission settings respond. Before each test, a fresh local server is started over
 * copied data, app data is loaded, the message service is created and an info screen is set up.
 * The helper send feeds one message through the service's start command and reads back whatever
 * notification is posted under id 124. Foreground state is driven only by pausing and resuming
 * that screen, so tests that expect a notification pause it first.
 */
package de.torremex.diezeit.epaper.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.CheckBox;
import com.obnomex.p4p.App;
import com.obnomex.uilib.NotificationSettingsDialogFragment;
import de.torremex.wissen.epaper.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import push.PushManager;
import testutil.TestEnv;

// Own sandbox: screens other test classes leave resumed would count as the app in front.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "push")
public class PushTest {

	private TestEnv env;
	private GCMIntentService service;
	private ActivityController<InfoActivity> screen;

	@Before
	public void start() throws Exception {
		env = TestEnv.start();
		TestEnv.loadAppData();
		service = Robolectric.buildService(GCMIntentService.class).create().get();
		screen = Robolectric.buildActivity(InfoActivity.class).setup();
	}

	@After
	public void stop() {
		// The screen is paused before the server stops, so no resumed screen outlives the test.
		screen.pause();
		env.stop();
	}

	private Notification send(String text) {
		// Flags 0 and start id 1. The message text travels in the extra the service reads. The
		// lookup returns null when nothing is posted under that id, and the foreground and switch
		// tests rely on that.
		service.onStartCommand(new Intent().putExtra(GCMIntentService.EXTRA_MESSAGE, text), 0, 1);
		return shadowOf((NotificationManager) App.get().getSystemService(App.NOTIFICATION_SERVICE)).getNotification(124);
	}

	@Test
	public void messageInBackgroundNotifies() {
		// Paused, so the app counts as in background and the message must notify with the app
		// title, the text and a tap target of the main activity.
		screen.pause();
		String text = "Ausgabe 4";
		Notification n = send(text);
		assertEquals(App.get().getString(R.string.app_name_natification), shadowOf(n).getContentTitle());
		assertEquals(text, shadowOf(n).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// An empty message still notifies, but with the default new-issue text.
		assertEquals(App.get().getString(R.string.push_default_msg_new_issue_available), shadowOf(send("")).getContentText());
	}

	@Test
	public void messageInForegroundIsNotShown() {
		screen.pause();
		// With the only screen paused, the app reports being in background.
		assertFalse(PushManager.isAppInForeground());
		send("Neu");
		screen.resume();
		assertTrue(PushManager.isAppInForeground());
		// Once in front, nothing is found under id 124 after the message, even though a background
		// message was sent just before.
		assertNull(send("Vorne"));
	}

	@Test
	public void pushPageShowsWhatIsDelivered() {
		// Opens the push settings page inside the info screen, so its checkbox can be clicked
		// directly.
		screen.get().showSettingsFragment(new SettingsFragments$SettingPush(), "push");
		CheckBox box = screen.get().findViewById(R.id.pushCheckBox);
		screen.pause();
		// Two rounds cover both box states. Earlier notifications are cleared each round, so a
		// non-null result can only come from this message. The click flips the setting for the
		// next round.
		for (int i = 0; i < 2; i++) {
			((NotificationManager) App.get().getSystemService(App.NOTIFICATION_SERVICE)).cancelAll();
			assertEquals(box.isChecked(), send("Neu") != null);
			box.performClick();
		}
	}

	@Test
	public void notificationSettingsDialogAnswers() {
		// The dialog fragment's answers are expected in this preferences file under the keys
		// checked below.
		SharedPreferences prefs = App.get().getSharedPreferences("sp_store_push_permission_dialog_store", 0);
		// Taken before the neutral answer, so the stored reminder time must be at or after it.
		long before = System.currentTimeMillis();
		// The neutral answer must store a reminder time but not set the shown flag.
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(prefs.contains("sp_param_was_shown"));
		assertTrue(prefs.getLong("sp_param_remind_ts", 0) >= before);
		// The negative answer sets the shown flag.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(prefs.getBoolean("sp_param_was_shown", false));
		// The positive answer must open the system notification settings for this package.
		answer(AlertDialog.BUTTON_POSITIVE);
		Intent open = shadowOf(App.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, open.getAction());
		assertEquals(App.get().getPackageName(), open.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}

	private void answer(int button) {
		// A new fragment each call, so every answer meets a fresh dialog.
		new NotificationSettingsDialogFragment().show(screen.get().getSupportFragmentManager(), "push");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Guards that the negative and neutral buttons carry different labels, so clicking one by
		// constant tests a distinct answer.
		assertNotEquals(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText(), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		dialog.getButton(button).performClick();
		// Dismissal runs on the main looper, which is idled until the dialog closes before the
		// caller reads preferences or started activities.
		TestEnv.idleUntil(() -> !dialog.isShowing());
	}
}
