/*
 * Shows the purchase screen for an expiring or expired license and sends the user to an in-app
 * purchase, a web shop page or the license key entry screen. onCreate uses the days-to-expiration
 * extra to pick the message and decide whether the license button shows. It wires the buy button
 * to a lazily created StickyBilling that falls back to opening a URL when it cannot bind. The
 * pendingBilling flag links the purchase flow to onPause and onActivityResult, so PIN protection
 * treats the purchase screen differently from leaving the app; onDestroy releases the billing
 * object.
 */
package com.cyvatro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.cyvatro.android.AbstractStickyBilling;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.StickyBilling;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import java.net.URLEncoder;

public class BuyActivity extends SherlockActivity {

	public static final String DAYS_TO_EXPIRATION = "days_to_expiration";
	public static final int ENTER_LICENSE_REQUEST_CODE = 22;

	/**
	 * Created on the first buy tap and reset to null when binding fails, so each later tap tries a
	 * fresh instance; released in onDestroy.
	 */
	private StickyBilling billing = null;
	private PINProtection pinProtection;
	/**
	 * True from the moment a purchase starts until its result arrives in onActivityResult or
	 * makePurchase throws; onPause reads it.
	 */
	private boolean pendingBilling = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy);
		((CheckBox)findViewById(R.id.motivation3CheckBox)).setText(getString(R.string.buy_activity_motivation3, getString(R.string.app_name)));


		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.back_icon);
		SpannableString sTitle = new SpannableString(getTitle());
		sTitle.setSpan(new AssetsFontSpan(this,"roboto_light.ttf"), 0, sTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(sTitle);

		// A missing extra yields -1, which takes the expired branch below and shows the license
		// key button; zero or more shows the remaining days and hides the button.
		int daysLeft = getIntent().getIntExtra(DAYS_TO_EXPIRATION, -1);
		final TextView info = (TextView) findViewById(R.id.infoView);
		Button buyButton = (Button) findViewById(R.id.buyButton);
		Button enterLicenseButton = (Button) findViewById(R.id.licenseButton);

		if(daysLeft >= 0){
			info.setText(getResources().getString(R.string.buy_activity_title1, String.valueOf(daysLeft)));
			enterLicenseButton.setVisibility(View.GONE);
		}else{
			info.setText(getResources().getString(R.string.your_license_expired, daysLeft));
			enterLicenseButton.setVisibility(View.VISIBLE);
		}

		buyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (billing == null)
					billing = new StickyBilling(BuyActivity.this);
				if(!billing.isBinded()){
					// in-app billing unavailable, fall back to the web shop
					billing = null;
					String url = "";
					CallbackResponse m_response = new CallbackResponse();
					// The web address is replaced only when GetURLWithParameters returns
					// SPC_RET_OK and the response reports result 0 and code 0; in every other case
					// the plain buy URL built here is opened.
					url = getString(R.string.buy_url, URLEncoder.encode(getString(R.string.utm_medium)));
					MySPCManager spcManager = new MySPCManager(BuyActivity.this);
					int URL_retVal = spcManager.GetURLWithParameters(url, getString(R.string.trk_buy_thermometr_button), m_response);
					if(URL_retVal == SPC_RETVAL.SPC_RET_OK.ordinal()){
						if(m_response.getResult() == 0 && m_response.getCode() == 0)
						{
							url = m_response.getMess();
							MiscMethods.log(url);
						}else{
							MiscMethods.logError("Cannt generate 4 " + url);
						}
					}
					MiscMethods.openUrl(BuyActivity.this, url);
				}else{
					billing.setBindListener(new AbstractStickyBilling.BillingBindListener() {
						@Override
						public void onBillingBind() {
							try {
								// Set before makePurchase so that the onPause caused by the
								// purchase screen passes true to PIN protection rather than
								// isFinishing().
								pendingBilling = true;
								billing.makePurchase();
							} catch (Exception e) {
								pendingBilling = false;
								MiscMethods.showAlert(2, getString(R.string.error_occured), getString(R.string.err_inapp_msg), BuyActivity.this);
								e.printStackTrace();
							}
						}
					});
					final long timestamp = System.currentTimeMillis();
					billing.setBillingEndLister(new AbstractStickyBilling.BillingEndListener() {
						@Override
						public void onBillingEnd(boolean status) {
							// 300000 ms is five minutes; after a purchase that long, PIN
							// protection is paused and then resumed so its lock check runs again
							// before the screen is used.
							if(System.currentTimeMillis() - timestamp >= 300000) {
								pinProtection.activityOnPause(false);
								pinProtection.activityOnResume();
							}
							if(status == true)
								finish();
						}
					});
				}
			}
		});


		enterLicenseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BuyActivity.this, LicenseKeyActivity.class);
				intent.putExtra("use_pin",true);
				startActivityForResult(intent, ENTER_LICENSE_REQUEST_CODE);
			}
		});

		// Created last in onCreate but still before onResume, which depends on it.
		pinProtection = new PINProtection(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		pinProtection.activityOnResume();
	}

	@Override
	protected void onPause() {
		if(pendingBilling == false)
			pinProtection.activityOnPause(isFinishing());
		else
			pinProtection.activityOnPause(pendingBilling);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (billing != null) {
			billing.destroy();
			billing = null;
		}

		super.onDestroy();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results for the purchase request code go to the billing object and end the pending
		// state; any other code, or any result when no billing object exists, falls through to the
		// switch.
		if(billing != null && requestCode == billing.PURCHASE_REQUEST_CODE){
			billing.onActivityResult(requestCode, resultCode, data);
			pendingBilling = false;
			return;
		}

		switch(requestCode){
			case ENTER_LICENSE_REQUEST_CODE:{
				// A successfully entered license makes the purchase screen unnecessary, so it
				// closes; any other result leaves it open.
				if(resultCode == RESULT_OK) {
					finish();
				}
				break;
			}
		}
	}

	@Override public boolean onOptionsItemSelected ( MenuItem item ){
		switch ( item.getItemId() ){
			case android.R.id.home:{
				finish();
				return true;
			}
			default: return super.onOptionsItemSelected ( item );
		}
	}
}
