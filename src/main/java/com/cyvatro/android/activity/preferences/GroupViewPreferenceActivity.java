/*
 * Settings screen for choosing whether records are shown in groups and which five listing types
 * appear. State lives in the private SharedPreferences file "sticky_password_settings": a boolean
 * "group_view" and a string "listing_type" holding a JSON object whose keys "1" to "5" map to
 * booleans. onCreate styles the window, loads the XML preferences, fills the checkboxes from
 * stored values and installs listeners. Each type listener reads the JSON again, changes one key,
 * commits, then calls isCheckedAll to refresh the "check all" box. onResume and onPause pass
 * lifecycle events on to a PINProtection helper.
 */
package com.cyvatro.android.activity.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.WindowManager;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.melritix.viprepasswordvault.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupViewPreferenceActivity extends SherlockPreferenceActivity implements CyvaTroConstants {
	
	/**
	 * Created at the end of onCreate and used only by onResume and onPause, so it must exist
	 * before the first resume.
	 */
	private PINProtection pinProtection;
	   
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The "theme_dialog" intent extra switches to a dimmed, dialog-sized window. Window
		// features and the theme have to be set before super.onCreate and setContentView, or they
		// do not take effect.
		if (getIntent().getBooleanExtra("theme_dialog", false))
		{
			requestWindowFeature(android.view.Window.FEATURE_ACTION_BAR);
			getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND,
					android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams p = getWindow().getAttributes();
			int w = getWindowManager().getDefaultDisplay().getWidth();
			int h = getWindowManager().getDefaultDisplay().getHeight();
			p.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// Width is 80% of the shorter display side, so the dialog fits in either orientation;
			// for example, on 1080x1920 it is (int)(1080*0.8) = 864 pixels.
			p.width = (int) (Math.min(w, h) * 0.8f);
			p.alpha = 1.0f;
			p.dimAmount = 0.75f;
			getWindow().setAttributes(p);
			super.setTheme(R.style.Theme_StyledActionBarDialog);
		}
		else
			super.setTheme(R.style.Theme_StyledActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);
		addPreferencesFromResource(R.xml.preferences_group_view);
		
		((ListView)findViewById(android.R.id.list)).setSelector(new ColorDrawable(0x00000000));
		((ListView)findViewById(android.R.id.list)).setCacheColorHint(0);
		
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setHomeButtonEnabled(true);
	    actionBar.setDisplayHomeAsUpEnabled(true);	
	    actionBar.setIcon(R.drawable.back_icon);
	    SpannableString s = new SpannableString(getTitle());
        // The span covers the whole title, from 0 to its length, so every character uses the font
        // loaded from assets.
        s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
	    actionBar.setTitle(s);

		final SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
		
		
		// The preference keys must match those in preferences_group_view.xml, or findPreference
		// returns null and the calls below throw.
		final CheckBoxPreference cpDontView = (CheckBoxPreference) findPreference("group_view");
		
		final CheckBoxPreference webAccountPreference = (CheckBoxPreference) findPreference("web_accs");
		final CheckBoxPreference appAccountPreference = (CheckBoxPreference) findPreference("app_accs");
		final CheckBoxPreference bookmarkPreference = (CheckBoxPreference) findPreference("bookmarks");
		final CheckBoxPreference identityPreference = (CheckBoxPreference) findPreference("identities");
		final CheckBoxPreference memoPreference = (CheckBoxPreference) findPreference("memos");
		final CheckBoxPreference checkAllPreference = (CheckBoxPreference) findPreference("check_all");
		// When every type is on, "check all" is shown checked and disabled, so the user can only
		// use it to turn everything on, never off.
		boolean checkedAll = isCheckedAll();
		checkAllPreference.setChecked(checkedAll);
		checkAllPreference.setEnabled(!checkedAll);
		checkAllPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// Only a true value does anything; a false value writes nothing and leaves the
				// type boxes as they are.
				if ((Boolean)newValue) {
					try {
						String listingTypes = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).getString("listing_type", LISTING_TYPE_DEFAULT_VALUE);
		
						JSONObject json = new JSONObject();
						// If no string is stored, an empty object is used, so the five puts below
						// build the whole map from scratch.
						if (listingTypes != null)
							json = new JSONObject(listingTypes);
	
						// Key mapping used throughout: 1 web accounts, 2 app accounts, 3
						// identities, 4 bookmarks, 5 memos.
						json.put(String.valueOf(2),true);		
						json.put(String.valueOf(1),true);		
						json.put(String.valueOf(3),true);		
						json.put(String.valueOf(4),true);		
						json.put(String.valueOf(5),true);		
						
						getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE)
						.edit().putString("listing_type", json.toString(0)).commit();						
						// setChecked does not call OnPreferenceChangeListener, so these calls do
						// not start the per-type listeners or write the JSON a second time.
						webAccountPreference.setChecked(true);
						appAccountPreference.setChecked(true);
						bookmarkPreference.setChecked(true);
						identityPreference.setChecked(true);
						memoPreference.setChecked(true);						
						checkAllPreference.setEnabled(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});
		
		// "group_view" defaults to true, and the checkbox shows its inverse, so on a fresh install
		// the box starts unchecked and the type options below are hidden.
		boolean viewGroups = !settings.getBoolean("group_view", true);
		
		cpDontView.setChecked(viewGroups);
		// The removed preferences stay in final locals, so the listener below can add the same
		// objects back later.
		if (!viewGroups) {
			getPreferenceScreen().removePreference(checkAllPreference);
			getPreferenceScreen().removePreference(webAccountPreference);	
			getPreferenceScreen().removePreference(appAccountPreference);
			getPreferenceScreen().removePreference(bookmarkPreference);
			getPreferenceScreen().removePreference(identityPreference);	
			getPreferenceScreen().removePreference(memoPreference);
		}
		
		// Runs before the checkbox changes; returning true accepts the change.
		cpDontView.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				boolean view = (Boolean) newValue;
				Editor edit = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE)
					.edit();					
				boolean groupView = false;
				// Stores the inverse of the box: checking it saves group_view=false, unchecking
				// saves true.
				if (!view)
					groupView = true;
				edit.putBoolean("group_view", groupView);
				edit.commit();
				if (view) {
					getPreferenceScreen().addPreference(checkAllPreference);
					getPreferenceScreen().addPreference(webAccountPreference);
					getPreferenceScreen().addPreference(appAccountPreference);
					getPreferenceScreen().addPreference(bookmarkPreference);
					getPreferenceScreen().addPreference(identityPreference);
					getPreferenceScreen().addPreference(memoPreference);
				}
				else {
					getPreferenceScreen().removePreference(checkAllPreference);
					getPreferenceScreen().removePreference(webAccountPreference);
					getPreferenceScreen().removePreference(appAccountPreference);
					getPreferenceScreen().removePreference(bookmarkPreference);
					getPreferenceScreen().removePreference(identityPreference);
					getPreferenceScreen().removePreference(memoPreference);
				}
				return true;
			}
		});
		
		// Fills the five type boxes from the stored JSON. A missing key counts as on; for example,
		// {"1":false} leaves only web accounts unchecked.
		String listingTypes = settings.getString("listing_type", LISTING_TYPE_DEFAULT_VALUE);
		
		if (listingTypes != null) {
			JSONObject json;
			try {
				json = new JSONObject(listingTypes);
				if (json.has(String.valueOf(1))) {
					boolean value = json.getBoolean(String.valueOf(1));
					webAccountPreference.setChecked(value);
				}
				else {
					webAccountPreference.setChecked(true);
				}
				if (json.has(String.valueOf(2))) {
					boolean value = json.getBoolean(String.valueOf(2));
					appAccountPreference.setChecked(value);
				}
				else {
					appAccountPreference.setChecked(true);
				}
				if (json.has(String.valueOf(3))) {
					boolean value = json.getBoolean(String.valueOf(3));
					identityPreference.setChecked(value);
				}
				else {
					identityPreference.setChecked(true);
				}
				if (json.has(String.valueOf(4))) {
					boolean value = json.getBoolean(String.valueOf(4));
					bookmarkPreference.setChecked(value);
				}
				else {
					bookmarkPreference.setChecked(true);
				}
				if (json.has(String.valueOf(5))) {
					boolean value = json.getBoolean(String.valueOf(5));
					memoPreference.setChecked(value);
				}
				else {
					memoPreference.setChecked(true);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				webAccountPreference.setChecked(true);
				appAccountPreference.setChecked(true);
				bookmarkPreference.setChecked(true);
				identityPreference.setChecked(true);
				memoPreference.setChecked(true);
			}
		}
		else {
			webAccountPreference.setChecked(true);
			appAccountPreference.setChecked(true);
			bookmarkPreference.setChecked(true);
			identityPreference.setChecked(true);
			memoPreference.setChecked(true);
		}
		
		
		// The five type listeners below all follow the same pattern. Each reads the stored string
		// again instead of caching it, so changes made by the other listeners are kept.
		webAccountPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				try {
					String listingTypes = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).getString("listing_type", LISTING_TYPE_DEFAULT_VALUE);
	
					JSONObject json = new JSONObject();
					if (listingTypes != null)
						json = new JSONObject(listingTypes);
	
					// Only this listener's own key is replaced; the other keys in the object are
					// left as they were.
					json.put(String.valueOf(1),(Boolean)newValue);		
					
					getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE)
					.edit().putString("listing_type", json.toString(0)).commit();
					// Refreshes "check all" from the value just committed. For example, if the
					// last unchecked type is turned back on, the box becomes checked and disabled.
					boolean checkedAll = isCheckedAll();
					checkAllPreference.setChecked(checkedAll);
					checkAllPreference.setEnabled(!checkedAll);
				} catch (Exception e) {
					// Errors are only logged, and true is still returned, so the checkbox takes
					// its new state whether or not the write succeeded.
					e.printStackTrace();
				}
				return true;
			}
		});
		
		appAccountPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				try {
					String listingTypes = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).getString("listing_type", LISTING_TYPE_DEFAULT_VALUE);
	
					JSONObject json = new JSONObject();
					if (listingTypes != null)
						json = new JSONObject(listingTypes);
	
					// Key 2 is app accounts; the read, commit and refresh steps match the
					// web-account listener.
					json.put(String.valueOf(2),(Boolean)newValue);		
					
					getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE)
					.edit().putString("listing_type", json.toString(0)).commit();
					boolean checkedAll = isCheckedAll();
					checkAllPreference.setChecked(checkedAll);
					checkAllPreference.setEnabled(!checkedAll);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});
		
		identityPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				try {
					String listingTypes = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).getString("listing_type", LISTING_TYPE_DEFAULT_VALUE);
	
					JSONObject json = new JSONObject();
					if (listingTypes != null)
						json = new JSONObject(listingTypes);
					
					// Key 3 is identities.
					json.put(String.valueOf(3),(Boolean)newValue);		
					
					getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE)
					.edit().putString("listing_type", json.toString(0)).commit();
					boolean checkedAll = isCheckedAll();
					checkAllPreference.setChecked(checkedAll);
					checkAllPreference.setEnabled(!checkedAll);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		bookmarkPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				try {
					String listingTypes = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).getString("listing_type", LISTING_TYPE_DEFAULT_VALUE);
	
					JSONObject json = new JSONObject();
					if (listingTypes != null)
						json = new JSONObject(listingTypes);
					
					// Key 4 is bookmarks.
					json.put(String.valueOf(4),(Boolean)newValue);		
					
					getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE)
					.edit().putString("listing_type", json.toString(0)).commit();
					boolean checkedAll = isCheckedAll();
					checkAllPreference.setChecked(checkedAll);
					checkAllPreference.setEnabled(!checkedAll);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});
		
		memoPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				try {
					String listingTypes = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).getString("listing_type", LISTING_TYPE_DEFAULT_VALUE);
	
					JSONObject json = new JSONObject();
					if (listingTypes != null)
						json = new JSONObject(listingTypes);
					
					// Key 5 is memos.
					json.put(String.valueOf(5),(Boolean)newValue);		
					
					getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE)
					.edit().putString("listing_type", json.toString(0)).commit();
					boolean checkedAll = isCheckedAll();
					checkAllPreference.setChecked(checkedAll);
					checkAllPreference.setEnabled(!checkedAll);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});
		
		pinProtection = new PINProtection(this);
	}
	
	/**
	 * Returns false only if a stored key among "1" to "5" holds false. Missing keys, a null
	 * string, a parse failure and any other exception all end in true. For example,
	 * {"1":true,"4":false} gives false, and {} gives true.
	 */
	private boolean isCheckedAll() {
		try {
			SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
			String listingTypes = settings.getString("listing_type", LISTING_TYPE_DEFAULT_VALUE);
			
			if (listingTypes != null) {
				JSONObject json;
				try {
					boolean checkAll = true;
					json = new JSONObject(listingTypes);
					if (json.has(String.valueOf(1))) {
						boolean value = json.getBoolean(String.valueOf(1));
						if (!value)
							checkAll = false;
					}
					if (json.has(String.valueOf(2))) {
						boolean value = json.getBoolean(String.valueOf(2));
						if (!value)
							checkAll = false;
					}
					// Keys are checked in a different order from onCreate, but the result does not
					// depend on the order because any single false is enough.
					if (json.has(String.valueOf(4))) {
						boolean value = json.getBoolean(String.valueOf(4));
						if (!value)
							checkAll = false;
					}
					if (json.has(String.valueOf(3))) {
						boolean value = json.getBoolean(String.valueOf(3));
						if (!value)
							checkAll = false;
					}
					if (json.has(String.valueOf(5))) {
						boolean value = json.getBoolean(String.valueOf(5));
						if (!value)
							checkAll = false;
					}
					// A JSONException skips this return and falls through to the final return
					// true.
					return checkAll;
				} catch (JSONException e) {
				}
			}
			else
				return true;
		} catch (Exception e) {
		}
		return true;
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    pinProtection.activityOnResume();
	}

	@Override
	protected void onPause() {
	    // isFinishing tells the helper whether the activity is closing or only pausing. The call
	    // comes before super.onPause.
	    pinProtection.activityOnPause(isFinishing());
	    super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {

		// The home button was enabled as an "up" arrow in onCreate; here it only closes this
		// screen, and the settings it committed stay saved.
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	    

}
