/*
 * Builds the settings screen and wires each preference row to one of three things: a sub-screen, a
 * stored flag, or the import/export menu. When launched with the theme_dialog extra, the screen
 * styles itself as a dimmed dialog window. Two background tasks do the heavy work. One pulls
 * browser bookmarks into a new bookmark group through a separate database manager. The other
 * checks a picked .spdb file's password, then either merges it into the local database or replaces
 * the local file with it; both tasks share the localSPDB field with the activity, closing and
 * reopening it around their work. PIN protection follows the activity lifecycle except while an
 * import task is running.
 */
package com.cyvatro.android.activity.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selvalix.spdb.iface.data.WData;
import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.selvalix.spdb.iface.fn.FNSyncCallback;
import com.mivivio.CallbackResponse;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.filechooser.FileChooserActivity;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.CrashReportHandler;
import com.cyvatro.android.misc.FaviconLoader;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import net.ontopia.utils.spfork.HashMap;

import org.chromium.customtabsclient.shared.CustomTabsHelper;

public class PreferencesActivity extends SherlockPreferenceActivity implements CyvaTroConstants {
	
	/**
	 * Request code kept apart from imports; onActivityResult only starts an import for
	 * IMPORT_FILE_REQUEST_CODE, so a PIN result never does.
	 */
	public static final int PIN_REQUEST_CODE = 1;
	private PINProtection pinProtection;
	/**
	 * Manager for the local database, created in onCreate and opened or closed by both background
	 * tasks. The replace path of ImportTask assigns a fresh instance, so code must read this field
	 * each time rather than keep its own copy.
	 */
	private SPDBManager localSPDB;
	/**
	 * Shared by both import sources, the built-in file chooser and the external content picker, so
	 * one branch of onActivityResult handles either.
	 */
	private int IMPORT_FILE_REQUEST_CODE = 111;
	private int SEND_REPORT_REQUEST_CODE = 222;
	/**
	 * The most recently started ImportTask, or null before the first import; onResume and onPause
	 * check its status.
	 */
	private ImportTask importTask = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
		// theme_dialog decides whether the screen is drawn as a floating dialog; the same extra is
		// passed to every sub-screen opened below so they keep the same look.
		boolean themeDialog = getIntent().getBooleanExtra("theme_dialog", false);
		if (themeDialog) {
			// Window features, flags and the theme are set before super.onCreate and
			// setContentView, which they must precede to take effect.
			requestWindowFeature(8L);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
			WindowManager.LayoutParams params = getWindow().getAttributes();
			int w = getWindowManager().getDefaultDisplay().getWidth();
			int h = getWindowManager().getDefaultDisplay().getHeight();
			
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// Width is 95 percent of the shorter screen side, so the dialog fits in either
			// orientation; a 1080 by 1920 display gives 1026 pixels, while the height wraps the
			// content.
			params.width = (int) (Math.min(w, h) * 0.95f);
			
		    params.alpha = 1.0f;
		    params.dimAmount = 0.75f;
		    getWindow().setAttributes(params); 
		    
		    super.setTheme(R.style.Theme_StyledActionBarDialog);
		} else {
			super.setTheme(R.style.Theme_StyledActionBar);
		}
		
		super.onCreate(savedInstanceState);
		localSPDB = new SPDBManager(this);
		setContentView(R.layout.activity_preferences);
		// Every key looked up below must exist in this resource, since the findPreference results
		// are used without a null check.
		addPreferencesFromResource(R.xml.preferences);
		
		((ListView) findViewById(android.R.id.list)).setSelector(new ColorDrawable(0));

		((ListView) findViewById(android.R.id.list)).setCacheColorHint(0);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.back_icon);

		// The title is rewrapped as a span so the whole text is drawn with the bundled light font
		// asset.
		SpannableString s = new SpannableString(this.getTitle());
		s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(s);
		
		Preference groupViewPreference = findPreference("group_view");
		
		// The group_view key may be a checkbox or a plain row. As a checkbox, its new value is
		// mirrored into the separate sticky_password_settings store; otherwise a click opens the
		// group view screen.
		if(groupViewPreference instanceof CheckBoxPreference) {
			groupViewPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					SharedPreferences cyvaTroSettings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
					SharedPreferences.Editor settings = cyvaTroSettings.edit();
					settings.putBoolean("group_view", (Boolean) newValue);
					// commit writes synchronously; returning true lets the checkbox also keep the
					// new value.
					settings.commit();
			    	return true;
			    }
			});
		} else {
			groupViewPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent accountI = new Intent(PreferencesActivity.this, GroupViewPreferenceActivity.class);
					accountI.putExtra("theme_dialog", getIntent().getBooleanExtra("theme_dialog", false));
					PreferencesActivity.this.startActivity(accountI);
					return true;
				}
			});
		}
		
		Preference accountPreference = findPreference("account");
		// The title is formatted from a string resource with the brand account name as its
		// argument.
		accountPreference.setTitle(getString(R.string.my_stickyaccount, getString(R.string.brand_account)));
		accountPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent accountI = new Intent(PreferencesActivity.this, AccountPreferencesActivity.class);
				accountI.putExtra("theme_dialog", getIntent().getBooleanExtra("theme_dialog", false));
				PreferencesActivity.this.startActivity(accountI);
				return true;
			}
		});
		
		Preference importPreference = findPreference("import");
		importPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				SPDialog dialog = new SPDialog(PreferencesActivity.this);
				// Below API 23 the menu has four entries, with bookmark import first; from API 23
				// that entry is left out, leaving three.
				dialog.setItems(Build.VERSION.SDK_INT < 23 ? 
						new CharSequence[] {
						getResources().getString(R.string.import_bookmarks),
						getResources().getString(R.string.import_db),
						getResources().getString(R.string.import_using_ext_apps),
						getResources().getString(R.string.export_db)
					} : new CharSequence[]{
						getResources().getString(R.string.import_db),
						getResources().getString(R.string.import_using_ext_apps),
						getResources().getString(R.string.export_db)
					}, new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
						// bookmark import is not offered on API 23+, so shift the indices
						if (Build.VERSION.SDK_INT >= 23) which++; 
						// After the shift each case always means the same action. For example, on
						// API 23 tapping the third entry gives which 2, raised to 3, which runs
						// the export.
						switch (which) {
							case 0: {
								// Runs on a background task that shows its own progress dialog
								// and, when done, a toast with the count.
								MiscMethods.executeTask(new BookmarkImportTask(), new Void[]{});
								break;
							}	
							case 1: {
								
								try {
									
									Intent intent = new Intent(PreferencesActivity.this, FileChooserActivity.class);
									// The result arrives in onActivityResult, where the path is
									// checked before any import starts.
									startActivityForResult(intent, PreferencesActivity.this.IMPORT_FILE_REQUEST_CODE);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								
								
								break;
							}

							case 2: {
								
								// Any openable content type is allowed here; the .spdb extension
								// is only enforced once a result comes back.
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								intent.setType("*/*"); 
								intent.addCategory(Intent.CATEGORY_OPENABLE);

								// If no app can handle the picker intent, or starting it still
								// throws, the same error alert is shown instead.
								if (MiscMethods.intentCanBeResolved(intent, PreferencesActivity.this)) {
									try {
										startActivityForResult(Intent.createChooser(intent, PreferencesActivity.this.getResources().getString(R.string.import_using_ext_apps)), PreferencesActivity.this.IMPORT_FILE_REQUEST_CODE);
									} catch (ActivityNotFoundException ex) {
										MiscMethods.showAlert(
												2, 
												getString(R.string.error), 
												getString(R.string.no_results_found),
												PreferencesActivity.this);
									}
								} else {
									MiscMethods.showAlert(
											2, 
											getString(R.string.error), 
											getString(R.string.no_results_found),
											PreferencesActivity.this);
								}
								
								break;
							}
							case 3: {
									MiscMethods.databaseExport();
								break;
							}
						}
					}
				});
				
				dialog.setTitle(getResources().getString(R.string.import_export));
				dialog.show();
				
				
				return true;
			}
		});
		
		Preference pinPreference = findPreference("pin");
		pinPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent pinI = new Intent(PreferencesActivity.this, PinPreferenceActivity.class);
				pinI.putExtra("theme_dialog", getIntent().getBooleanExtra("theme_dialog", false));
				PreferencesActivity.this.startActivity(pinI);
				return true;
			}
		});

		Preference syncPreference = findPreference("sync");
		syncPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent syncI = new Intent(PreferencesActivity.this, SyncPreferenceActivity.class);
				syncI.putExtra("theme_dialog", getIntent().getBooleanExtra("theme_dialog", false));
				PreferencesActivity.this.startActivity(syncI);
				return true;
			}
		});

		Preference autofillhelperPreference = findPreference("autofill_external");
		autofillhelperPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent autofill = new Intent(PreferencesActivity.this, ExternalAutofillPreferenceActivity.class);
				autofill.putExtra("theme_dialog", getIntent().getBooleanExtra("theme_dialog", false));
				PreferencesActivity.this.startActivity(autofill);
				return true;
			}
		});
		
		Preference feedbackPreference = findPreference("feedback");
		feedbackPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
                CrashReportHandler.sendFeedback(PreferencesActivity.this);
                return true;
			}
		});
		
		Preference aboutPreference = findPreference("about");
		aboutPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent aI = new Intent(PreferencesActivity.this, AboutActivity.class);
				aI.putExtra("theme_dialog", getIntent().getBooleanExtra("theme_dialog", false));
				PreferencesActivity.this.startActivity(aI);
				return true;
			}
		});

		// Created last, after the preferences are wired; onResume and onPause use it without a
		// null check.
		pinProtection = new PINProtection(this);
	}

	/**
	 * Reads bookmarks from browser content providers into a new group named after the device
	 * model. It then reloads the app's cached bookmark lists and reports how many were added.
	 */
	private class BookmarkImportTask extends AsyncTask<Void, String, Void> {
		SPDialog dialog = new SPDialog(PreferencesActivity.this);
		/**
		 * Net number of bookmarks added, set in the background and read in onPostExecute for the
		 * toast.
		 */
		int sz = 0;
		
		@Override
		protected void onPreExecute() {
			dialog.setStyle(SPDialog.STYLE_INFO);
			dialog.setTitle(getResources().getString(R.string.import_bookmarks));
			dialog.setMessage(getResources().getString(R.string.wait_please));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The activity's own connection is closed while importBookmarks opens a separate
			// manager on the database, and is reopened once that finishes.
			localSPDB.close();
			
			sz = importBookmarks(PreferencesActivity.this);
			
			localSPDB.open();
			return null;
		}

		/**
		 * Returns 0 without touching the cache if the database cannot be opened. Otherwise the
		 * result is the cache size after reloading minus the size before; for example, 10 cached
		 * bookmarks before and 14 after give 4.
		 */
		public int importBookmarks(Context context) {
			SPDBManager spdbManager = new SPDBManager(context);
			if (spdbManager.open() != 0) {
				return 0;
			}
			
			HashMap<String, String[]> bookmarks = new HashMap<String, String[]>();
			
			CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
			int startSize = app.bookmarks.size();
			
			// The cache lists are emptied before reading and refilled from the database at the
			// end, so they reflect every group, not only the new one.
			app.bookmarks.clear();
			app.bookmarkGroups.clear();
			
			readBookmarks(context, bookmarks);
			
			// A group is created only when at least one bookmark was read, so finding no bookmarks
			// leaves the database unchanged.
			if (bookmarks.size() > 0) {
				// Falls back to the raw model string if re-encoding throws.
				String groupName = Build.MODEL;
				try {
					groupName = new String(Build.MODEL.trim().getBytes(), "UTF-8");
				} catch (Exception e) {}
				WLong groupID = new WLong();
				spdbManager.spdb.Bookmark_CreateGroup(spdbManager.dbHandle, groupName.trim(), 0, 0, groupID);
				
				for (String name : bookmarks.keySet()) {
					String[] data = bookmarks.get(name);
					// Skips an entry when isBookmarkExists reports a match for its URL within the
					// group just created.
					if (!isBookmarkExists(spdbManager, groupID.getValue(), data[1])) {
						createBookmark(groupID, data[0], data[1], context, spdbManager);
					}
				}
			}
			
			app.bookmarks.addAll(spdbManager.getBookmarks(0));
			app.bookmarkGroups.addAll(spdbManager.getBookmarkGroups(0));

			spdbManager.close();
			return app.bookmarks.size() - startSize;
		}
		
		/**
		 * Fetches each bookmark of the group by index and returns true as soon as the string
		 * written into gName equals the given value. A failed count or fetch counts as no match.
		 */
		private boolean isBookmarkExists(SPDBManager spdbManager, long groupID, String name) {
			boolean ret = false;
			WLong count = new WLong();
			
			int result = spdbManager.spdb.Bookmark_GetBookmarkCount(spdbManager.dbHandle, groupID, count);
			
			if (result == 0) {
				WIcon dummyIcon = new WIcon();
				WString gName = new WString();
				WTimestamp ts1 = new WTimestamp();
				WTimestamp ts2 = new WTimestamp();
				for (int i = 0; i < count.getValue(); i++) {
					result = spdbManager.spdb.Bookmark_GetBookmark(spdbManager.dbHandle, groupID, i, new WLong(), dummyIcon, new WString(), gName, ts1, ts2);
					
					if (result == 0 && gName.getValue().equals(name)) {
						return true;
					}
				}
			}
			
			return ret;
		}
		
		/**
		 * Returns the new bookmark's id, or -1 if the database call fails; importBookmarks ignores
		 * the value.
		 */
		private int createBookmark(WLong groupID, String bookmarkName, String url, Context context, SPDBManager spdbManager) {
			WLong bookmarkID = new WLong();
			int result = spdbManager.spdb.Bookmark_CreateBookmark(spdbManager.dbHandle, bookmarkName, 0, groupID.getValue(), url, bookmarkID);
			if(result != 0) {
				return -1;
			}
			
			return (int) bookmarkID.getValue();
		}
		
		private void readBookmarks(Context context, HashMap<String, String[]> bookmarks) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			uris.add(Uri.parse("content://browser/bookmarks"));
			uris.add(Uri.parse("content://com.sec.android.app.sbrowser.browser/bookmarks"));
			String[] pcks = CustomTabsHelper.getPackages();
			for (String pck : pcks) {
				if (!TextUtils.isEmpty(pck)) {
					uris.add(Uri.parse("content://" + pck + ".browser/bookmarks"));
				}
			}
			
			for (Uri uri : uris) {
			
				// Each provider is tried on its own; one that is missing or throws is logged and
				// the loop moves on to the next.
				try {
					String[] proj = { "title", "url", "favicon" };
			
					String sel = "bookmark = 1";
					Cursor mCur = context.getContentResolver().query(uri, proj, sel, null, null);
					if (mCur != null) {
						mCur.moveToFirst();
						if (mCur.moveToFirst() && mCur.getCount() > 0) {
							
							while (mCur.isAfterLast() == false) {
								String title = mCur.getString(mCur.getColumnIndex("title"));
								String url = mCur.getString(mCur.getColumnIndex("url"));
								byte[] icon = mCur.getBlob(mCur.getColumnIndex("favicon"));
								
								// An untitled bookmark uses its URL as the title, so only rows
								// with no URL are dropped.
								if (TextUtils.isEmpty(title)) {
									title = url;
								}
								
								if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
									String _title = new String(title.trim().getBytes(), "UTF-8");
									url = new String(url.trim().getBytes(), "UTF-8");
									bookmarks.put(_title, new String[]{_title, url});
								}
								
								// The favicon is cached under the URL at the app's icon size,
								// separately from the bookmark map.
								if (icon != null && !TextUtils.isEmpty(url)) {
									FaviconLoader.getInstance().saveIcon(PreferencesActivity.this, url, icon, MiscMethods.iconSize());
								}
			
								mCur.moveToNext();
							}
						}
						if (mCur != null) {
							mCur.close();
						}
					}
				} catch (Exception ex) {
					MiscMethods.log(ex.toString());
					ex.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			dialog.setMessage(values[0]);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// Shows the net count computed in doInBackground.
			MiscMethods.showToast(PreferencesActivity.this,
					getResources().getString(R.string.imported_X_bookmarks, String.valueOf(sz)), 
					true);
		};
		
		@Override
		protected void onCancelled() {
			dialog.dismiss();
			super.onCancelled();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// PIN handling is skipped only while an ImportTask is in the RUNNING state; with no task,
		// or a finished one, it runs as usual.
		if (importTask == null) {
			pinProtection.activityOnResume();
		} else if (importTask.getStatus() != AsyncTask.Status.RUNNING) {
			pinProtection.activityOnResume();
		}
	}

	@Override
	protected void onPause() {
		// Mirrors onResume, passing whether the activity is finishing.
		if (importTask == null) {
			pinProtection.activityOnPause(this.isFinishing());
		} else if (importTask.getStatus() != AsyncTask.Status.RUNNING) {
			pinProtection.activityOnPause(this.isFinishing());
		}
		super.onPause();
	}
	
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {

    	// Coming back from either file picker, PIN protection is told the activity paused with
    	// finishing set to true, whatever the result code.
    	if (requestCode == IMPORT_FILE_REQUEST_CODE) {
            pinProtection.activityOnPause(true);
        }
    	

		if (requestCode != PIN_REQUEST_CODE && requestCode == IMPORT_FILE_REQUEST_CODE && data != null && resultCode == RESULT_OK) {
			// The picked URI's path must end in .spdb, in any letter case, and name an existing
			// local file. A path ending in backup.SPDB passes if the file exists, while one ending
			// in .zip shows the unsupported-format alert.
			if (!data.getData().getPath().toLowerCase(Locale.getDefault()).endsWith(".spdb") 
					|| !new File(data.getData().getPath()).exists()) {
				MiscMethods.showAlert(
						2, 
						getString(R.string.error), 
						getString(R.string.not_supported_format),
						PreferencesActivity.this);
				
				
			} else {
			
				importFile(data);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
 	}
    
    /**
     * Asks for the imported database's master password, then for merge or replace. Both buttons
     * start a new ImportTask with the password, the mode flag and the picked intent, in the order
     * doInBackground reads them.
     */
    private void importFile(final Intent data) {
    	View dialogV = MiscMethods.inflateTextPasswordLayout(PreferencesActivity.this);
    	final EditText passwordEditText = ((EditText) dialogV.findViewById(R.id.passwordEditText));

    	SPDialog pinDialog = new SPDialog(PreferencesActivity.this);
    	pinDialog.setTitle(getResources().getString(R.string.master_required));
    	pinDialog.setMessage(getResources().getString(R.string.enter_imported_db_password));
    	pinDialog.setPositiveButton(getResources().getString(R.string.unlock), new View.OnClickListener() {
    		public void onClick(View v) {				
    			final SPDialog modeDialog = new SPDialog(PreferencesActivity.this);
    			modeDialog.setStyle(SPDialog.STYLE_WARNING);
    			modeDialog.setTitle(getResources().getString(R.string.select_import_mode));
    			modeDialog.setPositiveButton(getResources().getString(R.string.merge), new View.OnClickListener() {
    				public void onClick(View v) {
    					String pass = passwordEditText.getText().toString();
    					importTask = new ImportTask();
    					MiscMethods.executeTask(importTask, pass, true, data);
    				}
    			});
    			modeDialog.setNeutralButton(getResources().getString(R.string.replace), new View.OnClickListener() {
    				public void onClick(View v) {
    					String pass = passwordEditText.getText().toString();
    					importTask = new ImportTask();
    					MiscMethods.executeTask(importTask, pass, false, data);
    				}
    			});
    			modeDialog.show();
    		}
    	});

    	pinDialog.setCancelable(true);
    	pinDialog.setView(dialogV);
		
    	// The text is selected and the soft keyboard requested so the password can be typed at
    	// once.
    	passwordEditText.setSelection(0, passwordEditText.getText().toString().length());
    	passwordEditText.requestFocus();
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
		pinDialog.show();	
    }
	
	/**
	 * Imports a picked database file in the background. Outcomes are reported only through alerts,
	 * and the returned CallbackResponse is always null.
	 */
	private class ImportTask extends AsyncTask<Object, String, CallbackResponse> {
		
		SPDialog dialog = new SPDialog(PreferencesActivity.this);
	
		@Override
		protected void onPreExecute() {
			dialog.setStyle(SPDialog.STYLE_INFO);
			dialog.setTitle(getResources().getString(R.string.import_db));
			dialog.setMessage(getResources().getString(R.string.wait_please));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}
		
		/**
		 * Rebuilds the application cache from localSPDB after a successful merge or replace.
		 */
		private void onImportFinished() {
			CyvaTroApp app = (CyvaTroApp) getApplicationContext();
			app.cache(localSPDB);
		}
		
		/**
		 * Copies in 1024-byte chunks until read returns nothing more; an existing target is
		 * overwritten from the start.
		 */
		private void copyFile(File from, File to) throws Exception {
			to.createNewFile();
			
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
		
		@Override
		protected CallbackResponse doInBackground(Object... params) {

			
			// Params are positional: the password string, true for merge or false for replace, and
			// the intent from the picker.
			final String mp = (String) params[0];
			final boolean merge = (Boolean) params[1];
			final Intent data = (Intent) params[2];
	    	publishProgress(getResources().getString(R.string.logging_in));
	    	
	    	SPDBManager importSPDB = new SPDBManager(PreferencesActivity.this, data.getData().getPath());
	    	
	    	// Pairs the current username with the typed password; opening and then closing the
	    	// file only checks that these credentials work.
	    	importSPDB.setLocalUsernamePassword(SPDBManager.getUsername(), mp);
	
	    	int r = importSPDB.open();
			importSPDB.close();
			
			// Result 7 is reported as failed authentication; any other non-zero code is shown in
			// the alert title after the error text.
			if (r != 0) {
				switch(r) {
				case 7:
					runOnUiThread(new Runnable() {
						public void run() {
							MiscMethods.showAlert(
									2, 
									getResources().getString(R.string.error),
									getResources().getString(R.string.authentication_failed),
									PreferencesActivity.this);
						}
					});
					break;					
				default:
					final int r2 = r;
					runOnUiThread(new Runnable() {
						public void run() {
							MiscMethods.showAlert(
									2, 
									getResources().getString(R.string.error) + " " + r2,
									"",
									PreferencesActivity.this);
						}
					});
					break;
				}
			} else {
				localSPDB.open();
				final String pickedPath = data.getData().getPath();
				
				if (merge) {
					try {					
						publishProgress(getResources().getString(R.string.merge));
						File pickedFile = new File(pickedPath);
						// The work is done on a .temp_import copy beside the picked file, so the
						// picked file itself is left unchanged.
						File pickedCopy = new File(pickedPath + ".temp_import");

						copyFile(pickedFile, pickedCopy);

						// Syncs the local database with the copy. The local side uses the current
						// master password, and the copy uses the import password held by
						// importSPDB.
						int syncR = localSPDB.spdb.SynchronizeDatabases (
								localSPDB.PATH, 
								SPDBManager.DEFAULT_USERNAME, 
								SPDBManager.getMasterPassword(), 
								pickedCopy.getPath(), 
								SPDBManager.DEFAULT_USERNAME, 
								importSPDB.getLocalMasterPassword(), 
								new FNSyncCallback(), null);
				
						pickedCopy.delete();
						
						if (syncR == 0) {
							// Closing and reopening makes the manager see the merged data before
							// the cache is rebuilt.
							localSPDB.close();
							localSPDB.open();
							onImportFinished();
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									MiscMethods.showAlert(
											2, 
											getResources().getString(R.string.merge), 
											getResources().getString(R.string.error_occured),
											PreferencesActivity.this);
								}
							});
						}
					} catch (Exception ex) {
						// The full stack trace is captured as text and shown as the alert message.
						final StringWriter sw = new StringWriter();
						final PrintWriter pw = new PrintWriter(sw);
						ex.printStackTrace(pw);
						ex.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								MiscMethods.showAlert(
										2, 
										getResources().getString(R.string.error_occured),
										sw.toString(),
										PreferencesActivity.this);
							}
						});
					}
				} else {
					publishProgress(getResources().getString(R.string.replace));
					try {	
						File pickedFile = new File(pickedPath);
						File pickedCopy = new File(pickedPath + ".temp_import");

						copyFile(pickedFile, pickedCopy);
	
						// A third manager opens the copy with the typed password so its external
						// fields can be edited before the copy replaces the local file.
						SPDBManager tempImportSPDB = new SPDBManager(PreferencesActivity.this, pickedCopy.getPath());
						tempImportSPDB.setLocalUsernamePassword(SPDBManager.getUsername(), mp);
						if (tempImportSPDB.open() == 0) {
							WLong fieldsCount = new WLong();
							// drop all external fields of the imported copy
							if (tempImportSPDB.spdb.GetExternalFieldCount(tempImportSPDB.dbHandle, fieldsCount) == 0) {
								for(int i = 0; i < fieldsCount.getValue(); i++) {
									WLong fid = new WLong();
									
									// Reads index 0 on every pass and deletes the field found
									// there, repeating as many times as the count returned.
									if (tempImportSPDB.spdb.GetExternalField(tempImportSPDB.dbHandle, 0, fid, new WString(), new WData(), new WLong(), new WTimestamp(), new WTimestamp()) == 0) {
										tempImportSPDB.spdb.DeleteExternalField(tempImportSPDB.dbHandle, fid.getValue(), 1);
									}
								}
							}
							
							// carry over the local external fields into the imported copy
							if (localSPDB.spdb.GetExternalFieldCount(localSPDB.dbHandle, fieldsCount) == 0) {
								for(int i = 0; i < fieldsCount.getValue(); i++) {
									WLong fid = new WLong();
									WLong fieldLength = new WLong();
									// This first call passes an empty buffer only to learn the
									// field length; the second call then fills a buffer of exactly
									// that size.
									if (localSPDB.spdb.GetExternalField(localSPDB.dbHandle, i, fid, new WString(), new WData(), fieldLength, new WTimestamp(), new WTimestamp()) == 0) {
										WString fkey = new WString();
										WData fData = new WData(new byte[(int) fieldLength.getValue()]);
										
										if (localSPDB.spdb.GetExternalField(localSPDB.dbHandle, i, fid, fkey, fData, fieldLength, new WTimestamp(), new WTimestamp()) == 0) {
											// The bytes are written as read, with their byte count.
											tempImportSPDB.spdb.CreateExternalField(tempImportSPDB.dbHandle, fkey.getValue(), fData, fieldLength.getValue(), new WLong());
										}
									}
								}							
							}
							
							tempImportSPDB.close();
						}
						// The local connection is closed before its file is overwritten with the
						// edited copy.
						localSPDB.close();
						
						File importFile = new File(pickedPath + ".temp_import");
						File targetFile = new File(SPDBManager.getPath(PreferencesActivity.this));
	
						copyFile(importFile, targetFile);
						importFile.delete();
						
						// Stored credentials switch to those of the imported database, since its
						// file is now the local one, and a fresh manager is opened on it. The
						// values kept encrypted under the old master password are carried over.
						MySPCManager.convertSecureValues(SPDBManager.getMasterPassword(), importSPDB.getLocalMasterPassword(), PreferencesActivity.this);
						SPDBManager.setUsernamePassword(importSPDB.getLocalUsername(), importSPDB.getLocalMasterPassword());
						localSPDB = new SPDBManager(PreferencesActivity.this);
						localSPDB.open();
						onImportFinished();
					} catch (Exception ex) {
						final StringWriter sw = new StringWriter();
						final PrintWriter pw = new PrintWriter(sw);
						ex.printStackTrace(pw);
						ex.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								MiscMethods.showAlert(
										2, 
										getResources().getString(R.string.error_occured),
										sw.toString(),
										PreferencesActivity.this);
							}
						});
					}
					
				}
				
			}
			// Always null; success or failure is shown only through the alerts above.
			return null;
		}

		

		@Override
		protected void onProgressUpdate(String... values) {
			dialog.setMessage(values[0]);
		}

		@Override
		protected void onPostExecute(CallbackResponse result) {
			// Only the progress dialog is closed; a successful import shows no further message.
			dialog.dismiss();
		}

		@Override
		protected void onCancelled() {
			dialog.dismiss();
			super.onCancelled();
		}
	}
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's home button, enabled as up with a back icon in onCreate, closes
			// this screen.
			case android.R.id.home: {
				finish();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
}
