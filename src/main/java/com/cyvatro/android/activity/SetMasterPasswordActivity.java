/*
 * Collects a new master password, with four checkboxes tracking live whether it has a lowercase
 * letter, an uppercase letter, a digit and at least eight characters. Next passes the text to
 * SetMasterPasswordActivity2 under MP_INTENT_TAG. A password that fails any check needs
 * confirmation in a warning dialog, and an empty field is ignored. A value passed in under the
 * same key prefills the field, and PINProtection is told about every resume and pause.
 */
package com.cyvatro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.melritix.viprepasswordvault.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetMasterPasswordActivity extends SherlockActivity {
	
	/**
	 * Extra key used both to receive a prefilled password and to pass the chosen one on.
	 */
	public static final String MP_INTENT_TAG = "master_password";
	
	private EditText passwordField;

	/**
	 * The checkbox states are the strength result; isPasswordWeak reads them rather than the text.
	 */
	private CheckBox lowerCheckBox;
	private CheckBox upperCheckBox;
	private CheckBox numCheckBox;
	private CheckBox lengthCheckBox;
	private Button nextButton;
	private PINProtection pinProtection;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_master);
		
		ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.back_icon);
        
        String create = getResources().getString(R.string.create_master_password);
        SpannableString s = new SpannableString(create);
		s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
		
		nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setEnabled(true);
		
		passwordField = (EditText)findViewById(R.id.passwordField);
		
		ImageView showPasswordImage = (ImageView)findViewById(R.id.viewPasswordImage);
		showPasswordImage.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN toggles visibility; returning false leaves the event to other
				// handlers.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The selection is saved here and restored after setInputType, so the cursor
					// position survives the toggle.
					int start = passwordField.getSelectionStart();
					int end = passwordField.getSelectionEnd();
					// Switches between masked and visible text; any other input type is left as it
					// is.
					if (passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
						passwordField.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						
						((ImageView)v).setImageResource(R.drawable.icon_eye1_pressed);
					} else if (passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
						passwordField.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
						
						((ImageView)v).setImageResource(R.drawable.icon_eye1);
					}
					passwordField.setSelection(start, end);
				}
				return false;
			}
		});
    
		
		lowerCheckBox = (CheckBox) findViewById(R.id.lowercaseCheckBox);
        upperCheckBox = (CheckBox) findViewById(R.id.uppercaseCheckBox);
        numCheckBox = (CheckBox) findViewById(R.id.numericalCheckBox);
        lengthCheckBox = (CheckBox) findViewById(R.id.lengthCheckBox);
        
        
        passwordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				
				// Each pattern matches when at least one character of its class appears anywhere.
				// For example, "abc12345" checks lowercase, digit and length but not uppercase;
				// only ASCII letters count.
				Pattern pat = Pattern.compile(".*[a-z].*");
				Matcher mat = pat.matcher(text);
				lowerCheckBox.setChecked(mat.matches());
		
				pat = Pattern.compile(".*[A-Z].*");
				mat = pat.matcher(text);
				upperCheckBox.setChecked(mat.matches());
				
				pat = Pattern.compile(".*[0-9].*");
				mat = pat.matcher(text);
				numCheckBox.setChecked(mat.matches());
				// Length counts characters of any kind, so any eight of them pass.
				lengthCheckBox.setChecked(text.length()>=8);
			}
		});
		
		nextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty input does nothing and shows no dialog.
				if (passwordField.getText().toString().length() == 0) return;
				if (isPasswordWeak()) {
					SPDialog dialog = new SPDialog(SetMasterPasswordActivity.this);
					dialog.setStyle(SPDialog.STYLE_WARNING);
					dialog.setTitle(R.string.warning);
					dialog.setMessage(getString(R.string.weak_password_msg));
					// Yes continues with the weak password; No has no listener and just closes the
					// dialog.
					dialog.setPositiveButton(getString(R.string.yes), new OnClickListener() {
						@Override
						public void onClick(View v) {
							startMPConfirmActivity(passwordField.getText().toString());
						}
					});
					dialog.setNegativeButton(getString(R.string.no), null);
					dialog.show();
				} else {
					startMPConfirmActivity(passwordField.getText().toString());
				}
			}
		});

		String mp = getIntent().getStringExtra(MP_INTENT_TAG);
		
		// The watcher is already attached, so setting the text here updates the checkboxes for the
		// prefilled password.
		if (mp != null)
			passwordField.setText(mp);
		
		pinProtection = new PINProtection(this);
	}
	
	private boolean isPasswordWeak() {
		// Weak means at least one of the four checks is unchecked.
		return !(lowerCheckBox.isChecked() && upperCheckBox.isChecked() && numCheckBox.isChecked() && lengthCheckBox.isChecked());
	}

	@Override
	protected void onResume() {
		// PINProtection is notified before the superclass resume, and in onPause after it,
		// together with whether the activity is finishing.
		pinProtection.activityOnResume();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		pinProtection.activityOnPause(isFinishing());
	}
	
	private void startMPConfirmActivity(String mp) {
		// This screen finishes after handing off, so backing out of the next step does not land
		// here.
		Intent confirmMPIntent = new Intent(this, SetMasterPasswordActivity2.class);
		confirmMPIntent.putExtra(MP_INTENT_TAG, mp);
		startActivity(confirmMPIntent);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_frw, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        home();
	        break;
	    case R.id.menu_help:
	    	// The help text joins two formatted strings with a single space.
	    	MiscMethods.showAlert(
	    			1,
	    			getResources().getString(R.string.help),
					    getResources().getString(R.string.master_password_info, getString(R.string.app_name))+" "/*SPACE*/+
					     getResources().getString(R.string.master_password_confirm_info, getString(R.string.app_name)),
	    			this
	    	);
	    	break;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
	@Override
	public void onBackPressed() {
		// Both system back and the action-bar home just finish the activity.
		home();
	}
	
	private void home() {
    	finish();
    }
}
