/*
 * Keeps the Android application object that runs app-wide startup steps and holds an in-memory
 * copy of the stored items. onCreate records the static context, installs the crash handler,
 * adjusts WebView drawing, registers a screen-off receiver, resets protection flags and preloads
 * favicons. cache(SPDBManager) fills twelve sets from the database manager and may start
 * AutoFillUpdateService. The getItemsIn* and getCompleteAll* queries, get and contains read only
 * those sets, which start empty and are emptied again by clearCache. One activity at a time is
 * subscribed to the nag screen manager through subscribeToNagScreen and unsubscribeFromNagScreen.
 */
package com.cyvatro.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.cyvatro.android.activity.NagScreenActivity;
import com.cyvatro.android.extensions.ff.FFUtils;
import com.cyvatro.android.misc.CrashReportHandler;
import com.cyvatro.android.misc.FaviconLoader;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.NagScreenInfo;
import com.cyvatro.android.misc.NagScreenManager;
import com.cyvatro.android.misc.ScreenLockReceiver;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.SPItemsGroup;
import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountLogin;
import com.cyvatro.android.model.acc.AccountWeb;
import com.cyvatro.android.model.bm.Bookmark;
import com.cyvatro.android.model.id.BankAccountsGroup;
import com.cyvatro.android.model.id.CreditCardsGroup;
import com.cyvatro.android.model.id.Identity;
import com.cyvatro.android.model.id.IdentityBankAccount;
import com.cyvatro.android.model.id.IdentityCreditCard;
import com.cyvatro.android.model.memo.Memo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.ontopia.utils.spfork.HashSet;

import okhttp3.OkUrlFactory;

/**
 * This is the main class of the application.
 * All spItem groups and spItem accounts are stored here.
 */
@SuppressLint({ "NewApi" })
public class CyvaTroApp extends Application implements CyvaTroConstants {
	
	public static String log_path = null;
	public static boolean DEBUG = false;
	
	public void onCreate() {
		super.onCreate();
		// ctx is assigned first so getAppContext returns this instance to anything the later steps
		// call; before onCreate runs it returns null.
		ctx = this;
		CrashReportHandler.setupCrashHandler(this);
		try {
			// enableSlowWholeDocumentDraw only takes effect when called before any WebView is
			// created, which is why it runs this early. The method exists from Lollipop (API 21)
			// on, hence the version check. Any exception is swallowed so startup continues.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isChromeWebviewInstalled()) {
				WebView.enableSlowWholeDocumentDraw();
			}
		} catch (Exception e) {
		}
	
		OkUrlFactory.setURLStreamHandlerFactory(ctx);
		
		nsm = new NagScreenManager(this);
		
		FFUtils.updateServiceState(this);
		
		// The receiver is kept in mReceiver so onTerminate can unregister the same instance; its
		// filter matches only ACTION_SCREEN_OFF.
		mReceiver = new ScreenLockReceiver();
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		
		// This block runs only when app protection and voiceprint protection are both on. It then
		// switches voiceprint off, sets fingerprint, PIN and lock pattern protection to false, and
		// writes app protection as true. A missing app_protection key counts as enabled, but a
		// missing voiceprint key reads as false, so the block is skipped. commit() writes
		// synchronously before onCreate continues.
		final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(settings.getBoolean(CyvaTroConstants.APP_PROTECTION_PREFERENCES_TAG, APP_PROTECTION_DEFAULT_VALUE) && settings.getBoolean("voiceprint_protection", false)){
			settings.edit().putBoolean(CyvaTroConstants.FINGERPRINT_PROTECTION_PREFERENCES_TAG, FINGERPRINT_PROTECTION_DEFAULT_VALUE).putBoolean("voiceprint_protection", false).putBoolean(CyvaTroConstants.APP_PROTECTION_PREFERENCES_TAG, APP_PROTECTION_DEFAULT_VALUE).putBoolean(CyvaTroConstants.LOCKPATTERN_PROTECTION_PREFERENCES_TAG, LOCKPATTERN_PROTECTION_DEFAULT_VALUE).putBoolean(CyvaTroConstants.PIN_PROTECTION_PREFERENCES_TAG, PIN_PROTECTION_DEFAULT_VALUE).commit();
		}

		FaviconLoader.getInstance().preloadFromLocaleStorage(this);

		fixSamsungClipboardUIManagerLeak();
	}

	/**
	 * Works around a memory leak on Samsung devices: the clipboard UI manager
	 * is instantiated here with the application context.
	 */
	private void fixSamsungClipboardUIManagerLeak() {
		// ClipboardUIManager.getInstance is static, so it is invoked with a null receiver and this
		// application as the Context argument. On devices without the class, Class.forName throws,
		// and the exception is only printed.
		try {
			if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
				Class<?> clazz = Class.forName("android.sec.clipboard.ClipboardUIManager");
				Method m = clazz.getDeclaredMethod("getInstance", Context.class);
				m.invoke(null, this);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Returns true only when getPackageInfo finds the package. PackageManager throws
	// NameNotFoundException for a missing package, and the catch turns that into false.
	private boolean isChromeWebviewInstalled() {
		try {
			PackageInfo inf = getPackageManager().getPackageInfo("com.google.android.webview", 0);
			if(inf != null) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	// Unregisters the screen-off receiver from onCreate; the null check covers a call before
	// registration.
	@Override
	public void onTerminate() {
		if(mReceiver != null)
			unregisterReceiver(mReceiver);
		super.onTerminate();
	}
	
	private NagScreenManager nsm;
	public NagScreenManager getNagScreenManager(){
		return nsm;
	}
	
	public Activity subscribedActivity(){
		return currentActivity;
	}
	
	// The single subscribed activity: subscribeToNagScreen replaces it and
	// unsubscribeFromNagScreen clears it.
	private Activity currentActivity;
	// Stops nag screens and forgets the subscriber; with no subscribed activity the call does
	// nothing.
	public void unsubscribeFromNagScreen(){
		if(currentActivity != null && !currentActivity.getClass().getName().equals(NagScreenActivity.class.getName())) {
			MiscMethods.log("UnSubscribe: "+currentActivity.getClass().getName());
			getNagScreenManager().stopNagScreens();
			currentActivity = null;
		}
	}
	
	// Activities are compared by class name, so NagScreenActivity never subscribes and never
	// triggers startNagScreens. Any other activity replaces the previous subscriber without
	// unsubscribing it first.
	public void subscribeToNagScreen(Activity act){
		if(!act.getClass().getName().equals(NagScreenActivity.class.getName())){
			currentActivity = act;
			getNagScreenManager().startNagScreens();
			MiscMethods.log("Subscribe: "+act.getClass().getName());
		}
	}
	
	
	// Stores the entry through the manager and then starts its nag screens. removeNagScreen undoes
	// both steps in the same order: it drops the entry from storage, then finishes the running
	// screen.
	public void addNagScreen(NagScreenInfo nsi){
		getNagScreenManager().save(nsi);
		getNagScreenManager().startNagScreens();
	}
	
	public void removeNagScreen(NagScreenInfo nsi){
		getNagScreenManager().removeFromSaved(nsi);
		getNagScreenManager().finishNagScrean(nsi);
	}
	
	BroadcastReceiver mReceiver;
	
	private static Context ctx = null;
	public static Context getAppContext() {
        return ctx;
    }
	
	//in memory cache
	public Set<AccountApp> appAccounts = new HashSet<AccountApp>();
	// The sets are public and replaced by new instances in clearCache. A reference kept from
	// before clearCache points to an emptied set that cache no longer fills.
	public Set<SPItemsGroup> appGroups = new HashSet<SPItemsGroup>();
	public Set<AccountWeb> webAccounts = new HashSet<AccountWeb>();
	public Set<SPItemsGroup> webGroups = new HashSet<SPItemsGroup>();
	public Set<AccountLogin> logins = new HashSet<AccountLogin>(); 
	
	public Set<Bookmark> bookmarks = new HashSet<Bookmark>();
	public Set<SPItemsGroup> bookmarkGroups = new HashSet<SPItemsGroup>();
	
	public Set<Identity> identities = new HashSet<Identity>();
	public Set<IdentityCreditCard> identityCreditCards = new HashSet<IdentityCreditCard>();
	public Set<IdentityBankAccount> identityBankAccounts = new HashSet<IdentityBankAccount>();
	
	public Set<Memo> memos = new HashSet<Memo>();
	public Set<SPItemsGroup> memoGroups = new HashSet<SPItemsGroup>();
	
	// Set true near the end of cache and false by clearCache; the sets themselves do not record
	// whether loading finished.
	public boolean isCached = false;
	
	/**
	 * fills the cache data model
	 * @param spdbManager provides the data from db
	 */
	public void cache(SPDBManager spdbManager){
		
		// Clearing first makes repeated calls replace the previous contents rather than merge with
		// them. Each group and item set is loaded only when its count call with argument 0 is
		// positive, which skips the list query when it would return nothing.
		clearCache();
		
		if(spdbManager.getAppGroupsCount(0) > 0)
			appGroups.addAll(spdbManager.getAppGroups(0));
		if(spdbManager.getWebGroupsCount(0) > 0)
			webGroups.addAll(spdbManager.getWebGroups(0));
		if(spdbManager.getBookmarkGroupsCount(0) > 0)
			bookmarkGroups.addAll(spdbManager.getBookmarkGroups(0));
		if(spdbManager.getMemoGroupsCount(0) > 0)
			memoGroups.addAll(spdbManager.getMemoGroups(0));
		if(spdbManager.getAppAccountsCount(0) > 0)
			appAccounts.addAll(spdbManager.getAppAccounts(0));
		if(spdbManager.getWebAccountsCount(0) > 0)
			webAccounts.addAll(spdbManager.getWebAccounts(0));
		if(spdbManager.getBookmarksCount(0) > 0)
			bookmarks.addAll(spdbManager.getBookmarks(0));
		if(spdbManager.getMemosCount(0) > 0)
			memos.addAll(spdbManager.getMemos(0));

		// Logins are gathered per account id, from app accounts and then web accounts, so this
		// must run after both account sets are loaded.
		if(!appAccounts.isEmpty()){
			for(AccountApp appAcc : appAccounts){
				logins.addAll(spdbManager.getLoginsForAccount(appAcc.getId()));
			}
		}
		
		if(!webAccounts.isEmpty()){
			for(AccountWeb webAcc : webAccounts){
				logins.addAll(spdbManager.getLoginsForAccount(webAcc.getId()));
			}
		}
		
		// Identities are fetched without a count check; their credit cards and bank accounts are
		// then loaded per identity id.
		identities.addAll(spdbManager.getIdentities());
		if(!identities.isEmpty()){
			for(Identity i : identities){
				identityCreditCards.addAll(spdbManager.getCreditCards(i.getId()));
				identityBankAccounts.addAll(spdbManager.getBankAccounts(i.getId()));
			}
		}

		isCached = true;

		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		final long lastUpdate = sharedPreferences.getLong(CyvaTroConstants.LAST_AUTOFILL_UPDATE_PREFERENCES_TAG, 0L);
		// 1000 * 60 * 60 * 24 = 86,400,000, which fits in int before widening to long. A missing
		// timestamp reads as 0, so the difference is the whole epoch time and the check is due. A
		// value one hour old (now - 3,600,000) gives 3,600,000 < 86,400,000, so it is not due.
		// Neither timestamp is written here.
		final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
		boolean timeToAutoFillUpdate = System.currentTimeMillis() - lastUpdate >= 1L * MILLIS_PER_DAY;
		final long lastHomeCall = sharedPreferences.getLong(CyvaTroConstants.LAST_HOMECALL_PREFERENCES_TAG, 0L);
		boolean timeToFindHome = System.currentTimeMillis() - lastHomeCall >= 1L * MILLIS_PER_DAY;

		if (timeToAutoFillUpdate || timeToFindHome){
			startService(new Intent(CyvaTroApp.this, AutoFillUpdateService.class));
		}

	}
	
	// Lists direct children of group_id only: subgroups whose parent is group_id, then accounts in
	// that group. Nested levels are not entered. The web, bookmark and memo methods below follow
	// the same shape.
	public List<SPItem> getItemsInAppGroup(long group_id){
		ArrayList<SPItem> spItems = new ArrayList<SPItem>();
		
		for(SPItemsGroup appG : appGroups){
			if(appG.getParentGroupID() == group_id){
				spItems.add(appG);
			}
		}
			
		for(AccountApp appA : appAccounts){
			if(appA.getGroupID() == group_id){
				spItems.add(appA);
			}
		}
		
		return spItems;
	}
	
	public List<SPItem> getItemsInWebGroup(long group_id){
		ArrayList<SPItem> spItems = new ArrayList<SPItem>();
		
		for(SPItemsGroup webG : webGroups){
			if(webG.getParentGroupID() == group_id){
				spItems.add(webG);
			}
		}
			
		for(AccountWeb webA : webAccounts){
			if(webA.getGroupID() == group_id){
				spItems.add(webA);
			}
		}
		
		return spItems;
	}
	
	public List<SPItem> getItemsInBookmarkGroup(long group_id){
		ArrayList<SPItem> spItems = new ArrayList<SPItem>();
		
		for(SPItemsGroup item : bookmarkGroups){
			if(item.getParentGroupID() == group_id){
				spItems.add(item);
			}
		}
			
		for(Bookmark bookmark : bookmarks){
			if(bookmark.getGroupID() == group_id){
				spItems.add(bookmark);
			}
		}
		
		return spItems;
	}
	
	public List<SPItem> getItemsInMemoGroup(long group_id){
		ArrayList<SPItem> spItems = new ArrayList<SPItem>();
		
		for(SPItemsGroup item : memoGroups){
			if(item.getParentGroupID() == group_id){
				spItems.add(item);
			}
		}
			
		for(Memo memo : memos){
			if(memo.getGroupID() == group_id){
				spItems.add(memo);
			}
		}
		
		return spItems;
	}
	
	// Collects every account below parentGroupID at any depth. It recurses into each child group
	// first, then appends the accounts directly in parentGroupID; groups themselves are not
	// returned. Example: root 0 holds group 5 and account B, and group 5 holds account A; the
	// result is [A, B]. This relies on parent links forming a tree, since a cycle would recurse
	// until the stack overflows. The web, bookmark and memo variants work the same way.
	public List<AccountApp> getCompleteAllAppAccounts(long parentGroupID){
		ArrayList<AccountApp> items = new ArrayList<AccountApp>();
		for(SPItemsGroup acc_group : appGroups){
			if(acc_group.getParentGroupID() == parentGroupID){
				items.addAll(getCompleteAllAppAccounts(acc_group.getId()));
			}
		}
		for(AccountApp acc : appAccounts){
			if(acc.getGroupID() == parentGroupID){
				items.add(acc);
			}
		}
		return items;
	}
	
	public List<AccountWeb> getCompleteAllWebAccounts(long parentGroupID){
		ArrayList<AccountWeb> items = new ArrayList<AccountWeb>();
		for(SPItemsGroup acc_group : webGroups){
			if(acc_group.getParentGroupID() == parentGroupID){
				items.addAll(getCompleteAllWebAccounts(acc_group.getId()));
			}
		}
		for(AccountWeb acc : webAccounts){
			if(acc.getGroupID() == parentGroupID){
				items.add(acc);
			}
		}
		return items;
	}
	
	public List<Bookmark> getCompleteAllBookmarks(long parentGroupID){
		ArrayList<Bookmark> items = new ArrayList<Bookmark>();
		for(SPItemsGroup item : bookmarkGroups){
			if(item.getParentGroupID() == parentGroupID){
				items.addAll(getCompleteAllBookmarks(item.getId()));
			}
		}
		for(Bookmark acc : bookmarks){
			if(acc.getGroupID() == parentGroupID){
				items.add(acc);
			}
		}
		return items;
	}
	
	public List<Memo> getCompleteAllMemos(long parentGroupID){
		ArrayList<Memo> items = new ArrayList<Memo>();
		for(SPItemsGroup item : memoGroups){
			if(item.getParentGroupID() == parentGroupID){
				items.addAll(getCompleteAllMemos(item.getId()));
			}
		}
		for(Memo acc : memos){
			if(acc.getGroupID() == parentGroupID){
				items.add(acc);
			}
		}
		return items;
	}
	
	// Scans the cached bank accounts one by one. An unknown identity id yields an empty list,
	// never null. getCreditCards does the same for cards.
	public List<IdentityBankAccount> getBankAccounts(long indentityID){
		ArrayList<IdentityBankAccount> items = new ArrayList<IdentityBankAccount>();
		
		for(IdentityBankAccount ba : identityBankAccounts){
			if(ba.getIdentityID() == indentityID){
				items.add(ba);
			}
		}
		
		return items;
	}
	
	public List<IdentityCreditCard> getCreditCards(long indentityID){
		ArrayList<IdentityCreditCard> items = new ArrayList<IdentityCreditCard>();
		
		for(IdentityCreditCard cc : identityCreditCards){
			if(cc.getIdentityID() == indentityID){
				items.add(cc);
			}
		}
		
		return items;
	}
	
	// Each set is emptied and then replaced by a new one, so both the old objects and the fields
	// end up empty.
	public void clearCache(){
		appAccounts.clear();
		appGroups.clear();
		webAccounts.clear();
		webGroups.clear();
		logins.clear();
		bookmarks.clear();
		bookmarkGroups.clear();
		identities.clear();
		identityBankAccounts.clear();
		identityCreditCards.clear();
		memos.clear();
		memoGroups.clear();
		
		appAccounts = new HashSet<AccountApp>();
		appGroups = new HashSet<SPItemsGroup>();
		webAccounts = new HashSet<AccountWeb>();
		webGroups = new HashSet<SPItemsGroup>();
		logins = new HashSet<AccountLogin>();
		bookmarks = new HashSet<Bookmark>();
		bookmarkGroups = new HashSet<SPItemsGroup>();
		identities = new HashSet<Identity>();
		identityCreditCards = new HashSet<IdentityCreditCard>();
		identityBankAccounts = new HashSet<IdentityBankAccount>();
		memos = new HashSet<Memo>();
		memoGroups = new HashSet<SPItemsGroup>();
		
		isCached = false;
	}
	
	// False for null results of get, including for item types that none of get's branches match.
	public boolean contains(SPItem item){
		return get(item) != null;
	}
	
	// Searches the set for the item's runtime type for an object with the same id. It returns that
	// cached instance rather than the argument, or null when nothing matches.
	public SPItem get(SPItem item){
		if(item instanceof AccountApp){
			for(AccountApp app : appAccounts)
				if(item.getId() == app.getId())
					return app;
		}
		else if(item instanceof AccountWeb){
			for(AccountWeb web : webAccounts)
				if(item.getId() == web.getId())
					return web;
		}
		else if(item instanceof Bookmark){
			for(Bookmark bookmark : bookmarks)
				if(item.getId() == bookmark.getId())
					return bookmark;
		}
		else if(item instanceof Identity){
			for(Identity identity : identities)
				if(item.getId() == identity.getId())
					return identity;
		}
		else if(item instanceof IdentityBankAccount){
			for(IdentityBankAccount account : identityBankAccounts)
				if(item.getId() == account.getId())
					return account;
		}
		else if(item instanceof IdentityCreditCard){
			for(IdentityCreditCard card : identityCreditCards)
				if(item.getId() == card.getId())
					return card;
		}
		else if(item instanceof CreditCardsGroup){
			// For a credit-card or bank-account group the match is on identity id, and the owning
			// Identity is returned instead of a group.
			for(Identity identity : identities)
				if(((CreditCardsGroup)item).getIdentityID() == identity.getId())
					return identity;
		}
		else if(item instanceof BankAccountsGroup){
			for(Identity identity : identities)
				if(((BankAccountsGroup)item).getIdentityID() == identity.getId())
					return identity;
		}
		else if(item instanceof Memo){
			for(Memo memo : memos)
				if(item.getId() == memo.getId())
					return memo;
		}
		return null;
	}

}
