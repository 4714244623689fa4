/*
 * Runs the main screen's startup checks and builds its action bar. resumeSPCInfo shows a blocking
 * progress dialog and does the account work on a background thread. That work waits for the
 * connection to settle, reads the license type, may grant a lifetime subscription once per app
 * version, and returns the subscription expiry. Back on the UI thread the expiry drives the trial
 * bar, and the code then handles the sync-discovery flag and the rating prompt. resumeActionBar
 * sets the title and icon from the pager's current page, using the adapter's parallel items and
 * fragments lists.
 */
package com.cyvatro.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.cyvatro.android.StickyBilling;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.frw.FrwActivity_2;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.fragment.SPItemFragment;
import com.cyvatro.android.lists.SPItemsListFragment;
import com.cyvatro.android.lists.SPItemsSearchListFragment;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.misc.SwipecontrolViewPager;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.SPItemsGroup;
import com.cyvatro.android.spc.MySPCManager;
import com.cyvatro.localsync.discovery.Discovery;
import com.melritix.viprepasswordvault.R;
import java.util.Calendar;

public class MyDataActivity extends SherlockFragmentActivity implements CyvaTroConstants {

	/**
	 * Made visible after the background check, and only when the "sync_methods" setting equals 2.
	 */
	private Discovery discovery;
	public SwipecontrolViewPager fragmentsPager;
	private TextView trialInfo;
	private View trialLayout;
	private ProgressBar trialProgress;
	private boolean tabletScreen = false;
	/**
	 * Null until the first background check finishes. After that it is true only while the expiry
	 * bar is being shown.
	 */
	private Boolean trialBarActive;
	/**
	 * Kept in a field so a later resume does not stack a second rating dialog on one already
	 * showing. The button listeners also dismiss it through this field.
	 */
	private SPDialog rateDialog;
	private long sleep;

	/**
	 * Every field of the task below is created when this method runs, so each call reads fresh
	 * preferences and starts with licenseType "trial". The method returns before the work is done,
	 * because the results are applied later in onPostExecute.
	 */
	private void resumeSPCInfo() {
		AsyncTask<Void, Void, Long> initSPCTask = new AsyncTask<Void, Void, Long>() {

			// Shown in onPreExecute and dismissed at the start of onPostExecute. Being
			// non-cancelable, it blocks the screen for the whole background run.
			SPDialog dialog = new SPDialog(MyDataActivity.this);
			boolean lifetimeActivated = false;
			Calendar lifetimeCalendar = Calendar.getInstance();
			boolean disconnected = false;
			private long time = 0;
			
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(MyDataActivity.this);
			
			SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
			
			// Stays "trial" unless GetLicenseType succeeds. The expiry text and the lifetime
			// checks compare it case-insensitively.
			private String licenseType = "trial";

			@Override
			protected void onPreExecute() {
				// Start time for the two duration logs. It is reset in onPostExecute so the second
				// log measures only the UI work.
				time = System.currentTimeMillis();
				dialog.setStyle(3);
				dialog.setTitle(getResources().getString(R.string.loading));
				dialog.setMessage(getResources().getString(R.string.wait_please));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected Long doInBackground(Void... params) {
				// Fixed threshold: an expiry before it makes a pro user eligible for lifetime
				// activation, and an expiry at or after it counts as lifetime in onPostExecute.
				lifetimeCalendar.set(2037, 0, 1, 0, 0, 0);
				MySPCManager spcManager = new MySPCManager(MyDataActivity.this);
				CallbackResponse connObj = new CallbackResponse();

				int response = spcManager.GetConnectionStatus(connObj);

				// wait while the account is still connecting
				if (response == SPC_RETVAL.SPC_RET_OK.ordinal()
						&& connObj.getCode() == 1) {
					// Polls every 50 ms until the call fails or the code leaves 1. A new
					// CallbackResponse is built for each poll so no earlier code is read again.
					while (response == SPC_RETVAL.SPC_RET_OK.ordinal()
							&& connObj.getCode() == 1) {
						try {
							Thread.sleep(50);
						} catch (Exception e) {
							e.printStackTrace();
						}
						connObj = new CallbackResponse();
						response = spcManager.GetConnectionStatus(connObj);
					}
				}
				
				CallbackResponse licenseObj = new CallbackResponse();
				if ( spcManager.GetLicenseType(licenseObj) == SPC_RETVAL.SPC_RET_OK.ordinal() ) {
					licenseType = licenseObj.getMess();
				}

				MiscMethods.log("License = " + licenseType);
				MiscMethods.log("Connection response = " + response);
				MiscMethods.log("Connection code = " + connObj.getCode());

				disconnected = false;

				// A successful status call with code 0 means the account is not connected. The
				// task disconnects and returns null, which makes onPostExecute hide the bar and
				// open FrwActivity_2.
				if (response == SPC_RETVAL.SPC_RET_OK.ordinal()
						&& connObj.getCode() == 0) { 
					disconnected = true;
					spcManager.DisconnectAccount();
					return null;
				} else {
					CallbackResponse authCredentials = new CallbackResponse();

					// Credentials are fetched here only when no StickyID is stored yet. Otherwise
					// authCredentials stays empty until the lifetime branch fetches it.
					if (TextUtils.isEmpty(StickyBilling.getStickyID())) { // nemame stickyID, tak mu ho najdem
						if (spcManager.GetAuthCredentials(authCredentials) == SPC_RETVAL.SPC_RET_OK
								.ordinal()) {
							if (authCredentials.getResult() == 0
									&& authCredentials.getCode() == 0) {
								StickyBilling.setStickyID(authCredentials
										.getMess());
							} else {
								// Blanking the message on a failed result makes the empty check in
								// the lifetime branch ask for the credentials again.
								authCredentials.setMess("");
								authCredentials.setObject("");
							}
						}
					}

					// Stays 0 if the package lookup fails. Since the stored value defaults to -1,
					// even 0 passes the version test once.
					int versionCode = 0;
					try {
						versionCode = getPackageManager().getPackageInfo(
								getPackageName(), 0).versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					int versionActivated = preferences.getInt(
							"lifetime_activated_for_version", -1);
					Calendar expCalendar = spcManager.GetSubscriptionExpDate();

					// pro verze bez expiracniho data >= 2037, verze aplikace byla od posledni aktivace updatnuta
					if (licenseType != null
							&& licenseType.equalsIgnoreCase("pro")
							&& expCalendar != null
							&& expCalendar.getTimeInMillis() < lifetimeCalendar.getTimeInMillis()
							&& versionActivated < versionCode
							&& MiscMethods.isConnection(MyDataActivity.this)) {

						CallbackResponse obj = new CallbackResponse();
						if (spcManager.ActivateLifetimeSubscription("", obj) == SPC_RETVAL.SPC_RET_OK
								.ordinal()) {
							lifetimeActivated = obj.getResult() == SPC_RETVAL.SPC_RET_OK
									.ordinal();
						}
						// Stored whether or not activation succeeded, so each app version gets at
						// most one attempt.
						preferences
								.edit()
								.putInt("lifetime_activated_for_version",
										versionCode).commit();

						if (TextUtils.isEmpty(authCredentials.getMess())) {
							if (spcManager.GetAuthCredentials(authCredentials) == SPC_RETVAL.SPC_RET_OK
									.ordinal()) {
								if (authCredentials.getResult() == 0
										&& authCredentials.getCode() == 0) {
									StickyBilling
											.setStickyID(authCredentials
													.getMess());
								} else {
									authCredentials.setMess("");
									authCredentials.setObject("");
								}
							}
						}

						String email = authCredentials.getMess();
						String pass = (String) authCredentials.getObject();
						// Reconnects with whatever credentials were obtained. If every fetch
						// failed, the email and password are the blanked values.
						spcManager.ConnectAccount(email, pass, ""); 
					}

					// Reads the expiry a second time so the returned millis reflect any lifetime
					// activation just made. A null first read returns null, which hides the bar.
					return expCalendar != null ? spcManager
							.GetSubscriptionExpDate().getTimeInMillis() : null; // zjistim, kdy vyprsi subsription

				}

				
			}


			@Override
			protected void onPostExecute(Long exp) {

				// The dialog is nulled after dismissal so a repeated post-execute cannot dismiss
				// it twice.
				try {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				MiscMethods.log("SPCUpdate doInbackground work: "
						+ (System.currentTimeMillis() - time));
				time = System.currentTimeMillis();

				if (exp == null) {
					trialLayout.setVisibility(View.GONE);
					trialBarActive = false;
					if(disconnected) {
						Intent intent = new Intent(MyDataActivity.this, FrwActivity_2.class);
						startActivityForResult(intent, 602);
						return;
					}

				} else {

					long now = System.currentTimeMillis();
					// tady zjistim, jestli zobrazit, nebo ne trial bar

					long diff = exp - now; // rozdil v milisekundach

					// Whole days, with truncation toward zero. For example, 2.5 days left gives 2,
					// and 12 hours past expiry gives 0.
					long differenceDays = diff / 1000 / 60 / 60 / 24;

					// The bar appears for 0 to 30 days. Twelve hours past expiry still gives 0, so
					// it shows the expired message. Two full days past expiry gives -2, which
					// hides the bar.
					boolean thermoDisplayed = 0 <= differenceDays
							&& differenceDays <= 30;

					if (thermoDisplayed) {

						boolean willExpire = diff >= 0;

						if (willExpire) {
							
							if(licenseType.equalsIgnoreCase("trial")) {
								trialInfo
									.setText(getResources()
											.getString(
													R.string.trial_will_expire_in_X_days,
													differenceDays));
							} else {
								trialInfo
								.setText(getResources()
										.getString(
												R.string.license_will_expire_in_X_days,
												differenceDays));
							}

							// Share of a 30-day window. For example, 15 days gives 15/30*100 = 50,
							// and 30 days gives 100.
							int p = (int) ((float) differenceDays / 30 * 100);

							trialProgress.setProgress(p);
							
							// Copied into a final local so the click listener can pass it to
							// BuyActivity.
							final int daysLeft = (int) differenceDays;

							trialLayout.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent buyIntent = new Intent(
											MyDataActivity.this,
											BuyActivity.class);
									buyIntent.putExtra("days_to_expiration", daysLeft);
									startActivity(buyIntent);

								}
							});

						} else {
							trialProgress.setProgress(0);
							trialInfo.setText(getResources().getString(
									R.string.your_license_expired));

							trialLayout.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent buyIntent = new Intent(
											MyDataActivity.this,
											BuyActivity.class);
									startActivity(buyIntent);

								}
							});
						}
						
						// na smartphonu nezobrazuje trial bar na detailu
						if(!tabletScreen && !(!tabletScreen && getPagerAdapter().getItem(fragmentsPager.getCurrentItem()) instanceof SPItemsListFragment )) {
							// Reached on a phone when the current page is not a list fragment, so
							// the bar stays hidden on detail pages.
							trialLayout.setVisibility(View.GONE); 
						} else {
							// Tablets, and phones showing a list page, display the bar.
							trialLayout.setVisibility(View.VISIBLE);
						}
						
						trialBarActive = true;
					} else {
						trialLayout.setVisibility(View.GONE);
						trialBarActive = false;
					}

					// Shows the lifetime alert only when this run's activation succeeded and the
					// re-read expiry reached the threshold.
					if (lifetimeActivated && licenseType != null && licenseType.equalsIgnoreCase("pro") && exp >= lifetimeCalendar.getTimeInMillis()) {

						MiscMethods.showAlert(
								0,
								getString(R.string.lifetime_granted_title),
								getString(R.string.lifetime_granted_msg),
								MyDataActivity.this, null, true);

					}
				}

				if (settings.getInt("sync_methods", 1) == 2) {
					discovery.setVisible();
				}

				// A stored value of 0 means the prompt has never been scheduled.
				long ratingStart = settings.getLong(
						"rating_dialog_start_date", 0);

				long now = System.currentTimeMillis();

				boolean ratedOrRejected = settings.getBoolean(
						"rated_or_rejected", false);

				// first run: ask for a rating in two weeks
				if (ratingStart == 0) {
					ratingStart = now + 1209600000L;
					settings.edit()
							.putLong("rating_dialog_start_date", ratingStart)
							.commit();
				}

				// Rating or declining sets the flag for good. Postponing clears it and moves the
				// start date one week ahead.
				if (ratingStart <= now && !ratedOrRejected) {

					boolean isNeedShow = true;
					if (rateDialog != null && rateDialog.isShowing())
						isNeedShow = false;

					if (isNeedShow) {
						// Phones are locked to portrait while the dialog is up, and each button
						// handler restores the unspecified orientation.
						if (!MiscMethods.isTablet(MyDataActivity.this))
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						rateDialog = new SPDialog(MyDataActivity.this);
						rateDialog.setStyle(0);
						rateDialog.setTitle(getString(R.string.rate_title,
								getString(R.string.app_name)));
						rateDialog.setMessage(getString(R.string.rate_msg,
								getString(R.string.app_name)));
						rateDialog.setButtonsOrientation(1);
						rateDialog.setPositiveButton(
								getString(R.string.rate_now),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (!MiscMethods.isTablet(MyDataActivity.this))
											setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

										rateDialog.dismiss();
										MiscMethods
												.openAppRating(MyDataActivity.this);

										SharedPreferences settings = getSharedPreferences(
												"sticky_password_settings", Context.MODE_PRIVATE);

										settings.edit()
												.putBoolean("rated_or_rejected",
														true).commit();
									}
								});
						rateDialog.setNegativeButton(
								getString(R.string.rate_no),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (!MiscMethods.isTablet(MyDataActivity.this))
											setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
										rateDialog.dismiss();
										SharedPreferences settings = getSharedPreferences(
												"sticky_password_settings", Context.MODE_PRIVATE);

										settings.edit()
												.putBoolean("rated_or_rejected",
														true).commit();

									}
								});
						rateDialog
								.setNegativeButtonDrawable(R.drawable.button_white_selector);
						rateDialog
								.setNegativeButtonTextColor(Color
										.parseColor("#7f7f7f"));
						rateDialog
								.setNeutralButton(
										getString(R.string.rate_postpone),
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												if (!MiscMethods.isTablet(MyDataActivity.this))
													setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
												rateDialog.dismiss();
												long now = System
														.currentTimeMillis();
												// postpone by one week
												long ratingStart = now
														+ 604800000L;

												SharedPreferences settings = getSharedPreferences(
														"sticky_password_settings",
														Context.MODE_PRIVATE);

												// Both values go in one commit, so the next check
												// after the new start date shows the prompt again.
												settings.edit()
														.putBoolean(
																"rated_or_rejected",
																false)
														.putLong("rating_dialog_start_date",
																ratingStart)
														.commit();
											}
										});
						rateDialog.setButtonOrders(1, 3, 2);
						rateDialog.setCancelable(false);
						rateDialog.show();
					}
				}

				MiscMethods.log("SPCUpdate postexecute work: "
						+ (System.currentTimeMillis() - time));

			}

		};

		initSPCTask.execute((Void[]) null);

	}

	/**
	 * Depends on the pager and its adapter being set up already, because it indexes both lists by
	 * the pager's current position.
	 */
	private void resumeActionBar() {
		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setDisplayShowCustomEnabled(false);
		
		actionBar.setHomeButtonEnabled(true);
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		if(getPagerAdapter().getCount() > 1) {
			
			// The name decides the title. An empty name means either the root group, which gets
			// the two-font brand title and no home button, or a record not yet saved.
			SPItem item = getPagerAdapter().items.get(fragmentsPager.getCurrentItem());
			
			if(item.getName() != null && !item.getName().equals("")) {
				SpannableString s = new SpannableString(item.getName());
	            s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				actionBar.setTitle(s);
			} else {
				if(item instanceof SPItemsGroup) {
					String sticky = getResources().getString(R.string.sticky);
					String password = getResources().getString(R.string.spassword);

					SpannableString s = new SpannableString(sticky + password);
					s.setSpan(new AssetsFontSpan(this, "roboto_medium.ttf"), 0, sticky.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), sticky.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					actionBar.setTitle(s);
					actionBar.setIcon(R.drawable.sticky_logo);
					actionBar.setHomeButtonEnabled(false);
				} else {

					SpannableString s = new SpannableString(getResources().getString(R.string.new_record));
		            s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					actionBar.setTitle(s);
					

				}
				
			}

			
			// The edit-mode cross takes precedence over any icon set above. Otherwise the back
			// icon replaces the logo, including for the group page.
			Fragment f = getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem());

			if(f instanceof SPItemFragment && ((SPItemFragment)f).isEditMode()) {
			
				actionBar.setIcon(R.drawable.cancel_cross);
			
			} else {

				actionBar.setIcon(R.drawable.back_icon);
				
				if(f instanceof SPItemsSearchListFragment) // vykeju na ukazani search view
					actionBar.setDisplayShowCustomEnabled(true);
				
			}

		} else {
			// With a single page the brand title always shows. Only edit mode swaps the logo for
			// the cancel cross.
			String sticky = getResources().getString(R.string.sticky);
			String password = getResources().getString(R.string.spassword);

			SpannableString s = new SpannableString(sticky + password);
			s.setSpan(new AssetsFontSpan(this, "roboto_medium.ttf"), 0, sticky.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), sticky.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			actionBar.setTitle(s);
			
			Fragment f = getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem());
			if(f instanceof SPItemFragment && ((SPItemFragment)f).isEditMode()) {
				actionBar.setIcon(R.drawable.cancel_cross);
			} else {
				// Home is disabled here because no page sits beneath this one.
				actionBar.setIcon(R.drawable.sticky_logo);
				actionBar.setHomeButtonEnabled(false);
			}
		}
	}
	

}
