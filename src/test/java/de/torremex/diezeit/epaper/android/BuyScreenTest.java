/*
 * Robolectric tests for the purchase screen, run against TestEnv with the app data loaded. They
 * cover: closing on a bad document id, the date, covers and prices, the wide layout, store
 * purchases, preview downloads across pause and resume, the print subscription login, web links,
 * the exit animation, the mapping of products to buttons, and an unreachable server. Dialog texts
 * are awaited through the helpers.
 */
package de.torremex.diezeit.epaper.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfViewerActivity;

import billing.StoreProduct;
import de.torremex.wissen.epaper.R;
import model.Product;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;

import testutil.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class BuyScreenTest {

	TestEnv env;

	@Before
	public void setUp() throws Exception {
		env = TestEnv.start();
		TestEnv.loadAppData();
	}

	@After
	public void tearDown() {
		env.stop();
	}

	static ActivityController<BuyActivity> open(int id, boolean abos) {
		Intent i = new Intent(App.get(), BuyActivity.class).putExtra("documentId", id).putExtra("abosEnabled", abos);
		// setup runs the activity through create, start and resume, so its views and listeners are
		// ready.
		return Robolectric.buildActivity(BuyActivity.class, i).setup();
	}

	static String msg() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives an empty string when no alert dialog exists or the latest one is closed, so
		// awaitMsg waits until the expected text is showing.
		return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	static void awaitMsg(int res) {
		String s = App.get().getString(res);
		assertTrue(s, TestEnv.idleUntil(() -> msg().equals(s)));
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil(() -> true);
	}

	static String text(View v) {
		// Returns null for a view that is not visible, so a hidden button never matches an
		// expected text.
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}

	static String file(ImageView v) {
		// The path the bitmap was loaded from, which tells the two covers apart.
		return shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getCreatedFromPath();
	}

	static Intent started(BuyActivity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void missingOrUnknownDocumentIdFinishes() {
		// The screen must close right after create, both without a document id and with an id
		// (999) that matches no issue.
		assertTrue(Robolectric.buildActivity(BuyActivity.class, new Intent()).create().get().isFinishing());
		assertTrue(Robolectric.buildActivity(BuyActivity.class, new Intent().putExtra("documentId", 999)).create().get().isFinishing());
	}

	@Test
	public void showsDateCoverAndPricePerButton() {
		BuyActivity a = open(1, true).get();
		// Waits for the third subscription button and the cover, because prices and the image
		// arrive after the screen opens.
		assertTrue(TestEnv.idleUntil(() -> a.aboButtons[2].isShown() && a.coverImage.getDrawable() != null));
		assertEquals("Ausgabe vom 26.11.2026", text(a.findViewById(R.id.buyDateInfoTextView)));
		assertEquals("Einzelausgabe 5,90 €", text(a.singleIssueButton));
		assertEquals("Monatsabo: 19,99 €", text(a.aboButtons[0]));
		assertEquals("Halbjahresabo: 109,99 €", text(a.aboButtons[1]));
		assertEquals("Jahresabo: 199,99 €", text(a.aboButtons[2]));
		assertEquals(View.GONE, a.coverFrame.getVisibility());
	}

	@Test
	@Config(qualifiers = "w600dp-h960dp")
	public void largeScreenShowsMagazineCoverWithoutAbos() {
		BuyActivity a = open(1, false).get();
		// With abos disabled on a wide screen, only the single-issue button shows, next to both
		// the magazine cover and the paper cover.
		assertTrue(TestEnv.idleUntil(() -> a.singleIssueButton.isShown() && a.magazineCoverImage.getDrawable() != null && a.coverImage.getDrawable() != null));
		assertTrue(a.coverFrame.isShown() && a.coverShadow.isShown());
		assertNotEquals(file(a.coverImage), file(a.magazineCoverImage));
		assertFalse(a.aboButtons[0].isShown() || a.aboButtons[1].isShown() || a.aboButtons[2].isShown());
		BuyActivity demo = open(900, true).get();
		// The demo document 900 shows no cover frame or shadow, even on the wide screen.
		assertFalse(demo.coverFrame.isShown() || demo.coverShadow.isShown());
	}

	@Test
	public void buyingFailsUnpaidAndSucceedsOnlyWhenTheStorePays() {
		BuyActivity a = open(1, true).get();
		TestEnv.idleUntil(() -> a.aboButtons[0].isShown());
		a.singleIssueButton.performClick();
		// The store does not pay unless told to, so the first purchase fails and gives no access.
		awaitMsg(R.string.purchaseFailed);
		assertFalse(App.get().getAccessManager().hasAccess(a.issue));
		ok();
		// Only the next purchase succeeds. The month subscription then must grant the "abo.month"
		// SKU and access to the issue.
		store.PlayStore.succeedNextPurchase();
		a.aboButtons[0].performClick();
		awaitMsg(R.string.purchaseSuccess);
		assertTrue(App.get().getAccessManager().ownsSku("abo.month"));
		assertTrue(App.get().getAccessManager().hasAccess(a.issue));
		ok();
		assertTrue(a.isFinishing());
	}

	@Test
	public void previewDownloadsOpensAndRestoresButtonOnFailure() throws Exception {
		BuyActivity a = open(2, false).get();
		a.previewButton.performClick();
		assertEquals(View.VISIBLE, a.previewProgress.getVisibility());
		// The reader is started only after the preview download has finished.
		assertTrue(TestEnv.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
		Intent i = started(a);
		assertEquals(PdfViewerActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("preview", false) && i.getIntExtra("extPdfId", 0) == 2);
		a.previewButton.performClick();
		// A second click starts the reader again for the preview that is already there.
		assertNotNull(started(a));
		// Removing issue 1's preview file on the server makes its preview fail. The button must
		// come back, the progress must hide, and no reader may start.
		assertTrue(new File(env.data, "pdf/1-preview.pdf").delete());
		BuyActivity b = open(1, false).get();
		b.previewButton.performClick();
		assertTrue(TestEnv.idleUntil(() -> b.previewButton.isShown() && !b.previewProgress.isShown()));
		assertNull(started(b));
	}

	@Test
	public void previewListenerDetachedOnPauseReattachedOnResume() {
		ActivityController<BuyActivity> c = open(3, false);
		BuyActivity a = c.get();
		a.previewButton.performClick();
		// Pauses while the preview is still loading. No start may happen while paused, and the
		// start must come once the screen resumes.
		c.pause();
		assertTrue(TestEnv.idleUntil(() -> App.getPreviewTask(a.issue).getState() == 3));
		assertNull(started(a));
		c.resume();
		assertNotNull(started(a));
	}

	@Test
	public void printAboLogin() throws Exception {
		env.put("accounts.json", "{\"anna\":\"geheim\"}");
		BuyActivity a = open(1, false).get();
		a.showPrintAbo(null);
		// Child 1 of the view switcher is the login panel. The back key and hidePrintAbo both
		// return to child 0.
		assertEquals(1, a.viewSwitcher.getDisplayedChild());
		a.onBackPressed();
		assertEquals(0, a.viewSwitcher.getDisplayedChild());
		a.showPrintAbo(null);
		a.hidePrintAbo(null);
		assertEquals(0, a.viewSwitcher.getDisplayedChild());
		a.printAboSendButton.performClick();
		// Empty fields are rejected as too short. Wrong credentials fail, and only the pair in
		// accounts.json grants access.
		awaitMsg(R.string.printAboLoginOrPasswordTooShort);
		a.userEdit.setText("bob");
		a.passwordEdit.setText("x");
		a.printAboSendButton.performClick();
		awaitMsg(R.string.printAboFailed);
		assertFalse(App.get().getAccessManager().hasAccess(a.issue));
		a.userEdit.setText("anna");
		a.passwordEdit.setText("geheim");
		a.printAboSendButton.performClick();
		awaitMsg(R.string.printAboSuccess);
		assertTrue(App.get().getAccessManager().hasAccess(a.issue));
		ok();
		assertTrue(a.isFinishing());
	}

	@Test
	public void privacyLinksForgotPasswordAndPromoOpenWebView() {
		BuyActivity a = open(1, false).get();
		TextView t = a.findViewById(R.id.buyPrintAboPrivacyInfo);
		Spanned s = (Spanned) t.getText();
		LinkSpan[] l = s.getSpans(0, s.length(), LinkSpan.class);
		assertEquals(2, l.length);
		// The second of the two link spans opens the terms page in the web view.
		l[1].onClick(t);
		assertEquals("https://epaper.example/agb", started(a).getStringExtra("EXTRA_URL"));
		a.resetPassword(null);
		assertEquals(WebViewActivity.class.getName(), started(a).getComponent().getClassName());
		a.showPromoAbo(null);
		assertEquals(ZeitApplication.getInstance().getPromoAboUrl(), started(a).getStringExtra("EXTRA_URL"));
	}

	@Test
	public void leavingSlidesOut() {
		BuyActivity a = open(1, false).get();
		a.finishFromLayout(null);
		assertTrue(a.isFinishing());
		// Leaving must use the slide-out exit animation.
		assertEquals(R.anim.slide_out, shadowOf(a).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void buttonsMapByTypeAndSkusMatchIgnoringCase() throws Exception {
		BuyActivity a = open(1, true).get();
		TestEnv.idleUntil(() -> a.aboButtons[2].isShown());
		// Adds products of type 4 and 6 (quarter and year subscription), with SKUs T4 and T6 in
		// upper case.
		for (int type = 4; type <= 6; type += 2) {
			a.issue.getPublication().getProducts().add(Product.fromJson(new JSONObject("{\"sku\":\"T" + type + "\",\"title\":\"A" + type + "\",\"type\":" + type + "}")));
		}
		// StoreProduct's constructor is not public, so it is made accessible through reflection.
		// The SKUs are loaded in a different case from the publication's.
		Constructor<StoreProduct> sp = StoreProduct.class.getDeclaredConstructor(String.class, String.class, String.class, Object.class);
		sp.setAccessible(true);
		a.onProductsLoaded(new ArrayList<StoreProduct>(Arrays.asList(sp.newInstance("ISSUE.1", "", "1 €", null),
				sp.newInstance("t6", "", "6 €", null), sp.newInstance("t4", "", "4 €", null))));
		assertEquals("Einzelausgabe 1 €", text(a.singleIssueButton));
		// The added quarter and year products take over subscription buttons 1 and 2 with the
		// loaded prices, and the single-issue button gets the price of "ISSUE.1".
		assertEquals("A4: 4 €", text(a.aboButtons[1]));
		assertEquals("A6: 6 €", text(a.aboButtons[2]));
	}

	@Test
	public void unreachableServerGivesFailedMessage() {
		BuyActivity a = open(1, false).get();
		// Stops the test server before sending the login, so the request cannot reach it. tearDown
		// then calls stop a second time.
		env.stop();
		a.userEdit.setText("u");
		a.passwordEdit.setText("p");
		a.printAboSendButton.performClick();
		awaitMsg(R.string.printAboFailed);
		assertFalse(App.get().getAccessManager().hasAccess(a.issue));
	}
}
