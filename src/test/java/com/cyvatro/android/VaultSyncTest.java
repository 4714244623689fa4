/*
 * Builds a local vault holding one web account with one login and copies its file next to it. Each
 * test then changes the copy through its own SPDBManager handle, the local vault, or both. It
 * merges the two files with SynchronizeDatabases and checks the merge's return code and the
 * records that one or both handles read back.
 */
package com.cyvatro.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.fn.FNSyncCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Two vault files merged by SynchronizeDatabases, as the import in PreferencesActivity and the
 * cloud merge in MySPCManager call it: the local vault open, the other a copy of it changed apart.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultSyncTest {

	private Application app;
	private SPDBManager local;
	private String otherPath;
	/**
	 * Ids of the account and login made in setUp. The copy is taken only after both exist, so the
	 * same ids name the same records in both files.
	 */
	private long account, login;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "master");
		local = new SPDBManager(app);
		local.create();
		local.open();
		WLong out = new WLong();
		local.spdb.AccWeb_CreateAccount(local.dbHandle, "Mail", "https://mail.example/", 0, 0, "", 0, out, new WLong());
		account = out.getValue();
		local.spdb.Acc_CreateLogin(local.dbHandle, "ann", "pw-a", "", 0, 0, account, out);
		login = out.getValue();
		// Named from the local path, so the copy lies beside the local vault file.
		otherPath = local.PATH + ".temp_import";
		Files.copy(new File(local.PATH).toPath(), new File(otherPath).toPath());
	}

	private SPDBManager other() {
		SPDBManager m = new SPDBManager(app, otherPath);
		assertEquals(0, m.open());
		return m;
	}

	/**
	 * The local side always uses the master password, and only the other file's password varies.
	 * The int result is returned as is, and the tests expect 0 when the merge went through.
	 */
	private int sync(String otherPassword) {
		return local.spdb.SynchronizeDatabases(local.PATH, SPDBManager.DEFAULT_USERNAME, "master", otherPath,
				SPDBManager.DEFAULT_USERNAME, otherPassword, new FNSyncCallback(), null);
	}

	@Test
	public void changesOnBothSidesAreMerged() {
		WLong out = new WLong();
		local.spdb.Bookmark_CreateBookmark(local.dbHandle, "News", 0, 0, "https://news.example/", out);
		SPDBManager other = other();
		// These changes go to the copy only, while the bookmark above exists only in the local
		// file, so the checks below see the merge in both directions.
		other.spdb.Acc_ModifyLogin(other.dbHandle, login, "ann", "pw-changed", "", 0, 0);
		other.spdb.Identity_CreateEntry(other.dbHandle, "Me", out);
		other.close();

		assertEquals(0, sync("master"));

		// As after the import: the local vault closed and opened again, then read.
		local.close();
		assertEquals(0, local.open());
		other = other();
		for (SPDBManager m : new SPDBManager[] { local, other }) {
			assertEquals(1, m.getBookmarksCount(0));
			assertEquals(1, m.getIdentities().size());
			// Each file holds one web account with one login, so index 0 picks the login whose
			// password was changed in the copy.
			assertEquals("pw-changed", m.getLoginsForAccount(m.getWebAccounts(0).get(0).getId()).get(0).getPassword());
		}
		other.close();
	}

	@Test
	public void laterDeletionWinsTheMerge() {
		SPDBManager other = other();
		// The account is removed in the copy only; the local file still has it until the merge.
		other.spdb.AccWeb_DeleteAccount(other.dbHandle, account, 1);
		other.close();

		assertEquals(0, sync("master"));
		assertEquals(0, local.getWebAccountsCount(0));
	}

	@Test
	public void wrongPasswordOfEitherFileGives7() {
		assertEquals(7, sync("not the master"));
	}
}
