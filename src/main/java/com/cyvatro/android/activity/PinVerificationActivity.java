/*
 * Shows a five-digit PIN pad for identity verification, connects the online account, and then
 * either returns to the caller or checks and synchronizes the database. Digit buttons append to a
 * hidden numeric field. Its watcher copies each character into five masked boxes, and at five
 * characters it passes the email, password and PIN to connectAttempt and clears everything. The
 * email, password and frw flag come from the launching intent in onCreate; the flag decides the
 * result code and how the screen exits. After onConnected, an AsyncTask queries the connection
 * status and synchronizes, then goes to the completion screen or finishes, depending on whether a
 * calling activity exists.
 */
package com.cyvatro.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.frw.FrwAbstractConnectActivity;
import com.cyvatro.android.activity.frw.FrwActivity_4;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

public class PinVerificationActivity extends FrwAbstractConnectActivity implements CyvaTroConstants
{	
	/**
	 * Intent extra key for a boolean flag; when true, the screen reports its outcome through
	 * setResult instead of running the database check.
	 */
	public static final String FRW = "frw";
	public static final String EMAIL_KEY = "email";
	public static final String PASSWORD_KEY = "password";
	public static final String STICKYPASS = "spass";
	
	/**
	 * Read once from the launching intent and reused unchanged for every PIN attempt; they are
	 * null if the extras are absent.
	 */
	private String email;
	private String password;
	private String stickypass;
	
	/**
	 * Masked display boxes, one per PIN digit; they never keep focus, because PINFocusListener
	 * hands it to inputField.
	 */
	private EditText field1;
	private EditText field2;
	private EditText field3;
	private EditText field4;
	private EditText field5;
	/**
	 * Holds the real PIN text; the buttons edit only this field, and the five boxes just mirror
	 * it.
	 */
	private EditText inputField;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//fixed screen orientation if required by resources
		if (getResources().getBoolean(R.bool.pinscreen_portrait))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//secure pin screen if setting enabled
		SharedPreferences sp = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
	    // FLAG_SECURE keeps this window out of screenshots and non-secure displays; it stays off
	    // when the setting was never stored.
	    if (sp.getBoolean("secure_screen", false))
	    	getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
	    
		setContentView(R.layout.activity_pinverification);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.back_icon); 
		getTitleView().setText(R.string.verify_your_identity);
	    
	    email = getIntent().getStringExtra(EMAIL_KEY);
	    password = getIntent().getStringExtra(PASSWORD_KEY);
	    stickypass = getIntent().getStringExtra(STICKYPASS);
	    
	    field1=(EditText)findViewById(R.id.field1);
	    // The password variation masks the single digit each box shows.
	    field1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    field2=(EditText)findViewById(R.id.field2);
	    field2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    field3=(EditText)findViewById(R.id.field3);
	    field3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    field4=(EditText)findViewById(R.id.field4);
	    field4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    field5=(EditText)findViewById(R.id.field5);
	    field5.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    
	    // Every box forwards focus to inputField, so the user can never type directly into a box.
	    field1.setOnFocusChangeListener(new PINFocusListener());
	    field2.setOnFocusChangeListener(new PINFocusListener());
	    field3.setOnFocusChangeListener(new PINFocusListener());
	    field4.setOnFocusChangeListener(new PINFocusListener());
	    field5.setOnFocusChangeListener(new PINFocusListener());

		//hidden field that collects the typed PIN digits
		inputField=(EditText)findViewById(R.id.inputField);
	    // The number class brings up a numeric keyboard while the hidden field has focus.
	    inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    
	    inputField.addTextChangedListener(new TextWatcher() {
	    	
	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	    	
	    	@Override
	    	public void afterTextChanged(Editable s) {
		    	String text = s.toString();

		    	// Rebuilds all five boxes on every change: box i shows character i of s, and boxes
		    	// past the end are blanked. For example, s = "47" gives "4", "7", "", "", "".
		    	EditText[] fields = new EditText[] {field1,field2,field3,field4,field5};
		    	for (int i=0; i<fields.length;i++)
		    		if (i < s.length())
		    			fields[i].setText(""+s.charAt(i));
		    		else
		    			fields[i].setText("");
		    	
		    	// Only an exact length of 5 starts an attempt. Clearing inputField afterwards
		    	// re-enters this watcher with empty text, which blanks the boxes again and skips
		    	// this branch.
		    	if (s.length() == 5) {
		    		connectAttempt(email, password, s.toString());
		    		field1.setText("");
		    		field2.setText("");
		    		field3.setText("");
		    		field4.setText("");
		    		field5.setText("");
		    		inputField.setText("");
		    	}
	    	}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }
		});
	    
	    Button b0 = (Button)findViewById(R.id.button0);
	    Button b1 = (Button)findViewById(R.id.button1);
	    Button b2 = (Button)findViewById(R.id.button2);
	    Button b3 = (Button)findViewById(R.id.button3);
	    Button b4 = (Button)findViewById(R.id.button4);
	    Button b5 = (Button)findViewById(R.id.button5);
	    Button b6 = (Button)findViewById(R.id.button6);
	    Button b7 = (Button)findViewById(R.id.button7);
	    Button b8 = (Button)findViewById(R.id.button8);
	    Button b9 = (Button)findViewById(R.id.button9);
	    
	    // Each listener stores its digit and appends it to inputField, so the watcher runs after
	    // every press.
	    b0.setOnClickListener(new PINButtonListener("0"));
	    b1.setOnClickListener(new PINButtonListener("1"));
	    b2.setOnClickListener(new PINButtonListener("2"));
	    b3.setOnClickListener(new PINButtonListener("3"));
	    b4.setOnClickListener(new PINButtonListener("4"));
	    b5.setOnClickListener(new PINButtonListener("5"));
	    b6.setOnClickListener(new PINButtonListener("6"));
	    b7.setOnClickListener(new PINButtonListener("7"));
	    b8.setOnClickListener(new PINButtonListener("8"));
	    b9.setOnClickListener(new PINButtonListener("9"));
	    
	    // Keypad labels put the digit on the first line and the smaller, tinted letter group on
	    // the second; 1 and 0 get blank hints.
	    setButtonText(b1,"1","   ");
	    setButtonText(b2,"2","ABC");
	    setButtonText(b3,"3","DEF");
	    setButtonText(b4,"4","GHI");
	    setButtonText(b5,"5","JKL");
	    setButtonText(b6,"6","MNO");
	    setButtonText(b7,"7","PQRS");
	    setButtonText(b8,"8","TUV");
	    setButtonText(b9,"9","WXYZ");
	    setButtonText(b0,"0","   ");
	    
	    Button bC = (Button)findViewById(R.id.buttonClear);
	    bC.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing goes through inputField so the watcher blanks all five boxes.
				inputField.setText("");
			}
		});
	    
	    Button bB = (Button)findViewById(R.id.buttonBack);
	    setButtonText(bB," "," ");
	    bB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = inputField.getText().toString();
				// Removes the last digit; on empty text it does nothing, so substring is never
				// called with an end of -1.
				if (text.length()!=0)
					inputField.setText(text.substring(0, text.length()-1));
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// System back disconnects the account and leaves, the same way as home().
		home();
	}
	
	private class PINFocusListener implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Selecting the whole text means keyboard input replaces it, and that input always
			// lands in inputField.
			if (hasFocus)
			{
				inputField.requestFocus();
				inputField.setSelection(0, inputField.getText().toString().length());
			}
		}
	}
	
	private class PINButtonListener implements OnClickListener {
		
		private String x;
		
		public PINButtonListener(String x) {
			this.x=x;
		}
		
		@Override
		public void onClick(View v) {
			// Builds the full new text and sets it in one call, so the watcher fires once per
			// press.
			inputField.setText(inputField.getText()+x);
		}
	}
	
	private void setButtonText(Button b, String title, String hint) {
		// s.length() marks where the hint starts. For example, title "2" with hint "ABC" gives
		// "2\nABC": span 0..2 uses the light font, and span 2..5 is half size, medium font and the
		// fixed color.
		String s = title+"\n";
		SpannableString spannableStr = new SpannableString(s+hint);
		spannableStr.setSpan(new RelativeSizeSpan(0.5f), s.length(), spannableStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStr.setSpan(new AssetsFontSpan(this,"roboto_light.ttf"),0,s.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStr.setSpan(new AssetsFontSpan(this,"roboto_medium.ttf"),s.length(),spannableStr.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStr.setSpan(new ForegroundColorSpan(Color.parseColor("#a8dcf3")), s.length(), spannableStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		b.setText(spannableStr);
	}
	
	private void home() {
		// The disconnect return code is only logged; leaving the screen never depends on it.
		int disconnectRC = spcManager.DisconnectAccount();
		MiscMethods.log("SPC DISCONNECT RESULT = "+disconnectRC);
		
		// In the first-run flow the caller gets RESULT_FIRST_USER, while onConnected sends
		// RESULT_CANCELED, so the caller can tell backing out from connecting.
		if (getIntent().getBooleanExtra(FRW, false))
		{
			setResult(Activity.RESULT_FIRST_USER);
		}
	    finish();
	}
	
	@Override
	public void onPINVerificationRequired() {
		//already in pin activity
	}

	@Override
	public SpannableString getHelpString() {
		// Fills the help format with four branding strings, in the order the resource expects.
		return new SpannableString(getResources().getString(R.string.pin_verification_help_info, getString(R.string.brand_account),getString(R.string.brand_id),getString(R.string.master_password),getString(R.string.brand_portal)));
	}
	
	@Override
	protected void onConnected() {
		// In the first-run flow the screen returns to the caller without syncing; otherwise the
		// background check and sync runs.
		if (getIntent().getBooleanExtra(FRW, false))
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		else
		{
			startCloudDBCheckDialog();
		}

	}
	
	/**
	 * Keeps a non-cancelable progress dialog up while doInBackground checks status and syncs, then
	 * onPostExecute maps the returned response to alerts or navigation. A null result means the
	 * sync call itself failed; code -1 means the status check did not lead to a sync.
	 */
	private void startCloudDBCheckDialog()
	{
		//check the connection and synchronize the database in background
		AsyncTask<Void, Void, CallbackResponse> checkTask = new AsyncTask<Void, Void, CallbackResponse>()
		{
			// Created together with the task and dismissed in onPostExecute or onCancelled.
			SPDialog dialog = new SPDialog(PinVerificationActivity.this);

			@Override
			protected void onPreExecute() {
				dialog.setStyle(SPDialog.STYLE_INFO);
				
				// No calling activity means the screen was not started for a result; that case is
				// titled as a download, otherwise as a sync.
				if (getCallingActivity() == null)
					dialog.setTitle((getResources().getString(R.string.downloading_db_please_wait)));
				else
					dialog.setTitle(getResources().getString(R.string.db_sync));
				
				dialog.setMessage(getResources().getString(R.string.db_sync_info));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
			}
			
			@Override
			protected CallbackResponse doInBackground(Void... params) {
				CallbackResponse connObj = new CallbackResponse();
				// The status call fills connObj; only an OK return with code 2 or 4 reaches
				// synchronization, and every other path falls through to the -1 response below.
				int response = spcManager.GetConnectionStatus(connObj);
				if (response == SPC_RETVAL.SPC_RET_OK.ordinal())
				{
                    switch (connObj.getCode()) {
                        //connection states that allow synchronization
                        case 2:
                        case 4: {
                            CallbackResponse syncObj = new CallbackResponse();
                            // Without a caller the mode is always 1; with a caller the stored
                            // force_sync_mode is used, defaulting to 0, and onSyncSuccess removes
                            // that setting after success.
                            if (getCallingActivity() == null)
                                response = spcManager.Synchronize(1);
                            else {
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PinVerificationActivity.this);
                                int syncMode = sp.getInt("force_sync_mode", 0);
                                response = spcManager.Synchronize(syncMode);
                            }
                            // The outcome details returned to onPostExecute come from
                            // GetLastStatus, not from the Synchronize return value.
                            spcManager.GetLastStatus(syncObj);

                            // SPC_RET_STATUS is accepted alongside OK; any other return gives
                            // null, which onPostExecute reports as a failed download.
                            if ((response != SPC_RETVAL.SPC_RET_OK.ordinal()) && (response != SPC_RETVAL.SPC_RET_STATUS.ordinal()))
                                return null;

                            if (getCallingActivity() != null) {
                                // For result 0 with code 9202 or 9203, the local database manager
                                // is replaced and reopened. An open() result of 7 starts
                                // MasterPasswordActivity with CLEAR_TOP and SINGLE_TOP, so an
                                // existing instance is brought forward.
                                if (syncObj.getResult() == 0L && (syncObj.getCode() == 9202 || syncObj.getCode() == 9203)) {
                                    //reopen the local db and ask for the master password if it no longer opens
                                    spcManager.spdbManager.close();
                                    spcManager.spdbManager = new SPDBManager(PinVerificationActivity.this);
                                    if (spcManager.spdbManager.open() == 7) {
                                        MiscMethods.log("INCORRECT PASSWORD, ENTER MP");
                                        Intent masterIntent = new Intent(PinVerificationActivity.this, MasterPasswordActivity.class);
                                        masterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        masterIntent.putExtra("calledFromPINProtection", true);
                                        startActivity(masterIntent);
                                    }
                                }

                                // Whether or not the manager was reopened, the current one is
                                // cached on the application object.
                                CyvaTroApp spa = (CyvaTroApp) getApplicationContext();
                                spa.cache(spcManager.spdbManager);
                            }

                            return syncObj;
                        }
                    }
				}

				// Reached when the status call does not return OK or its code is neither 2 nor 4.
				connObj.setCode(-1);
				connObj.setMess("not connected to online account");
				return connObj;
			}
			
			// Clears the forced sync mode so later syncs fall back to the default, then opens the
			// completion screen or finishes back to the caller.
			private void onSyncSuccess()
			{
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PinVerificationActivity.this);
				sp.edit().remove("force_sync_mode").commit();
				if (getCallingActivity() == null)
					startCompleteActivity();
				else
					finish();
			}
			
			@Override
			protected void onPostExecute(CallbackResponse result) {
				dialog.dismiss();
	    		// Only responses with result 0 are dispatched by code; null or a nonzero result
	    		// shows the generic download-failed alert.
	    		if (( result != null ) && ( result.getResult() == 0L )) 
	    		{
					switch (result.getCode()) 
					{
					// 9107 and 9111 get special handling only when MySPCManager.validDB is false.
					// 9111 then disconnects and shows a plain alert without leaving, while 9107
					// continues once the alert is clicked. With a valid database, both show the
					// response alert and then continue.
					case 9107:
					case 9111:
			    		if (!MySPCManager.validDB) {
			    			if (result.getCode() == 9111)
			    			{
								spcManager.DisconnectAccount();
					            MiscMethods.showAlert(2, getResources().getString(R.string.incompatible_version),
					            		getResources().getString(R.string.update_your_application_please),
					            		PinVerificationActivity.this);
			    			}
			    			if (result.getCode() == 9107)
			    			{
						        MiscMethods.showAlert(2, getResources().getString(R.string.incompatible_version),
						            	getResources().getString(R.string.update_your_application_please), PinVerificationActivity.this, new OnClickListener() {
											@Override
											public void onClick(View v) {
												//after click - complete activity
												if (getCallingActivity() == null)
													startCompleteActivity();
												else
													finish();
									        }
										});
			    			}
			    		} else {
			    			MiscMethods.showAlertForResponse(
			    					result, 
			    					new OnClickListener() {
										@Override
										public void onClick(View v) {
											if (getCallingActivity() == null)
												startCompleteActivity();
											else
												finish();
										}
									}, PinVerificationActivity.this);
			    		}
					break;
					// 9113 continues immediately, with no alert.
					case 9113:
						if (getCallingActivity() == null)
							startCompleteActivity();
						else
							finish();
			    	break;
					// Codes 9200 through 9203 all take the same success path.
					case 9200:
						onSyncSuccess();
					break;
					case 9201:
						onSyncSuccess();
					break;
					case 9202:
						onSyncSuccess();
					break;
					case 9203:
						onSyncSuccess();
			    	break;
			    	// Any other code shows the response alert and continues when it is clicked.
			    	default:
			    		MiscMethods.showAlertForResponse(
								result, 
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										if (getCallingActivity() == null)
											startCompleteActivity();
										else
											finish();
									}
								}, PinVerificationActivity.this);
				    break;
					} 
	    		}
	    		else
	    			MiscMethods.showAlert(2, getResources().getString(R.string.error), getResources().getString(R.string.db_download_failed), PinVerificationActivity.this);
			}
			
			@Override 
			protected void onCancelled() { 
				dialog.dismiss(); 
				super.onCancelled(); 
			}
		};
		// params arrives as null, which doInBackground never reads.
		checkTask.execute((Void[]) null);
	}

	
	private void startCompleteActivity()
	{
    	// Finishing after the start keeps back navigation from returning to the PIN pad.
    	Intent completeIntent = new Intent(PinVerificationActivity.this,FrwActivity_4.class);
    	startActivity(completeIntent);
    	this.finish();
	}
}
