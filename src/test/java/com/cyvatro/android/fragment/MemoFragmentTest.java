/*
 * Seeds a vault with one secure memo, caches it in the app and opens the vault screen, then drives
 * the memo page through add, edit and save on the activity. One case saves a new memo, edits it
 * and saves again. The other opens the seeded memo, saves it untouched and expects its stored text
 * to be kept exactly.
 */
package com.cyvatro.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.activity.MyDataActivity;
import com.cyvatro.android.model.memo.Memo;
import com.melritix.viprepasswordvault.R;
import com.selvalix.spdb.iface.data.WLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A secure memo's page: adding, editing and saving it on the vault screen. */
@RunWith(RobolectricTestRunner.class)
public class MemoFragmentTest {

	private CyvaTroApp app;
	private MyDataActivity a;

	@Before
	public void setUp() {
		app = (CyvaTroApp) RuntimeEnvironment.getApplication();
		SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "master");
		SPDBManager m = new SPDBManager(app);
		m.create();
		m.open();
		Memo memo = new Memo();
		memo.setMemo("Door code 4711");
		// A return of 0 is taken as success; the WLong receives the new record's id, which this
		// setup does not use.
		assertEquals(0, m.spdb.Memo_CreateSecureMemo(m.dbHandle, "Home", 0, 0, memo.getMemo(), new WLong()));
		app.cache(m);
		m.close();
		a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fields are read from whichever pager page is current, so each lookup follows the page the
	 * last updateWithSPItem call showed.
	 */
	private EditText field(int id) {
		return (EditText) a.getPagerAdapter().fragments.get(a.fragmentsPager.getCurrentItem()).getView().findViewById(id);
	}

	@Test
	public void aNewMemoEditedRightAfterItsSaveIsNotSavedTwice() {
		Memo memo = new Memo();
		memo.setMemo("");
		memo.setId(-1);
		a.updateWithSPItem(memo);
		field(R.id.nameEditText).setText("Alarm");
		field(R.id.memoEditText).setText("99");
		a.saveSPItem();
		a.startEdit();
		field(R.id.memoEditText).setText("98");
		a.saveSPItem();

		// Two means the seeded memo plus the new one: the second save changed the new memo rather
		// than adding it again.
		assertEquals(2, app.memos.size());
	}

	@Test
	public void aPlainMemoSavedUnchangedStaysAsItWas() {
		Memo home = app.memos.iterator().next();
		// The stored form, which is RTF once read back from the vault, is kept so the save can be
		// compared against it exactly.
		String rtf = home.getMemo();
		a.updateWithSPItem(home);
		a.startEdit();
		assertEquals("Door code 4711", field(R.id.memoEditText).getText().toString());
		a.saveSPItem();

		assertEquals(rtf, app.memos.iterator().next().getMemo());
	}
}
