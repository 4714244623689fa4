/*
 * Gives each test a vault with one Mail web account and its login, cached, plus a WebActivity
 * opened on MAIL. Tabs are driven through the activity's methods and loadUrl. Autofill is driven
 * through the current tab's StickyInterface object, which fromPage calls on a bridge thread. What
 * the app sends into a page appears as the javascript: URL last loaded into the tab, which data
 * parses, and dialogs a call opens are found through ShadowDialog and pressed on the bridge
 * thread.
 */
package com.cyvatro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.JSInterface;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.misc.WebFragmentAdapter;
import com.cyvatro.android.model.acc.AccountLogin;
import com.cyvatro.android.model.acc.AccountWeb;
import com.melritix.viprepasswordvault.R;
import com.selvalix.spdb.iface.constants.LinkCompare;
import com.selvalix.spdb.iface.data.WLong;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The app's browser on tabs, and the autofill that the page's script drives through StickyInterface
 * (WebView runs no JavaScript here, so the test makes the page's calls on a bridge thread, as the
 * WebView does, and reads what the app sends back into the page).
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	/**
	 * A login page on the host of the stored account's URL, so lookups for this page find the Mail
	 * account.
	 */
	private static final String MAIL = "https://www.mail.example/login";

	private CyvaTroApp app;
	private HandlerThread bridge;
	private WebActivity activity;
	private WebFragmentAdapter tabs;
	private ViewPager pager;

	@Before
	public void setUp() {
		app = (CyvaTroApp) RuntimeEnvironment.getApplication();
		bridge = new HandlerThread("JavaBridge");
		bridge.start();
		SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "master");
		SPDBManager m = new SPDBManager(app);
		m.create();
		m.open();
		WLong acc = new WLong(), login = new WLong();
		String url = "https://www.mail.example/";
		// The link compare value is computed from the same URL through LinkCompare, rather than
		// left 0 as in the other tests.
		assertEquals(0, m.spdb.AccWeb_CreateAccount(m.dbHandle, "Mail", url, LinkCompare.getLinkCompare(m, url),
				0, "", 0, acc, new WLong()));
		assertEquals(0, m.spdb.Acc_CreateLogin(m.dbHandle, "ann", "pw-a", "", 0, 0, acc.getValue(), login));
		app.cache(m);
		m.close();

		activity = Robolectric.buildActivity(WebActivity.class,
				new Intent(app, WebActivity.class).putExtra(WebActivity.URL_KEY, MAIL)).setup().get();
		idle();
		pager = (ViewPager) activity.findViewById(R.id.webPager);
		tabs = (WebFragmentAdapter) pager.getAdapter();
	}

	@After
	public void tearDown() throws Exception {
		// quitSafely lets calls already posted finish; the join waits at most two seconds.
		bridge.quitSafely();
		bridge.join(2000);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private WebView tab(int i) {
		return tabs.getItem(i).getWebView();
	}

	private String lastUrl(int i) {
		// Replies into the page are loaded as javascript: URLs, so the last loaded URL holds the
		// latest reply.
		return shadowOf(tab(i)).getLastLoadedUrl();
	}

	/**
	 * Makes a page call on the bridge thread (as WebView does) while the main looper runs; a dialog
	 * the call opens lives on that thread, so its buttons are pressed there too.
	 */
	private void fromPage(Runnable call) throws Exception {
		// Shared with the bridge thread; every read and write holds its lock.
		final boolean[] done = { false };
		new Handler(bridge.getLooper()).post(() -> {
			call.run();
			synchronized (done) {
				done[0] = true;
			}
		});
		// Up to 400 rounds of 10 ms, about four seconds, keep the main looper running. Work the
		// call posts to the main thread can then run until the call returns.
		for (int i = 0; i < 400; i++) {
			synchronized (done) {
				if (done[0]) break;
			}
			idle();
			Thread.sleep(10);
		}
		// Runs what the call posted just before it returned.
		idle();
		synchronized (done) {
			assertTrue("the page's call did not return", done[0]);
		}
	}

	private JSInterface page() {
		return (JSInterface) shadowOf(tab(pager.getCurrentItem())).getJavascriptInterface("StickyInterface");
	}

	private static JSONObject data(String js, String function) throws Exception {
		String prefix = "javascript:" + function + "('";
		assertTrue(js, js.startsWith(prefix));
		// Cuts the prefix and the closing "');", then undoes the escaping of quotes and
		// backslashes. For example, "javascript:f('{}');" yields "{}".
		return new JSONObject(js.substring(prefix.length(), js.length() - 3).replace("\\'", "'").replace("\\\\", "\\"));
	}

	private Dialog shownDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		assertTrue(d.isShowing());
		return d;
	}

	@Test
	public void opensThePageOfItsIntentOnATab() {
		assertEquals(1, tabs.getCount());
		assertEquals(MAIL, lastUrl(0));
		assertEquals(MAIL, ((EditText) activity.findViewById(R.id.urlEdit)).getText().toString());
	}

	@Test
	public void opensTheAddressOfAViewIntent() {
		String shop = "https://shop.example.com/buy";
		WebActivity viewer = Robolectric.buildActivity(WebActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(shop))).setup().get();
		idle();
		assertEquals(shop, ((EditText) viewer.findViewById(R.id.urlEdit)).getText().toString());
	}

	@Test
	public void aSecondTabOpensAndCloses() {
		activity.openNewTab("news.example/today");
		idle();
		assertEquals(2, tabs.getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals("http://news.example/today", lastUrl(1));

		activity.closeTab(1);
		idle();
		assertEquals(1, tabs.getCount());
		assertEquals(MAIL, lastUrl(0));
		// Closing one tab leaves the others open; closing the last one below finishes the
		// activity.
		assertFalse(activity.isFinishing());

		activity.closeTab(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theStoredLoginComesBackIntoThePage() throws Exception {
		fromPage(() -> page().getValue("login", "true", "sticky_form_0", ""));
		JSONObject info = data(lastUrl(0), "sticky_set_data").getJSONObject("info");
		assertEquals("sticky_form_0", info.getString("id"));
		assertEquals("false", info.getString("autosubmit"));
		assertEquals("ann", info.getJSONObject("values").getString("login"));
		assertEquals("pw-a", info.getJSONObject("values").getString("password"));

		// The same login follows with autosubmit on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("true", data(lastUrl(0), "sticky_set_data").getJSONObject("info").getString("autosubmit"));
	}

	@Test
	public void theNextStepOfALoginIsFilledOnItsOwnSiteOnly() throws Exception {
		// The page asks for the next step under id step2 before moving on.
		fromPage(() -> page().getValue("login", "true", "sticky_form_0", "step2"));
		tab(0).loadUrl("https://shop.example/login");
		idle();
		fromPage(() -> page().hasStarted());
		// On another site the pending step is not filled: the last URL is still the shop page, not
		// a reply.
		assertEquals("https://shop.example/login", lastUrl(0));

		tab(0).loadUrl(MAIL);
		idle();
		fromPage(() -> page().getValue("login", "true", "sticky_form_0", "step2"));
		tab(0).loadUrl("https://www.mail.example/password");
		idle();
		fromPage(() -> page().hasStarted());
		// Back on a page of the mail site, the pending step is sent with id step2 and the stored
		// login.
		JSONObject info = data(lastUrl(0), "sticky_set_data").getJSONObject("info");
		assertEquals("step2", info.getString("id"));
		assertEquals("ann", info.getJSONObject("values").getString("login"));
	}

	@Test
	public void aSubmittedLoginIsSavedIntoTheVault() throws Exception {
		// A login the vault already holds for the page is not offered again.
		fromPage(() -> page().saveData("ann", "pw-a", MAIL));
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

		// A page may save a login for its own site only.
		fromPage(() -> page().saveData("carl", "pw-c", "https://shop.example/login"));
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

		tab(pager.getCurrentItem()).loadUrl("https://shop.example/login");
		idle();
		fromPage(() -> page().saveData("carl", "pw-c", "https://shop.example/login"));
		// Only now, with the tab on the shop page, does the save dialog show.
		final Dialog d = shownDialog();
		// The positive button saves the login as a new web account.
		fromPage(() -> d.findViewById(R.id.positiveButton).performClick());

		// The cache is filled again from the file, so the lists below show what the dialog saved.
		SPDBManager m = new SPDBManager(app);
		assertEquals(0, m.open());
		app.cache(m);
		m.close();
		AccountWeb saved = null;
		for (AccountWeb a : app.webAccounts) {
			if (a.getUrl().contains("shop.example")) saved = a;
		}
		assertNotNull(saved);
		boolean found = false;
		for (AccountLogin l : app.logins) {
			if (l.getAccountID() == saved.getId() && l.getUsername().equals("carl") && l.getPassword().equals("pw-c"))
				found = true;
		}
		assertTrue(found);
	}

	@Test
	public void aGeneratedPasswordIsOffered() throws Exception {
		fromPage(() -> page().getPwd("sticky_form_1"));
		final Dialog d = shownDialog();
		// Length 12 is typed into the dialog before it is confirmed, and the password sent to the
		// page has that length.
		fromPage(() -> {
			((EditText) d.findViewById(R.id.lengthEdit)).setText("12");
			d.findViewById(R.id.positiveButton).performClick();
		});
		JSONObject generate = data(lastUrl(0), "sticky_generate_password").getJSONObject("generate");
		assertEquals("sticky_form_1", generate.getString("id"));
		assertEquals(12, generate.getString("password").length());
	}

	@Test
	public void theChosenFileGoesToThePageOnlyForRequest319() {
		final Uri[] got = { null };
		final int[] calls = { 0 };
		ValueCallback<Uri> upload = value -> {
			got[0] = value;
			calls[0]++;
		};
		Uri file = Uri.parse("content://files/1");
		activity.setUploadMessage(upload);
		// Request 320 leaves the callback uncalled.
		activity.onActivityResult(320, WebActivity.RESULT_OK, new Intent().setData(file));
		assertEquals(0, calls[0]);
		// A fragment's request carries its index above the low 16 bits.
		activity.onActivityResult((1 << 16) | 319, WebActivity.RESULT_OK, new Intent().setData(file));
		// The low 16 bits, 319, are what count, and the callback gets the file once.
		assertEquals(1, calls[0]);
		assertEquals(file, got[0]);
	}
}
