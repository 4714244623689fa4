/*
 * Collects a license key, formats it as the user types and submits it for activation. A
 * TextWatcher on the key field appends a dash after each six-character group. It cuts the text at
 * 27 characters, or at 20 when shouldBeShort accepts the first three groups. The Done key and the
 * activate button both pass the field text to startActivateDialog. That method runs activation on
 * a background thread behind a wait dialog. It then shows either a success dialog that closes the
 * screen or an error alert.
 */
package com.cyvatro.android.activity.frw;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.mivivio.CallbackResponse;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import java.util.Locale;

public class FrwActivity_6_lic extends FrwAbstractActivity {
	
	/**
	 * XOR_KEY and the two offer thresholds are used only by shouldBeShort, which XORs eight
	 * extracted hex digits with XOR_KEY and compares the result against the thresholds.
	 */
	private static final long XOR_KEY = 0x54f2e35fL;
	/**
	 * 20 is the length of three dashed six-character groups (6+1+6+1+6); adding 7 gives 27, the
	 * length with the optional fourth "-XXXXXX" group.
	 */
	private final static int LENGTH_WITHOUT_DASH = 20;
	private static final int MONTHS_8_OFFER = 34449;
	private static final int MONTHS_12_OFFER = 34740;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // Any start from saved state closes the screen instead of rebuilding it, so neither the
        // typed key nor a running activation is restored.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.back_icon);

        getTitleView().setText(R.string.frw_6_title);

        // set content view
		setContentView(R.layout.activity_frw_6_lic);
		
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        final EditText passwordField = (EditText) findViewById(R.id.passwordField);

        passwordField.addTextChangedListener(new TextWatcher() {
        	
        	// Length of the field after the previous edit. Comparing against it lets a dash be
        	// appended only when the text grew, so backspacing "ABCDEF-" to "ABCDEF" does not put
        	// the dash straight back.
        	private int lastLength = 0;
        	
        	// Returns true when the upper-cased text is a dashed key whose decoded value is at or
        	// above MONTHS_12_OFFER, or from MONTHS_8_OFFER to MONTHS_8_OFFER + 102 inclusive;
        	// text failing the pattern gives false.
        	private boolean shouldBeShort(String text) {
        		String str = text.toUpperCase(Locale.getDefault());

        		if (str.matches("^[0-9A-Z]{6}\\-[0-9A-F]{6}\\-[0-9A-F]{6}(\\-[0-9A-F]{6}){0,1}$")) {

        			// parse value
        			Long value = Long.parseLong(str.substring(8, 12) + str.substring(15, 19), 16);

        			// The value is built from indices 8-11 and 15-18, the inner four digits of the
        			// second and third groups. Those eight hex digits fit in 32 bits, so the long
        			// parse cannot overflow before this XOR.
        			long result = value ^ XOR_KEY;
        			if (result >= MONTHS_12_OFFER) {
        				return true;
        			} else if ((result >= MONTHS_8_OFFER) && (result <= (MONTHS_8_OFFER + 102))) {
        				return true;
        			}
        		}
        		return false;
        	}

			@Override
			public void afterTextChanged(Editable s) {
				// Exactly 27 characters is a complete four-group key and is left alone. Longer
				// text is cut to 27; that setText fires this watcher again on the shorter text,
				// which lands in the accepted case.
				if (s.length() != 7 + LENGTH_WITHOUT_DASH) {
					if (s.length() > 7 + LENGTH_WITHOUT_DASH) {
						passwordField.setText(s.toString().substring(0, 7 + LENGTH_WITHOUT_DASH));
						passwordField.setSelection(passwordField.getText().toString().length());
					} else {
						// From 21 to 26 characters a fourth group has been started. If the first
						// three groups already pass shouldBeShort, the extra characters are
						// dropped and the text is cut back to 20.
						if (s.length() > LENGTH_WITHOUT_DASH) {
							// check substr
							if (shouldBeShort(s.toString().substring(0, LENGTH_WITHOUT_DASH))) {
								// ret substr
								passwordField.setText(s.toString().substring(0, LENGTH_WITHOUT_DASH));
								passwordField.setSelection(passwordField.getText().toString().length());
							}
						}
						else {					
							// A dash is due when length/6 minus length%6 equals 1. That holds at
							// 6, 13 and 20 (e.g. 13: 2 - 1 = 1) but not at 7 or 14, so a dash
							// follows each completed group.
							int real = s.length() / 6;
							int theory = s.length() % 6;
							boolean addDash = ((real - theory) == 1);
							if (addDash) {
								if (lastLength < s.length()) {
										
									// At 20 characters the third group is complete; a key passing
									// shouldBeShort gets no trailing dash, while any other gets
									// one to start the fourth group.
									if (s.length() == LENGTH_WITHOUT_DASH) {
										if (shouldBeShort(s.toString())) {
											addDash = false;
										} else {
											addDash = true;
										}
									}
									else {
										addDash = true;
									}
									
									if (addDash) {
										// setText re-enters afterTextChanged with one more
										// character; that length (7, 14 or 21) never triggers
										// another dash, so the recursion stops there.
										passwordField.setText(s.toString() + "-");
										passwordField.setSelection(passwordField.getText().toString().length());
									}
								}
							}
						}
					}	
				}
				// Read from the field rather than s, so after a nested setText this records the
				// final text length.
				lastLength = passwordField.getText().toString().length();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
        
        // keyboard Done
        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	 @Override
             public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		 // Returning true for Done consumes the action, so the keyboard's default handling
        		 // is skipped.
        		 boolean handled = false;
        		 if(actionId == EditorInfo.IME_ACTION_DONE){
        			 startActivateDialog(passwordField.getText().toString());
        			 handled = true;
        	    }
        	 return handled;
           }
        });        

        // activate buttonclick
        Button actButton = (Button) findViewById(R.id.activateButton);        
        actButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivateDialog(passwordField.getText().toString());
			}
		});
        
    }
    
    /**
     * Runs activation for the key exactly as typed, dashes included, with no further validation.
     */
    private void startActivateDialog(final String pass) {
        AsyncTask<Void, Void, CallbackResponse> syncTask = new AsyncTask<Void, Void, CallbackResponse>() {
        	
        	// Built when the task object is created on the calling thread, before onPreExecute
        	// shows it.
        	SPDialog dialog = new SPDialog(FrwActivity_6_lic.this);


			@Override
			protected void onPreExecute() {
        		dialog.setStyle(3);
	        	dialog.setTitle(getResources().getString(R.string.license_key));
	        	dialog.setMessage(getResources().getString(R.string.wait_please));
	        	dialog.setIndeterminate(true);
	        	// Non-cancelable, so the wait dialog stays up until onPostExecute or onCancelled
	        	// dismisses it.
	        	dialog.setCancelable(false);
	        	dialog.show();
			}

			@Override
			protected CallbackResponse doInBackground(Void... arg0) {
	    		// Runs off the UI thread; GetLastStatus fills a fresh CallbackResponse that
	    		// onPostExecute then inspects.
	    		MySPCManager myspcManager = new MySPCManager(FrwActivity_6_lic.this);
	    		myspcManager.ActivateSubscription(pass);
	    		
	    		CallbackResponse subscrObj = new CallbackResponse();
	    		myspcManager.GetLastStatus(subscrObj);
	            
		        return subscrObj;
			}
			

			@Override
            protected void onPostExecute(CallbackResponse result) {
        		dialog.dismiss();

        		// A missing response or a nonzero result is a failure; only result 0 goes on to
        		// the getCode switch, where 0 means activated and 2024 gets its own alert.
        		if ((result == null) || (result.getResult() != 0)) {

                    if(result == null) {
                    	// show alert
                    	MiscMethods.showAlert(
                    			2,
                    			getResources().getString(R.string.license_activation_failed),
                        		getResources().getString(R.string.try_again),
                        		FrwActivity_6_lic.this);
        	        } else {
        	        	MiscMethods.showAlertForResponse(result, FrwActivity_6_lic.this);
        	        }
        		} else {
    	            switch (result.getCode()) {
    	        	case 0:
    	        		// activation succeeded
    	        		final SPDialog licenseDialog = new SPDialog(FrwActivity_6_lic.this);
    	        		licenseDialog.setStyle(0);
    	        		licenseDialog.setTitle(getResources().getString(R.string.congratulations));
    	        		licenseDialog.setMessage(getResources().getString(R.string.license_key_activated));
    	        		// The screen closes only when the user confirms this dialog, which cannot
    	        		// be dismissed any other way.
    	        		licenseDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								// close activity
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
    	                    		FrwActivity_6_lic.this);
    	        		
    	        		break;  		

    	        	default: 
    	        		// unknown error
    	                MiscMethods.showAlertForResponse(result, FrwActivity_6_lic.this);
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
		
		syncTask.execute((Void[]) null);
	}

	@Override
	public SpannableString getHelpString() {
		// The help text takes the app name as its format argument.
		String tmp = getResources().getString(R.string.license_help_info, getString(R.string.app_name));

		return new SpannableString(tmp);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        	case android.R.id.home:
    			// Home behaves the same as Back.
    			onBackPressed();
    			return true;
        	default:
        		return super.onOptionsItemSelected(item);
    	}
	}
}
