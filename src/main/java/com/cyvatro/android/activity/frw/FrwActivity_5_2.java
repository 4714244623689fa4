/*
 * Runs the master-password step of setup in two phases on one screen. The user types a password,
 * and four checkboxes show its strength live as they type. The user then re-enters it in a second
 * form. Going forward from the first phase, by the Next button or the keyboard's next action,
 * shows a warning dialog if any checkbox is unchecked. switchConfirm flips between the create and
 * confirm layouts, and back or home returns from confirm to create. When both entries match,
 * CreateDBTask stores the password through SPDBManager and calls create() off the UI thread. A
 * result of 0 moves on to FrwActivity_6; any other result clears the stored credentials and shows
 * an alert.
 */
package com.cyvatro.android.activity.frw;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.activity.SplashActivity;
import com.cyvatro.android.misc.KeyboardDetectingLinearLayout;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.melritix.viprepasswordvault.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FrwActivity_5_2 extends FrwAbstractActivity {
	/**
	 * Starts as true and is kept current by the keyboard-detecting layout's listener.
	 * switchConfirm reads it to decide whether to toggle the soft keyboard.
	 */
	private boolean isKeyBoardShowing = true;
	/**
	 * False while the create form is shown and true in the confirm phase. switchConfirm flips it,
	 * and onBackPressed reads it to choose between switching back and leaving.
	 */
	private boolean confirming = false;
	private EditText passwordField;
	private EditText confirmPasswordField;
	private Button nextButton;
	private Button createButton;
	private View infoCreateLayout;
	private View formCreateLayout;
	private View infoConfirmLayout;
	private View formConfirmLayout;	
	private CheckBox lowerCheckBox;
	private CheckBox upperCheckBox;
	private CheckBox numCheckBox;
	private CheckBox lengthCheckBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null saved state restarts the flow from SplashActivity instead of rebuilding this
		// step. None of the view fields are set in that branch.
		if(savedInstanceState != null){
			startActivity(new Intent(this,SplashActivity.class));
			finish();
		}else{
			getTitleView().setText(R.string.frw_5_2_title);
			setContentView(R.layout.activity_frw_5_2);
			KeyboardDetectingLinearLayout keyboardLayout = (KeyboardDetectingLinearLayout) findViewById(R.id.keyboardLayout);
			keyboardLayout.setListener(new KeyboardDetectingLinearLayout.Listener() {
				public void onSoftKeyboardChange(boolean isShowing) {
					isKeyBoardShowing = isShowing;
				}
			});
			
			CheckBox prof5 = (CheckBox) findViewById(R.id.check5);
			prof5.setChecked(true);
			
			infoCreateLayout = findViewById(R.id.infoCreateLayout);
			formCreateLayout = findViewById(R.id.formCreateLayout);
			infoConfirmLayout = findViewById(R.id.infoConfirmLayout);
			formConfirmLayout = findViewById(R.id.formConfirmLayout);
			
			passwordField = (EditText) findViewById(R.id.passwordField);
			confirmPasswordField = (EditText) findViewById(R.id.confirmPasswordField);
			
			nextButton = (Button) findViewById(R.id.nextButton);
			createButton = (Button) findViewById(R.id.createButton);
			
			lowerCheckBox = (CheckBox) findViewById(R.id.lowercaseCheckBox);
			upperCheckBox = (CheckBox) findViewById(R.id.uppercaseCheckBox);
			numCheckBox = (CheckBox) findViewById(R.id.numericalCheckBox);
			lengthCheckBox = (CheckBox) findViewById(R.id.lengthCheckBox);
			
			passwordField.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
				
					// Recomputes all four criteria from the whole text on every edit, so the boxes
					// always match the current text and isPasswordWeak can just read them.
					// Example: "abc12345" gives lower true, upper false, digit true and length 8
					// >= 8 true, so one box stays unchecked and the password counts as weak.
					public void afterTextChanged(Editable s) {
						String text = s.toString();
						Pattern p;
						Matcher m;
	
						// matches() must cover the whole input, so the surrounding .* lets a
						// single qualifying character anywhere in the text satisfy the pattern.
						p = Pattern.compile(".*[a-z].*");
						m = p.matcher(text);
						lowerCheckBox.setChecked(m.matches());
	
						p = Pattern.compile(".*[A-Z].*");
						m = p.matcher(text);
						upperCheckBox.setChecked(m.matches());
	
						p = Pattern.compile(".*[0-9].*");
						m = p.matcher(text);
						numCheckBox.setChecked(m.matches());
	
						lengthCheckBox.setChecked(text.length() >= 8);
					}
			});
			passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
					// Only IME_ACTION_NEXT is consumed by returning true, so other actions keep
					// their default handling. With an empty field, the action is still consumed
					// but does nothing.
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						if (passwordField.getText().toString().length() != 0) {
							// A weak password is allowed only after the user agrees. Yes calls
							// switchConfirm, while the No button gets no listener, so the user
							// stays in the create phase.
							if (isPasswordWeak()) {
								
								final SPDialog dialog = new SPDialog(FrwActivity_5_2.this);
								dialog.setStyle(SPDialog.STYLE_WARNING);
								dialog.setTitle(R.string.warning);
								dialog.setMessage(getString(R.string.weak_password_msg));
								dialog.setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
									public void onClick(View v) {
										switchConfirm();
										
									}
								});
								dialog.setNegativeButton(getString(R.string.no), null);
								dialog.show();
							} else {
								switchConfirm();
							}
						}
						return true;
					}
					return false;
				}
			});
			// Applies the same empty check and weak-password warning as the keyboard's next
			// action.
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (passwordField.getText().toString().length() != 0) {
						if (isPasswordWeak()) {
							final SPDialog dialog = new SPDialog(FrwActivity_5_2.this);
							dialog.setStyle(SPDialog.STYLE_WARNING);
							dialog.setTitle(R.string.warning);
							dialog.setMessage(getString(R.string.weak_password_msg));
							dialog.setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
								public void onClick(View v) {
									switchConfirm();
									
								}
							});
							dialog.setNegativeButton(getString(R.string.no), null);
							dialog.show();
						} else {
							switchConfirm();
						}
					}
				}
			});
			ImageView showPasswordImage = (ImageView) findViewById(R.id.viewPasswordImage);
			showPasswordImage.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// The selection is saved before setInputType and restored afterwards, so
						// the cursor stays where the user left it when visibility is toggled.
						int st = passwordField.getSelectionStart();
						int end = passwordField.getSelectionEnd();
						// Only these two exact class-and-variation combinations are switched. Any
						// other input type leaves both the field and the icon unchanged.
						if (passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
							passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
							((ImageView) v).setImageResource(R.drawable.icon_eye1_pressed);
						} else if (passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
							passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
							((ImageView) v).setImageResource(R.drawable.icon_eye1);
						}
						passwordField.setSelection(st, end);
					}
					// Returning false leaves the touch unconsumed, so other touch handling still
					// runs.
					return false;
				}
			});
			
			confirmPasswordField = (EditText) findViewById(R.id.confirmPasswordField);
			ImageView showConfirmPasswordImage = (ImageView) findViewById(R.id.viewConfirmPasswordImage);
			showConfirmPasswordImage.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						int st = confirmPasswordField.getSelectionStart();
						int end = confirmPasswordField.getSelectionEnd();
						if (confirmPasswordField.getInputType() == (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
							confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
							((ImageView) v).setImageResource(R.drawable.icon_eye1_pressed);
						} else if (confirmPasswordField.getInputType() == (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
							confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
							((ImageView) v).setImageResource(R.drawable.icon_eye1);
						}
						confirmPasswordField.setSelection(st, end);
					}
					return false;
				}
			});
			
			confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						// Uses plain string equality. On a mismatch, the alert appears and the
						// user stays in the confirm phase; on a match, database creation starts.
						if (!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
							MiscMethods.showAlert(2, getResources().getString(R.string.error), getResources().getString(R.string.passwords_not_matching), FrwActivity_5_2.this);
						}else{
							new CreateDBTask().execute();
						}
						return true;
					}
					return false;
				}
			});
			
			createButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
						MiscMethods.showAlert(2, getResources().getString(R.string.error), getResources().getString(R.string.passwords_not_matching), FrwActivity_5_2.this);
					}else{
						new CreateDBTask().execute();
					}
				}
			});
		}
	}

	/**
	 * The password is weak if any of the four boxes is unchecked. The result depends on the text
	 * watcher having already run for the current text.
	 */
	private boolean isPasswordWeak() {
		return !lowerCheckBox.isChecked() || !upperCheckBox.isChecked() || !numCheckBox.isChecked() || !lengthCheckBox.isChecked();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		// The home/up button is enabled only in the confirm phase. It goes through onBackPressed,
		// which switches back to the create phase.
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

	@Override
	public void onBackPressed() {
		if (confirming) {
			switchConfirm();
		}else{
			// In the create phase, back moves the whole task to the background instead of
			// finishing this activity.
			moveTaskToBack(true);
		}
	}
	
	private void switchConfirm(){
		// Toggles rather than sets the phase, so each call flips it. Every caller makes exactly
		// one call per transition.
		confirming = !confirming;
		ActionBar actionBar = getSupportActionBar();
		// If the keyboard was detected as hidden, toggling it makes it appear for the field that
		// receives focus below.
		if (!isKeyBoardShowing) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		if (confirming){
			// INVISIBLE keeps the hidden forms' layout space, whereas GONE would let the visible
			// views shift position.
			infoCreateLayout.setVisibility(View.INVISIBLE);
			formCreateLayout.setVisibility(View.INVISIBLE);
			infoConfirmLayout.setVisibility(View.VISIBLE);
			formConfirmLayout.setVisibility(View.VISIBLE);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(R.drawable.back_icon);
			confirmPasswordField.requestFocus();
		}else{
			infoCreateLayout.setVisibility(View.VISIBLE);
			formCreateLayout.setVisibility(View.VISIBLE);
			infoConfirmLayout.setVisibility(View.INVISIBLE);
			formConfirmLayout.setVisibility(View.INVISIBLE);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			// A fully transparent drawable hides the action bar icon while the back icon is not
			// needed.
			actionBar.setIcon(new ColorDrawable(0x00000000));
			passwordField.requestFocus();
		}		
	}
	  
	@Override
	public SpannableString getHelpString(){
		// Joins two formatted string resources, each filled with the app name, separated by a
		// blank line.
		return new SpannableString(getResources().getString(R.string.master_password_info,getString(R.string.app_name))+"\n\n"+
		getResources().getString(R.string.master_password_confirm_info,getString(R.string.app_name)));
	}
	
	/**
	 * Both the dialog and the manager are built in the constructor, which runs on the UI thread
	 * when the task is created in a click or editor handler.
	 */
	private class CreateDBTask extends AsyncTask<Void, Void, Integer> {

		SPDialog dialog;
		SPDBManager spdbManager;
		
		public CreateDBTask() {
			super();
			dialog = new SPDialog(FrwActivity_5_2.this);
			spdbManager = new SPDBManager(FrwActivity_5_2.this);
		}

		@Override
		protected void onPreExecute() {
			//create dialog
			dialog.setStyle(SPDialog.STYLE_INFO);
			dialog.setTitle(getResources().getString(R.string.create_database));
			dialog.setMessage(getResources().getString(R.string.wait_please));
			dialog.setIndeterminate(true);
			// The wait dialog cannot be cancelled, so it stays up until onPostExecute handles the
			// result.
			dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			//get masterPassword, save it and create DB
			String masterPassword = passwordField.getText().toString();
			// The password is read from passwordField and set as the DEFAULT_USERNAME credentials
			// through a static setter before create() is called.
			SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, masterPassword);
			int res = spdbManager.create();
			return res;
		}

		@Override
		protected void onPostExecute(Integer result) {
			//close dialog
			try {
				// Any exception thrown while dismissing is printed and ignored, so the result
				// handling below still runs.
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// 0 means success and moves on to the next step. Any other code clears the credentials
			// set in doInBackground and shows an alert, leaving the user on the confirm form to
			// try again.
			switch (result) {
			case 0: {
					// start new activity
					Intent completeIntent = new Intent(FrwActivity_5_2.this, FrwActivity_6.class);
					startActivity(completeIntent);
					finish();
				}
				break;

			default:
				// remove password
				SPDBManager.setUsernamePassword(null, null);
				// alert message
				MiscMethods.showAlert(2,getResources().getString(R.string.authentication_failed), getResources().getString(R.string.try_again), FrwActivity_5_2.this);
				break;
			}
		}
	}	
}
