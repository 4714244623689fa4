/*
 * Opens a saved app or web account in a target the user picks: an installed app, a browser, the
 * in-app web view or a floating window. Each entry point runs an AsyncTask that waits for the
 * shared preload flag, copies the shared package, name and icon maps and the candidate list into
 * task-local copies, then on the UI thread either follows a remembered choice from the default
 * SharedPreferences or shows an "open with" list. That list always ends with a floating-window
 * entry and comes with a checkbox that saves the remember flag. The tasks only read the shared
 * fields, so these must be filled before ispreloadFilteredList turns true.
 */
package com.cyvatro.android.activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.fontviews.AssetsFontCheckBox;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountLogin;
import com.cyvatro.android.model.acc.AccountWeb;
import com.melritix.viprepasswordvault.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ontopia.utils.spfork.HashMap;

@SuppressWarnings("deprecation")
public class MyDataActivity extends SherlockFragmentActivity implements CyvaTroConstants
{
	private long sleep;
	/**
	 * Icons keyed by ResolveInfo; a chooser row finds its icon by first resolving its key through
	 * a package map, then looking up the resulting ResolveInfo here.
	 */
	private HashMap<ResolveInfo, Drawable> globalIconsMap;
	/**
	 * Candidate keys shown as chooser rows; each key is looked up in globalPkgsMapApps or
	 * globalPkgsMapBrowsers, and the first entry may be floatingWindowTag instead of a package
	 * key.
	 */
	private List<String> globalFilteredList;
	/**
	 * Maps a candidate key from globalFilteredList to the ResolveInfo used to find the icon, label
	 * and launch package.
	 */
	public HashMap<String, ResolveInfo> globalPkgsMapApps;
	/**
	 * Maps a package name, taken from ResolveInfo.activityInfo.applicationInfo, to the label shown
	 * in the chooser.
	 */
	public HashMap<String, String> globalNamesMapApps;
	public HashMap<String, ResolveInfo> globalPkgsMapBrowsers;
	public HashMap<String, String> globalNamesMapBrowsers;
	/**
	 * Sentinel compared with equals to tell the floating-window row apart from package keys; it is
	 * also what gets stored as a remembered choice when that row is picked.
	 */
	public final String floatingWindowTag;
	/**
	 * Read from the background thread and set elsewhere, so it is atomic to make the change
	 * visible across threads; while it is false, both tasks block in doInBackground.
	 */
	public AtomicBoolean ispreloadFilteredList;
	
	/**
	 * The item is always cast to AccountApp for its link, and the given login is handed to every
	 * startFloatWindow call unchanged.
	 */
	public void openAppForItem(final SPItem item, final AccountLogin login)
	{
		AsyncTask<Void, Void, List<String>> launchTask = new AsyncTask<Void, Void, List<String>>()
		{
			SPDialog dialog = new SPDialog(MyDataActivity.this);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this);
			public HashMap<String, String> namesmapapps = new HashMap<String, String>();
			public HashMap<String, ResolveInfo> pkgsmapapps = new HashMap<String, ResolveInfo>();
			private HashMap<ResolveInfo, Drawable> iconsmap = new HashMap<ResolveInfo, Drawable>();
			
			@Override
			protected void onPreExecute()
			{
				// The progress dialog is shown only when the data is not ready yet; otherwise it
				// never appears and the isShowing check in onPostExecute skips the dismiss.
				if(!ispreloadFilteredList.get())
	        	{
	        		dialog.setStyle(3);
	        		dialog.setTitle(getResources().getString(R.string.search));
	        		dialog.setMessage(getResources().getString(R.string.wait_please));
	        		dialog.setIndeterminate(true);
	        		dialog.setCancelable(false);
	        		dialog.show();
	        	}
			}
			
			@Override
			protected List<String> doInBackground(Void... params)
			{
				// wait until the preloaded list is ready
				if(!ispreloadFilteredList.get()) {
					// Polls every 50 ms with no time limit, so the task finishes only once the
					// flag becomes true; interrupts are swallowed and the loop keeps going.
					while(true) {
						if(ispreloadFilteredList.get()) break;
						try { Thread.sleep(50); } catch (Exception e) {}
					}
				}
				// Snapshots the shared maps so the adapter and click listeners created later keep
				// using the values taken here.
				pkgsmapapps.putAll(globalPkgsMapApps);
				namesmapapps.putAll(globalNamesMapApps);
				iconsmap.putAll(globalIconsMap);
				List<String> list = new ArrayList<String>();
				// Copied because onPostExecute appends floatingWindowTag; adding to the shared
				// list directly would add another tag row on every call.
				list.addAll(globalFilteredList);
				return list;
			}
			
			@Override
			protected void onPostExecute(List<String> list)
			{
				// Dismissing a dialog whose window has already gone, such as after the activity
				// was recreated, throws; the error is only logged so the launch flow still goes
				// on.
				try
				{
					if(dialog != null && dialog.isShowing())
			        	dialog.dismiss();
				} catch(IllegalArgumentException e) {
					e.printStackTrace();
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				// Fast path: a single real candidate whose APK sourceDir matches the account link,
				// ignoring case, is launched without asking; for example, link "/A/b.apk" and
				// sourceDir "/a/B.apk" match. The app starts only if startFloatWindow returns
				// true, and the return skips the remember and chooser logic. If the paths differ,
				// control falls through.
				if(list.size() == 1 && !list.get(0).equals(floatingWindowTag)) {
					String url = ((AccountApp) item).getLink().toLowerCase(Locale.getDefault());
					ResolveInfo info = pkgsmapapps.get(list.get(0));
					if(url.equals(info.activityInfo.applicationInfo.sourceDir.toLowerCase(Locale.getDefault()))) {
						if(startFloatWindow(item.getName(), login , info, ((AccountApp) item).getLink())) {
							startActivity(getPackageManager().getLaunchIntentForPackage(info.activityInfo.applicationInfo.packageName));
						}
						return;
					}
				}
				
				// The remember flag is stored per account under a key made from the item id; when
				// it is set, the first list entry is used directly rather than the stored
				// apppackage value.
				boolean remember = pref.getBoolean("remember_my_choice_app-"+item.getId(), false);
				if(remember) {
					if(list.get(0).equals(floatingWindowTag)) {
						startFloatWindow(item.getName(), login , null, ((AccountApp) item).getLink());
					} else {
						ResolveInfo rI = pkgsmapapps.get(list.get(0));
						// A remembered entry that points to this app's own package does nothing.
						if(!rI.activityInfo.applicationInfo.packageName.equals(getPackageName())) {
							if(startFloatWindow(item.getName(), login , rI, ((AccountApp) item).getLink()))
								startActivity(getPackageManager().getLaunchIntentForPackage(rI.activityInfo.applicationInfo.packageName));
						}
					}
				} else {
					// With no candidates there is nothing to choose from, so the user gets a toast
					// and the floating window opens instead.
					if(list.size() == 0) {
						MiscMethods.showToast(MyDataActivity.this, getString(R.string.no_results_found), false);
						startFloatWindow(item.getName(), login , null, ((AccountApp) item).getLink());
					} else {
						// Appended last, so the floating-window option is always the bottom row;
						// for example ["a","b"] becomes ["a","b",tag].
						list.add(floatingWindowTag);
						// Shadows the task's progress dialog field; this one is the chooser.
						final SPDialog dialog = new SPDialog(MyDataActivity.this);
						dialog.setTitle(R.string.open_with);
						final ArrayAdapter<String> othersAdapter = new ArrayAdapter<String>(MyDataActivity.this, R.layout.simple_list_item, list)
						{   
							 @Override
				             public View getView(int position, View convertView, ViewGroup parent)
							 {
				                 // Keeps the default row view, then replaces its icon and text;
				                 // the leading spaces add a gap after the icon.
				                 View v = super.getView(position, convertView, parent);
				                 TextView text = (TextView) v.findViewById(android.R.id.text1);
				                 if(!getItem(position).equals(floatingWindowTag)) {
					                 ResolveInfo rI = pkgsmapapps.get(getItem(position));
					            	 text.setCompoundDrawablesWithIntrinsicBounds(iconsmap.get(rI), null, null, null);
					            	 text.setText("  "+namesmapapps.get(rI.activityInfo.applicationInfo.packageName));
				                 } else {
				                	 text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_launcher), null, null, null);
				                	 text.setText("  "+getString(R.string.open_float_window));
				                 }
				                 return v;
				             }
						};
						// The picked package is saved only while the remember flag is on, so the
						// box must be ticked before a row is clicked for the choice to be stored.
						dialog.setItems(othersAdapter, new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3)
							{
								if(!othersAdapter.getItem(which).equals(floatingWindowTag)) {
									ResolveInfo rI = pkgsmapapps.get(othersAdapter.getItem(which));
									if(pref.getBoolean("remember_my_choice_app-"+item.getId(), false)) {
										pref.edit().putString("remember_my_choice_apppackage-"+item.getId(),rI.activityInfo.applicationInfo.packageName).commit();
									}
					            	if(startFloatWindow(item.getName(), login , rI, ((AccountApp) item).getLink()))
										startActivity(getPackageManager().getLaunchIntentForPackage(rI.activityInfo.applicationInfo.packageName));
								} else {
									if(pref.getBoolean("remember_my_choice_app-"+item.getId(), false)) {
										pref.edit().putString("remember_my_choice_apppackage-"+item.getId(),floatingWindowTag).commit();
									}
									startFloatWindow(item.getName(), login , null, ((AccountApp) item).getLink());
								}
							}
						});
						AssetsFontCheckBox check = new AssetsFontCheckBox(MyDataActivity.this);
						check.setText(R.string.make_it_default);
						check.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sticky_checkbox_selector, 0, 0, 0);
						// Converts 10 dp to pixels for the current density and truncates the
						// result; at density 2.0 this gives 20 px.
						int dp10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
						check.setCompoundDrawablePadding(dp10);
						// Removing the background and making the button transparent leaves the
						// compound selector drawable as the only visible box.
						check.setBackgroundDrawable(null);
						check.setButtonDrawable(android.R.color.transparent);
						check.setPadding(0, 0, 0, 0);
						// This branch runs only when remember is false, so the box always starts
						// unticked.
						check.setChecked(remember);
						check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
							@Override
							public void onCheckedChanged(CompoundButton arg0,boolean arg1)
							{
								// Each toggle writes the per-item flag at once with commit, which
								// blocks until saved; later clicks on a row read this value.
								pref.edit().putBoolean("remember_my_choice_app-"+item.getId(), arg1).commit();
							}
						});
						dialog.addWidgetView(check);
						dialog.show();
					}
				}
			}
		};
		MiscMethods.executeTask(launchTask);
	}
	
	/**
	 * The same flow as openAppForItem, but the item is cast to AccountWeb, one global remember key
	 * covers every item, and the login comes from getLogins instead of a parameter.
	 */
	public void openBrowserChooser(final SPItem item)
	{
		AsyncTask<Void, Void, List<String>> launchTask = new AsyncTask<Void, Void, List<String>>()
		{
			SPDialog dialog = new SPDialog(MyDataActivity.this);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this);
			public HashMap<String, String> namesmapbrowsers = new HashMap<String, String>();
			public HashMap<String, ResolveInfo> pkgsmapbrowsers = new HashMap<String, ResolveInfo>();
			private HashMap<ResolveInfo, Drawable> iconsmap = new HashMap<ResolveInfo, Drawable>();
			
			@Override
			protected void onPreExecute()
			{
				if(!ispreloadFilteredList.get())
	        	{
	        		dialog.setStyle(3);
	        		dialog.setTitle(getResources().getString(R.string.search));
	        		dialog.setMessage(getResources().getString(R.string.wait_please));
	        		dialog.setIndeterminate(true);
	        		dialog.setCancelable(false);
	        		dialog.show();
	        	}
			}
			
			@Override
			protected List<String> doInBackground(Void... params)
			{
				// wait until the preloaded list is ready
				if(!ispreloadFilteredList.get()) {
					while(true) {
						if(ispreloadFilteredList.get()) break;
						try { Thread.sleep(50); } catch (Exception e) {}
					}
				}
				namesmapbrowsers.putAll(globalNamesMapBrowsers);
				pkgsmapbrowsers.putAll(globalPkgsMapBrowsers);
				iconsmap.putAll(globalIconsMap);
				List<String> list = new ArrayList<String>();
				list.addAll(globalFilteredList);
				return list;
			}
			
			@Override
			protected void onPostExecute(List<String> list)
			{
				try
				{
					if(dialog != null && dialog.isShowing())
			        	dialog.dismiss();
				} catch(IllegalArgumentException e) {
					e.printStackTrace();
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				// The number of logins decides the path: with exactly one it is used directly,
				// otherwise selectLogin asks the user, and the picked row's adapter item is cast
				// to AccountLogin.
				final List<AccountLogin> logins = getLogins(item);
				// Unlike the per-item app key, this flag applies to every web account at once.
				boolean remember = pref.getBoolean("remember_my_choice", false);
				if(remember) {
					if(list.get(0).equals(floatingWindowTag)) {
						if(logins.size() == 1) {
							AccountLogin login = logins.get(0);
							startFloatWindow(item.getName(), login , null, ((AccountWeb) item).getUrl());
						} else {
							selectLogin(item, new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3)
								{
									AccountLogin login = (AccountLogin) arg0.getAdapter().getItem(which);
									startFloatWindow(item.getName(), login , null, ((AccountWeb) item).getUrl());
								}
							});
						}
					} else {
						// When the remembered browser is this app itself, the URL opens in
						// WebActivity and no login is needed.
						final ResolveInfo rI = pkgsmapbrowsers.get(list.get(0));
						if(rI.activityInfo.applicationInfo.packageName.equals(getPackageName()))
							startActivity(new Intent(MyDataActivity.this, WebActivity.class).putExtra(WebActivity.URL_KEY, ((AccountWeb)item).getUrl()));
						else {
							if(logins.size() == 1) {
								AccountLogin login = logins.get(0);
								// The whitelist result is passed on to launch as its last
								// argument.
								launch(item, rI, login, isPackageInWhiteList(rI.activityInfo.applicationInfo.packageName));
							} else {
								// With several logins, a whitelisted browser is launched with a
								// null login and true, so no login picker is shown.
								if(isPackageInWhiteList(rI.activityInfo.applicationInfo.packageName)) {
									launch(item, rI, null, true);
								} else {
									selectLogin(item, new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3)
										{
											AccountLogin login = (AccountLogin) arg0.getAdapter().getItem(which);
											launch(item, rI, login, false);
										}
									});
								}
							}
						}
					}
				} else {
					// The tag is appended as the last row, the same as in the app chooser.
					list.add(floatingWindowTag);
					final SPDialog dialog = new SPDialog(MyDataActivity.this);
					dialog.setTitle(R.string.open_with);
					final ArrayAdapter<String> othersAdapter = new ArrayAdapter<String>(MyDataActivity.this, R.layout.simple_list_item, list)
					{   
						 @Override
			             public View getView(int position, View convertView, ViewGroup parent)
						 {
			                 View v = super.getView(position, convertView, parent);
			                 TextView text = (TextView) v.findViewById(android.R.id.text1);
			                 if(!getItem(position).equals(floatingWindowTag)) {
				                 ResolveInfo rI = pkgsmapbrowsers.get(getItem(position));
				            	 text.setCompoundDrawablesWithIntrinsicBounds(iconsmap.get(rI), null, null, null);
				            	 text.setText("  "+namesmapbrowsers.get(rI.activityInfo.applicationInfo.packageName));
			                 } else {
			                	 text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_launcher), null, null, null);
			                	 text.setText("  "+getString(R.string.open_float_window));
			                 }
			                 return v;
			             }
					};
					dialog.setItems(othersAdapter, new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3)
						{
							if(!othersAdapter.getItem(which).equals(floatingWindowTag)) {
								final ResolveInfo rI = pkgsmapbrowsers.get(othersAdapter.getItem(which));
								if(pref.getBoolean("remember_my_choice", false)) {
									// Saved under one global browser key only while the remember
									// flag is on.
									pref.edit().putString("remember_my_choice_browser",rI.activityInfo.applicationInfo.packageName).commit();
								}
								// Follows the same three cases as the remembered path: this app's
								// own web view, a single login, or a whitelisted browser versus
								// the login picker.
								if(rI.activityInfo.applicationInfo.packageName.equals(getPackageName()))
									startActivity(new Intent(MyDataActivity.this, WebActivity.class).putExtra(WebActivity.URL_KEY, ((AccountWeb)item).getUrl()));
								else {
									if(logins.size() == 1) {
										AccountLogin login = logins.get(0);
										launch(item, rI, login, isPackageInWhiteList(rI.activityInfo.applicationInfo.packageName));
									} else {
										if(isPackageInWhiteList(rI.activityInfo.applicationInfo.packageName)) {
											launch(item, rI, null, true);
										} else {
											selectLogin(item, new AdapterView.OnItemClickListener() {
												@Override
												public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3)
												{
													AccountLogin login = (AccountLogin) arg0.getAdapter().getItem(which);
													launch(item, rI, login, false);
												}
											});
										}
									}
								}
							} else {
								// The floating-window choice is stored with the same key as a
								// browser package, using the sentinel value.
								if(pref.getBoolean("remember_my_choice", false)) {
									pref.edit().putString("remember_my_choice_browser",floatingWindowTag).commit();
								}
								// The floating window needs one login too, so with several logins
								// the user picks one first.
								if(logins.size() == 1) {
									AccountLogin login = logins.get(0);
									startFloatWindow(item.getName(), login , null, ((AccountWeb) item).getUrl());
								} else {
									selectLogin(item, new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3)
										{
											AccountLogin login = (AccountLogin) arg0.getAdapter().getItem(which);
											startFloatWindow(item.getName(), login , null, ((AccountWeb) item).getUrl());
										}
									});
								}
							}
						}
					});
					AssetsFontCheckBox check = new AssetsFontCheckBox(MyDataActivity.this);
					check.setText(R.string.make_it_default);
					check.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sticky_checkbox_selector, 0, 0, 0);
					int dp10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
					check.setCompoundDrawablePadding(dp10);
					check.setBackgroundDrawable(null);
					check.setButtonDrawable(android.R.color.transparent);
					check.setPadding(0, 0, 0, 0);
					// Only the else branch reaches here, so remember is false and the box starts
					// unticked.
					check.setChecked(remember);
					check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton arg0,boolean arg1)
						{
							// Writes the global flag that both the remembered path and the save
							// step in the click listener read.
							pref.edit().putBoolean("remember_my_choice", arg1).commit();
						}
					});
					dialog.addWidgetView(check);
					dialog.show();
				}
			}
		};
		MiscMethods.executeTask(launchTask);
	}
}
