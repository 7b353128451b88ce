/*
 * Robolectric tests for InfoActivity and for the web and buy screens reached from it. Each test
 * starts a TestEnv, loads app data and builds the activity with setup(). It then checks which URL
 * or data the WebView loaded, the top bar, the hello dialog, analytics page calls and finishing
 * behavior. The fixture can be edited with env.put before imprint() loads it.
 */
package de.torremex.diezeit.epaper.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.p4p.App;
import de.torremex.wissen.epaper.R;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import testutil.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class ImprintWebViewTest {

	private TestEnv env;

	@Before
	public void start() throws Exception {
		env = TestEnv.start();
	}

	@After
	public void stop() {
		env.stop();
	}

	/**
	 * Loads app data before building, so the activity sees the fixture as it stands at that
	 * moment. Each call builds a new activity.
	 */
	private static InfoActivity imprint() {
		TestEnv.loadAppData();
		return Robolectric.buildActivity(InfoActivity.class).setup().get();
	}

	/**
	 * Clicks the first view whose text matches the string resource. It throws
	 * IndexOutOfBoundsException if there is none.
	 */
	private static void click(Activity a, int text) {
		ArrayList<View> views = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(views, a.getText(text), View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
	}

	@Test
	public void imprintUrlUnderBackOnlyBar() throws Exception {
		// Puts an imprintUrl into config. The imprint view must load it, the top bar must show
		// only the back button, and back must finish the activity.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(env.data.toPath().resolve("appdata.json")), UTF_8));
		data.getJSONObject("config").put("imprintUrl", "https://example.org/imp");
		env.put("appdata.json", data.toString());
		InfoActivity info = imprint();
		assertEquals("https://example.org/imp", shadowOf(info.webView).getLastLoadedUrl());
		assertFalse(info.topBar.menuButton.isShown() || info.topBar.titleText.isShown());
		info.topBar.backButton.performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void imprintCustomAssetElseBundledPage() throws Exception {
		assertEquals("file:///android_asset/impressum.html", shadowOf(imprint().webView).getLastLoadedUrl());
		File custom = new File(App.get().getFilesDir(), "custom/impressum.html");
		custom.getParentFile().mkdirs();
		String page = "<p>Eigenes</p>";
		Files.write(custom.toPath(), page.getBytes(UTF_8));
		assertEquals(page, shadowOf(imprint().webView).getLastLoadData().data);
	}

	@Test
	public void helloButtonShowsHelloMessage() {
		click(imprint(), R.string.infoHelloMsgButton);
		// The dialog must show the hello title and the message converted from HTML to plain text.
		model.HelloMessage hello = App.get().getAppData().getConfig().getHelloMessage();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(hello.getTitle(), shadowOf(dialog).getTitle().toString());
		assertEquals(Html.fromHtml(hello.getMessage(), 0).toString(), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void eachResumeLogsPageCall() {
		TestEnv.loadAppData();
		int before = pageCalls();
		// setup() resumes once and pause().resume() resumes again, so two page calls are expected.
		Robolectric.buildActivity(InfoActivity.class).setup().pause().resume();
		assertEquals(before + 2, pageCalls());
	}

	/**
	 * Events without contentID default to an empty string and are not counted.
	 */
	private static int pageCalls() {
		int n = 0;
		for (FirebaseAnalytics.Event e : FirebaseAnalytics.getLoggedEvents())
			n += e.params.getString("contentID", "").contains("impressum") ? 1 : 0;
		return n;
	}

	@Test
	public void webViewSlidesInShowsPageClosesOnBack() {
		InfoActivity info = imprint();
		// The started intent is handed to a real WebViewActivity so its title, loaded FAQ URL and
		// back button can be checked.
		info.launchFAQActivity(null);
		assertEquals(R.anim.slide_in, shadowOf(info).getPendingTransitionEnterAnimationResourceId());
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
		assertEquals("FAQ", ((TextView) web.findViewById(R.id.webViewTitleText)).getText().toString());
		assertEquals("https://example.org/faq", shadowOf(web.webView).getLastLoadedUrl());
		web.findViewById(R.id.webViewBackBtn).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void layoutHandlersGoHomeAndFinish() {
		TestEnv.loadAppData();
		// BuyActivity is given documentId 3. Tapping its title must start MainActivity, and its
		// close button must finish it.
		Intent intent = new Intent(App.get(), BuyActivity.class).putExtra("documentId", 3);
		Activity buy = Robolectric.buildActivity(BuyActivity.class, intent).setup().get();
		buy.findViewById(R.id.top_title_text).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(buy).getNextStartedActivity().getComponent().getClassName());
		click(buy, R.string.buyCloseButton);
		assertTrue(buy.isFinishing());
	}
}
