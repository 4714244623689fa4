/*
 * Runs the sync settings screen, where the user picks no sync, cloud sync or local sync. The
 * choice and two checkbox flags are saved in one private shared-preferences file, and the
 * auto-sync and Wi-Fi-only rows are shown or hidden to match. Choosing local sync makes this
 * device visible through the Discovery singleton and starts a device search. Found devices fill a
 * picker, and tapping one runs localSync, which synchronizes in a background task and reports the
 * outcome. The resumed flag, set in onResume and cleared in onPause, decides whether visibility
 * comes back after a sync, and PIN protection is told of each resume and pause.
 */
package com.cyvatro.android.activity.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.cyvatro.localsync.discovery.Discovery;
import com.melritix.viprepasswordvault.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class SyncPreferenceActivity extends SherlockPreferenceActivity
		implements CyvaTroConstants {
		
    /**
     * Set from Discovery.getInstance() near the end of onCreate, after the click handlers that use
     * it are registered; this works because those handlers can only fire once onCreate has
     * returned.
     */
    private Discovery discovery;
    private PINProtection pinProtection;
    /**
     * True between onResume and onPause; localSync's onPostExecute reads it to decide whether to
     * make the device visible again.
     */
    private boolean resumed;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The "theme_dialog" intent extra turns the screen into a dimmed floating window; the
		// window feature, flags and theme must be applied before super.onCreate and
		// setContentView, which is why this block comes first.
		if (getIntent().getBooleanExtra("theme_dialog", false)) {
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
			getWindow().setFlags(LayoutParams.FLAG_DIM_BEHIND, LayoutParams.FLAG_DIM_BEHIND);
			LayoutParams params = getWindow().getAttributes();

			int w = getWindowManager().getDefaultDisplay().getWidth();
			int h = getWindowManager().getDefaultDisplay().getHeight();
			params.height = LayoutParams.WRAP_CONTENT;
			// The window is 80% of the shorter screen side, e.g. 1080x1920 gives 864 pixels, so it
			// fits in either orientation; the height follows the content.
			params.width = (int) (Math.min(w, h) * 0.8f);
			params.alpha = 1.0f;
			params.dimAmount = 0.75f;
			getWindow().setAttributes(params);
			super.setTheme(R.style.Theme_StyledActionBarDialog);

		} else {
			super.setTheme(R.style.Theme_StyledActionBar);
		}
	    	
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_preferences);
    		    	
        addPreferencesFromResource(R.xml.preferences_sync);

		((ListView) findViewById(android.R.id.list)).setSelector(new ColorDrawable(Color.TRANSPARENT));
		((ListView) findViewById(android.R.id.list)).setCacheColorHint(0);
		
		ActionBar actionBar = getSupportActionBar();
    	actionBar.setHomeButtonEnabled(true);
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setIcon(R.drawable.back_icon);
    	
    	// setting ActionBar title via ActionBarSherlock with custom font
    	SpannableString s = new SpannableString(getTitle());
    	s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, s.length(),
    			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	actionBar.setTitle(s);

    	// All three settings are read and written in this one private file, under the keys
    	// "sync_methods", "auto_sync" and "wifi_only".
    	final	SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
    	
    	final Preference syncMethodsPreference = findPreference("sync_methods");
        final CheckBoxPreference autoSyncPreference = (CheckBoxPreference) findPreference("auto_sync");
        final CheckBoxPreference wifiOnlyPreference = (CheckBoxPreference) findPreference("wifi_only");
        
        // The order here is the picker position that gets stored: 0 no sync, 1 cloud, 2 local. The
        // startup switch compares that stored value with the SYNC_METHODS_* constants, so those
        // constants have to equal these positions for both to agree.
        final CharSequence[] entries = {getString(R.string.no_sync), getString(R.string.cloud_sync), getString(R.string.local_sync)};
        final ArrayAdapter<CharSequence> methodsAdapter = new ArrayAdapter<CharSequence>(this, R.layout.simple_list_item, entries);
        syncMethodsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
		    	
	    		// The license is queried on every click. Only a successful query reporting "free"
	    		// blocks the picker with an error alert; a failed query still lets the picker
	    		// open.
	    		MySPCManager spcManager = new MySPCManager(SyncPreferenceActivity.this);
	    		CallbackResponse licenseObj = new CallbackResponse();
	    		int retValue = spcManager.GetLicenseType(licenseObj);
	    		if ((retValue == SPC_RETVAL.SPC_RET_OK.ordinal()) && (licenseObj.getMess().equalsIgnoreCase("free"))) {
	    			MiscMethods.showAlert(2, getString(R.string.error), getString(R.string.free_set_up), SyncPreferenceActivity.this);
	    		} else {
	    			
	    			SPDialog dialog = new SPDialog(SyncPreferenceActivity.this);
		    		
		    		dialog.setTitle(R.string.sync_methods);
					dialog.setItems(methodsAdapter, new AdapterView.OnItemClickListener() {
						
		                @Override
		                public void onItemClick(AdapterView<?> adapter, View v, int position,
		                                        long id) {
		                    // Every case first removes both rows, which does nothing when a row is
		                    // absent. Cloud then adds them back, so they appear exactly once, at
		                    // the end of the screen.
		                    switch (position) {
		                    case 0:
		                    	SyncPreferenceActivity.this.getPreferenceScreen().removePreference(autoSyncPreference);
		                    	SyncPreferenceActivity.this.getPreferenceScreen().removePreference(wifiOnlyPreference);
		                    	
		                    	syncMethodsPreference.setSummary(entries[0]);
		                    	// No sync and cloud hide this device from local discovery; local
		                    	// makes it visible and starts a device search at once.
		                    	discovery.setInvisible();
		                    	break;

		                    case 1:
		                    	SyncPreferenceActivity.this.getPreferenceScreen().removePreference(autoSyncPreference);
		                    	SyncPreferenceActivity.this.getPreferenceScreen().removePreference(wifiOnlyPreference);
		                		
		                    	SyncPreferenceActivity.this.getPreferenceScreen().addPreference(autoSyncPreference);
		                    	SyncPreferenceActivity.this.getPreferenceScreen().addPreference(wifiOnlyPreference);
		                		
		                    	syncMethodsPreference.setSummary(entries[1]);
		                    	discovery.setInvisible();
		                    	break;

		                    case 2:
		                    	SyncPreferenceActivity.this.getPreferenceScreen().removePreference(autoSyncPreference);
		                    	SyncPreferenceActivity.this.getPreferenceScreen().removePreference(wifiOnlyPreference);
		                    	
		                    	syncMethodsPreference.setSummary(entries[2]);
		                    	discovery.setVisible();
		                    	startLocalSync();
		                    	break;

		                    default:
		                    	break;
		                    }
		                    
		                    // The chosen position is stored as is; onCreate reads it back on the
		                    // next launch to rebuild the same layout and summary.
		                    SharedPreferences.Editor settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit();
		                    settings.putInt("sync_methods", position);
		                    settings.commit();
		                }
		            });
		    		dialog.show();
	    		}
				
				// Returning true marks the click as handled whether or not the picker was shown.
				return true;
			}
		});
        
        
        // Rebuilds the layout from the stored method, or from the default constant when nothing is
        // stored yet; an unknown value matches no case and leaves both rows showing with no
        // summary.
        int i = settings.getInt("sync_methods", SYNC_METHODS_DEFAULT_VALUE); //cloud sync by default 
        switch (i) {
        case SYNC_METHODS_NO_SYNC:
        	getPreferenceScreen().removePreference(autoSyncPreference);
        	getPreferenceScreen().removePreference(wifiOnlyPreference);
    		
        	syncMethodsPreference.setSummary(entries[0]);
    		break;

        case SYNC_METHODS_CLOUD:
        	getPreferenceScreen().removePreference(autoSyncPreference);
        	getPreferenceScreen().removePreference(wifiOnlyPreference);
    		
        	getPreferenceScreen().addPreference(autoSyncPreference);
        	getPreferenceScreen().addPreference(wifiOnlyPreference);
    		
        	syncMethodsPreference.setSummary(entries[1]);
    		break;

        case SYNC_METHODS_LOCAL:
        	getPreferenceScreen().removePreference(autoSyncPreference);
        	getPreferenceScreen().removePreference(wifiOnlyPreference);
    		
        	syncMethodsPreference.setSummary(entries[2]);
    		break;

        default:
    		break;
        }
        
        // Both checkboxes start from the file, with auto-sync on and Wi-Fi-only off when unset.
        // Each listener writes the change straight back, and returning true lets the checkbox take
        // the new value.
        autoSyncPreference.setChecked(settings.getBoolean("auto_sync", true)); // ON by default 
        autoSyncPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					SharedPreferences.Editor settings = SyncPreferenceActivity.this.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit();
					// A CheckBoxPreference delivers its new value as a Boolean, so the cast holds.
					settings.putBoolean("auto_sync", (Boolean)newValue); 
					settings.commit();
					
					return true;
				}
				});
        
        wifiOnlyPreference.setChecked(settings.getBoolean("wifi_only", false));  // OFF by default 
        wifiOnlyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					SharedPreferences.Editor settings = SyncPreferenceActivity.this.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit();
					settings.putBoolean("wifi_only", (Boolean)newValue);
					settings.commit();
					
					return true;
				}
				});
        
        pinProtection = new PINProtection(this);
        discovery = Discovery.getInstance();

        // Makes the device visible at startup when local sync is the stored method, mirroring the
        // picker's local case.
        int syncMeth = settings.getInt("sync_methods", SYNC_METHODS_DEFAULT_VALUE);
        if (syncMeth == SYNC_METHODS_LOCAL) {
        	discovery.setVisible();
		}
        
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
        int syncMeth = settings.getInt("sync_methods", SYNC_METHODS_DEFAULT_VALUE);
        // Visibility has to be reapplied on every resume because onPause always hides the device.
        if (syncMeth == SYNC_METHODS_LOCAL) {
        	discovery.setVisible();
		}
		
		resumed = true;
		pinProtection.activityOnResume();
	}

	@Override
	protected void onPause() {		
		resumed = false;
		// PIN protection is told whether this pause comes from the activity finishing.
		pinProtection.activityOnPause(isFinishing());
		discovery.setInvisible();
		
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		
		switch (item.getItemId()) {
			case android.R.id.home:
				// The Up button hides the device and closes the screen; only this item is handled
				// here, others go to the superclass.
				discovery.setInvisible();
				SyncPreferenceActivity.this.finish();
			break;
			default:
				return super.onOptionsItemSelected(item);
		}		
		
		return true;
	}
	
	private void startLocalSync()
	{
		// A search needs a connection and Wi-Fi; without both, the user sees an alert and no
		// search starts.
		if (!MiscMethods.isConnection(this) || !MiscMethods.isWiFi(this)) {
			MiscMethods.showAlert(2, this.getResources()
					.getString(R.string.error), this.getResources()
					.getString(R.string.wifi_unavailable), this);
			return;
		}
		try {
			WifiManager wifiMgr = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

			String name = wifiInfo.getSSID();
			// The wait dialog is titled with the current network's SSID and cannot be dismissed
			// except by its Cancel button, which detaches the backlog listener so later results
			// are no longer added.
			final SPDialog waitDialog = new SPDialog(this);
	    	waitDialog.setStyle(SPDialog.STYLE_INFO);
	    	waitDialog.setTitle(name);
	    	waitDialog.setMessage(this.getResources().getString(R.string.wait_please));
	    	waitDialog.setIndeterminate(true);
	    	waitDialog.setCancelable(false);
			waitDialog.setNegativeButton(this.getString(R.string.cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					discovery.removeBacklogListener();
					waitDialog.dismiss();
				}
			});
	    	waitDialog.show();
			
			// Select device dialog
			final SPDialog dialog = new SPDialog(this);
			// items and uids are parallel lists: index i in both describes the same found device.
			// onFound appends to both together, and getView and the row click read both at the
			// same position.
			final List<String> items = new ArrayList<String>();
			final List<String> uids = new ArrayList<String>();
			
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
									this, R.layout.localsync_list, items) {
	
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					// setting custom ListItem view
					String name = items.get(position);
					// A fresh row is inflated for each call; convertView is not reused.
					View v = getLayoutInflater().inflate(R.layout.localsync_list, null);
	  		    	
	  		    	TextView text = (TextView) v.findViewById(R.id.ls_text);
	  		    	text.setText(name);
	  		    	text.setTextColor(Color.parseColor("#0192d1"));
	  		    	text.setTextSize(23);
	  		    	text.setHighlightColor(Color.parseColor("#7f7f7f"));
	  		    	
	  		    	String uid = uids.get(position);
	  		    	ImageView icon = (ImageView) v.findViewById(R.id.ls_icon);
	  		    	icon.setImageResource(discovery.getIconByUid(uid));
				    
				    v.setOnClickListener(new View.OnClickListener() {
						@Override
				    	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				    	public void onClick(View v) {
				    		// Tapping a row closes the picker and starts a background task. That
				    		// task only checks that the device list is non-empty, then posts a
				    		// toast naming the device and a localSync(uid) call to the UI thread.
				    		// localSync builds and starts its own AsyncTask, which has to happen
				    		// on the UI thread.
				    		dialog.dismiss();
				    		AsyncTask<Void, Void, Void> async_client = new AsyncTask<Void, Void, Void>() {

				        		@Override
				        		protected Void doInBackground(Void... unused) {
				        			try {
				        				if(!discovery.isDeviceListEmpty()){
				        					final String name = items.get(position);
											final String uid = uids.get(position);
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													MiscMethods.showToast(SyncPreferenceActivity.this, getString(R.string.start_sync_with_devices, name), false);
												}
											});
				        				
				        					runOnUiThread(new Runnable() {
												@Override
												public void run() {
													//Start syncing with selected device
													localSync(uid);
												}
											});
				        				}
				        				
				        			}
									catch (Throwable ex) {
										ex.printStackTrace();
									}
				        			return null;
				        		}

				        		@Override
				        		protected void onPostExecute(Void unused) {
				        			super.onPostExecute(unused);
				        		}
				        	};
				        	// From Honeycomb on, plain execute runs tasks one at a time, so the
				        	// thread pool executor lets this task run alongside other AsyncTasks.
				        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				        		async_client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				        	} else {
				        		async_client.execute();
				        	}
				        }
					});
				    return v;
				}
			};

			dialog.setItems(adapter, null);
			dialog.setTitle(this.getResources().getString(R.string.available_devices));

			// Both callbacks hand their work to runOnUiThread because they touch dialogs and the
			// adapter, which only the UI thread may change.
			Discovery.BacklogListener listener = new Discovery.BacklogListener() {

				@Override
				public void onFound(final String uid, final String name, String ip, int port) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The first device found swaps the wait dialog for the picker; later
							// finds only append rows.
							if (waitDialog.isShowing()) {
								waitDialog.dismiss();
								dialog.show();
							}
							uids.add(uid);
							items.add(name);
							adapter.notifyDataSetChanged();
						}
					});
				}

				@Override
				public void onFinish() {
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// When the search ends, the wait dialog goes if still showing, and an
							// alert explains the outcome if no device was found.
							if (waitDialog.isShowing()) {
								waitDialog.dismiss();
							}
							if (discovery.isDeviceListEmpty()){
								String message = getString(R.string.sticky) + " " + getString(R.string.spassword);
								message =  getString(R.string.devices_not_found, message, getString(R.string.brand_account));
								MiscMethods.showAlert(3,
										getString(R.string.sync_unsuccessful), message, SyncPreferenceActivity.this);
							}
						}
					});
				}
			};
			
			// Any listener from an earlier search is detached first, so only this search's lists
			// receive results.
			discovery.removeBacklogListener();
			discovery.setBacklogListener(listener);
			// The picker dialog is handed to startDiscovery along with the search.
			discovery.startDiscovery(dialog);
		}
		catch (Throwable ex){
			ex.printStackTrace();
			// The stack trace is printed into a string and shown to the user as a long toast.
			final StringWriter writer = new StringWriter();
			final PrintWriter err = new PrintWriter(writer);
			ex.printStackTrace(err);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {	
					MiscMethods.showToast(SyncPreferenceActivity.this, writer.toString(), true);
				}
			});
		}
	}
	
	/* 
	 * Perform Revised Synchronization (local sync) 
	 * @param uid - device ID for synchronization
	 */
	private void localSync(final String uid){
		// The device is hidden for the whole sync; onPostExecute shows it again only while the
		// screen is resumed, and onCancelled always does.
		discovery.setInvisible();
		AsyncTask<Void, Void, CallbackResponse> syncTask = new AsyncTask<Void, Void, CallbackResponse> () {

			SPDialog dialog = new SPDialog(SyncPreferenceActivity.this);

			// Success means result 0 and a code of 0 or one of 9250 to 9253; any other combination
			// goes to the failure branches in onPostExecute.
			private boolean isSuccessfulSynced(CallbackResponse result) {
				return result.getResult() == 0
						&& (result.getCode() == 0
								|| result.getCode() == 9250
								|| result.getCode() == 9251
								|| result.getCode() == 9252
								|| result.getCode() == 9253);
			}
			
			@Override
			protected void onPreExecute() {
		    	dialog.setStyle(SPDialog.STYLE_INFO);
		    	dialog.setTitle(SyncPreferenceActivity.this.getResources().getString(R.string.db_sync));
		    	dialog.setMessage(SyncPreferenceActivity.this.getResources().getString(R.string.db_sync_info));
		    	dialog.setIndeterminate(true);
		    	dialog.setCancelable(false);
		    	dialog.show();
			}
			
		    @Override
		    protected CallbackResponse doInBackground(Void... voids) {
		    	CallbackResponse syncObj = new CallbackResponse();
		    	SPDBManager spdbManager = new SPDBManager(SyncPreferenceActivity.this);
		    	// If open returns non-zero, no sync runs and the new, unfilled CallbackResponse is
		    	// returned as it is.
		    	int r1 = spdbManager.open();
		    	if (r1 == 0) {
			    	MySPCManager spcManager = new MySPCManager(SyncPreferenceActivity.this, spdbManager);
		    		CallbackResponse connObj = new CallbackResponse();
		    		int response = spcManager.GetConnectionStatus(connObj);
		    		// If the connection status query succeeds with code 0, the task returns null
		    		// without syncing, and onPostExecute then shows its unsuccessful alert.
		    		if (response == SPC_RETVAL.SPC_RET_OK.ordinal() && connObj.getCode() == 0) {
		    			spdbManager.close();
		    			return null;
		    		}
	    			spcManager.StartLocalSyncSynchronize(uid);
	    			spcManager.GetLastStatus(syncObj);
	    			// Codes 9252 and 9253 make the database close and reopen. A reopen result of 0
	    			// caches the new manager in the application; a result of 7 rewrites the
	    			// response to result 0, code -7 (7 × -1), which onPostExecute answers with a
	    			// master password prompt. Other reopen results leave the response unchanged.
	    			if (syncObj.getResult() == 0 && (
	    				syncObj.getCode() == 9252
	    				|| syncObj.getCode() == 9253))
	    			{
	    				// zavrit stare spojeni s DB
	    				spdbManager.close();
						// otevrit nove s novym nastavenim		    				
	    				spdbManager = new SPDBManager(SyncPreferenceActivity.this);
	    				int r2 = spdbManager.open();
	    				switch (r2) {
	    					case 0:
	    						CyvaTroApp app = (CyvaTroApp) getApplicationContext();
	    						app.cache(spdbManager);									
	    						break;
	    					case 7:
	    						syncObj.setResult(0); 
	    						syncObj.setCode(r2 * (-1));
	    						syncObj.setMess("");
	    						break;
	    				}
	    			}
		    	}
		    	// Whichever manager is current at this point is closed before the response is
		    	// returned.
		    	spdbManager.close();				
				return syncObj;
		    }
		    
			@Override
		    protected void onPostExecute(CallbackResponse result) {
				dialog.dismiss();
				if (result != null)	{					
					// Each known success code gets its own toast; code 0 and 9251 fall to the
					// default and show "Result: " plus the code.
					if (isSuccessfulSynced(result)) {						
						switch (result.getCode()) {
							case 9250:
								MiscMethods.showToast(SyncPreferenceActivity.this, SyncPreferenceActivity.this.getResources().getString(R.string.err9250_msg), true);
								break;
							case 9252:
								MiscMethods.showToast(SyncPreferenceActivity.this, SyncPreferenceActivity.this.getResources().getString(R.string.err9252_msg), true);
								break;
							case 9253:
								MiscMethods.showToast(SyncPreferenceActivity.this, SyncPreferenceActivity.this.getResources().getString(R.string.err9253_msg), true);
								break;
							default:
								MiscMethods.showToast(SyncPreferenceActivity.this, "Result: "+result.getCode(), true);
								break;
						}
					}
					else if (result.getResult() == 0) {
						switch(result.getCode()) {
							case -7:
								// Code -7 is set only by the reopen step above. The prompt stays
								// open after OK, because dismiss-on-click is off, until a password
								// opens the database.
								final View passwordForm = MiscMethods.inflateTextPasswordLayout(SyncPreferenceActivity.this);
								final EditText passField = (EditText) passwordForm.findViewById(R.id.passwordEditText);

								final SPDialog alert = new SPDialog(SyncPreferenceActivity.this);
								alert.setCancelable(false);
								alert.setDismissOnClick(false);
								alert.setTitle(R.string.master_required);
								alert.setPositiveButton(SyncPreferenceActivity.this.getString(R.string.ok), new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// Blank or whitespace-only input is ignored; otherwise the
										// untrimmed text is used as the password.
										if (!passField.getText().toString().trim().isEmpty()) {											
											final String masterPassword = passField
													.getText().toString();		
											SPDBManager spdbManager = new SPDBManager(SyncPreferenceActivity.this);
											spdbManager.setLocalMasterPassword(masterPassword);																	
											int r = spdbManager.open();
											switch (r) { 
												case 0: {
													// With no secure values stored yet, they are
													// imported under the new password; otherwise they
													// are converted from the current master password to
													// the new one, and the convert-from value is
													// cleared. The new password then becomes the master
													// password and the manager is cached.
													if (MySPCManager.isSecureValuesEmpty(SyncPreferenceActivity.this)) {
														MySPCManager.importSecureValues(spdbManager, masterPassword, SyncPreferenceActivity.this);
													} else {
														MySPCManager.convertSecureValues(SPDBManager.getMasterPassword(), masterPassword, SyncPreferenceActivity.this);
														MySPCManager.setMasterToConvertFrom(null, SyncPreferenceActivity.this);
													}
													SPDBManager.setMasterPassword(masterPassword);	
													CyvaTroApp app = (CyvaTroApp) getApplicationContext();
													app.cache(spdbManager);
													alert.dismiss();
													break;
												}
												default:
													MiscMethods.showToast(SyncPreferenceActivity.this, SyncPreferenceActivity.this.getString(R.string.authentication_failed), false);
													break;
											}
											spdbManager.close();
										}
									}
								});
								alert.setMessage(SyncPreferenceActivity.this.getString(R.string.cloud_mp_required_message));
								alert.setView(passwordForm);
								alert.show();
								break;
							case 9157:
							case 9161:
								// Codes 9157 and 9161 show an incompatible-version alert when
								// MySPCManager.validDB is false, and the generic response alert
								// otherwise.
								if (!MySPCManager.validDB){
									MiscMethods.showAlert(2, SyncPreferenceActivity.this
											.getResources().getString(R.string.incompatible_version),
											SyncPreferenceActivity.this.getResources().getString(R.string.update_your_application_please),
											SyncPreferenceActivity.this);
								} else {
									MiscMethods.showAlertForResponse(result,
											SyncPreferenceActivity.this);
								}
								break;
							default:
								MiscMethods.showAlertForResponse(result, SyncPreferenceActivity.this);
								break;
						}
					}
				}
				else {
					// A null result, which comes only from the connection status check, gets this
					// alert, whose button handler does nothing beyond the dialog's own behaviour.
					MiscMethods.showAlert(2, SyncPreferenceActivity.this.getResources().getString(R.string.sync_unsuccessful), SyncPreferenceActivity.this.getResources().getString(R.string.free_set_up), SyncPreferenceActivity.this, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
						}
					});
				}
				// Discovery was hidden when localSync started and is made visible again when the
				// task ends while the screen is still in front.
				if (resumed) {
					discovery.setVisible();
				}
		    }
			@Override
			protected void onCancelled() {
				// On cancel, the progress dialog closes and the device is made visible without
				// checking resumed.
				dialog.dismiss();
				discovery.setVisible();
				super.onCancelled();
			}

		};
		// Connectivity is checked again here; without Wi-Fi the task never runs, an alert is
		// shown, and the device stays hidden after the setInvisible call above.
		if (MiscMethods.isConnection(SyncPreferenceActivity.this) && MiscMethods.isWiFi(SyncPreferenceActivity.this)) {
			syncTask.execute((Void[])null);
		} else {
			MiscMethods.showAlert(2, SyncPreferenceActivity.this
					.getResources().getString(R.string.error), SyncPreferenceActivity.this
					.getResources().getString(R.string.wifi_unavailable), SyncPreferenceActivity.this);
		}
	}
}
