/*
 * Gives each test a vault with two web accounts (Mail with one login, and Bank), an app account
 * and an identity. The vault is cached in the app before its handle closes, then MyDataActivity is
 * started over that cache and the names its pager pages list are read. List filters post back from
 * their own thread, so every step that changes a list is followed by settle. Listing settings go
 * into shared preferences before the activity reads them, and launches and dialogs are read back
 * through Robolectric's shadows.
 */
package com.cyvatro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.CustomTabsSessionToken;
import android.support.v4.app.ListFragment;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ListAdapter;

import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.SPDBManager;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountWeb;
import com.melritix.viprepasswordvault.R;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;

import net.ontopia.utils.spfork.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The vault screen over a cached vault: browsing by groups or flat, search,
 * linked app accounts, a web account in a Custom Tab. */
@RunWith(RobolectricTestRunner.class)
public class MyDataActivityTest {

	private CyvaTroApp app;
	/**
	 * Id of Mail's login, which the linked app account test expects to find stored on the new app
	 * account.
	 */
	private long mailLogin;

	@Before
	public void setUp() {
		app = (CyvaTroApp) RuntimeEnvironment.getApplication();
		SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "master");
		SPDBManager m = new SPDBManager(app);
		m.create();
		m.open();
		WLong out = new WLong();
		// out is reused for each new record's id; the login's id goes into its own WLong so it is
		// kept.
		assertEquals(0, m.spdb.AccWeb_CreateAccount(m.dbHandle, "Mail", "https://mail.example/", 0, 0, "", 0, out, new WLong()));
		WLong login = new WLong();
		assertEquals(0, m.spdb.Acc_CreateLogin(m.dbHandle, "ann", "pw-a", "", 0, 0, out.getValue(), login));
		mailLogin = login.getValue();
		assertEquals(0, m.spdb.AccWeb_CreateAccount(m.dbHandle, "Bank", "https://bank.example/", 0, 0, "", 0, out, new WLong()));
		assertEquals(0, m.spdb.AccApp_CreateAccount(m.dbHandle, "Chat", "3,chat.example", 0, 0, "", 0, out, new WLong()));
		assertEquals(0, m.spdb.Identity_CreateEntry(m.dbHandle, "Me", out));
		// Cached while the handle is still open, so the app's lists hold these records for the
		// activities the tests start.
		app.cache(m);
		m.close();
	}

	private void settle() throws InterruptedException {
		// list filters run on their own thread and post back to the main looper
		for (int i = 0; i < 20; i++) {
			// Twenty rounds of idling with 10 ms sleeps give the filter thread about 200 ms to
			// post back. The final idle runs whatever arrived during the last sleep.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The records and groups listed on page i, in order, without section headers. */
	private List<String> page(MyDataActivity a, int i) {
		ListAdapter adapter = ((ListFragment) a.getPagerAdapter().fragments.get(i)).getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int r = 0; r < adapter.getCount(); r++) {
			// Section headers are not SPItem and are skipped; on the grouped first page the
			// category rows themselves are SPItem.
			if (adapter.getItem(r) instanceof SPItem) {
				names.add(((SPItem) adapter.getItem(r)).getName());
			}
		}
		return names;
	}

	private void setListing(boolean groupView, String listingType) {
		// commit writes at once, so the settings are in place before the next activity start or
		// resume reads them.
		app.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit()
				.putBoolean("group_view", groupView).putString("listing_type", listingType).commit();
	}

	@Test
	public void groupViewOpensTheCategoriesThenARecordList() throws Exception {
		MyDataActivity a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
		settle();
		// With no listing settings written, the first page shows the categories.
		assertEquals(Arrays.asList("Web accounts", "App accounts", "Bookmarks", "Identities", "Secure memos"), page(a, 0));

		// Choosing the first category, web accounts, moves the pager to page 1. That page lists
		// Bank before Mail, though Mail was made first.
		a.updateWithSPItem((SPItem) ((ListFragment) a.getPagerAdapter().fragments.get(0)).getListAdapter().getItem(0));
		settle();
		assertEquals(1, a.fragmentsPager.getCurrentItem());
		assertEquals(Arrays.asList("Bank", "Mail"), page(a, 1));
	}

	@Test
	public void flatViewListsTheChosenTypesAndAllOnABadSetting() throws Exception {
		// Listing with the types "2" and "5" turned off: Chat leaves the list, while both web
		// accounts and the identity stay.
		setListing(false, "{\"2\":false,\"5\":false}");
		ActivityController<MyDataActivity> c = Robolectric.buildActivity(MyDataActivity.class).setup();
		settle();
		assertEquals(Arrays.asList("Bank", "Mail", "Me"), page(c.get(), 0));

		setListing(false, "not a listing");
		// A setting that is not JSON lists every type. Pause and resume make the activity read the
		// new setting.
		c.pause().resume();
		settle();
		assertEquals(Arrays.asList("Bank", "Chat", "Mail", "Me"), page(c.get(), 0));
	}

	@Test
	public void flatViewListsRecordsOfTwoTypesThatShareANameAndId() throws Exception {
		// the first bookmark has the first web account's id; both are named Mail
		SPDBManager m = new SPDBManager(app);
		// Opens the vault setUp wrote without creating it again. The cache is then cleared and
		// filled anew so the bookmark shows up.
		m.open();
		WLong out = new WLong();
		assertEquals(0, m.spdb.Bookmark_CreateBookmark(m.dbHandle, "Mail", 0, 0, "https://mail.example/inbox", out));
		app.clearCache();
		app.cache(m);
		m.close();
		setListing(false, "not a listing");
		MyDataActivity a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
		settle();
		// Both Mail entries appear, one per record type, though they share name and id.
		assertEquals(Arrays.asList("Bank", "Chat", "Mail", "Mail", "Me"), page(a, 0));
	}

	@Test
	public void searchShowsTheHitsOfTheTypedText() throws Exception {
		MyDataActivity a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
		settle();
		a.onSearchRequested();
		settle();
		// Search mode shows two pages. Page 1 lists all records grouped by type, with each group
		// in name order.
		assertEquals(2, a.getPagerAdapter().getCount());
		assertEquals(Arrays.asList("Bank", "Mail", "Chat", "Me"), page(a, 1));

		EditText filter = (EditText) a.getSupportActionBar().getCustomView().findViewById(R.id.filterEditText);
		filter.setText("mai");
		settle();
		// The match ignores case: "mai" finds Mail.
		assertEquals(Arrays.asList("Mail"), page(a, 1));

		filter.setText("zzz");
		settle();
		// Text with no hit leaves the list empty.
		assertEquals(Arrays.asList(), page(a, 1));
	}

	@Test
	public void linkedAppAccountAutoSubmitsTheWebAccountsLogin() throws Exception {
		MyDataActivity a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
		settle();
		// An installed app as the package manager would report it, with only its package name and
		// apk path filled.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = "com.example.mail";
		ri.activityInfo.applicationInfo.sourceDir = "/data/app/com.example.mail.apk";
		// The display name for the package; the polling below looks for an app account whose name
		// starts with it.
		a.globalNamesMapApps.put("com.example.mail", "Mail");
		// Pairs the app with the Mail web account, whose login id the checks below expect on the
		// new app account.
		HashMap<ResolveInfo, AccountWeb> matches = new HashMap<ResolveInfo, AccountWeb>();
		for (AccountWeb w : app.webAccounts) {
			if (w.getName().equals("Mail")) matches.put(ri, w);
		}

		a.createLinkedAppAccounts(Arrays.asList(ri), matches);
		long newApp = 0;
		// The account shows up only after the activity's work posts back. Up to 100 settle rounds
		// poll the cached app accounts for it, and newApp stays 0 if none appears.
		for (int i = 0; i < 100 && newApp == 0; i++) {
			settle();
			for (AccountApp acc : app.appAccounts) {
				if (acc.getName().startsWith("Mail - ")) newApp = acc.getId();
			}
		}

		// A new handle reads the account's fields straight from the vault file.
		SPDBManager m = new SPDBManager(app);
		assertEquals(0, m.open());
		WLong count = new WLong(), type = new WLong();
		WString value = new WString();
		String autoSubmitLogin = null;
		assertEquals(0, m.spdb.Acc_GetAccountFieldCount(m.dbHandle, newApp, count));
		for (int i = 0; i < count.getValue(); i++) {
			m.spdb.Acc_GetAccountField(m.dbHandle, newApp, i, new WLong(), type, new WString(), value, new WTimestamp(), new WTimestamp());
			// The field of this type carries the linked web login's id as text.
			if (type.getValue() == 1879048195L) autoSubmitLogin = value.getValue();
		}
		m.close();
		assertEquals(String.valueOf(mailLogin), autoSubmitLogin);
	}

	/** A browser's Custom Tabs service, as the support library's client talks to it. */
	public static class TabsService extends CustomTabsService {
		/**
		 * Accepts warmup, sessions and prefetch, and refuses message channels; the test below
		 * hands its binder to Robolectric.
		 */
		protected boolean warmup(long flags) { return true; }
		protected boolean newSession(CustomTabsSessionToken token) { return true; }
		protected boolean mayLaunchUrl(CustomTabsSessionToken t, Uri url, Bundle extras, List<Bundle> others) { return true; }
		protected Bundle extraCommand(String name, Bundle args) { return null; }
		protected boolean updateVisuals(CustomTabsSessionToken t, Bundle b) { return true; }
		protected boolean requestPostMessageChannel(CustomTabsSessionToken t, Uri origin) { return false; }
		protected int postMessage(CustomTabsSessionToken t, String message, Bundle extras) { return RESULT_FAILURE_DISALLOWED; }
	}

	@Test
	public void aWebAccountOpensOnceInACustomTab() throws Exception {
		ComponentName tabs = new ComponentName("com.android.chrome", "com.android.chrome.TabsService");
		// Registers a service under the Chrome package that answers the Custom Tabs connection
		// intent and binds it to the stub above. This lets the support library find a Custom Tabs
		// browser.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabs);
		shadowOf(app.getPackageManager()).addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
		shadowOf(app).setComponentNameAndServiceForBindService(tabs, new TabsService().onBind(null));
		MyDataActivity a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
		settle();
		ResolveInfo chrome = new ResolveInfo();
		chrome.activityInfo = new ActivityInfo();
		chrome.activityInfo.packageName = "com.android.chrome";
		chrome.activityInfo.applicationInfo = new ApplicationInfo();
		chrome.activityInfo.applicationInfo.packageName = "com.android.chrome";
		AccountWeb mail = null;
		for (AccountWeb w : app.webAccounts) {
			if (w.getName().equals("Mail")) mail = w;
		}
		// Drains the activities started during setup, so the reads below see only what launch
		// starts.
		while (shadowOf(a).getNextStartedActivity() != null) { }

		a.launch(mail, chrome, null, false);
		Intent tab = shadowOf(a).getNextStartedActivity();
		assertEquals("https://mail.example/", tab.getDataString());
		assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
		// A second started activity would mean the page was opened twice.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aWebAccountOpensInTheAppsOwnBrowserWhenThatIsTheDefault() throws Exception {
		// Remembers the app's own package as the chosen browser, so opening a web account goes to
		// WebActivity.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("remember_my_choice", true)
				.putString("remember_my_choice_browser", app.getPackageName()).commit();
		MyDataActivity a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
		AccountWeb mail = null;
		for (AccountWeb w : app.webAccounts) {
			if (w.getName().equals("Mail")) mail = w;
		}
		a.preloadFilteredList(mail);
		settle();
		while (shadowOf(a).getNextStartedActivity() != null) { }

		a.openBrowserChooser(mail);
		// Five settle rounds, about a second of sleeps, pass before the started activity is read.
		for (int i = 0; i < 5; i++) settle();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://mail.example/", web.getStringExtra(WebActivity.URL_KEY));
	}

	@Test
	public void aNewAppAccountFromTheChooserAsksForItsAppOnce() throws Exception {
		MyDataActivity a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
		settle();
		// The add menu item, wrapped as the activity's menu type, opens a dialog listing record
		// types.
		a.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.menu_add)));
		ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		// Picks the second entry. Afterwards exactly one dialog must still be showing, counted
		// below among all dialogs shown so far.
		types.performItemClick(null, 1, 1);
		settle();
		int choosers = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) choosers++;
		}
		assertEquals(1, choosers);
	}
}
