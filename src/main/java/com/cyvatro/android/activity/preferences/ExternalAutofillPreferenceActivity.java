/*
 * Settings screen for browser autofill add-ons, a floating-button toggle and a default-browser
 * chooser. Every toggle reads and writes flags in the "sticky_password_settings" store, and the
 * list of enabled ff packages is kept separately through FFUtils under "enabled_ff_apps". Changes
 * to either are followed by FFUtils.updateServiceState. Each onResume starts preparateList, which
 * scans installed browsable apps on a worker thread and publishes names, icons and packages into
 * shared maps on the UI thread. openChooser then waits for that data before building its dialog,
 * and saves the choice to the default shared preferences.
 */
package com.cyvatro.android.activity.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.extensions.ff.FFUtils;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.QuickAccessService;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.ontopia.utils.spfork.HashMap;

/**
 * The three maps, mainList and mainListLoaded are written only in preparateList's onPostExecute on
 * the UI thread. openChooser reads them, either by copying mainList under its lock or from
 * UI-thread callbacks.
 */
public class ExternalAutofillPreferenceActivity extends SherlockPreferenceActivity implements CyvaTroConstants {

	CheckBoxPreference enable_ucweb = null;

	CheckBoxPreference enable_dolphin = null;

	CheckBoxPreference enable_fab = null;

	/**
	 * Trimmed app label for each resolved activity, used as chooser row text and as the summary
	 * after a pick.
	 */
	HashMap<ResolveInfo, String> namesMap = new HashMap<ResolveInfo, String>();

	/**
	 * Icon for each resolved activity, already scaled by fixDrawableSize on the worker thread.
	 */
	HashMap<ResolveInfo, Drawable> iconsMap = new HashMap<ResolveInfo, Drawable>();

	/**
	 * Maps a package name to its activity. If two activities share a package, the one later in
	 * label order overwrites the earlier one.
	 */
	HashMap<String, ResolveInfo> pkgsMap = new HashMap<String, ResolveInfo>();

	/**
	 * Package names in label order. The list is its own lock because openChooser's worker thread
	 * copies it while the UI thread may replace it.
	 */
	List<String> mainList = new ArrayList<String>();

	/**
	 * Volatile so the polling worker thread in openChooser sees the UI thread's write. It is never
	 * reset, so after the first load, later chooser openings copy whatever mainList holds at that
	 * moment.
	 */
	private volatile boolean mainListLoaded = false;

	/**
	 * Sentinel used both as the last chooser row and as the stored "browser" value meaning the
	 * floating window instead of a package.
	 */
	final String floatingWindowTag = QuickAccessService.class.getName();

	/**
	 * Its summary shows the current choice and is changed by openChooser and by preparateList.
	 */
	private Preference defaultBrowser;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Dialog mode: the window is dimmed behind and sized to 80% of the smaller display side,
		// e.g. 1080x1920 gives 864 px wide and wrap-content height. Window features must be
		// requested before the content is set, so this runs before super.onCreate and
		// setContentView.
		if (getIntent().getBooleanExtra("theme_dialog", false)) {
			// action bar window feature
			requestWindowFeature(8L);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			int w = getWindowManager().getDefaultDisplay().getWidth();
			int h = getWindowManager().getDefaultDisplay().getHeight();
			params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
			params.width = (int) ((float) Math.min(w, h) * 0.80f);

			params.alpha = 1.0f;
			params.dimAmount = 0.75f;
			getWindow().setAttributes(params);
			// The theme is chosen before super.onCreate so it applies to the views created
			// afterwards.
			super.setTheme(R.style.Theme_StyledActionBarDialog);
		} else {
			super.setTheme(R.style.Theme_StyledActionBar);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);

		// The XML must define the keys looked up below (enable_ucweb, enable_dolphin, ff_list,
		// default_browser, enable_fab). A missing key makes findPreference return null and the
		// following calls fail.
		addPreferencesFromResource(R.xml.preferences_exterautofill);
		((ListView) findViewById(android.R.id.list)).setSelector(new ColorDrawable(0));
		((ListView) findViewById(android.R.id.list)).setCacheColorHint(0);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.back_icon);
		SpannableString s = new SpannableString(getTitle());
		s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(s);

		// This store, not the default shared preferences, holds every enable_* flag. The chooser
		// keeps its choice in the default preferences instead.
		final SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);

		enable_ucweb = (CheckBoxPreference) findPreference("enable_ucweb");
		enable_ucweb.setTitle(getString(R.string.enable_addon_in_X, getString(R.string.ucweb_browser)));
		// Defaults to unchecked when the flag was never stored.
		enable_ucweb.setChecked(settings.getBoolean("enable_ucweb", Boolean.FALSE));
		enable_ucweb.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning on is allowed only if a matching app is found. Returning false vetoes
				// the change, so the box stays unchecked and only the error alert appears. Turning
				// off is always stored and accepted.
				if ((Boolean) newValue) {
					if (!isUswebInstalled(ExternalAutofillPreferenceActivity.this)) {
						MiscMethods.showAlert(2,
								getString(R.string.error),
								getString(R.string.X_not_found, getString(R.string.ucweb_browser)),
								ExternalAutofillPreferenceActivity.this);
						return false;
					} else {
						// The flag is committed synchronously before returning true, so the stored
						// value matches the new checkbox state.
						Editor settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit();
						settings.putBoolean("enable_ucweb", (Boolean) newValue);
						settings.commit();
						return true;
					}
				} else {
					Editor settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit();
					settings.putBoolean("enable_ucweb", (Boolean) newValue);
					settings.commit();
					return true;
				}
			}
		});

		// Same check, store and veto pattern as enable_ucweb, with its own detection method and
		// key.
		enable_dolphin = (CheckBoxPreference) findPreference("enable_dolphin");
		enable_dolphin.setTitle(getString(R.string.enable_addon_in_X, getString(R.string.dolphin_browser)));
		enable_dolphin.setChecked(settings.getBoolean("enable_dolphin", Boolean.FALSE));
		enable_dolphin.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ((Boolean) newValue) {
					if (!isDolphinInstalled(ExternalAutofillPreferenceActivity.this)) {
						MiscMethods.showAlert(2,
								getString(R.string.error),
								getString(R.string.X_not_found, getString(R.string.dolphin_browser)),
								ExternalAutofillPreferenceActivity.this);
						return false;
					} else {
						Editor settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit();
						settings.putBoolean("enable_dolphin", (Boolean) newValue);
						settings.commit();
						return true;
					}
				} else {
					Editor settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit();
					settings.putBoolean("enable_dolphin", (Boolean) newValue);
					settings.commit();
					return true;
				}
			}
		});

		// Evaluated once per creation. If nothing is installed, every stored enable_ff_ flag for
		// packages in the saved array is cleared and the array emptied, so no stale enabled state
		// is shown.
		final boolean ffInstalled = FFUtils.isFFinstaled(this);
		final PreferenceCategory fflistpreferences = (PreferenceCategory) findPreference("ff_list");
		if (!ffInstalled) {
			String[] apps = FFUtils.loadArray("enabled_ff_apps", ExternalAutofillPreferenceActivity.this);
			Editor editor = settings.edit();
			for (String app : apps) {
				editor.putBoolean("enable_ff_" + app, false);
			}
			editor.commit();
			FFUtils.clearArray("enabled_ff_apps", ExternalAutofillPreferenceActivity.this);
		}
		// Each entry is {display name, package}. When the list is empty, one fixed default entry
		// is added so the category always holds at least one checkbox.
		List<String[]> fflist = FFUtils.retriveFirefoxList(this);
		if (fflist.size() == 0) {
			fflist.add(new String[] { getString(R.string.ff_browser), "org.mozilla.firefox" });
		}
		for (String[] ffinfo : fflist) {
			final String ffAppName = ffinfo[0];
			final String pkg = ffinfo[1];
			// The checkbox has no key, so its state is never persisted automatically. It is loaded
			// and saved by hand under "enable_ff_" plus the package.
			final CheckBoxPreference enable_ff = new CheckBoxPreference(this);
			enable_ff.setLayoutResource(R.layout.preference_simple);
			enable_ff.setWidgetLayoutResource(R.layout.widget_checkbox);
			enable_ff.setTitle(getString(R.string.enable_addon_in_X, ffAppName));
			fflistpreferences.addPreference(enable_ff);
			enable_ff.setChecked(settings.getBoolean("enable_ff_" + pkg, Boolean.FALSE));
			enable_ff.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@SuppressLint("DefaultLocale")
				@Override
				public boolean onPreferenceChange(final Preference p, Object newValue) {
					// Enabling never checks the box here: the method returns false in both
					// branches. The box becomes checked only when installToFF succeeds, from its
					// onPostExecute.
					if ((Boolean) newValue) {
						if (!ffInstalled) {
							MiscMethods.showAlert(2,
									getString(R.string.error),
									getString(R.string.X_not_found, ffAppName),
									ExternalAutofillPreferenceActivity.this);
							return false;
						} else {
							String help = getString(R.string.ff_install_help, ffAppName);
							SpannableString s = new SpannableString(help);
							s.setSpan(new AssetsFontSpan(ExternalAutofillPreferenceActivity.this, "roboto_light.ttf"), 0, help.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							// Applies the medium font over the first occurrence of the app name
							// inside the help text, on top of the light font covering the whole
							// text.
							s.setSpan(new AssetsFontSpan(ExternalAutofillPreferenceActivity.this, "roboto_medium.ttf"), help.indexOf(ffAppName, 0), help.indexOf(ffAppName) + ffAppName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							final SPDialog builder = new SPDialog(
									ExternalAutofillPreferenceActivity.this);
							builder.setStyle(SPDialog.STYLE_INFO);
							builder.setTitle(((CheckBoxPreference) p).getTitle());
							builder.setMessage(s);
							builder.setPositiveButton(getString(R.string.ok),
									new OnClickListener() {
										@Override
										public void onClick(View arg0) {
											// The tracking id is a string resource plus the
											// lowercased name with spaces turned into underscores,
											// e.g. "My Browser" becomes "my_browser".
											installToFF(
													pkg,
													getString(R.string.trk_ff_installation)
															+ ffAppName.toLowerCase(Locale.getDefault())
																	.replace(" ", "_"),
													(CheckBoxPreference) p);
										}
									});
							builder.setNeutralButton(getString(R.string.cancel),
									new OnClickListener() {
										@SuppressLint("DefaultLocale")
										@Override
										public void onClick(View v) {
											((CheckBoxPreference) p).setChecked(false);
											Editor settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit();
											settings.putBoolean("enable_ff_"
													+ pkg, false);
											settings.commit();
											ArrayList<String> apps = new ArrayList<String>(
													Arrays.asList(FFUtils.loadArray(
															"enabled_ff_apps",
															ExternalAutofillPreferenceActivity.this)));
											// remove(Object) drops only the first match. The add
											// path in installToFF never stores duplicates.
											if (apps.contains(pkg)) {
												apps.remove(pkg);
											}
											String[] appsToSave = apps.toArray(new String[apps.size()]);
											FFUtils.saveArray(appsToSave, "enabled_ff_apps",
													ExternalAutofillPreferenceActivity.this);
											FFUtils.updateServiceState(ExternalAutofillPreferenceActivity.this);
										}
									});
							builder.show();
							return false;
						}
					} else {
						// Disabling mirrors the cancel path but returns true so the checkbox
						// unchecks itself.
						Editor settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit();
						settings.putBoolean("enable_ff_" + pkg, false);
						settings.commit();
						ArrayList<String> apps = new ArrayList<String>(
								Arrays.asList(FFUtils.loadArray("enabled_ff_apps",
										ExternalAutofillPreferenceActivity.this)));
						if (apps.contains(pkg)) {
							apps.remove(pkg);
						}
						String[] appsToSave = apps.toArray(new String[apps.size()]);
						FFUtils.saveArray(appsToSave, "enabled_ff_apps",
								ExternalAutofillPreferenceActivity.this);
						FFUtils.updateServiceState(ExternalAutofillPreferenceActivity.this);
						return true;
					}
				}
			});
		}

		// Starts as "none selected". preparateList replaces this with the stored choice once the
		// app scan runs.
		defaultBrowser = findPreference("default_browser");
		defaultBrowser.setSummary(getString(R.string.none_selected));
		defaultBrowser.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openChooser();
				return false;
			}
		});

		// Unlike the other flags, enable_fab defaults to true when never stored.
		enable_fab = (CheckBoxPreference) findPreference("enable_fab");
		enable_fab.setTitle(getString(R.string.enable_fab));
		enable_fab.setChecked(settings.getBoolean("enable_fab", true));
		enable_fab.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			// Background part clears enable_fab, every enable_ff_ flag for saved packages and the
			// saved array. The UI part then unchecks every child of the ff category, refreshes the
			// service and unchecks enable_fab. The cast means the category may only hold
			// checkboxes.
			private void disableNotification() {
				AsyncTask<Void, Void, Boolean> launchTask = new AsyncTask<Void, Void, Boolean>() {
					@SuppressLint("DefaultLocale")
					@Override
					protected Boolean doInBackground(Void... params) {
						Editor settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit();
						settings.putBoolean("enable_fab", false);
						settings.commit();
						String[] apps = FFUtils.loadArray("enabled_ff_apps",
								ExternalAutofillPreferenceActivity.this);
						for (String app : apps) {
							settings.putBoolean("enable_ff_" + app, false);
						}
						settings.commit();
						FFUtils.clearArray("enabled_ff_apps",
								ExternalAutofillPreferenceActivity.this);
						return null;
					}

					@SuppressWarnings("deprecation")
					@Override
					protected void onPostExecute(Boolean result) {
						for (int i = 0; i < fflistpreferences.getPreferenceCount(); i++) {
							CheckBoxPreference pref = (CheckBoxPreference) fflistpreferences.getPreference(i);
							pref.setChecked(false);
						}
						FFUtils.updateServiceState(ExternalAutofillPreferenceActivity.this);
						enable_fab.setChecked(false);
					}
				};
				MiscMethods.executeTask(launchTask);
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning off while any ff box is checked needs confirmation. Returning false
				// keeps the box checked until the dialog decides.
				if (!(Boolean) newValue) {
					boolean ffenabled = false;
					for (int i = 0; i < fflistpreferences.getPreferenceCount(); i++) {
						CheckBoxPreference pref = (CheckBoxPreference) fflistpreferences.getPreference(i);
						if (pref.isChecked()) {
							ffenabled = true;
							break;
						}

					}
					if (ffenabled) {
						final SPDialog builder =
								new SPDialog(ExternalAutofillPreferenceActivity.this);
						builder.setStyle(SPDialog.STYLE_WARNING);
						builder.setTitle(getString(R.string.warning));
						builder.setMessage(getString(R.string.enable_fab_msg));
						builder.setPositiveButton(getString(R.string.ok),
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										// disableNotification unchecks enable_fab itself in its
										// onPostExecute, after the flags are written.
										disableNotification();
									}
								});
						builder.setNegativeButton(getString(R.string.cancel),
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Declining re-stores true and refreshes the service.
										// onCancel below does the same, so back-press and the
										// cancel button behave alike.
										Editor settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit();
										settings.putBoolean("enable_fab", true);
										settings.commit();
										FFUtils.updateServiceState(ExternalAutofillPreferenceActivity.this);
										enable_fab.setChecked(true);
									}
								});
						builder.setOnCancelListener(new OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								Editor settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit();
								settings.putBoolean("enable_fab", true);
								settings.commit();
								FFUtils.updateServiceState(ExternalAutofillPreferenceActivity.this);
								enable_fab.setChecked(true);
							}
						});
						builder.show();
						return false;
					} else {
						// No ff box is checked, so disable at once and let the box uncheck.
						disableNotification();
						return true;
					}
				} else {
					// Turning on needs no check: store, refresh the service, accept.
					Editor settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit();
					settings.putBoolean("enable_fab", true);
					settings.commit();
					FFUtils.updateServiceState(ExternalAutofillPreferenceActivity.this);
					return true;
				}
			}
		});

		// onResume uses this field, and it runs only after onCreate has finished.
		pinProtection = new PINProtection(this);
	}

	private PINProtection pinProtection;

	@Override
	protected void onResume() {
		super.onResume();
		// Rescans on every resume, so the chooser and summary reflect apps installed or removed
		// while the screen was away.
		pinProtection.activityOnResume();
		preparateList();
	}

	@SuppressLint("DefaultLocale")
	private void installToFF(final String pkg, final String buttonId, final CheckBoxPreference preference) {
		// Shows a non-cancellable progress dialog, fetches the add-on URI, may swap it for a
		// server-generated one, installs it, and on success records the package as enabled.
		// buttonId is passed only as a parameter of the URL request.
		AsyncTask<Void, Void, Boolean> launchTask = new AsyncTask<Void, Void, Boolean>() {
			SPDialog dialog = new SPDialog(ExternalAutofillPreferenceActivity.this);

			@Override
			protected void onPreExecute() {
				dialog.setStyle(SPDialog.STYLE_INFO);
				dialog.setTitle(getResources().getString(R.string.ff_browser));
				dialog.setMessage(getResources().getString(R.string.wait_please));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				Uri file = FFUtils.getXPI(ExternalAutofillPreferenceActivity.this);
				// A null URI from FFUtils.getXPI ends the task as a failure, which shows the error
				// alert.
				if (file == null) {
					return false;
				} else {
					// Covers both http and https. The URI is replaced only if the call returns
					// SPC_RET_OK and the callback's result and code are both 0; otherwise the
					// original URI is kept and installed.
					if (file.getScheme().startsWith("http")) {
						CallbackResponse callback = new CallbackResponse();
						String url = file.toString();
						MySPCManager spc = new MySPCManager(ExternalAutofillPreferenceActivity.this);
						int res = spc.GetURLWithParameters(url, buttonId, callback);
						if (res == SPC_RETVAL.SPC_RET_OK.ordinal()) {
							if (callback.getResult() == 0 && callback.getCode() == 0) {
								url = callback.getMess();
								file = Uri.parse(url);
								MiscMethods.log(url);
							} else {
								MiscMethods.logError("Cannt generate 4 " + url);
							}
						}
					}
					if (FFUtils.install2Mozilla(
							ExternalAutofillPreferenceActivity.this,
							pkg,
							file)) {
						// Success turns on both this package's flag and enable_fab, matching the
						// two setChecked calls in onPostExecute.
						Editor settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit();
						settings.putBoolean("enable_ff_" + pkg, true);
						settings.putBoolean("enable_fab", true);
						settings.commit();
						ArrayList<String> apps = new ArrayList<String>(
								Arrays.asList(FFUtils.loadArray(
										"enabled_ff_apps",
										ExternalAutofillPreferenceActivity.this)));
						// The contains check keeps each package at most once in the saved array.
						if (!apps.contains(pkg)) {
							apps.add(pkg);
						}
						String[] appsToSave = apps.toArray(new String[apps.size()]);
						FFUtils.saveArray(appsToSave, "enabled_ff_apps",
								ExternalAutofillPreferenceActivity.this);
						FFUtils.updateServiceState(ExternalAutofillPreferenceActivity.this);
						return true;
					} else {
						return false;
					}
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			protected void onPostExecute(Boolean result) {
				// Dismissing a dialog whose window is already detached, e.g. after the activity
				// went away, throws IllegalArgumentException, so the failure is only logged.
				try {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A false result covers both a missing add-on URI and a failed install.
				if (!result) {
					MiscMethods.showAlert(2, getString(R.string.error), getString(R.string.error_occured),
							ExternalAutofillPreferenceActivity.this);
				} else {
					preference.setChecked(true);
					enable_fab.setChecked(true);
				}
			}
		};
		MiscMethods.executeTask(launchTask);
	}

	private void openChooser() {
		// The progress dialog is shown only while mainList is empty. The worker waits for the load
		// flag and copies the list under its lock, and the UI thread then builds the chooser from
		// that copy.
		AsyncTask<Void, Void, List<String>> launchTask = new AsyncTask<Void, Void, List<String>>() {
			SPDialog dialog = new SPDialog(ExternalAutofillPreferenceActivity.this);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ExternalAutofillPreferenceActivity.this);

			@Override
			protected void onPreExecute() {
				if (mainList.isEmpty()) {
					dialog.setStyle(SPDialog.STYLE_INFO);
					dialog.setTitle(getResources().getString(R.string.search));
					dialog.setMessage(getResources().getString(R.string.wait_please));
					dialog.setIndeterminate(true);
					dialog.setCancelable(false);
					dialog.show();
				}
			}

			@Override
			protected List<String> doInBackground(Void... params) {
				// Blocks on a worker thread until preparateList's onPostExecute fills mainList. It
				// never ends if that never happens, for example when the activity has not resumed.
				// An empty or null result still ends the wait because onPostExecute then marks
				// the list as loaded.
				if (!mainListLoaded) {
					while (!mainListLoaded) {
						try {
							Thread.sleep(50);
						} catch (Exception e) {
						}
					}
				}
				List<String> list = new ArrayList<String>();
				synchronized (mainList) {
					list.addAll(mainList);
				}
				return list;
			}

			@SuppressWarnings("deprecation")
			@Override
			protected void onPostExecute(List<String> list) {
				try {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String empty = getString(R.string.none_selected);
				// Final row order: the "none" sentinel at index 0, the sorted packages, then
				// floatingWindowTag last. Two browsers give four rows.
				list.add(0, empty);

				list.add(floatingWindowTag);

				final SPDialog dialog = new SPDialog(ExternalAutofillPreferenceActivity.this);
				dialog.setTitle(R.string.make_it_default);
				final ArrayAdapter<String> othersAdapter = new ArrayAdapter<String>(ExternalAutofillPreferenceActivity.this, R.layout.simple_list_item, list) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View v = super.getView(position, convertView, parent);
						TextView text = (TextView) v.findViewById(android.R.id.text1);
						// Rows are recognised by comparing with the two sentinels. Any other row
						// is a package looked up through pkgsMap, then namesMap and iconsMap.
						if (!getItem(position).equals(empty)) {
							if (!getItem(position).equals(floatingWindowTag)) {
								ResolveInfo rI = pkgsMap.get(getItem(position));
								text.setCompoundDrawablesWithIntrinsicBounds(iconsMap.get(rI), null, null, null);
								text.setText("  " + namesMap.get(rI));
							} else {
								text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_launcher), null, null, null);
								text.setText("  " + getString(R.string.open_float_window));
							}
						} else {
							text.setCompoundDrawablesWithIntrinsicBounds(fixDrawableSizeSimple(getResources().getDrawable(R.drawable.nobrowser)),
									null, null, null);
							text.setText("  " + empty);
						}
						return v;
					}
				};
				dialog.setItems(othersAdapter, new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, final int which, long arg3) {
						if (!othersAdapter.getItem(which).equals(empty)) {
							if (!othersAdapter.getItem(which).equals(floatingWindowTag)) {
								ResolveInfo rI = pkgsMap.get(othersAdapter.getItem(which));
								// Stores the package under remember_my_choice_browser with the
								// flag set. preparateList reads it back and checks it against the
								// installed apps.
								pref.edit().putBoolean("remember_my_choice", true).putString("remember_my_choice_browser", rI.activityInfo.applicationInfo.packageName).commit();
								defaultBrowser.setSummary(namesMap.get(rI));
							} else {
								pref.edit().putBoolean("remember_my_choice", true).putString("remember_my_choice_browser", floatingWindowTag).commit();
								defaultBrowser.setSummary(getString(R.string.open_float_window));
							}

						} else {
							// Picking "none" clears only the flag. The stored browser string
							// stays, but it is ignored while the flag is false.
							pref.edit().putBoolean("remember_my_choice", false).commit();
							defaultBrowser.setSummary(empty);
						}
					}
				});
				dialog.show();
			}
		};
		MiscMethods.executeTask(launchTask);
	}

	/**
	 * Scales a bitmap drawable so its shorter side matches the launcher icon's larger side. With a
	 * 72x72 launcher and a 144x96 image the factors are 0.5 and 0.75, max 0.75, giving 108x72.
	 * Null and non-bitmap drawables are returned unchanged.
	 */
	public Drawable fixDrawableSizeSimple(Drawable image) {
		Drawable result = image;
		if (image != null) {
			if (image instanceof BitmapDrawable) {
				Drawable launcher = getResources().getDrawable(R.drawable.ic_launcher);
				int iconSize = Math.max(launcher.getIntrinsicWidth(), launcher.getIntrinsicHeight());
				float scaleFactor = Math.max((float) iconSize / image.getIntrinsicWidth(),
						(float) iconSize / image.getIntrinsicHeight());
				if (scaleFactor == 1f) {
					result = image;
				} else {
					int sizeX = Math.round(image.getIntrinsicWidth() * scaleFactor);
					int sizeY = Math.round(image.getIntrinsicHeight() * scaleFactor);
					Bitmap sourceBitmap = ((BitmapDrawable) image).getBitmap();
					Bitmap bitmapResized = Bitmap.createScaledBitmap(sourceBitmap, sizeX, sizeY, true);
					result = new BitmapDrawable(getResources(), bitmapResized);
				}
			}
		}
		return result;
	}

	/**
	 * Returns an app icon scaled like fixDrawableSizeSimple, cached as PNG in the cache dir. On a
	 * hit the file is decoded. On a miss, older files for the package are deleted, the icon is
	 * loaded, scaled and written. Non-bitmap icons are returned as loaded and not cached.
	 */
	public Drawable fixDrawableSize(final ResolveInfo ri, final PackageManager pm) {
		File file = null;
		Drawable image = null;

		try {
			PackageInfo pi = pm.getPackageInfo(ri.activityInfo.applicationInfo.packageName, 0);
			// The name embeds the package and its last update time, e.g.
			// "com.example.app-1400000000000.png". An app update changes the name, so the old file
			// no longer matches and is removed below.
			String fileName = ri.activityInfo.applicationInfo.packageName + "-" + pi.lastUpdateTime + ".png";
			file = new File(
					getCacheDir(),
					fileName);
			if (file.exists()) {
				FileInputStream inStream = new FileInputStream(file);
				FileChannel inChannel = inStream.getChannel();
				// The buffer is sized to the whole file and filled with a single read before
				// decoding.
				ByteBuffer buffer = ByteBuffer.allocate((int) inChannel.size());
				inChannel.read(buffer);
				buffer.rewind();
				inChannel.close();
				inStream.close();
				byte[] data = buffer.array();
				Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
				image = new BitmapDrawable(getResources(), bitmap);
				return image;
			}
			// remove all cached icons for given package
			for (File f : getCacheDir().listFiles()) {
				// Matching the "-" after the package keeps this from deleting the files of another
				// package whose name merely starts with this one.
				if (f.getName().startsWith(ri.activityInfo.applicationInfo.packageName + "-") && f.getName().endsWith(".png")) {
					f.delete();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		image = ri.loadIcon(pm);
		if (image != null) {
			if (image instanceof BitmapDrawable) {
				Drawable launcher = getResources().getDrawable(R.drawable.ic_launcher);
				int iconSize = Math.max(launcher.getIntrinsicWidth(), launcher.getIntrinsicHeight());
				float scaleFactor = Math.max((float) iconSize / image.getIntrinsicWidth(),
						(float) iconSize / image.getIntrinsicHeight());
				if (scaleFactor == 1f) {
					// A factor of exactly 1 still caches the original bitmap, so the next call is
					// a cache hit.
					if (file != null) {
						try {
							if (file.exists()) {
								file.delete();
							}
							file.createNewFile();
							FileOutputStream outStream = new FileOutputStream(file);
							((BitmapDrawable) image).getBitmap().compress(CompressFormat.PNG, 100, outStream);
							outStream.close();
							// An empty output file is removed so a later call does not treat it as
							// a cache hit.
							if (file.length() == 0) {
								file.delete();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					int sizeX = Math.round(image.getIntrinsicWidth() * scaleFactor);
					int sizeY = Math.round(image.getIntrinsicHeight() * scaleFactor);
					Bitmap sourceBitmap = ((BitmapDrawable) image).getBitmap();
					Bitmap bitmapResized = Bitmap.createScaledBitmap(sourceBitmap, sizeX, sizeY, true);
					if (file != null) {
						try {
							if (file.exists()) {
								file.delete();
							}
							file.createNewFile();
							FileOutputStream outStream = new FileOutputStream(file);
							bitmapResized.compress(CompressFormat.PNG, 100, outStream);
							outStream.close();
							if (file.length() == 0) {
								file.delete();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					image = new BitmapDrawable(getResources(), bitmapResized);
				}
			}
		}
		return image;
	}

	private void preparateList() {
		// Builds the browser list on a worker thread. It sorts the apps by package, checks the
		// stored choice against them, keeps generic handlers with labels and icons, and sorts them
		// by label. The results go into the activity's shared state on the UI thread.
		AsyncTask<Void, Void, List<String>> launchTask = new AsyncTask<Void, Void, List<String>>() {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ExternalAutofillPreferenceActivity.this);
			HashMap<ResolveInfo, String> mynamesMap = new HashMap<ResolveInfo, String>();
			HashMap<ResolveInfo, Drawable> myiconsMap = new HashMap<ResolveInfo, Drawable>();
			HashMap<String, ResolveInfo> mypkgsMap = new HashMap<String, ResolveInfo>();
			@SuppressLint("UseValueOf")
			final Collator collator = Collator.getInstance(Locale.US);

			private void updateSettings(final String name) {
				// Summary changes happen from doInBackground, so they are posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						defaultBrowser.setSummary(name);
					}
				});
			}

			@Override
			protected List<String> doInBackground(Void... params) {
				// The URL serves only to find apps that handle plain http view intents.
				String url = "http://www.example.com";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				List<ResolveInfo> otherApps = getPackageManager().queryIntentActivities(intent, 0);
				List<ResolveInfo> tmp = new ArrayList<ResolveInfo>();
				for (ResolveInfo otherApp : otherApps) {
					if (otherApp != null) {
						tmp.add(otherApp);
					}
				}
				otherApps.clear();
				otherApps.addAll(tmp);
				// Sorted by package with the same collator so BinarySearchByPkg can search the
				// array.
				Collections.sort(otherApps, new Comparator<ResolveInfo>() {
					@Override
					public int compare(ResolveInfo lhs, ResolveInfo rhs) {
						return collator.compare(lhs.activityInfo.applicationInfo.packageName,
								rhs.activityInfo.applicationInfo.packageName);
					}
				});

				// Validates a remembered choice. If it is empty, or its package is no longer
				// found, the flag and value are reset and the summary shows "none selected".
				if (pref.getBoolean("remember_my_choice", false)) {
					boolean isFoud = false;
					String defBrowserPkg = pref.getString("remember_my_choice_browser", null);
					if (!TextUtils.isEmpty(defBrowserPkg)) {
						if (defBrowserPkg.equals(floatingWindowTag)) {
							updateSettings(getString(R.string.open_float_window));
							isFoud = true;
						} else {
							ResolveInfo[] listArr = otherApps.toArray(new ResolveInfo[otherApps.size()]);
							// The search covers the whole array, indices 0 to length-1, with a key
							// trimmed and lowercased as in the search's own comparison.
							int position = BinarySearchByPkg(listArr, 0, listArr.length - 1, defBrowserPkg.trim().toLowerCase(Locale.getDefault()));
							MiscMethods.log("Binary search '" + defBrowserPkg + "' position " + position);
							if (position != -1) {
								updateSettings(MiscMethods.trimString(otherApps.get(position).loadLabel(getPackageManager()).toString()));
								isFoud = true;
							}
						}
					}
					if (!isFoud) {
						pref.edit().putBoolean("remember_my_choice", false).putString("remember_my_choice_browser", "").commit();
						updateSettings(getString(R.string.none_selected));
					}
				}
				List<ResolveInfo> list = new ArrayList<ResolveInfo>();
				for (ResolveInfo otherApp : otherApps) {
					if (otherApp != null) {
						int m = otherApp.match & IntentFilter.MATCH_CATEGORY_MASK;
						// Drops activities whose best match was on a specific host or path,
						// keeping handlers that match the intent more generally.
						if ((m != IntentFilter.MATCH_CATEGORY_HOST) && (m != IntentFilter.MATCH_CATEGORY_PATH)) {
							list.add(otherApp);
							mynamesMap.put(
									otherApp,
									MiscMethods.trimString(otherApp.loadLabel(getPackageManager()).toString()));
							// Icon loading and cache file I/O run here, off the UI thread.
							myiconsMap.put(otherApp, fixDrawableSize(otherApp, getPackageManager()));
						}
					}
				}

				// The final order is by display label under the US collator.
				Comparator<ResolveInfo> comparator = new Comparator<ResolveInfo>() {
					@Override
					public int compare(ResolveInfo lhs, ResolveInfo rhs) {
						String nameA = mynamesMap.get(lhs);
						String nameB = mynamesMap.get(rhs);
						return collator.compare(nameA, nameB);
					}
				};
				Collections.sort(list, comparator);

				List<ResolveInfo> fulllist = new ArrayList<ResolveInfo>();
				for (int i = 0; i < list.size(); i++) {
					fulllist.add(list.get(i));
				}

				List<String> finallist = new ArrayList<String>();
				for (int i = 0; i < fulllist.size(); i++) {
					final ResolveInfo ri = fulllist.get(i);
					final String pkg = ri.activityInfo.applicationInfo.packageName;
					finallist.add(pkg);
					// Each package maps to its activity for the chooser's lookups; a later
					// activity of the same package overwrites an earlier one.
					mypkgsMap.put(pkg, ri);
				}
				return finallist;
			}

			// Recursive binary search over the inclusive range start..end; returns the index or
			// -1. For 5 entries with the key at index 3: median 2 compares greater, so start
			// becomes 3; median (3+4)/2 is 3, which matches.
			private int BinarySearchByPkg(ResolveInfo[] list, int start, int end, String Key) {
				int Median, temp, IndexFound = -1;
				if (start < 0) {
					MiscMethods.log("start < 0");
					return -1;
				}

				if (start > end) {
					MiscMethods.log("start > end");
					return -1;
				}
				Median = (start + end) / 2;
				// Only the array side is trimmed and lowercased here; the caller has already
				// normalised the key.
				temp = collator.compare(Key, list[Median].activityInfo.applicationInfo.packageName.trim().toLowerCase(Locale.getDefault()));

				if (temp < 0) {
					end = Median - 1;
					IndexFound = BinarySearchByPkg(list, start, end, Key);
				} else if (temp == 0) {
					IndexFound = Median;
				} else if (temp > 0) {
					start = Median + 1;
					IndexFound = BinarySearchByPkg(list, start, end, Key);
				} else {
					MiscMethods.log("Unexpected behavior");
					return -1;
				}

				return IndexFound;
			}

			@Override
			protected void onPostExecute(List<String> list) {
				// Runs on the UI thread. The list is replaced under its lock, and each map is
				// replaced in one step, so callbacks never see a half-built scan.
				synchronized (mainList) {
					mainList.clear();
					// A null result stores one null entry. The chooser would then show a null
					// row, so the lookup maps must tolerate it.
					if (list != null)
						mainList.addAll(list);
					else
						mainList.add(null);
				}
				// The chooser's onPostExecute also runs on the UI thread and so cannot run before
				// this method returns, which means the maps below are filled by the time it reads
				// them.
				mainListLoaded = true;
				namesMap.clear();
				namesMap.putAll(mynamesMap);
				iconsMap.clear();
				iconsMap.putAll(myiconsMap);
				pkgsMap.clear();
				pkgsMap.putAll(mypkgsMap);
			}
		};
		MiscMethods.executeTask(launchTask);
	}

	@Override
	protected void onPause() {
		// PIN protection is told whether the activity is finishing before the superclass pauses.
		pinProtection.activityOnPause(isFinishing());
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's home/up button closes this screen.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * checks if uc web browser is installed on a device
	 */
	private boolean isUswebInstalled(Context mContext) {
		boolean installed = false;
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse(mContext.getString(R.string.server_name)));
		final PackageManager pm = mContext.getPackageManager();
		// Only activities that handle the server_name URL are checked. A package counts if its
		// name contains either fragment, not only on an exact match.
		final List<ResolveInfo> packages = pm.queryIntentActivities(intent, 0);
		for (final ResolveInfo packageInfo : packages) {
			if (packageInfo != null) {
				if (packageInfo.activityInfo.applicationInfo.packageName
						.contains("com.UCMobile")
						|| packageInfo.activityInfo.applicationInfo.packageName
								.contains("com.uc.browser.")) {
					installed = true;
					break;
				}
			}
		}
		return installed;
	}

	/**
	 * checks if dolphin browser is installed on a device
	 */
	private boolean isDolphinInstalled(Context mContext) {
		boolean installed = false;
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse(mContext.getString(R.string.server_name)));
		final PackageManager pm = mContext.getPackageManager();
		// Same scan as isUswebInstalled, with a different pair of package-name fragments.
		final List<ResolveInfo> packages = pm.queryIntentActivities(intent, 0);
		for (final ResolveInfo packageInfo : packages) {
			if (packageInfo != null) {
				if (packageInfo.activityInfo.applicationInfo.packageName
						.contains("com.dolphin.browser.")
						|| packageInfo.activityInfo.applicationInfo.packageName
								.contains("mobi.mgeek.TunnyBrowser")) {
					installed = true;
					break;
				}
			}
		}
		return installed;
	}

}
