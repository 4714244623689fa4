/*
 * Creates a vault under a fixed master password, loads it into the application's cache and opens
 * the vault screen. It then adds a bookmark, saves it, edits it on the same page and saves again.
 */
package com.cyvatro.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.activity.MyDataActivity;
import com.cyvatro.android.model.bm.Bookmark;
import com.melritix.viprepasswordvault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A bookmark added on the vault screen, then edited there. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkFragmentTest {

	@Test
	public void aNewBookmarkEditedAfterSavingIsChangedNotAddedAgain() throws Exception {
		CyvaTroApp app = (CyvaTroApp) RuntimeEnvironment.getApplication();
		// The vault is created, opened and read into the app before the activity starts, so the
		// screen builds its pages from that cache. The asserts read the cached lists after the
		// manager is closed.
		SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "master");
		SPDBManager m = new SPDBManager(app);
		m.create();
		m.open();
		app.cache(m);
		m.close();
		MyDataActivity a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Bookmark b = new Bookmark();
		// The activity is given an unsaved bookmark marked by id -1, so the page opens for a new
		// entry.
		b.setId(-1);
		a.updateWithSPItem(b);
		BookmarkFragment f = (BookmarkFragment) a.getPagerAdapter().fragments.get(a.fragmentsPager.getCurrentItem());
		((EditText) f.getView().findViewById(R.id.nameEditText)).setText("News");
		((EditText) f.getView().findViewById(R.id.urlEditText)).setText("news.example.org");
		a.saveSPItem();

		a.startEdit();
		((EditText) f.getView().findViewById(R.id.nameEditText)).setText("Daily news");
		a.saveSPItem();
		assertEquals(1, app.bookmarks.size());
		assertEquals("Daily news", app.bookmarks.iterator().next().getName());
	}
}
