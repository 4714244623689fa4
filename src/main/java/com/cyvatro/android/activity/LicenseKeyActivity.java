/*
 * Collects a license key and submits it for activation, as the wizard's FrwActivity_6_lic does:
 * the Done key and the activate button pass the field text to MySPCManager.ActivateSubscription on
 * a background thread behind a wait dialog. An activated key closes the screen with RESULT_OK
 * once the success dialog is confirmed; any refusal shows an error alert and the screen stays.
 * Started from BuyActivity and the account settings with use_pin set, so the screen takes part
 * in PIN protection.
 */
package com.cyvatro.android.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.mivivio.CallbackResponse;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

public class LicenseKeyActivity extends SherlockActivity {

	public static final String USE_PIN = "use_pin";

	private PINProtection pinProtection = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frw_6_lic);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.back_icon);
		SpannableString sTitle = new SpannableString(getString(R.string.license_key));
		sTitle.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, sTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(sTitle);

		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		final EditText passwordField = (EditText) findViewById(R.id.passwordField);
		passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					startActivateDialog(passwordField.getText().toString());
					return true;
				}
				return false;
			}
		});

		Button actButton = (Button) findViewById(R.id.activateButton);
		actButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivateDialog(passwordField.getText().toString());
			}
		});

		if (getIntent().getBooleanExtra(USE_PIN, false)) {
			pinProtection = new PINProtection(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pinProtection != null) {
			pinProtection.activityOnResume();
		}
	}

	@Override
	protected void onPause() {
		if (pinProtection != null) {
			pinProtection.activityOnPause(isFinishing());
		}
		super.onPause();
	}

	private void startActivateDialog(final String key) {
		AsyncTask<Void, Void, CallbackResponse> activateTask = new AsyncTask<Void, Void, CallbackResponse>() {

			SPDialog dialog = new SPDialog(LicenseKeyActivity.this);

			@Override
			protected void onPreExecute() {
				dialog.setStyle(3);
				dialog.setTitle(getResources().getString(R.string.license_key));
				dialog.setMessage(getResources().getString(R.string.wait_please));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected CallbackResponse doInBackground(Void... arg0) {
				MySPCManager myspcManager = new MySPCManager(LicenseKeyActivity.this);
				myspcManager.ActivateSubscription(key);

				CallbackResponse subscrObj = new CallbackResponse();
				myspcManager.GetLastStatus(subscrObj);
				return subscrObj;
			}

			@Override
			protected void onPostExecute(CallbackResponse result) {
				dialog.dismiss();

				if ((result == null) || (result.getResult() != 0)) {
					if (result == null) {
						MiscMethods.showAlert(
								2,
								getResources().getString(R.string.license_activation_failed),
								getResources().getString(R.string.try_again),
								LicenseKeyActivity.this);
					} else {
						MiscMethods.showAlertForResponse(result, LicenseKeyActivity.this);
					}
				} else {
					switch (result.getCode()) {
						case 0:
							final SPDialog licenseDialog = new SPDialog(LicenseKeyActivity.this);
							licenseDialog.setStyle(0);
							licenseDialog.setTitle(getResources().getString(R.string.congratulations));
							licenseDialog.setMessage(getResources().getString(R.string.license_key_activated));
							licenseDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									setResult(Activity.RESULT_OK);
									finish();
								}
							});
							licenseDialog.setCancelable(false);
							licenseDialog.show();
							break;

						case 2024:
							MiscMethods.showAlert(
									3,
									getString(R.string.license_key),
									getString(R.string.err2023_msg),
									LicenseKeyActivity.this);
							break;

						default:
							MiscMethods.showAlertForResponse(result, LicenseKeyActivity.this);
							break;
					}
				}
			}

			@Override
			protected void onCancelled() {
				dialog.dismiss();
				super.onCancelled();
			}
		};

		activateTask.execute((Void[]) null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
