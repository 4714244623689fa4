/*
 * Writes one record of each kind into a new vault with the database calls the record screens use.
 * It then opens the file with a second SPDBManager and checks what the app's cached collections
 * hold. setUp builds and fills the vault before every test. Each test rereads the file before and
 * after its changes, so its assertions see only what the file holds. The cases are saved records,
 * modified records, deletions left out of counts and lists, and a deleted identity value brought
 * back by creating it again.
 */
package com.cyvatro.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountLogin;
import com.cyvatro.android.model.acc.AccountWeb;
import com.cyvatro.android.model.bm.Bookmark;
import com.cyvatro.android.model.id.Identity;
import com.cyvatro.android.model.id.IdentityBankAccount;
import com.cyvatro.android.model.id.IdentityCreditCard;
import com.selvalix.spdb.iface.constants.LinkCompare;
import com.selvalix.spdb.iface.data.WData;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Records saved the way the record screens save them, read back from the vault file by the app's
 * cache through a second SPDBManager.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultRecordsTest {

	/**
	 * Icon bytes stored with Icon_Create and compared back whole through the web account's icon
	 * data.
	 */
	private static final byte[] ICON = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };

	private CyvaTroApp app;
	/**
	 * Ids kept from fill() so the tests can modify or delete those exact records.
	 */
	private long web, appAcc, firstLogin, bookmark, identity, card, bank;

	@Before
	public void setUp() {
		app = (CyvaTroApp) RuntimeEnvironment.getApplication();
		// Static credentials: the manager here and every one made in reread() open the vault with
		// them.
		SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "master");
		SPDBManager m = new SPDBManager(app);
		m.create();
		// fill() needs the handle that open() sets.
		m.open();
		fill(m);
		m.close();
	}

	/**
	 * Reads the id the last create call wrote; fill() reuses one WLong for every created record,
	 * so each id must be read right after its call.
	 */
	private long id(WLong out) {
		return out.getValue();
	}

	/** One record of each kind, as AccountFragment, BookmarkFragment and the identity screens save them. */
	private void fill(SPDBManager m) {
		// icon receives the icon id that the web account then references.
		WLong icon = new WLong(), out = new WLong();
		assertEquals(0, m.spdb.Icon_Create(m.dbHandle, new WData(ICON), ICON.length, icon));
		String url = "https://www.mail.example/";
		assertEquals(0, m.spdb.AccWeb_CreateAccount(m.dbHandle, "Mail", url, LinkCompare.getLinkCompare(m, url),
				icon.getValue(), "", 0, out, new WLong()));
		web = id(out);
		// Both logins belong to the web account; only the first login's id is kept.
		assertEquals(0, m.spdb.Acc_CreateLogin(m.dbHandle, "ann", "pw-a", "", 0, 0, web, out));
		firstLogin = id(out);
		assertEquals(0, m.spdb.Acc_CreateLogin(m.dbHandle, "bob", "pw-b", "", 0, 0, web, out));
		assertEquals(0, m.spdb.AccApp_CreateAccount(m.dbHandle, "Chat", "3,chat.example", 3, 0, "", 0, out, new WLong()));
		appAcc = id(out);
		// Links the first login to the app account, so the cache lists ann under both account ids.
		assertEquals(0, m.spdb.Acc_CreateLoginLink(m.dbHandle, firstLogin, appAcc));
		assertEquals(0, m.spdb.Bookmark_CreateBookmark(m.dbHandle, "News", 0, 0, "https://news.example/", out));
		bookmark = id(out);
		assertEquals(0, m.spdb.Identity_CreateEntry(m.dbHandle, "Me", out));
		identity = id(out);
		// Identity values are written under numeric type codes and checked through the Identity
		// getters.
		assertEquals(0, m.spdb.Identity_CreateValue(m.dbHandle, identity, 258, "Ann"));
		assertEquals(0, m.spdb.Identity_CreateValue(m.dbHandle, identity, 260, "Lee"));
		assertEquals(0, m.spdb.Identity_CreateValue(m.dbHandle, identity, 517, "ann@mail.example"));
		// The card and the bank account both hang off the identity, each with one value of its
		// own.
		assertEquals(0, m.spdb.Identity_CreateCreditCard(m.dbHandle, identity, "Visa", out));
		card = id(out);
		assertEquals(0, m.spdb.Identity_CreateCCValue(m.dbHandle, card, 1538, "4111111111111111"));
		assertEquals(0, m.spdb.Identity_CreateBankAccount(m.dbHandle, identity, "Savings", out));
		bank = id(out);
		assertEquals(0, m.spdb.Identity_CreateBAValue(m.dbHandle, bank, 1794, "12-3456"));
	}

	/** A new manager on the vault file fills the app's cache, as the unlock does. */
	private SPDBManager reread() {
		// Relies on the credentials set in setUp; open() must succeed before cache() fills the
		// app's collections from the file.
		SPDBManager m = new SPDBManager(app);
		assertEquals(0, m.open());
		app.cache(m);
		return m;
	}

	/**
	 * Flattens the cached logins to "accountId:user/password" strings in a sorted set, so the
	 * comparison ignores order.
	 */
	private Set<String> logins() {
		Set<String> out = new TreeSet<String>();
		for (AccountLogin l : app.logins)
			out.add(l.getAccountID() + ":" + l.getUsername() + "/" + l.getPassword());
		return out;
	}

	@Test
	public void savedRecordsAreReadBackFromTheFile() {
		// Only the cache is needed, so the manager is closed at once.
		reread().close();

		AccountWeb w = app.webAccounts.iterator().next();
		assertEquals("Mail", w.getName());
		assertArrayEquals(ICON, w.getIconData());
		assertEquals(2, w.getLoginCount());
		AccountApp a = app.appAccounts.iterator().next();
		assertEquals("Chat", a.getName());
		// ann/pw-a appears twice, once under the web account id and once under the app account id,
		// because of the link.
		assertEquals(new TreeSet<String>(Arrays.asList(web + ":ann/pw-a", web + ":bob/pw-b",
				appAcc + ":ann/pw-a")), logins());
		assertEquals("https://news.example/", app.bookmarks.iterator().next().getUrl());
		Identity i = app.identities.iterator().next();
		assertEquals("Ann", i.getFirstName());
		assertEquals("Lee", i.getLastName());
		assertEquals("ann@mail.example", i.getEmailContact());
		assertEquals("4111111111111111", app.identityCreditCards.iterator().next().getNumber());
		assertEquals("12-3456", app.identityBankAccounts.iterator().next().getAccountNumber());
	}

	@Test
	public void changedRecordsAreReadBackFromTheFile() {
		SPDBManager m = reread();
		// Modifying the shared login changes it under both accounts, as the later reread shows.
		assertEquals(0, m.spdb.Acc_ModifyLogin(m.dbHandle, firstLogin, "ann", "pw-new", "", 0, 0));
		assertEquals(0, m.spdb.Bookmark_ModifyBookmark(m.dbHandle, bookmark, "News", 0, 0, "https://news.example/today"));
		assertEquals(0, m.spdb.Identity_ModifyValue(m.dbHandle, identity, 258, "Anna"));
		assertEquals(0, m.spdb.Identity_ModifyCreditCard(m.dbHandle, card, "Visa Gold"));
		m.close();

		reread().close();
		assertEquals(new TreeSet<String>(Arrays.asList(web + ":ann/pw-new", web + ":bob/pw-b",
				appAcc + ":ann/pw-new")), logins());
		assertEquals("https://news.example/today", app.bookmarks.iterator().next().getUrl());
		assertEquals("Anna", app.identities.iterator().next().getFirstName());
		assertEquals("Visa Gold", app.identityCreditCards.iterator().next().getName());
	}

	@Test
	public void deletedRecordsAreSkippedByTheCounts() {
		SPDBManager m = reread();
		// deleteItem takes the cached model objects; the login and the identity value are deleted
		// with direct database calls.
		assertEquals(0, m.deleteItem(app.bookmarks.iterator().next()));
		assertEquals(0, m.deleteItem(app.identityCreditCards.iterator().next()));
		assertEquals(0, m.deleteItem(app.appAccounts.iterator().next()));
		assertEquals(0, m.spdb.Acc_DeleteLogin(m.dbHandle, firstLogin, web, 1));
		assertEquals(0, m.spdb.Identity_DeleteValue(m.dbHandle, identity, 517, 1));
		m.close();

		m = reread();
		// Counts are taken with the reopened manager after the cache is refilled.
		assertEquals(0, m.getBookmarksCount(0));
		assertEquals(0, m.getAppAccountsCount(0));
		// Only bob's login under the web account is left in the cache.
		assertEquals(Collections.singleton(web + ":bob/pw-b"), logins());
		assertEquals(0, app.identities.iterator().next().getCreditCardsCount());
		assertNull(app.identities.iterator().next().getEmailContact());
		// The deleted login is still in the file: loadById finds it with a nonzero deleted mark,
		// while the cache leaves it out.
		AccountLogin gone = new AccountLogin();
		assertEquals(0, gone.loadById(m, firstLogin));
		assertTrue(gone.getDeleted() != 0);
		m.close();
	}

	@Test
	public void deletedValueIsRevivedWhenSavedAgain() {
		SPDBManager m = reread();
		assertEquals(0, m.spdb.Identity_DeleteValue(m.dbHandle, identity, 258, 1));
		WTimestamp deleted = new WTimestamp();
		// The lookup still returns a deleted value; its deleted timestamp is what marks it.
		assertEquals(0, m.spdb.Identity_GetValueById(m.dbHandle, identity, 258, new WString(), new WTimestamp(),
				new WTimestamp(), deleted));
		assertTrue(deleted.getValue() != 0);
		// IdentityFragment saves a value whose lookup shows it deleted with Identity_CreateValue.
		assertEquals(0, m.spdb.Identity_CreateValue(m.dbHandle, identity, 258, "Bo"));
		m.close();

		reread().close();
		// The revived value is back in the cache with its new text.
		assertEquals("Bo", app.identities.iterator().next().getFirstName());
	}
}
