package com.cyvatro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.model.SPItem;
import com.melritix.viprepasswordvault.R;
import com.selvalix.spdb.iface.data.WLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The vault screen over a cached vault: browsing by groups or flat, and search. */
@RunWith(RobolectricTestRunner.class)
public class MyDataActivityTest {

	private CyvaTroApp app;

	@Before
	public void setUp() {
		app = (CyvaTroApp) RuntimeEnvironment.getApplication();
		SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "master");
		SPDBManager m = new SPDBManager(app);
		m.create();
		m.open();
		WLong out = new WLong();
		assertEquals(0, m.spdb.AccWeb_CreateAccount(m.dbHandle, "Mail", "https://mail.example/", 0, 0, "", 0, out, new WLong()));
		assertEquals(0, m.spdb.AccWeb_CreateAccount(m.dbHandle, "Bank", "https://bank.example/", 0, 0, "", 0, out, new WLong()));
		assertEquals(0, m.spdb.AccApp_CreateAccount(m.dbHandle, "Chat", "3,chat.example", 0, 0, "", 0, out, new WLong()));
		assertEquals(0, m.spdb.Identity_CreateEntry(m.dbHandle, "Me", out));
		app.cache(m);
		m.close();
	}

	private void settle() throws InterruptedException {
		// list filters run on their own thread and post back to the main looper
		for (int i = 0; i < 20; i++) {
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
			if (adapter.getItem(r) instanceof SPItem) {
				names.add(((SPItem) adapter.getItem(r)).getName());
			}
		}
		return names;
	}

	private void setListing(boolean groupView, String listingType) {
		app.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit()
				.putBoolean("group_view", groupView).putString("listing_type", listingType).commit();
	}

	@Test
	public void groupViewOpensTheCategoriesThenARecordList() throws Exception {
		MyDataActivity a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
		settle();
		assertEquals(Arrays.asList("Web accounts", "App accounts", "Bookmarks", "Identities", "Secure memos"), page(a, 0));

		a.updateWithSPItem((SPItem) ((ListFragment) a.getPagerAdapter().fragments.get(0)).getListAdapter().getItem(0));
		settle();
		assertEquals(1, a.fragmentsPager.getCurrentItem());
		assertEquals(Arrays.asList("Bank", "Mail"), page(a, 1));
	}

	@Test
	public void flatViewListsTheChosenTypesAndAllOnABadSetting() throws Exception {
		setListing(false, "{\"2\":false,\"5\":false}");
		ActivityController<MyDataActivity> c = Robolectric.buildActivity(MyDataActivity.class).setup();
		settle();
		assertEquals(Arrays.asList("Bank", "Mail", "Me"), page(c.get(), 0));

		setListing(false, "not a listing");
		c.pause().resume();
		settle();
		assertEquals(Arrays.asList("Bank", "Chat", "Mail", "Me"), page(c.get(), 0));
	}

	@Test
	public void searchShowsTheHitsOfTheTypedText() throws Exception {
		MyDataActivity a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
		settle();
		a.onSearchRequested();
		settle();
		assertEquals(2, a.getPagerAdapter().getCount());
		assertEquals(Arrays.asList("Bank", "Mail", "Chat", "Me"), page(a, 1));

		EditText filter = (EditText) a.getSupportActionBar().getCustomView().findViewById(R.id.filterEditText);
		filter.setText("mai");
		settle();
		assertEquals(Arrays.asList("Mail"), page(a, 1));

		filter.setText("zzz");
		settle();
		assertEquals(Arrays.asList(), page(a, 1));
	}
}
