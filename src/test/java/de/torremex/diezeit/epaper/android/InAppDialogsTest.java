/*
 * Robolectric tests for the in-app message dialog fragments, a positionable dialog base and the
 * page-by-page download prompt. Message dialogs are either built directly from a Bundle on a bare
 * FragmentActivity, or reached through MainActivity's side menu after one config key of
 * appdata.json is patched. Assertions read the page counter together with the text body or the
 * last loaded web URL, the segment button backgrounds, and window layout params.
 */
package de.torremex.diezeit.epaper.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static de.torremex.wissen.epaper.R.id.*;

import android.app.*;
import android.os.Bundle;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.p4p.App;
import com.obnomex.p4p.inappmsg.*;
import com.obnomex.uilib.*;

import de.torremex.diezeit.epaper.android.view.*;
import de.torremex.wissen.epaper.R;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.nio.file.Files;
import java.util.*;

import testutil.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class InAppDialogsTest {

	/**
	 * Minimal PositionableDialogFragment with a StrictBoundsRelativeLayout as content. Tests flip
	 * handled to control what isCancelHandled reports when the dialog is cancelled.
	 */
	public static class Popup extends PositionableDialogFragment {
		boolean handled;

		public boolean isCancelHandled() {
			return handled;
		}

		public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
			return new StrictBoundsRelativeLayout(i.getContext());
		}
	}

	/**
	 * Parallel arrays: index 0, 1 and 2 pair the hello, update and EOL segment buttons with their
	 * web views.
	 */
	private static final int[] BTN = {HelloMessageDialog_HelloButton, HelloMessageDialog_UpdateButton, HelloMessageDialog_EOLButton};
	private static final int[] WEB = {HelloMessageDialog_HelloWebView, HelloMessageDialog_UpdateWebView, HelloMessageDialog_EOLWebView};
	private static final int LEFT = R.drawable.hellomessage_button_background_left, RIGHT = R.drawable.hellomessage_button_background_right;
	/**
	 * Created per test instance, so each test gets a fresh host for fragments it builds directly.
	 */
	private final FragmentActivity act = Robolectric.setupActivity(FragmentActivity.class);

	/**
	 * Patches config[key], launches MainActivity, waits for app data, dismisses any hello dialog
	 * under the empty tag and opens the side menu. The environment is stopped in finally, so
	 * callers use the activity after TestEnv.stop.
	 */
	private static FragmentActivity home(String key, Object value) throws Exception {
		TestEnv env = TestEnv.start();
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(env.data.toPath().resolve("appdata.json")), "UTF-8"));
			env.put("appdata.json", data.put("config", data.getJSONObject("config").put(key, value)).toString());
			FragmentActivity a = (FragmentActivity) TestEnv.launch(MainActivity.class, null);
			TestEnv.idleUntil(() -> App.get().getAppData() != null);
			DialogFragment hello = shown(a);
			if (hello != null) hello.dismiss();
			a.findViewById(top_menu_button).performClick();
			return a;
		} finally {
			env.stop();
		}
	}

	/**
	 * Expands a group and returns the nested list in its child row. This assumes no earlier group
	 * is expanded, so the child of group g is at index g + 1 (group 2 gives child 3).
	 */
	private static ExpandableListView open(ExpandableListView list, int group) {
		list.expandGroup(group);
		TestEnv.idleUntil(() -> list.getChildCount() > group + 1);
		return list.getChildAt(group + 1).findViewById(menuSubListView);
	}

	/**
	 * Returns null when no dialog fragment is attached under the empty tag.
	 */
	private static DialogFragment shown(FragmentActivity a) {
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("");
	}

	/**
	 * Shows under the empty tag on act and returns the dialog so its views can be inspected.
	 */
	private Dialog show(Bundle args, int layout) {
		InAppMessageDialogFragment f = new InAppMessageDialogFragment();
		args.putInt("dialogLayoutResId", layout);
		f.setArguments(args);
		f.show(act.getSupportFragmentManager(), "");
		return f.getDialog();
	}

	/**
	 * Builds the argument form with one string per tab, in fullscreen mode. Tests pass null to
	 * drop a tab.
	 */
	private Dialog legacy(int layout, String hello, String update, String eol) {
		Bundle args = new Bundle();
		args.putString("helloMessageString", hello);
		args.putString("updateMessageString", update);
		args.putString("eolMessageString", eol);
		args.putBoolean("shouldDialogBeFullScreen", true);
		return show(args, layout);
	}

	/**
	 * Joins the counter and the body: the text view's content when it is shown, otherwise the
	 * hello web view's last URL, for example "2 / 2 Two".
	 */
	private static String page(Dialog d) {
		TextView body = d.findViewById(inAppMsgTxt);
		return ((TextView) d.findViewById(InAppMsgToolbarCountTxt)).getText() + " " + (body.isShown() ? body.getText() : shadowOf((WebView) d.findViewById(WEB[0])).getLastLoadedUrl());
	}

	/**
	 * Checks consecutive segment buttons starting at BTN[from] against the given background
	 * drawables, in order.
	 */
	private static void segments(Dialog d, int from, int... ids) {
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], shadowOf(d.findViewById(BTN[from + i]).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void menuPagesMessagesAndMarksThemShown() throws Exception {
		// The first message is HTML by URL and the second is plain text. The second may be marked
		// shown only once the user pages to it.
		JSONArray list = new JSONArray("[{id:m1,contentType:HTML,content:'file:///m1.html'},{id:m2,contentType:TEXT,content:Two}]");
		InappMessage second = InappMessage.fromJson(list.getJSONObject(1));
		InappMessageRegistry reg = InappMessageRegistry.getInstance();
		FragmentActivity a = home("inAppMessages", list);
		// Opens menu group 0, then nested group 2, then clicks item 2 of that list.
		open(open(a.findViewById(menuListViewiew), 0), 2).performItemClick(null, 2, 2);
		Dialog d = shown(a).getDialog();
		assertEquals("1 / 2 file:///m1.html", page(d));
		assertFalse(reg.isShown(second));
		d.findViewById(InAppMsgToolbarBtnRight).performClick();
		assertEquals("2 / 2 Two", page(d));
		assertTrue(reg.isShown(second));
		// Closing must dismiss the dialog and remove the fragment.
		d.findViewById(HelloMessageDialog_CloseButton).performClick();
		assertFalse(d.isShowing());
		assertNull(shown(a));
	}

	@Test
	public void pagingStopsAtBothEnds() {
		Bundle args = new Bundle();
		args.putParcelableArrayList("pendingMessages", new ArrayList<InappMessage>(Arrays.asList(
				new InappMessage("p1", "HTML", "http://h/1", "c"), new InappMessage("p2", "HTML", "http://h/2", null))));
		Dialog d = show(args, R.layout.hello_message_dialog_fullscreen);
		View left = d.findViewById(InAppMsgToolbarBtnLeft), right = d.findViewById(InAppMsgToolbarBtnRight);
		left.performClick();
		assertEquals("1 / 2 http://h/1", page(d));
		right.performClick();
		right.performClick();
		assertEquals("2 / 2 http://h/2", page(d));
	}

	@Test
	public void legacyShowsPresentStrings() {
		// With all three strings, hello is preselected and the segments get left, center and right
		// backgrounds, and the fullscreen layout spans MATCH_PARENT. With the update string null,
		// the other layout hides the update button and gives the web view background color 0.
		Dialog d = legacy(R.layout.hello_message_dialog_fullscreen, "h", "u", "e");
		assertTrue(((RadioButton) d.findViewById(BTN[0])).isChecked());
		segments(d, 0, LEFT, R.drawable.hellomessage_button_background_center, RIGHT);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, d.getWindow().getAttributes().width);
		d = legacy(R.layout.in_app_message_dialog2, "h", null, "e");
		assertEquals(View.GONE, d.findViewById(BTN[1]).getVisibility());
		assertEquals(0, shadowOf((WebView) d.findViewById(WEB[0])).getBackgroundColor());
	}

	@Test
	public void legacySelectionOrder() {
		// Without a hello string, update is preselected and takes the left background, while EOL
		// takes the right. Clicking EOL shows only its web view.
		Dialog d = legacy(R.layout.hello_message_dialog_fullscreen, null, "u", "e");
		segments(d, 1, LEFT, RIGHT);
		assertEquals(View.GONE, d.findViewById(BTN[0]).getVisibility());
		assertTrue(((RadioButton) d.findViewById(BTN[1])).isChecked());
		d.findViewById(BTN[2]).performClick();
		assertTrue(d.findViewById(WEB[2]).isShown() && !d.findViewById(WEB[1]).isShown());
	}

	@Test
	public void tutorialLoadsFileUrl() throws Exception {
		String url = "file:///android_asset/impressum.html";
		FragmentActivity a = home("tutorial", url);
		((ExpandableListView) a.findViewById(menuListViewiew)).performItemClick(null, 6, 6);
		assertTrue(shown(a) instanceof CustomInAppMessageDialogFragment);
		assertEquals(" " + url, page(shown(a).getDialog()));
	}

	@Test
	public void positionableAppliesClampedRequest() {
		View anchor = act.findViewById(android.R.id.content);
		Popup p = new Popup();
		p.requestX(anchor, 100);
		p.requestY(anchor, 50);
		p.requestWidth(200);
		p.requestTopLeftGravity(0);
		p.show(act.getSupportFragmentManager(), "");
		WindowManager.LayoutParams lp = p.getDialog().getWindow().getAttributes();
		assertEquals("100 50 200 true", lp.x + " " + lp.y + " " + lp.width + " " + (lp.gravity == (Gravity.LEFT | Gravity.TOP)));
		// An oversized EXACTLY spec checks that the content view limits itself rather than taking
		// 5000 px.
		int big = View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY);
		p.getView().measure(big, big);
		// frame 320x470 less x, y
		assertEquals("220x420", p.getView().getMeasuredWidth() + "x" + p.getView().getMeasuredHeight());
	}

	@Test
	public void positionableRestoredShowsRequestAndCancelDismisses() {
		Popup q = new Popup(), r = new Popup();
		q.requestWidth(200);
		r.setArguments(q.getArguments());
		r.show(act.getSupportFragmentManager(), "r");
		assertTrue(r.getDialog().isShowing());
		assertEquals(200, r.getDialog().getWindow().getAttributes().width);
		q = new Popup();
		q.show(act.getSupportFragmentManager(), "q");
		// onCancel keeps the dialog while isCancelHandled is true. When it is false, onCancel
		// dismisses the dialog and removes the fragment.
		q.handled = true;
		q.onCancel(q.getDialog());
		assertTrue(q.getDialog().isShowing());
		q.handled = false;
		q.onCancel(q.getDialog());
		assertFalse(q.getDialog().isShowing());
		assertNull(act.getSupportFragmentManager().findFragmentByTag("q"));
	}

	@Test
	public void pageByPageRemembersDecline() {
		// shouldShow is still true after the positive answer and only turns false after the
		// negative one.
		for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			assertTrue(PageByPageDownloadDialog.newInstance(act).shouldShow());
			PageByPageDownloadDialog d = PageByPageDownloadDialog.newInstance(act);
			d.show(act.getSupportFragmentManager(), "");
			((AlertDialog) d.getDialog()).getButton(button).performClick();
			TestEnv.idleUntil(() -> !d.getDialog().isShowing());
		}
		assertFalse(PageByPageDownloadDialog.newInstance(act).shouldShow());
	}
}
