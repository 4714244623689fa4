/*
 * Keeps cached lists of installed launcher apps and URL-handling browsers, and finds launcher apps
 * that have no app account but match saved web accounts. updateAppsAndBrowsers registers two
 * receivers and starts the first loads. Package changes reload both lists and clear the whitelist,
 * and any change triggers a new account scan. Each preload builds its lists on a background
 * thread, swaps them into the public global fields in onPostExecute, and then raises its ready
 * flag. possibleAccounts polls that flag before reading the app globals.
 */
package com.cyvatro.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.extensions.ff.FFUtils;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountWeb;
import com.melritix.viprepasswordvault.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ontopia.utils.spfork.HashMap;
import net.ontopia.utils.spfork.HashSet;

public class MyDataActivity extends SherlockFragmentActivity implements
		CyvaTroConstants {

	/**
	 * False while an apps reload is running and true after onPostExecute has published the new
	 * lists; possibleAccounts polls it before reading globalMainListApps.
	 */
	public AtomicBoolean ispreloadAppsList;
	public AtomicBoolean ispreloadBrowsersList;
	BroadcastReceiver myReceiver;
	BroadcastReceiver spdbReceiver;
	
	Snackbar snackbar;
	private long sleep;
	
	/**
	 * Guards possibleAccounts so that only one scan runs at a time; a call made while a scan is
	 * active is dropped, not queued.
	 */
	public AtomicBoolean possibleAccount;
	/**
	 * Result of the last scan, keyed by launcher ResolveInfo; it is replaced as a whole in
	 * onPostExecute.
	 */
	HashMap<ResolveInfo, List<AccountWeb>> possibleAccounts;

	/**
	 * Package names in query order, one per package; the names map holds trimmed labels and the
	 * pkgs map holds the chosen ResolveInfo for the same keys.
	 */
	public List<String> globalMainListApps;
	public HashMap<String, String> globalNamesMapApps;
	public HashMap<String, ResolveInfo> globalPkgsMapApps;
	public List<String> globalMainListBrowsers;
	public HashMap<String, String> globalNamesMapBrowsers;
	public HashMap<String, ResolveInfo> globalPkgsMapBrowsers;

	/**
	 * Setup runs only while myReceiver is null, so repeat calls do not register duplicate
	 * receivers; later calls only reset the whitelist.
	 */
	private void updateAppsAndBrowsers() {

		if (myReceiver == null) {
			final String[] actions = { Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE, Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE};
			myReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					MiscMethods.log(intent.getAction());

					// Re-checks the action against the same array used to build the filter before
					// doing the reload work.
					if (Arrays.asList(actions).contains(intent.getAction())) {
						preloadBrowsersList();
						preloadAppsList();
						// Clearing forces isPackageInWhiteList to rebuild the list from
						// preferences on its next call.
						whiteList.clear();
						possibleAccounts(false);
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			// Package broadcasts carry a package: data URI, so without this scheme the filter
			// would not match them.
			filter.addDataScheme("package");
			for (String action : actions) {
				filter.addAction(action);
			}
			registerReceiver(myReceiver, filter);

			// A database change calls possibleAccounts(true), which first sleeps for the last
			// measured scan time so bursts of events are spread out.
			spdbReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					MiscMethods.log(intent.getAction());
					possibleAccounts(true);
				}
			};

			IntentFilter myfilter = new IntentFilter();
			myfilter.addAction("SPDB_CHANGED_EVENT");
			registerReceiver(spdbReceiver, myfilter);

			preloadBrowsersList();
			preloadAppsList();
			possibleAccounts(false);
		}

		// Runs on every call, so preference changes reach the whitelist even when the receivers
		// already exist.
		whiteList.clear();

	}

	private void preloadAppsList() {
		// Lowered before the task is queued, so a scan starting now waits for the fresh list and
		// never reads the old one.
		ispreloadAppsList.set(false);
		AsyncTask<Void, Void, List<String>> launchTask = new AsyncTask<Void, Void, List<String>>() {

			public HashMap<String, String> namesmapapps = new HashMap<String, String>();
			public HashMap<String, ResolveInfo> pkgsmapapps = new HashMap<String, ResolveInfo>();

			@Override
			protected List<String> doInBackground(Void... params) {
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);

				List<ResolveInfo> list = new ArrayList<ResolveInfo>();
				List<String> validationList = new ArrayList<String>();

				if (pkgAppsList != null) {
					for (ResolveInfo info : pkgAppsList) {
						if (info != null) {
							// Keeps the first activity returned for each package, so an app with
							// several launcher icons appears once.
							if (!validationList.contains(info.activityInfo.applicationInfo.packageName)) {
								validationList.add(info.activityInfo.applicationInfo.packageName);
								list.add(info);
								namesmapapps.put(info.activityInfo.applicationInfo.packageName, MiscMethods.trimString(info.loadLabel(getPackageManager()).toString()));
							}
						}
					}
				}

				List<String> finallist = new ArrayList<String>();
				for (int i = 0; i < list.size(); i++) {
					ResolveInfo ri = list.get(i);
					String pkg = ri.activityInfo.applicationInfo.packageName;
					finallist.add(pkg);
					pkgsmapapps.put(pkg, ri);
				}

				return finallist;
			}

			@Override
			protected void onPostExecute(List<String> list) {
				// Runs on the main thread; each global is cleared and refilled in place, so
				// references held elsewhere stay valid.
				globalMainListApps.clear();
				globalMainListApps.addAll(list);
				globalNamesMapApps.clear();
				globalNamesMapApps.putAll(namesmapapps);
				globalPkgsMapApps.clear();
				globalPkgsMapApps.putAll(pkgsmapapps);
				ispreloadAppsList.set(true);
			}
		};
		MiscMethods.executeTask(launchTask, new Void[0]);
	}

	private void possibleAccounts(final boolean forced) {

		// The check and the set are separate steps, so they are not atomic against each other;
		// callers here run on the main thread.
		if (possibleAccount.get() == false) {
			possibleAccount.set(true);

			AsyncTask<Void, Void, Void> launchTask = new AsyncTask<Void, Void, Void>() {

				HashMap<ResolveInfo, List<AccountWeb>> possibleaccounts = new HashMap<ResolveInfo, List<AccountWeb>>();
				List<String> globalMainListAppsCopy = new ArrayList<String>();
				HashMap<String, ResolveInfo> globalPkgsMapAppsCopy = new HashMap<String, ResolveInfo>();

				long time = 0L;

				@Override
				protected Void doInBackground(Void... params) {
					// The sleep field starts at 0, so a forced run does not wait until one scan
					// has finished.
					if (forced) {
						try {
							Thread.sleep(sleep);
						}
						catch (Exception e) {
						}
					}

					time = System.currentTimeMillis();

					CyvaTroApp app = (CyvaTroApp) getApplicationContext();

					// wait until the apps list is loaded and the accounts are cached
					if (ispreloadAppsList.get() == false || app.isCached == false) {
						while (ispreloadAppsList.get() == false || app.isCached == false) {
							try {
								Thread.sleep(50);
							}
							catch (Exception e) {
							}
						}
					}

					// Snapshots of the app's account collections, so the loops below iterate over
					// copies rather than the live sets.
					Set<AccountApp> appAccounts = new HashSet<AccountApp>();
					appAccounts.addAll(app.appAccounts);

					Set<AccountWeb> webAccounts = new HashSet<AccountWeb>();
					webAccounts.addAll(app.webAccounts);

					// The globals are copied once the ready flag is true; a reload started later
					// does not affect this scan.
					globalMainListAppsCopy.addAll(globalMainListApps);
					globalPkgsMapAppsCopy.putAll(globalPkgsMapApps);

					for (final String pkg : globalMainListAppsCopy) {
						final ResolveInfo info = globalPkgsMapAppsCopy.get(pkg);
						final String urlFromPkg = packageToLink(info.activityInfo.applicationInfo.packageName);
						final ArrayList<AccountWeb> matches = new ArrayList<AccountWeb>();
				
						boolean isExists = false;
						// An app account whose link equals the APK source path means the app is
						// already covered, so its web matches are skipped.
						for (AccountApp aa : appAccounts) {
							if (aa.getLink().equals(info.activityInfo.applicationInfo.sourceDir)) {
								isExists = true;
								break;
							}
						}

						if (!isExists) {
							for (AccountWeb acc : webAccounts) {
								if (prematch(urlFromPkg, acc)) {
									matches.add(acc);
								}
							}
						}

						// Only packages with at least one candidate web account are stored, so an
						// empty map means nothing to offer.
						if (!matches.isEmpty()) {
							possibleaccounts.put(info, matches);
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void list) {

					possibleAccounts.clear();
					possibleAccounts.putAll(possibleaccounts);

					// The snackbar is built once and reused; it is shown again only when it is not
					// already on screen.
					if (!possibleAccounts.isEmpty() && (snackbar == null || !snackbar.isShowing())) {
						
						if (snackbar == null) {
							snackbar = Snackbar.with(MyDataActivity.this)
							.text(getString(R.string.compatible_apps_info))
							.duration(Snackbar.SnackbarDuration.LENGTH_LONG)
							.type(SnackbarType.MULTI_LINE)
							.actionLabel(getString(R.string.launch))
							.actionListener(new ActionClickListener() {
								@Override
								public void onActionClicked(Snackbar snackbar) {
									autoCreateAppAccountsDialog();
								}
							});
						}

						snackbar.show(MyDataActivity.this);
					}

					supportInvalidateOptionsMenu();

					// Cleared only after the results are published, so a new scan cannot start
					// while this one is updating the UI.
					possibleAccount.set(false);

					// delay for forced runs: the last run time, at least 2 seconds
					if (System.currentTimeMillis() - time >= 2000) {
						// Example: a scan lasting 3500 ms sets sleep to 3500; one lasting 800 ms
						// sets it to 2000.
						sleep = System.currentTimeMillis() - time;
					} else {
						sleep = 2000L;
					}
				}
			};
			MiscMethods.executeTask(launchTask, new Void[0]);
		}
	}
	
	private void preloadBrowsersList() {
		// Same publish-then-flag pattern as preloadAppsList, but for activities that open a web
		// URL.
		ispreloadBrowsersList.set(false);
		AsyncTask<Void, Void, List<String>> launchTask = new AsyncTask<Void, Void, List<String>>() {

			private HashMap<String, String> namesmap = new HashMap<String, String>();
			private HashMap<String, ResolveInfo> pkgsmap = new HashMap<String, ResolveInfo>();

			@Override
			protected List<String> doInBackground(Void... params) {

				String url = "http://www.example.com";
				Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				urlIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				List<ResolveInfo> otherApps = getPackageManager().queryIntentActivities(urlIntent, 0);
				
				List<ResolveInfo> list = new ArrayList<ResolveInfo>();
				List<String> validationList = new ArrayList<String>();

				if (otherApps != null) {
					for (ResolveInfo otherApp : otherApps) {
						if (otherApp != null) {
							// skip activities that only match by host or path
							int mask = otherApp.match & IntentFilter.MATCH_CATEGORY_MASK;
							if (mask != IntentFilter.MATCH_CATEGORY_HOST && mask != IntentFilter.MATCH_CATEGORY_PATH) {
								// Keeps the first matching activity per package, the same dedup
								// rule used for launcher apps.
								if (!validationList.contains(otherApp.activityInfo.applicationInfo.packageName)) {
									validationList.add(otherApp.activityInfo.applicationInfo.packageName);
									list.add(otherApp);
									namesmap.put(otherApp.activityInfo.applicationInfo.packageName, MiscMethods.trimString(otherApp.loadLabel(getPackageManager()).toString()));
								}
							}
						}
					}
				}

				List<String> finallist = new ArrayList<String>();
				for (int i = 0; i < list.size(); i++) {
					ResolveInfo ri = list.get(i);
					String pkg = ri.activityInfo.applicationInfo.packageName;
					finallist.add(pkg);
					pkgsmap.put(pkg, ri);
				}

				return finallist;
			}

			@Override
			protected void onPostExecute(List<String> list) {
				globalMainListBrowsers.clear();
				globalMainListBrowsers.addAll(list);
				globalNamesMapBrowsers.clear();
				globalNamesMapBrowsers.putAll(namesmap);
				globalPkgsMapBrowsers.clear();
				globalPkgsMapBrowsers.putAll(pkgsmap);
				ispreloadBrowsersList.set(true);
			}
		};
		MiscMethods.executeTask(launchTask, new Void[0]);
	}

	public ArrayList<String> whiteList;
	/**
	 * Returns true when pkg matches an entry; null or empty pkg returns false without building the
	 * list.
	 */
	public boolean isPackageInWhiteList(String pkg) {
		boolean found = false;

		if (!TextUtils.isEmpty(pkg)) {

			// An empty list means it was cleared, so it is rebuilt lazily: own package,
			// preference-enabled browsers, then enabled apps each stored as a ".*" prefix entry.
			if (whiteList.isEmpty()) {

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

				whiteList.add(this.getPackageName());

				if (pref.getBoolean("enable_ucweb", false)) {
					whiteList.add("com.UCMobile.*");
					whiteList.add("com.uc.browser.*");
				}
				if (pref.getBoolean("enable_dolphin", false)) {
					whiteList.add("mobi.mgeek.TunnyBrowser");
					whiteList.add("com.dolphin.browser.*");
				}

				FFUtils.updateFirefoxEnabledApps(this);
				String[] ff = FFUtils.loadArray("enabled_ff_apps", this);

				if (ff.length > 0) {
					for (String s : ff) {
						whiteList.add(s.concat(".*"));
					}
				}
			}
			
			// Iterates over a copy so that a clear or rebuild of whiteList during the loop cannot
			// disturb it.
			ArrayList<String> mywhiteList = new ArrayList<String>();
			mywhiteList.addAll(whiteList);

			// entries ending in ".*" match the prefix package and any package below it
			for (String minipat : mywhiteList) {
				if (!TextUtils.isEmpty(minipat)) {
					if (minipat.endsWith(".*")) {
						minipat = minipat.substring(0, minipat.length() - 2);
						// Example: entry "a.b.*" matches "a.b" and "a.b.c" but not "a.bc", because
						// the prefix must be followed by a dot.
						if (pkg.equals(minipat) || pkg.startsWith(minipat.concat("."))) {
							return true;
						}
					} else if (pkg.equals(minipat)) {
						return true;
					}
				}
			}
		}

		return found;
	}

}
