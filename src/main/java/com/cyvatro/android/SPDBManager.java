/*
 * Opens, creates and closes an SPDB database file and reads its records into model objects, and it
 * deletes records while keeping the application's in-memory caches in step. Credentials come from
 * static fields shared by every instance unless an instance sets its own local ones. open() must
 * succeed before any query, because every query passes dbHandle, which open() fills. Account,
 * bookmark and memo readers walk the group tree recursively from a given group id, while
 * identities and their bank accounts and credit cards are read as flat indexed lists. On a zero
 * result, each delete method also drops the cached copy held by CyvaTroApp and adjusts the stored
 * counts.
 */
package com.cyvatro.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;

import com.selvalix.spdb.iface.SPDBInterfaceImpl;
import com.selvalix.spdb.iface.data.WHandle;
import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.SPItemsGroup;
import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountLogin;
import com.cyvatro.android.model.acc.AccountWeb;
import com.cyvatro.android.model.acc.AccountsAppGroup;
import com.cyvatro.android.model.acc.AccountsWebGroup;
import com.cyvatro.android.model.bm.Bookmark;
import com.cyvatro.android.model.bm.BookmarksGroup;
import com.cyvatro.android.model.id.Identity;
import com.cyvatro.android.model.id.IdentityBankAccount;
import com.cyvatro.android.model.id.IdentityCreditCard;
import com.cyvatro.android.model.memo.Memo;
import com.cyvatro.android.model.memo.MemosGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/************************************************************************
 * @class Class for communication with DB.
 ***********************************************************************/
public class SPDBManager implements CyvaTroConstants
{
	/**
	 * Native-backed interface that every database call in this class goes through; GlobalInit and
	 * InitCrypto are called on it before each open or create, and GlobalClose is called on every
	 * close.
	 */
	public SPDBInterfaceImpl spdb = new SPDBInterfaceImpl();
	/**
	 * Database file location, fixed per instance: either computed by getPath or given explicitly
	 * by the second constructor.
	 */
	public final String PATH;

	/**
	 * Read by getPath when it builds the file name, so changing it before constructing a manager
	 * selects a different database file in the same directory.
	 */
	public static String DEFAULT_USERNAME = "default";
	public final static String default_value = "default";
	/**
	 * Last modification time recorded by close(), shared by all instances; -1 means no close has
	 * recorded one yet, so the first close never broadcasts.
	 */
	static long modified = -1;

	/**
	 * Filled by OpenDatabase in open() and passed to every query; close() treats a value of 0 as
	 * not open and skips CloseDatabase then.
	 */
	public final WHandle dbHandle = new WHandle();

	/**
	 * Credentials shared by all instances, kept as bytes produced by MiscMethods.getXoredBytes and
	 * read back through getUnxoredString.
	 */
	private static byte[] username;
	private static byte[] masterPassword;
	/**
	 * Per-instance credentials; when set, they take precedence over the static ones in open() and
	 * create(), each field on its own.
	 */
	private byte[] localUsername = null;
	private byte[] localMasterPassword = null;

	private Context context;

	public SPDBManager(Context context)
	{
		this.context = context;
		PATH = getPath(context);
	}

	public SPDBManager(Context context, String path)
	{
		this.context = context;
		PATH = path;
	}

	public static String getUsername()
	{
		return MiscMethods.getUnxoredString(username);
	}

	public static void setUsername(String username)
	{
		SPDBManager.username = MiscMethods.getXoredBytes(username);
	}

	public static String getMasterPassword()
	{
		return MiscMethods.getUnxoredString(masterPassword);
	}

	public static void setMasterPassword(String masterPassword)
	{
		SPDBManager.masterPassword = MiscMethods.getXoredBytes(masterPassword);
	}

	public void setLocalUsername(String localUsername)
	{
		this.localUsername = MiscMethods.getXoredBytes(localUsername);
	}

	public void setLocalMasterPassword(String localMasterPassword)
	{
		this.localMasterPassword = MiscMethods.getXoredBytes(localMasterPassword);
	}

	public String getLocalUsername()
	{
		return MiscMethods.getUnxoredString(localUsername);
	}

	public String getLocalMasterPassword()
	{
		return MiscMethods.getUnxoredString(localMasterPassword);
	}

	/**
	 * Builds the path from the app's private "media" directory. With DEFAULT_USERNAME left at
	 * "default" the name is spdb_android_aes.db. If it is set to "work", the name becomes
	 * work-spdb_android_aes.db.
	 */
	public static String getPath(Context c)
	{
		File directory = new ContextWrapper(c).getDir("media", Context.MODE_PRIVATE);

		return directory.getAbsolutePath() + File.separator + (DEFAULT_USERNAME.equals(default_value) ?

				"spdb_android_aes.db"

				:

				(DEFAULT_USERNAME + "-spdb_android_aes.db"));
	}

	/**
	 * Uses the same directory as getPath but a fixed name, so it does not depend on
	 * DEFAULT_USERNAME.
	 */
	public static String getTempPath(Context c)
	{
		File directory = new ContextWrapper(c).getDir("media", Context.MODE_PRIVATE);

		return directory.getAbsolutePath() + File.separator + "temp_spdb_android_aes.db";
	}

	/**
	 * Sets both shared credentials in one call; every instance without local values picks them up
	 * on its next open or create.
	 */
	public static void setUsernamePassword(String username, String masterPassword)
	{
		SPDBManager.username = MiscMethods.getXoredBytes(username);
		SPDBManager.masterPassword = MiscMethods.getXoredBytes(masterPassword);
	}

	public void setLocalUsernamePassword(String username, String masterPassword)
	{
		this.localUsername = MiscMethods.getXoredBytes(username);
		this.localMasterPassword = MiscMethods.getXoredBytes(masterPassword);
	}

	/**
	 * Returns the OpenDatabase result, where 0 means success, and this file reads that value as
	 * success throughout.
	 */
	public int open()
	{
		// Name and password fall back independently. If an instance set only a local username,
		// that name is paired with the shared master password.
		String name = getLocalUsername() != null ? getLocalUsername() : getUsername();
		String pass = getLocalMasterPassword() != null ? getLocalMasterPassword() : getMasterPassword();

		spdb.GlobalInit();
		spdb.InitCrypto();
		int r = spdb.OpenDatabase(PATH, name, pass, dbHandle);
		// The shared master password is handed to PINProtection under MP_STORED only after a
		// successful open, only when no local password overrides it, and only when it is
		// non-empty.
		if (r == 0 && getLocalMasterPassword() == null && !TextUtils.isEmpty(getMasterPassword()))
			PINProtection.writeString(PINProtection.MP_STORED, getMasterPassword());

		return r;
	}

	/**
	 * Creates the file with the "AES-256" argument but does not pass dbHandle, so this call leaves
	 * the handle as it was; queries still need open() afterwards.
	 */
	public int create()
	{
		String name = getLocalUsername() != null ? getLocalUsername() : getUsername();
		String pass = getLocalMasterPassword() != null ? getLocalMasterPassword() : getMasterPassword();

		spdb.GlobalInit();
		spdb.InitCrypto();
		int retVal = spdb.CreateDatabase(PATH, name, pass, "AES-256");
		// Same storing rule as in open(): only on success, without a local password, and with a
		// non-empty shared password.
		if (retVal == 0 && getLocalMasterPassword() == null && !TextUtils.isEmpty(getMasterPassword()))
			PINProtection.writeString(PINProtection.MP_STORED, getMasterPassword());

		return retVal;
	}

	/**
	 * Must be called while the handle is still open, because the modification date is read through
	 * dbHandle before CloseDatabase runs.
	 */
	public void close()
	{
		// Porovnani datumu modifikovani.

		WTimestamp lastModification = new WTimestamp();
		if (spdb.GetLastModificationDate(dbHandle, lastModification) == 0)
		{
			long lastmodified = lastModification.getUnixValue();
			// Broadcasts only when an earlier close recorded a time and that time differs. For
			// example, with 1000 recorded at the last close and 1005 read now, SPDB_CHANGED_EVENT
			// is sent and 1005 becomes the new reference.
			if (modified != -1 && lastmodified != modified)
			{
				// change DB
				context.sendBroadcast(new Intent("SPDB_CHANGED_EVENT"));
			}
			// Updated even when no broadcast is sent, so the next close compares against this
			// close's time; when the date read fails, the old value is kept.
			modified = lastmodified;
		}

		if (dbHandle.getValue() != 0)
			spdb.CloseDatabase(dbHandle);

		// Runs whether or not a handle was open, pairing with the GlobalInit done in open() and
		// create().
		spdb.GlobalClose();
	}

	/**
	 * Collects every app account under rootGroupID and all of its subgroups, depth-first. Accounts
	 * of subgroups come before the group's own accounts. For example, a root with subgroup G
	 * holding two accounts and one direct account yields G's two, then the root's one.
	 */
	public List<AccountApp> getAppAccounts(long rootGroupID)
	{
		List<AccountApp> accs = new ArrayList<AccountApp>();

		// Groups
		{
			WLong appGroupsCount = new WLong();
			if (spdb.AccApp_GetGroupCount(dbHandle, rootGroupID, appGroupsCount) == 0)
			{
				for (long i = 0; i < appGroupsCount.getValue(); i++)
				{
					AccountsAppGroup g = new AccountsAppGroup();
					// A group that fails to load is skipped along with its whole subtree; no error
					// is reported to the caller.
					if (g.load(this, rootGroupID, i) == 0)
						accs.addAll(getAppAccounts(g.getId()));
				}
			}
		}

		// Accounts
		{
			WLong appAccsCount = new WLong();
			if (spdb.AccApp_GetAccountCount(dbHandle, rootGroupID, appAccsCount) == 0)
			{
				for (long i = 0; i < appAccsCount.getValue(); i++)
				{
					AccountApp a = new AccountApp();
					// Items are addressed by index within rootGroupID, and entries whose load
					// returns non-zero are dropped silently.
					if (a.load(this, rootGroupID, i) == 0)
						accs.add(a);
				}
			}
		}

		return accs;
	}

	/**
	 * Counts accounts only, not groups, across the whole subtree. AccApp_GetGroup is called with
	 * throwaway holders just to get each subgroup id, without building a group object.
	 */
	public int getAppAccountsCount(long rootGroupID)
	{
		int count = 0;

		// Groups
		{
			WLong appGroupsCount = new WLong();
			if (spdb.AccApp_GetGroupCount(dbHandle, rootGroupID, appGroupsCount) == 0)
			{
				for (long i = 0; i < appGroupsCount.getValue(); i++)
				{
					WLong gid = new WLong();

					int r = spdb.AccApp_GetGroup(dbHandle, rootGroupID, i, gid, new WIcon(), new WString(), new WTimestamp(), new WTimestamp());
					if (r == 0)
						count += getAppAccountsCount(gid.getValue());
				}
			}
		}

		// Accounts
		{
			WLong appAccsCount = new WLong();
			if (spdb.AccApp_GetAccountCount(dbHandle, rootGroupID, appAccsCount) == 0)
			{
				// Compound assignment narrows the long count to int implicitly.
				count += appAccsCount.getValue();
			}
		}

		return count;
	}

	/**
	 * Same depth-first walk as getAppAccounts, but over web account groups and web accounts.
	 */
	public List<AccountWeb> getWebAccounts(long rootGroupID)
	{
		List<AccountWeb> accs = new ArrayList<AccountWeb>();

		// Groups
		{
			WLong webGroupsCount = new WLong();
			if (spdb.AccWeb_GetGroupCount(dbHandle, rootGroupID, webGroupsCount) == 0)
			{
				for (long i = 0; i < webGroupsCount.getValue(); i++)
				{
					AccountsWebGroup g = new AccountsWebGroup();
					if (g.load(this, rootGroupID, i) == 0)
						accs.addAll(getWebAccounts(g.getId()));
				}
			}
		}

		// Accounts
		{
			WLong webAccsCount = new WLong();
			if (spdb.AccWeb_GetAccountCount(dbHandle, rootGroupID, webAccsCount) == 0)
			{
				for (long i = 0; i < webAccsCount.getValue(); i++)
				{
					AccountWeb a = new AccountWeb();
					if (a.load(this, rootGroupID, i) == 0)
						accs.add(a);
				}
			}
		}

		return accs;
	}

	/**
	 * Web counterpart of getAppAccountsCount: the accounts in subgroups plus the accounts directly
	 * in rootGroupID.
	 */
	public int getWebAccountsCount(long rootGroupID)
	{
		int count = 0;

		// Groups
		{
			WLong webGroupsCount = new WLong();
			if (spdb.AccWeb_GetGroupCount(dbHandle, rootGroupID, webGroupsCount) == 0)
			{
				for (long i = 0; i < webGroupsCount.getValue(); i++)
				{
					WLong gid = new WLong();

					int r = spdb.AccWeb_GetGroup(dbHandle, rootGroupID, i, gid, new WIcon(), new WString(), new WTimestamp(), new WTimestamp());
					if (r == 0)
						count += getWebAccountsCount(gid.getValue());
				}
			}
		}

		// Accounts
		{
			WLong webAccsCount = new WLong();
			if (spdb.AccWeb_GetAccountCount(dbHandle, rootGroupID, webAccsCount) == 0)
				count += webAccsCount.getValue();
		}

		return count;
	}

	/**
	 * Same recursive pattern over bookmark groups; bookmarks of subgroups precede the bookmarks
	 * directly in rootGroupID.
	 */
	public List<Bookmark> getBookmarks(long rootGroupID)
	{
		List<Bookmark> accs = new ArrayList<Bookmark>();

		// Groups
		{
			WLong bookGroupsCount = new WLong();
			if (spdb.Bookmark_GetGroupCount(dbHandle, rootGroupID, bookGroupsCount) == 0)
			{
				for (long i = 0; i < bookGroupsCount.getValue(); i++)
				{
					BookmarksGroup g = new BookmarksGroup();
					if (g.load(this, rootGroupID, i) == 0)
						accs.addAll(getBookmarks(g.getId()));
				}
			}
		}

		// Books
		{
			WLong booksCount = new WLong();
			if (spdb.Bookmark_GetBookmarkCount(dbHandle, rootGroupID, booksCount) == 0)
			{
				for (long i = 0; i < booksCount.getValue(); i++)
				{
					Bookmark a = new Bookmark();
					if (a.load(this, rootGroupID, i) == 0)
						accs.add(a);
				}
			}
		}

		return accs;
	}

	/**
	 * Sums bookmarks across the subtree, fetching only subgroup ids through Bookmark_GetGroup.
	 */
	public int getBookmarksCount(long rootGroupID)
	{
		int count = 0;

		// Groups
		{
			WLong webGroupsCount = new WLong();
			if (spdb.Bookmark_GetGroupCount(dbHandle, rootGroupID, webGroupsCount) == 0)
			{
				for (long i = 0; i < webGroupsCount.getValue(); i++)
				{
					WLong gid = new WLong();

					int r = spdb.Bookmark_GetGroup(dbHandle, rootGroupID, i, gid, new WIcon(), new WString(), new WTimestamp(), new WTimestamp());
					if (r == 0)
						count += getBookmarksCount(gid.getValue());
				}
			}
		}

		// Bookmarks
		{
			WLong webAccsCount = new WLong();
			if (spdb.Bookmark_GetBookmarkCount(dbHandle, rootGroupID, webAccsCount) == 0)
				count += webAccsCount.getValue();
		}

		return count;
	}

	/**
	 * Recursive collection of memos, using the Memo_ group calls and Memo_GetSecureMemoCount for
	 * the items themselves.
	 */
	public List<Memo> getMemos(long rootGroupID)
	{
		List<Memo> memos = new ArrayList<Memo>();

		// Groups
		{
			WLong memoGroupsCount = new WLong();
			if (spdb.Memo_GetGroupCount(dbHandle, rootGroupID, memoGroupsCount) == 0)
			{
				for (long i = 0; i < memoGroupsCount.getValue(); i++)
				{
					MemosGroup g = new MemosGroup();
					if (g.load(this, rootGroupID, i) == 0)
						memos.addAll(getMemos(g.getId()));
				}
			}
		}

		// Memos
		{
			WLong memoCount = new WLong();
			if (spdb.Memo_GetSecureMemoCount(dbHandle, rootGroupID, memoCount) == 0)
			{
				for (long i = 0; i < memoCount.getValue(); i++)
				{
					Memo a = new Memo();
					if (a.load(this, rootGroupID, i) == 0)
						memos.add(a);
				}
			}
		}

		return memos;
	}

	/**
	 * Memo counterpart of the other count methods; groups themselves are not counted.
	 */
	public int getMemosCount(long rootGroupID)
	{
		int count = 0;

		// Groups
		{
			WLong webGroupsCount = new WLong();
			if (spdb.Memo_GetGroupCount(dbHandle, rootGroupID, webGroupsCount) == 0)
			{
				for (long i = 0; i < webGroupsCount.getValue(); i++)
				{
					WLong gid = new WLong();

					int r = spdb.Memo_GetGroup(dbHandle, rootGroupID, i, gid, new WIcon(), new WString(), new WTimestamp(), new WTimestamp());
					if (r == 0)
						count += getMemosCount(gid.getValue());
				}
			}
		}

		// Memos
		{
			WLong webAccsCount = new WLong();
			if (spdb.Memo_GetSecureMemoCount(dbHandle, rootGroupID, webAccsCount) == 0)
				count += webAccsCount.getValue();
		}

		return count;
	}

	/**
	 * Identities have no group tree; they are read by a flat index from 0 up to the entry count,
	 * and any entry that fails to load is skipped.
	 */
	public List<Identity> getIdentities()
	{
		List<Identity> identities = new ArrayList<>();

		WLong idCount = new WLong();
		if (spdb.Identity_GetEntryCount(dbHandle, idCount) == 0)
			for (int i = 0; i < idCount.getValue(); i++)
			{
				Identity ident = new Identity();
				if (ident.loadByIndex(this, i) == 0)
					identities.add(ident);
			}

		return identities;
	}

	/**
	 * Reads the bank accounts owned by one identity by index within that identity; an empty list
	 * means either none exist or the count call failed.
	 */
	public List<IdentityBankAccount> getBankAccounts(long identityID)
	{
		List<IdentityBankAccount> bankAccounts = new ArrayList<>();
		WLong idCount = new WLong();
		if (spdb.Identity_GetBankAccountCount(dbHandle, identityID, idCount) == 0)
			for (int i = 0; i < idCount.getValue(); i++)
			{
				IdentityBankAccount ident = new IdentityBankAccount();
				if (ident.loadByIndex(this, identityID, i) == 0)
					bankAccounts.add(ident);
			}

		return bankAccounts;
	}

	/**
	 * Same indexed read as getBankAccounts, but for credit cards.
	 */
	public List<IdentityCreditCard> getCreditCards(long identityID)
	{
		List<IdentityCreditCard> creditCards = new ArrayList<>();
		WLong idCount = new WLong();
		if (spdb.Identity_GetCreditCardCount(dbHandle, identityID, idCount) == 0)
			for (int i = 0; i < idCount.getValue(); i++)
			{
				IdentityCreditCard ident = new IdentityCreditCard();
				if (ident.loadByIndex(this, identityID, i) == 0)
					creditCards.add(ident);
			}

		return creditCards;
	}

	/**
	 * Returns groups in pre-order: each group is followed directly by all of its descendants,
	 * before its next sibling.
	 */
	public List<AccountsAppGroup> getAppGroups(long rootGroupID)
	{
		ArrayList<AccountsAppGroup> groups = new ArrayList<AccountsAppGroup>();
		WLong appGroupsCount = new WLong();
		if (spdb.AccApp_GetGroupCount(dbHandle, rootGroupID, appGroupsCount) == 0)
			for (int i = 0; i < appGroupsCount.getValue(); i++)
			{
				AccountsAppGroup g = new AccountsAppGroup();
				if (g.load(this, rootGroupID, i) == 0)
				{
					groups.add(g);
					groups.addAll(getAppGroups(g.getId()));
				}
			}

		return groups;
	}

	/**
	 * Total number of groups under rootGroupID, all levels. For example, a root with 2 groups, the
	 * first holding 3 subgroups with none below, gives 2 + 3 = 5.
	 */
	public int getAppGroupsCount(long rootGroupID)
	{
		int count = 0;

		WLong appGroupsCount = new WLong();
		if (spdb.AccApp_GetGroupCount(dbHandle, rootGroupID, appGroupsCount) == 0)
		{
			// Direct children are counted before their ids are fetched, so a child whose
			// AccApp_GetGroup call fails still counts itself, but its subtree does not.
			count = (int) appGroupsCount.getValue();

			for (int i = 0; i < appGroupsCount.getValue(); i++)
			{
				AccountsAppGroup g = new AccountsAppGroup();

				WLong gid = new WLong();

				int r = spdb.AccApp_GetGroup(dbHandle, rootGroupID, i, gid, new WIcon(), new WString(), new WTimestamp(), new WTimestamp());
				if (r == 0)
					count += getAppGroupsCount(gid.getValue());
			}
		}

		return count;
	}

	/**
	 * Pre-order list of web account groups, built the same way as getAppGroups.
	 */
	public List<AccountsWebGroup> getWebGroups(long rootGroupID)
	{
		ArrayList<AccountsWebGroup> groups = new ArrayList<AccountsWebGroup>();
		WLong webGroupsCount = new WLong();
		if (spdb.AccWeb_GetGroupCount(dbHandle, rootGroupID, webGroupsCount) == 0)
			for (int i = 0; i < webGroupsCount.getValue(); i++)
			{
				AccountsWebGroup g = new AccountsWebGroup();
				if (g.load(this, rootGroupID, i) == 0)
				{
					groups.add(g);
					groups.addAll(getWebGroups(g.getId()));
				}
			}

		return groups;
	}

	/**
	 * Same counting as getAppGroupsCount, using the AccWeb_ calls to count and to fetch subgroup
	 * ids.
	 */
	public int getWebGroupsCount(long rootGroupID)
	{
		int count = 0;

		WLong webGroupsCount = new WLong();
		if (spdb.AccWeb_GetGroupCount(dbHandle, rootGroupID, webGroupsCount) == 0)
		{
			count = (int) webGroupsCount.getValue();

			for (int i = 0; i < webGroupsCount.getValue(); i++)
			{
				AccountsAppGroup g = new AccountsAppGroup();

				WLong gid = new WLong();

				int r = spdb.AccWeb_GetGroup(dbHandle, rootGroupID, i, gid, new WIcon(), new WString(), new WTimestamp(), new WTimestamp());
				if (r == 0)
					count += getWebGroupsCount(gid.getValue());
			}
		}

		return count;
	}

	/**
	 * Pre-order list of bookmark groups.
	 */
	public List<BookmarksGroup> getBookmarkGroups(long rootGroupID)
	{
		ArrayList<BookmarksGroup> groups = new ArrayList<BookmarksGroup>();
		WLong groupsCount = new WLong();
		if (spdb.Bookmark_GetGroupCount(dbHandle, rootGroupID, groupsCount) == 0)
			for (int i = 0; i < groupsCount.getValue(); i++)
			{
				BookmarksGroup g = new BookmarksGroup();
				if (g.load(this, rootGroupID, i) == 0)
				{
					groups.add(g);
					groups.addAll(getBookmarkGroups(g.getId()));
				}
			}

		return groups;
	}

	/**
	 * Bookmark group total across the subtree; direct children are counted even if fetching their
	 * id fails.
	 */
	public int getBookmarkGroupsCount(long rootGroupID)
	{
		int count = 0;

		WLong bookmarkGroupsCount = new WLong();
		if (spdb.Bookmark_GetGroupCount(dbHandle, rootGroupID, bookmarkGroupsCount) == 0)
		{
			count = (int) bookmarkGroupsCount.getValue();

			for (int i = 0; i < bookmarkGroupsCount.getValue(); i++)
			{
				AccountsAppGroup g = new AccountsAppGroup();

				WLong gid = new WLong();

				int r = spdb.Bookmark_GetGroup(dbHandle, rootGroupID, i, gid, new WIcon(), new WString(), new WTimestamp(), new WTimestamp());
				if (r == 0)
					count += getBookmarkGroupsCount(gid.getValue());
			}
		}

		return count;
	}

	/**
	 * Pre-order list of memo groups.
	 */
	public List<MemosGroup> getMemoGroups(long rootGroupID)
	{
		ArrayList<MemosGroup> groups = new ArrayList<MemosGroup>();
		WLong groupsCount = new WLong();
		if (spdb.Memo_GetGroupCount(dbHandle, rootGroupID, groupsCount) == 0)
			for (int i = 0; i < groupsCount.getValue(); i++)
			{
				MemosGroup g = new MemosGroup();
				if (g.load(this, rootGroupID, i) == 0)
				{
					groups.add(g);
					groups.addAll(getMemoGroups(g.getId()));
				}
			}

		return groups;
	}

	/**
	 * Memo group total across the subtree, computed like the other group counts.
	 */
	public int getMemoGroupsCount(long rootGroupID)
	{
		int count = 0;

		WLong bookmarkGroupsCount = new WLong();
		if (spdb.Memo_GetGroupCount(dbHandle, rootGroupID, bookmarkGroupsCount) == 0)
		{
			count = (int) bookmarkGroupsCount.getValue();

			for (int i = 0; i < bookmarkGroupsCount.getValue(); i++)
			{
				WLong gid = new WLong();

				int r = spdb.Memo_GetGroup(dbHandle, rootGroupID, i, gid, new WIcon(), new WString(), new WTimestamp(), new WTimestamp());
				if (r == 0)
					count += getMemoGroupsCount(gid.getValue());
			}
		}

		return count;
	}

	/**
	 * Logins are addressed by index within the account id, and logins that fail to load are
	 * omitted.
	 */
	public List<AccountLogin> getLoginsForAccount(long accID)
	{
		List<AccountLogin> logins = new ArrayList<AccountLogin>();

		WLong loginCount = new WLong();
		if (spdb.Acc_GetLoginCount(dbHandle, accID, loginCount) == 0)
		{
			for (int i = 0; i < loginCount.getValue(); i++)
			{
				AccountLogin login = new AccountLogin();
				if (login.load(this, accID, i) == 0)
					logins.add(login);
			}
		}

		return logins;
	}

	/**
	 * Dispatches on the runtime type, in the order listed, to the matching delete method. A null
	 * item or an unlisted type matches no check and yields 2 with nothing deleted.
	 */
	public int deleteItem(SPItem item)
	{
		int retVal;

		if (item instanceof AccountWeb)
			retVal = deleteAccountWeb((AccountWeb) item);
		else
			if (item instanceof AccountApp)
				retVal = deleteAccountApp((AccountApp) item);
			else
				if (item instanceof Bookmark)
					retVal = deleteBookmark((Bookmark) item);
				else
					if (item instanceof Identity)
						retVal = deleteIdentity((Identity) item);
					else
						if (item instanceof IdentityCreditCard)
							retVal = deleteCreditCard((IdentityCreditCard) item);
						else
							if (item instanceof IdentityBankAccount)
                                retVal = deleteBankAccount((IdentityBankAccount) item);
                            else
                                if (item instanceof Memo)
                                    retVal = deleteMemo((Memo) item);
                                else
                                    // No matching item type to delete
                                    retVal = 2;

		return retVal;
	}

	public int deleteAccountWeb(AccountWeb spItem)
	{
		// The cached copies are touched only after the database call returns 0, so a failed delete
		// leaves the app's lists and counts unchanged.
		int retVal = spdb.AccWeb_DeleteAccount(dbHandle, spItem.getId(), 1);
		if (retVal == 0)
		{
			CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();

			// Removes only the first cached entry with the same id. The break right after remove
			// ends iteration before the for-each iterator is advanced over the changed collection.
			for (AccountWeb a : app.webAccounts)
				if (a.getId() == spItem.getId())
				{
					app.webAccounts.remove(a);
					break;
				}

			// Decrements the item count of the owning group and of every ancestor group.
			decreaseCountInGroup(spItem.getGroupID(), app.webGroups);
		}

		return retVal;
	}

	/**
	 * Walks up from gid through parent ids, decrementing each matching group by one. It stops at
	 * the first id with no matching group in the set. For example, an item in group 7 whose parent
	 * is 3, whose parent id is in no group, decrements 7 and then 3.
	 */
	private void decreaseCountInGroup(long gid, Set<SPItemsGroup> groups)
	{
		for (SPItemsGroup group : groups)
		{
			if (group.getId() == gid)
			{
				group.setItemsCount(group.getItemsCount() - 1);
				decreaseCountInGroup(group.getParentGroupID(), groups);
				break;
			}
		}
	}

	/**
	 * App account counterpart of deleteAccountWeb, updating appAccounts and the appGroups counts.
	 */
	public int deleteAccountApp(AccountApp spItem)
	{
		int retVal = spdb.AccApp_DeleteAccount(dbHandle, spItem.getId(), 1);
		if (retVal == 0)
		{
			CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();

			for (AccountApp a : app.appAccounts)
				if (a.getId() == spItem.getId())
				{
					app.appAccounts.remove(a);
					break;
				}

			decreaseCountInGroup(spItem.getGroupID(), app.appGroups);
		}

		return retVal;
	}

	/**
	 * Bookmark counterpart: deletes from the database, then updates bookmarks and the
	 * bookmarkGroups counts.
	 */
	public int deleteBookmark(Bookmark spItem)
	{
		int retVal = spdb.Bookmark_DeleteBookmark(dbHandle, spItem.getId(), 1);
		if (retVal == 0)
		{
			CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();

			for (Bookmark b : app.bookmarks)
				if (b.getId() == spItem.getId())
				{
					app.bookmarks.remove(b);
					break;
				}

			decreaseCountInGroup(spItem.getGroupID(), app.bookmarkGroups);
		}

		return retVal;
	}

	/**
	 * Identities have no groups, so after a successful delete only the cached identities list is
	 * updated.
	 */
	public int deleteIdentity(Identity spItem)
	{
		int retVal = spdb.Identity_DeleteEntry(dbHandle, spItem.getId(), 1);
		if (retVal == 0)
		{
			CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();

			for (Identity i : app.identities)
				if (i.getId() == spItem.getId())
				{
					app.identities.remove(i);
					break;
				}
		}

		return retVal;
	}

    /**
     * After a successful delete, the owning identity is taken from the cached bank account, not
     * from ba. Its bank account count drops by one before the cached entry is removed; if no
     * cached entry matches, nothing local changes.
     */
    public int deleteBankAccount(IdentityBankAccount ba)
    {
        int result = spdb.Identity_DeleteBankAccount(dbHandle, ba.getId(), 1);
        if (result == 0)
        {
            CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();

            for (IdentityBankAccount i : app.identityBankAccounts)
                if (i.getId() == ba.getId())
                {
                    for (Identity ident : app.identities)
                    {
                        if (ident.getId() == i.getIdentityID())
                        {
                            ident.setBankAccountsCount(ident.getBankAccountsCount() - 1);
                            break;
                        }
                    }
                    // Removal comes after the owner lookup, which still reads i's identity id, and
                    // is followed at once by break so the outer iteration does not continue over
                    // the changed collection.
                    app.identityBankAccounts.remove(i);
                    break;
                }
        }

        return result;
    }

	/**
	 * Same flow as deleteBankAccount for credit cards: the owning identity's credit card count is
	 * decremented, then the cached card is removed.
	 */
	public int deleteCreditCard(IdentityCreditCard spItem)
	{
		int retVal = spdb.Identity_DeleteCreditCard(dbHandle, spItem.getId(), 1);
		if (retVal == 0)
		{
			CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();

			for (IdentityCreditCard i : app.identityCreditCards)
				if (i.getId() == spItem.getId())
				{
					for (Identity ident : app.identities)
					{
						if (ident.getId() == i.getIdentityID())
						{
							ident.setCreditCardsCount(ident.getCreditCardsCount() - 1);
							break;
						}
					}
					app.identityCreditCards.remove(i);
					break;
				}
		}

		return retVal;
	}

	/**
	 * Memo counterpart of the other grouped deletes: updates memos and then the memoGroups counts
	 * up the parent chain.
	 */
	public int deleteMemo(Memo spItem)
	{
		int retVal = spdb.Memo_DeleteSecureMemo(dbHandle, spItem.getId(), 1);
		if (retVal == 0)
		{
			CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();

			for (Memo m : app.memos)
				if (m.getId() == spItem.getId())
				{
					app.memos.remove(m);
					break;
				}

			decreaseCountInGroup(spItem.getGroupID(), app.memoGroups);
		}

		return retVal;
	}
}
