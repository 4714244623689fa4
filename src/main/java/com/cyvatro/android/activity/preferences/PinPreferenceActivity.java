/*
 * Builds the app-lock settings screen. Here the user picks how the app is protected (master
 * password, none, PIN, lock pattern or fingerprint), sets the auto-logoff delay, toggles secure
 * screen and can change the master password. A chosen method is saved as a group of boolean flags
 * in the "sticky_password_settings" preferences by setValue. updateMethods reads those flags back
 * to set the summary and to show or hide the PIN, lock pattern, fingerprint and delay rows.
 * Setting a PIN or pattern runs through startActivityForResult and the enable-on-set flags read in
 * onActivityResult. Fingerprint enrollment leaves the screen, so onResume finishes that choice.
 */
package com.cyvatro.android.activity.preferences;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.content.IntentCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.LockPatternActivity;
import com.cyvatro.android.activity.PinActivity;
import com.cyvatro.android.activity.SetMasterPasswordActivity;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import java.util.ArrayList;

/**
 * Implements CyvaTroConstants only to inherit its constants; PINProtection is told about every
 * resume and pause so it can apply its own lock rules to this screen.
 */
public class PinPreferenceActivity extends SherlockPreferenceActivity implements CyvaTroConstants
 {
	/**
	 * References are kept as fields because updateMethods removes rows from and re-adds them to
	 * the preference screen, and a removed row could not be found again by key.
	 */
	private Preference pinPreference, lockpatternPreference, delayPreference, protectionMethodsPreference,
			fingerprintPreference;
	/**
	 * Labels in the order shown in the method dialog; the fingerprint label is appended last and
	 * only when the device reports support. The click handler matches on the label text, not on
	 * the position.
	 */
	private ArrayList<String> methodsentries;

	/**
	 * Set when the user is sent off to enroll a finger; onResume checks it once to apply the
	 * fingerprint method and then clears it.
	 */
	private boolean initFingerRegister=false;
	/**
	 * A non-cancelled result for this code disconnects the account in onActivityResult.
	 */
	public static final int CONNECT_OR_CREATE_REQUEST_CODE = 1;
	/**
	 * Distinct request codes let onActivityResult tell which setup screen returned.
	 */
	private static final int SET_PIN_REQUEST_CODE = 6549;
	private static final int SET_LOCKPATTERN_REQUEST_CODE = 6550;
	private static final int SET_VOICEPRINT_REQUEST_CODE = 1324;

	/**
	 * Passed to setValue to choose which combination of protection flags gets written.
	 */
	enum ProtectionMethods {
		MASTERPASSWORD, DISABLED, PIN, LOCKPATTERN, FINGERPRINT, VOICEPRINT
	}

	private FingerprintProtection fingerProtection;
	private PINProtection pinProtection;

	@Override
	public void onCreate(Bundle savedInstanceState)
	 {

		// In dialog mode the window is dimmed and sized to 80% of the smaller display side, e.g.
		// 1080x1920 gives a width of 864 px, with height wrapping the content.
		if (getIntent().getBooleanExtra("theme_dialog", false)) {
			
			requestWindowFeature(Window.FEATURE_ACTION_BAR);//Feature must be set BEFORE setting content view
    	
	    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
	    						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    	android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
	    	int w = getWindowManager().getDefaultDisplay().getWidth();
	    	int h = getWindowManager().getDefaultDisplay().getHeight();
	    	params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    	params.width = (int)(Math.min(w, h)*0.8f);
		 	params.alpha = 1f;
	    	params.dimAmount = 0.75f;
	    	getWindow().setAttributes(params);
	    		
	    	// The theme is set before super.onCreate so the views created there use it.
	    	super.setTheme(R.style.Theme_StyledActionBarDialog);
		}		
		else{
			super.setTheme(R.style.Theme_StyledActionBar);	
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preferences);
		addPreferencesFromResource(R.xml.preferences_pin);
		((ListView)findViewById(android.R.id.list)).setSelector(new ColorDrawable(0));
		((ListView)findViewById(android.R.id.list)).setCacheColorHint(0);

        //Init Action bar
        com.actionbarsherlock.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.back_icon);

        SpannableString s = new SpannableString(getTitle());
        s.setSpan(new AssetsFontSpan(PinPreferenceActivity.this, "roboto_light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(s);

		// The single settings file that every handler below reads and writes.
		final SharedPreferences settings = getSharedPreferences("sticky_password_settings", MODE_PRIVATE);


		Preference passwordP = findPreference("password");
		passwordP.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Changing the master password is offered only when a connection is present;
				// otherwise a non-cancelable warning with just a cancel button is shown.
				if (MiscMethods.isConnection(PinPreferenceActivity.this)) {
					showSetMasterPasswordDialog();
				}
				else {

					SPDialog builder = new SPDialog(PinPreferenceActivity.this);
					builder.setStyle(SPDialog.STYLE_WARNING);
					builder.setCancelable(false);
					builder.setTitle(getResources().getString(R.string.error));
					builder.setMessage(getResources().getString(R.string.enforce_connection_error, getString(R.string.sticky)
							+ " " + getString(R.string.spassword), getString(R.string.brand_account)));
					builder.setNegativeButton(getResources().getString(R.string.cancel), null);
					builder.show();

				}

				return true;
			}
		});

		delayPreference = findPreference("autologoff_delay");
		protectionMethodsPreference = findPreference("protection_methods");

		methodsentries = new ArrayList<String>();
		methodsentries.add(getString(R.string.enable_mp_protection));
		methodsentries.add(getString(R.string.never));
		methodsentries.add(getString(R.string.enable_pin_protection));
		methodsentries.add(getString(R.string.enable_lockpattern_protection));

		// Created before the list is filled because its support check decides whether the
		// fingerprint entry is offered.
		fingerProtection = new FingerprintProtection();
		if(fingerProtection.isSupported()) {
			methodsentries.add(getString(R.string.enable_fingerprint_protection));
		}

		final ArrayAdapter<String> methodsAdapter = new ArrayAdapter<String>(PinPreferenceActivity.this,
				R.layout.simple_list_item, methodsentries);

		protectionMethodsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SPDialog dialog = new SPDialog(PinPreferenceActivity.this);
				dialog.setTitle(R.string.app_protection_settings);
				dialog.setItems(methodsAdapter, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterV, View view, int pos, long vid) {
						protectionMethodsPreference.getSummary().toString();
						String method = methodsentries.get(pos);

						// The summary changes at once. Paths that end without saving (a declined
						// warning, a cancelled PIN or pattern setup) call updateMethods, which
						// puts back the summary from the stored flags.
						protectionMethodsPreference.setSummary(method);

						if (method.equals(getString(R.string.enable_mp_protection))) {
							setValue(ProtectionMethods.MASTERPASSWORD);
						} else if (method.equals(getString(R.string.never))) {
							// Choosing "never" writes nothing yet; warningProtection asks for
							// confirmation first.
							warningProtection();
						} else if (method.equals(getString(R.string.enable_pin_protection))) {
							// With no stored PIN, the setup screen opens with enable=true, so
							// onActivityResult switches to PIN only when it returns RESULT_OK.
							if (settings.getString("pin", null) == null) {
								showSetPINDialogUnauth(true);
							} else {
								setValue(ProtectionMethods.PIN);
							}
						} else if (method.equals(getString(R.string.enable_lockpattern_protection))) {
							if (settings.getString("lockpattern", null) == null) {
								showSetLockPatternDialogUnauth(true);
							} else {
								setValue(ProtectionMethods.LOCKPATTERN);
							}
						} else if (method.equals(getString(R.string.enable_fingerprint_protection))) {
							// Enrollment happens outside this screen; the flag lets onResume check
							// for an enrolled finger when the user comes back.
							if (!fingerProtection.hasRegisteredFinger()) {
								fingerProtection.registerFinger();
								initFingerRegister = true;
							} else {
								setValue(ProtectionMethods.FINGERPRINT);
							}
						}

					}
				});

				dialog.show();
				return true;
			}
		});

		pinPreference = findPreference("pin");
		lockpatternPreference = findPreference("lockpattern");

		fingerprintPreference = findPreference("fingerprint") ;

		pinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// false: this row only changes the PIN, so the result never switches the
				// protection method.
				showSetPINDialogUnauth(false);
				return true;
			}
		});

		lockpatternPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showSetLockPatternDialogUnauth(false);
				return true;
			}
		});

        fingerprintPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Re-enrolling from the fingerprint row also sets the flag, so onResume re-applies
                // the fingerprint method if a finger is enrolled.
                fingerProtection.registerFinger();

			    initFingerRegister=true;

                return true;
            }
        });

		// Parallel to values below: the same index pairs a label with the number stored for it,
		// e.g. position 2 pairs minute_1 with "1".
		final CharSequence[] entries = {
				getResources().getString(R.string.on_device_lock),
				getResources().getString(R.string.lock_leaving_app),
				getResources().getString(R.string.minute_1),
				getResources().getString(R.string.minutes_5),
				getResources().getString(R.string.minutes_10),
				getResources().getString(R.string.minutes_15),
				getResources().getString(R.string.minutes_30),
				getResources().getString(R.string.minutes_45),
				getResources().getString(R.string.hour_1),
				getResources().getString(R.string.hours_2),
				getResources().getString(R.string.hours_6),
				getResources().getString(R.string.hours_12),
				getResources().getString(R.string.hours_24)
		};

		final CharSequence[] values = { "525600", "0", "1", "5", "10", "15", "30", "45", "60", "120", "360", "720",
				"1440" };
		final ArrayAdapter<CharSequence> delayAdapter = new ArrayAdapter<CharSequence>(PinPreferenceActivity.this,
				R.layout.simple_list_item, entries);

		delayPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SPDialog dialog = new SPDialog(PinPreferenceActivity.this);
				dialog.setTitle(R.string.auto_logoff_delay);
				dialog.setItems(delayAdapter, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterV, View view, int pos, long vid) {
						final SharedPreferences pref = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
						// If the stored delay was 0 and the shared LOCKED flag is set, that flag
						// is cleared before the new delay is saved; a missing key counts as 0.
						int oldValue = pref.getInt("autologoff_delay", 0);
						if (oldValue == 0 && PINProtection.readBoolean(PINProtection.LOCKED, false)) {
							PINProtection.writeBoolean(PINProtection.LOCKED, false);
						}
						final String entry = entries[pos].toString();
						final String value = values[pos].toString();
						delayPreference.setSummary(entry);

						final SharedPreferences.Editor settings = pref.edit();
						// The chosen string is parsed and stored as an int, so the load loop below
						// must convert back to a string to find the label.
						settings.putInt("autologoff_delay", Integer.valueOf(value));

						settings.commit();

					}
				});

				dialog.show();
				return true;
			}
		});

		// Finds the label for the stored delay; the default 0 selects lock_leaving_app. A stored
		// value not in the table leaves the summary as the layout defines it.
		String v = String.valueOf(settings.getInt("autologoff_delay", 0));
		for (int i = 0; i < entries.length; i++) {
			if (values[i].equals(v)) {
				delayPreference.setSummary(entries[i]);
				break;
			}
		}

		final CheckBoxPreference securescreen = (CheckBoxPreference) findPreference("securescreen");
		SharedPreferences secure_screen = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
		securescreen.setChecked(secure_screen.getBoolean("secure_screen", false));

		// Returns false so the checkbox does not change on tap. Only the OK button saves the new
		// value, ticks the box and restarts the app; cancel leaves everything as it was.
		securescreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, final Object newValue) {

				SPDialog builder = new SPDialog(PinPreferenceActivity.this);
				builder.setStyle(SPDialog.STYLE_WARNING);
				builder.setCancelable(false);
				builder.setTitle(getString(R.string.warning));
				builder.setMessage(getString(R.string.block_screen_help));
				builder.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
					public void onClick(View v) {
						Boolean secure = (Boolean) newValue;
						getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit()
								.putBoolean("secure_screen", secure).commit();
						securescreen.setChecked(secure);

						Intent intentToBeNewRoot = getPackageManager()
								.getLaunchIntentForPackage(getPackageName());

						// A restart task clears the existing task and makes the launcher activity
						// its new root.
						Intent restartIntent = IntentCompat.makeRestartActivityTask(intentToBeNewRoot.getComponent());

						PendingIntent intent = PendingIntent.getActivity(PinPreferenceActivity.this, 0, restartIntent, PendingIntent.FLAG_ONE_SHOT);
						AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						// The launch is scheduled 150 ms ahead because the process is killed right
						// after; FLAG_ONE_SHOT lets the pending intent fire only once.
						manager.set(AlarmManager.RTC, System.currentTimeMillis() + 150L, intent);

						finish();
						System.exit(2);

					}
				});

				builder.setNegativeButton(getString(R.string.cancel), null);
				builder.show();

				return false;
			}
		});

		// Created at the end of onCreate; onResume, which always follows, relies on it being set.
		pinProtection = new PINProtection(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only after an enrollment trip: if a finger is now enrolled, the fingerprint method is
		// saved. Otherwise nothing is written and updateMethods below restores the summary.
		if(fingerProtection.isSupported() && initFingerRegister) {
			if(fingerProtection.hasRegisteredFinger()) {
				setValue(ProtectionMethods.FINGERPRINT);
			}
		}

		// Cleared on every resume so a later return does not re-apply the fingerprint method.
		initFingerRegister = false;

		// The screen is rebuilt from the stored flags on each resume, so changes made elsewhere
		// show up.
		updateMethods();
		pinProtection.activityOnResume();
	}

	@Override
	protected void onPause() {
		// isFinishing() tells PINProtection whether the screen is closing or only going to the
		// background.
		pinProtection.activityOnPause(isFinishing());
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

			case CONNECT_OR_CREATE_REQUEST_CODE:
				MiscMethods.log("CONNECT/CREATE FINISHED");

				// Any result other than RESULT_CANCELED disconnects the account.
				if (resultCode != Activity.RESULT_CANCELED){
					new MySPCManager(this).DisconnectAccount();
				}

				break;


			case SET_PIN_REQUEST_CODE:
				// The result only counts when the PIN screen was opened from the method dialog. On
				// cancel, updateMethods restores the summary set when the entry was picked.
				if(enablePINonSet) {
					switch (resultCode) {
						case (Activity.RESULT_OK):
							setValue(ProtectionMethods.PIN);
							break;
						case (Activity.RESULT_CANCELED):
							updateMethods();
							break;
						default:
							break;
					}
				}
				break;

			case SET_LOCKPATTERN_REQUEST_CODE:
				if(enableLockPatternOnSet) {
					switch (resultCode) {
						case (Activity.RESULT_OK):
							setValue(ProtectionMethods.LOCKPATTERN);
							break;
						case (Activity.RESULT_CANCELED):
							updateMethods();
							break;
						default:
							break;
					}
				}
				break;

			case SET_VOICEPRINT_REQUEST_CODE:
				// Same handling as the PIN case, for a voiceprint request with its own enable
				// flag.
				if(enableVoiceprintOnSet) {
					switch (resultCode) {
						case (Activity.RESULT_OK):
							setValue(ProtectionMethods.VOICEPRINT);
							break;
						case (Activity.RESULT_CANCELED):
							updateMethods();
							break;
						default:
							break;
					}
				}
				break;

		}
	}

	/**
	 * Set by the show*Unauth methods just before launching and read when the result arrives; they
	 * live only in memory.
	 */
	private boolean enablePINonSet = false;
	private boolean enableLockPatternOnSet = false;
	private boolean enableVoiceprintOnSet = false;

	private void showSetPINDialogUnauth(boolean enablePINonSet) {

		this.enablePINonSet = enablePINonSet;

		Intent intent = new Intent(PinPreferenceActivity.this, PinActivity.class);
		// The "set_pin" extra asks PinActivity to create a PIN rather than check one.
		intent.putExtra("set_pin", true);

		startActivityForResult(intent, SET_PIN_REQUEST_CODE);

	}

	private void showSetLockPatternDialogUnauth(boolean enableLockPatternOnSet) {
		
		this.enableLockPatternOnSet = enableLockPatternOnSet;
		
		Intent intent = new Intent(PinPreferenceActivity.this, LockPatternActivity.class);
		// The "set_lockpattern" extra asks LockPatternActivity to record a new pattern.
		intent.putExtra("set_lockpattern", true);

		startActivityForResult(intent, SET_LOCKPATTERN_REQUEST_CODE);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) {
			// The action bar home arrow just closes this screen.
			case android.R.id.home: finish(); return true;
			default: return super.onOptionsItemSelected(item);
		}
	}

	private void showSetMasterPasswordDialog() {
		Runnable successMasterPasswordRunnable = new Runnable() {
            public void run() {
            	Intent i = new Intent(PinPreferenceActivity.this, SetMasterPasswordActivity.class);
				startActivity(i);
            }
        };

		// Shows the master password prompt; only success opens SetMasterPasswordActivity, and the
		// failure callback does nothing.
		MiscMethods.showMasterPasswordDialog(this, "", successMasterPasswordRunnable, new Runnable() {
            public void run() {
            }
        });
	}

	/**
	 * Each enum value matches exactly one branch, which writes all four flags in one commit and
	 * then refreshes the screen. E.g. PIN gives pin true and the other three false. FINGERPRINT
	 * gives fingerprint and app_protection true. VOICEPRINT writes the same flags as
	 * MASTERPASSWORD. DISABLED sets all four false.
	 */
	private void setValue(ProtectionMethods pref) {

		SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);

		if (ProtectionMethods.MASTERPASSWORD == pref) {
			settings.edit().putBoolean("fingerprint_protection", false).putBoolean("app_protection", true).putBoolean("lockpattern_protection", false)
					.putBoolean("pin_protection", false).commit();
		} else if (ProtectionMethods.PIN == pref) {
			settings.edit().putBoolean("fingerprint_protection", false).putBoolean("pin_protection", true).putBoolean("lockpattern_protection", false)
					.putBoolean("app_protection", false).commit();
		} else if (ProtectionMethods.LOCKPATTERN == pref) {
			settings.edit().putBoolean("fingerprint_protection", false).putBoolean("lockpattern_protection", true).putBoolean("app_protection", false)
					.putBoolean("pin_protection", false).commit();
		}

        // Kept apart from the chain above; app_protection stays true so updateMethods enters its
        // first branch and then shows the fingerprint summary.
        if (ProtectionMethods.FINGERPRINT == pref) {
            settings.edit().putBoolean("fingerprint_protection", true).putBoolean("app_protection", true).
                    putBoolean("lockpattern_protection", false).putBoolean("pin_protection", false).commit();
        }

		if (ProtectionMethods.VOICEPRINT == pref) {
			settings.edit().putBoolean("fingerprint_protection", false).putBoolean("app_protection", true).
					putBoolean("lockpattern_protection", false).putBoolean("pin_protection", false).commit();
		}
		else if (ProtectionMethods.DISABLED == pref) {
            settings.edit().putBoolean("fingerprint_protection", false).putBoolean("app_protection", false).putBoolean("lockpattern_protection", false)
                    .putBoolean("pin_protection", false).commit();
        }

		updateMethods();

	}
	
	/**
	 * Confirms turning protection off: yes saves DISABLED, no calls updateMethods to undo the
	 * "never" summary. It is not cancelable, so one button must be pressed.
	 */
	private void warningProtection() {
		SPDialog dialog = new SPDialog(this);
		dialog.setStyle(SPDialog.STYLE_WARNING);
		dialog.setTitle(R.string.warning);
		dialog.setMessage(getResources().getString(R.string.protection_off_warning));
		dialog.setPositiveButton(getResources().getText(R.string.yes).toString(), new View.OnClickListener() {
			public void onClick(View v) {

				setValue(ProtectionMethods.DISABLED);
			}
		});
		dialog.setNegativeButton(getResources().getString(R.string.no), new View.OnClickListener() {
			public void onClick(View v) {
				updateMethods();

			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Checks the flags in priority order: app_protection (true when the key is absent), then PIN,
	 * then lock pattern, else none. E.g. flags written for FINGERPRINT show the fingerprint
	 * summary and row and hide the PIN and pattern rows. The delay row is hidden only when no
	 * method is active.
	 */
	private void updateMethods() {
		SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);

		if (settings.getBoolean("app_protection", true)) {

			getPreferenceScreen().removePreference(pinPreference);
			getPreferenceScreen().removePreference(lockpatternPreference);
			getPreferenceScreen().addPreference(delayPreference);

			// The master password summary is used whenever fingerprint is off, including after
			// VOICEPRINT was saved.
			if (!settings.getBoolean("fingerprint_protection", false)){
				protectionMethodsPreference.setSummary(getString(R.string.enable_mp_protection));
			}
			else if (settings.getBoolean("fingerprint_protection", false)) {
                protectionMethodsPreference.setSummary(getString(R.string.enable_fingerprint_protection));

                getPreferenceScreen().addPreference(fingerprintPreference);
            }

			if(!settings.getBoolean("fingerprint_protection", false))
            {
                getPreferenceScreen().removePreference(fingerprintPreference);
            }
		}
		else if (settings.getBoolean("pin_protection", false)) {
			protectionMethodsPreference.setSummary(getString(R.string.enable_pin_protection));

			getPreferenceScreen().addPreference(pinPreference);
			getPreferenceScreen().removePreference(lockpatternPreference);
			getPreferenceScreen().addPreference(delayPreference);

            getPreferenceScreen().removePreference(fingerprintPreference);
		}
		else if (settings.getBoolean("lockpattern_protection", false)) {
			protectionMethodsPreference.setSummary(getString(R.string.enable_lockpattern_protection));

			getPreferenceScreen().addPreference(lockpatternPreference);
			getPreferenceScreen().removePreference(pinPreference);
			getPreferenceScreen().addPreference(delayPreference);

			getPreferenceScreen().removePreference(fingerprintPreference);
		}
		
		else {
			protectionMethodsPreference.setSummary(getString(R.string.never));

			getPreferenceScreen().removePreference(pinPreference);
			getPreferenceScreen().removePreference(lockpatternPreference);
			getPreferenceScreen().removePreference(delayPreference);

			getPreferenceScreen().removePreference(fingerprintPreference);
			
		}
	}

	/**
	 * Uses the Samsung Pass SDK on Samsung devices at API 22 or lower and FingerprintManagerCompat
	 * on every other device.
	 */
	private class FingerprintProtection {
		private boolean onReadyIdentify = false;
		private boolean isFeatureEnabled = false;

		private Spass mSpass;
		private SpassFingerprint mSpassFingerprint;
		private FingerprintManagerCompat fingerprintmanager;

		private FingerprintProtection() {
			try {
				// Any error during setup is swallowed, leaving isFeatureEnabled false, so the
				// fingerprint option is simply not offered.
				if (android.os.Build.VERSION.SDK_INT <= 22 && android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
					mSpass = new Spass();
					mSpass.initialize(PinPreferenceActivity.this);
                    isFeatureEnabled = mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);

					if (isFeatureEnabled) {
						// The Samsung fingerprint object exists only when the feature is enabled;
						// hasRegisteredFinger uses its presence to pick the SDK.
						mSpassFingerprint = new SpassFingerprint(PinPreferenceActivity.this);
                        mSpassFingerprint.setCanceledOnTouchOutside(false);
					}
				}
				else {
                    fingerprintmanager = FingerprintManagerCompat.from(PinPreferenceActivity.this);
                    // This checks for hardware only; whether a finger is enrolled is checked
                    // separately in hasRegisteredFinger.
                    isFeatureEnabled = (fingerprintmanager != null) && fingerprintmanager.isHardwareDetected();
                }
			} catch (Throwable e) {

			}
		}

        public boolean isSupported() {
            return isFeatureEnabled;
        }

        public boolean hasRegisteredFinger() {

            // When the feature is off, false is returned before either API object is touched;
            // errors are printed and also give false.
            if (isFeatureEnabled) {
                try {
                    if (mSpassFingerprint != null) {
                        return mSpassFingerprint.hasRegisteredFinger();
                    } else {
                        return fingerprintmanager.hasEnrolledFingerprints();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            return false;

        }

        public void registerFinger() {
            try {
                // On Samsung the SDK's own enrollment screen opens with an empty listener.
                // Otherwise the system security settings open, or general settings when no
                // activity handles that action.
                if (isFeatureEnabled && !onReadyIdentify) {
                    if (mSpassFingerprint != null) {
                        mSpassFingerprint.registerFinger(PinPreferenceActivity.this, new SpassFingerprint.RegisterListener() {
                            @Override
                            public void onFinished() {
                            }
                        });
                    }
                    else {
                        try {
                            if (MiscMethods.intentCanBeResolved(new Intent("android.settings.SECURITY_SETTINGS"), PinPreferenceActivity.this)) {
                                startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
                            } else {
                                startActivity(new Intent("android.settings.SETTINGS"));
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            } catch (Throwable e) {
				e.printStackTrace();
            }
        }
	}
}
