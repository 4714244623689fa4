/*
 * Final setup step, which shows the licence status and leads into the app. onCreate sets the
 * subtitle texts and wires two buttons to one shared listener. That listener opens
 * MasterPasswordActivity, calls FFUtils.updateServiceState and finishes. A third button opens the
 * licence screen. Both status panels start hidden. Each onResume runs checkSPC, which asks
 * MySPCManager for the licence type and subscription expiry off the UI thread. onPostExecute then
 * shows either the get-premium panel or the premium panel, with an expiry text and subtitle chosen
 * by licence type.
 */
package com.cyvatro.android.activity.frw;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.cyvatro.android.activity.MasterPasswordActivity;
import com.cyvatro.android.activity.SplashActivity;
import com.cyvatro.android.extensions.ff.FFUtils;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import java.util.Calendar;

public class FrwActivity_6 extends FrwAbstractActivity {
	private View getPremiumLayout;
	private View premiumLayout;
	private TextView expView;
	private TextView premiumSubtitleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null saved state restarts the flow from SplashActivity instead of rebuilding this
		// screen.
		if(savedInstanceState != null){
			startActivity(new Intent(this,SplashActivity.class));
			finish();
		}else{
			getTitleView().setText(R.string.frw_6_title);
			  setContentView(R.layout.activity_frw_6);
			  
			  CheckBox prof6 = (CheckBox) findViewById(R.id.check6);
			  prof6.setChecked(true);
			  
			  getPremiumLayout = findViewById(R.id.getPremiumLayout);
			  premiumLayout = findViewById(R.id.premiumLayout);
			  expView = (TextView) findViewById(R.id.expDateView);
			  
			  TextView getPremiumSubtitleView = (TextView) findViewById(R.id.getPremiumSubtitleView);
			  getPremiumSubtitleView.setText(getString(R.string.frw_6_subtitle,getString(R.string.app_name)));
			  premiumSubtitleView = (TextView) findViewById(R.id.premiumSubtitleView);
			  premiumSubtitleView.setText(getString(R.string.frw_6_subtitle_premium,getString(R.string.app_name),getString(R.string.subscription_type_premium)));
			  TextView premiumSubtitleView2 = (TextView) findViewById(R.id.premiumSubtitleView2);
			  premiumSubtitleView2.setText(getString(R.string.frw_6_subtitle2_premium,getString(R.string.app_name)));
			  
			  View.OnClickListener launchClick = new View.OnClickListener() {
				  public void onClick(View v) {
					  Intent mpIntent = new Intent(FrwActivity_6.this, MasterPasswordActivity.class);
					  // CLEAR_TOP with SINGLE_TOP reuses an existing MasterPasswordActivity in the
					  // task and removes any activities above it.
					  mpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					  startActivity(mpIntent);
					  FFUtils.updateServiceState(FrwActivity_6.this);
					  finish();
				  }
			  };
			  Button launchButton = (Button) findViewById(R.id.launchButton);
			  launchButton.setText(getString(R.string.frw_6_launchbuttontext,getString(R.string.app_name)));
			  launchButton.setOnClickListener(launchClick);
			  
			  Button startButton = (Button) findViewById(R.id.startButton);
			  startButton.setOnClickListener(launchClick);
			  
			  Button licenseButton = (Button) findViewById(R.id.licenseButton);
			  licenseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(FrwActivity_6.this,FrwActivity_6_lic.class));	
				}
			});
			// Both panels stay hidden until checkSPC's result decides which one to show.
			getPremiumLayout.setVisibility(View.GONE);
			premiumLayout.setVisibility(View.GONE);
		}
	}	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the licence screen, so the panels
		// reflect the latest licence data.
		checkSPC();
	}
	
	private void checkSPC() {
		AsyncTask<Void, Void, Calendar> initTask = new AsyncTask<Void, Void, Calendar>() {
			
			SPDialog dialog = new SPDialog(FrwActivity_6.this);
			// Written in doInBackground and read in onPostExecute. It stays null when
			// GetLicenseType does not return SPC_RET_OK.
			String spcType = null;

			@Override
			protected void onPreExecute() {
				//create dialog
				dialog.setStyle(3);
				dialog.setTitle(getResources().getString(R.string.loading));
				dialog.setMessage(getResources().getString(R.string.wait_please));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
            }

			@Override
			protected Calendar doInBackground(Void... params) {
				MySPCManager spcManager = new MySPCManager(FrwActivity_6.this);
				CallbackResponse licenseObj = new CallbackResponse();
				int licResult = spcManager.GetLicenseType(licenseObj);
				// The int return code is compared with the ordinal of the SPC_RET_OK enum
				// constant.
				if (licResult == SPC_RETVAL.SPC_RET_OK.ordinal()){
					spcType = licenseObj.getMess();
				}
				Calendar exp = spcManager.GetSubscriptionExpDate();
				return exp;
			}
			
			@Override
			protected void onPostExecute(Calendar exp) {
				long now = System.currentTimeMillis();
				// Integer division truncates toward zero. An expiry 30 days and 20 hours ahead
				// gives 30, which qualifies; one 31 days ahead gives 31, which does not. A past
				// expiry gives zero or less, which also qualifies.
				long differenceDays = (exp.getTimeInMillis() - now) / 1000 / 60 / 60 / 24;
				// Only a trial licence with 30 or fewer days left shows the get-premium panel.
				// Every other case, including an unknown type, shows the premium panel.
				if (spcType != null && spcType.equalsIgnoreCase("trial")&& differenceDays <= 30){
					premiumLayout.setVisibility(View.GONE);
					getPremiumLayout.setVisibility(View.VISIBLE);
				}else{
					Calendar lifetime = Calendar.getInstance();
					// Calendar.set leaves the millisecond field at its current value, so the
					// cutoff carries the current milliseconds. An expiry at or after this instant
					// counts as lifetime only for a pro licence.
					lifetime.set(2037, 0, 1, 0, 0, 0);
					// 1 Jan 2037
					if (spcType != null && spcType.equalsIgnoreCase("pro")&&exp.getTimeInMillis() >= lifetime.getTimeInMillis())
						expView.setText(R.string.lifetime_license);
					else{
						// Formatted with the device's locale date format.
						String expDate = DateFormat.getDateFormat(FrwActivity_6.this).format(exp.getTime()).toString();
						expView.setText(expDate);
					}
					if (spcType != null) {
						String subtitleText="";
						// free hides the expiry view, and oem and nfr get their own type label.
						// Any other type gets the premium label. When spcType is null, the
						// subtitle set in onCreate is kept.
						if (spcType.equalsIgnoreCase("free"))//free
						{
							subtitleText = getString(R.string.frw_6_subtitle_free, getString(R.string.app_name));
							expView.setVisibility(View.GONE);
						}else if (spcType.equalsIgnoreCase("oem"))//oem
						{
							String subscrType = getString(R.string.subscription_type_oem);
							subtitleText = getString(R.string.frw_6_subtitle_premium, getString(R.string.app_name), subscrType);
						}else if (spcType.equalsIgnoreCase("nfr"))//nfr
						{
							String subscrType = getString(R.string.subscription_type_nfr);
							subtitleText = getString(R.string.frw_6_subtitle_premium, getString(R.string.app_name), subscrType);
						}else{ //premium, trial, pro
							String subscrType = getString(R.string.subscription_type_premium);
							subtitleText = getString(R.string.frw_6_subtitle_premium, getString(R.string.app_name), subscrType);
						}
						premiumSubtitleView.setText(subtitleText);
					}
					getPremiumLayout.setVisibility(View.GONE);
					premiumLayout.setVisibility(View.VISIBLE);
				}
				// The loading dialog is dismissed only after the panels have been updated.
				dialog.dismiss();
			}

			@Override
			protected void onCancelled() {
				dialog.dismiss();
				super.onCancelled();
			}

		};
		MiscMethods.executeTask(initTask, (Void[])null);
	}
	
	@Override
	public void onBackPressed() {
		// Back moves the task to the background instead of returning to the password step.
		moveTaskToBack(true);
	}
	@Override
	public SpannableString getHelpString() {
		return null;
	}	
}
