/*
 * Runs the sign-in step of a first-run flow, where the user enters an account email and password
 * and connects. The email field autocompletes from the device's registered accounts, showing each
 * with its authenticator icon. The keyboard's Done action and the connect button check the same
 * rules before calling connectAttempt. On success, onConnected moves on to FrwActivity_4. If a PIN
 * is required, the typed credentials go to PinVerificationActivity, and a canceled result from it
 * is treated as connected.
 */
package com.cyvatro.android.activity.frw;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvatro.android.PINProtection;
import com.cyvatro.android.activity.PinVerificationActivity;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.MiscMethods;
import com.melritix.viprepasswordvault.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;

import net.ontopia.utils.spfork.HashMap;

@SuppressLint("NewApi")
public class FrwActivity_3_1 extends FrwAbstractConnectActivity {
	
	private AutoCompleteTextView emailField;

	private EditText passwordField;
	
	private Button connectButton;
	private Button createButton;
	
	/**
	 * Request code for the PIN screen launched in onPINVerificationRequired, and matched in
	 * onActivityResult.
	 */
	private final int PIN_REQUEST_CODE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getTitleView().setText(getString(R.string.frw_3_1_title, getString(R.string.brand_account)));

		setContentView(R.layout.activity_frw_3_1);

		((TextView)findViewById(R.id.frw_3_1_subtitleView)).setText(getString(R.string.frw_3_1_subtitle,
				getString(R.string.brand_id),
				getString(R.string.brand_pass),
				getString(R.string.brand_account)));

		((CheckBox)findViewById(R.id.check3)).setChecked(true);
		
		emailField = (AutoCompleteTextView)findViewById(R.id.emailField);
		// Typing does not open the list for an empty field; publishResults opens the drop-down
		// itself when the field is empty.
		emailField.setThreshold(0);
		emailField.setSelectAllOnFocus(true);
		// The adapter starts with no items; its contents come only from the filter's
		// publishResults.
		ArrayAdapter<String> urlsAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item, android.R.id.text1, new ArrayList<String>()) {
			// Maps an account name to its authenticator icon; it is filled by the filter
			// constructor and read by getView. A name with no matching authenticator maps to null,
			// so its row shows no icon.
			HashMap<String,Drawable> accIcons = new HashMap<String,Drawable>();

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Builds normal rows through getDropDownView, so the list always uses the
				// drop-down layout set below.
				View v = super.getDropDownView(position, convertView, parent);
				TextView textView = (TextView) v.findViewById(android.R.id.text1);
				textView.setCompoundDrawablesWithIntrinsicBounds(accIcons.get(getItem(position)), null, null, null);
				textView.setText(getItem(position));
				return v;
			}

			@Override
			public Filter getFilter() {
				// A new filter is built on every call, so the account list and icons are read
				// again each time.
				return new AutocompliteFilter();
			}
			
			class AutocompliteFilter extends Filter{

				String[] accountsList=null;
				Locale l= Locale.getDefault();

				/**
				 * Keeps account names that pass the email validator, once each, in the order the
				 * account manager returns them. If any step throws, accountsList stays null and
				 * filtering finds nothing. Icons already stored before the failure are kept.
				 */
				public AutocompliteFilter(){
					try {
						accIcons.clear();
						AccountManager accountManager = AccountManager.get(FrwActivity_3_1.this);
						AuthenticatorDescription[] authenticatorTypes = accountManager.getAuthenticatorTypes();
						Account[] accounts =  accountManager.getAccounts();
						PackageManager pm = getPackageManager();
						MiscMethods.EmailValidator validator = MiscMethods.EmailValidator.getInstance();

						ArrayList<String> accList = new ArrayList<String>();
						for (Account account : accounts) {
							String name = account.name;
							if(validator.isValid(name) && !accList.contains(name)) {
								accList.add(name);
								for (AuthenticatorDescription authenticator : authenticatorTypes) {
									if (authenticator.type.equals(account.type)) {
										// When several authenticators share the account type, the
										// last match's icon overwrites earlier ones.
										accIcons.put(name, pm.getDrawable(authenticator.packageName, authenticator.iconId , null));
									}
								}
							}
						}
						accountsList = accList.toArray(new String[accList.size()]);
					}	catch (Exception e) {}
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// A null constraint counts as empty, and an empty query matches every stored
					// name, because contains("") is true.
					CharSequence query = constraint == null ? "" : constraint;
					FilterResults filterResults = new FilterResults();
					ArrayList<String> foundedItems = new ArrayList<String>();
					// Both the query and each name are lowercased with the same default locale, so
					// matching ignores case. For example, "AB" becomes "ab" and matches a name
					// containing "aB".
					String qString = query.toString().toLowerCase(l);

					if (accountsList!=null){
						for (int i = 0; i < accountsList.length; i++) {	
							if(accountsList[i].toLowerCase(l).contains(qString)){
								foundedItems.add(accountsList[i]);
							}
						}
					}

					filterResults.values = foundedItems;
					filterResults.count = foundedItems.size();
					return filterResults;
				}

				@TargetApi(11)
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Clears the old items first, so the list shows only the latest results.
					clear();
					// Sorts with the US collator. Names that the collator ranks equal are kept
					// only once, because the TreeSet treats a zero comparison as a duplicate.
					TreeSet<String> set = new TreeSet<String>(new Comparator<String>() {
						Collator c = Collator.getInstance(Locale.US);
						@Override
						public int compare(String v1, String v2) {
							int s = c.compare(v1, v2);
							return s;
						}
					});
					if(results.count > 0) {
						if (Build.VERSION.SDK_INT >= 11) {
							set.addAll((ArrayList<String>)results.values);
						} else {
							for (String string : (ArrayList<String>)results.values) {
								set.add(string);
							}
						}
					}
					// ArrayAdapter.addAll exists only from API 11. Older levels add items one by
					// one in the same sorted order.
					if (Build.VERSION.SDK_INT >= 11) {
						addAll(set);
					} else {
						for (String string : set) {
							add(string);
						}
					}
					notifyDataSetChanged();
					// Posted to the view's queue so the drop-down opens after the adapter change
					// is handled. It is opened only while the field is empty.
					if (TextUtils.isEmpty(emailField.getText().toString())) {
						emailField.post(new Runnable() {
							public void run() {
								emailField.showDropDown();
							}
						});
					}
				}							
			}
		};
		urlsAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		emailField.setAdapter(urlsAdapter);
		passwordField = (EditText)findViewById(R.id.passwordField);
		// Prefills from the "email" and "password" extras, the same keys that
		// onPINVerificationRequired sends to the PIN screen.
		String email = getIntent().getStringExtra("email");
		String password = getIntent().getStringExtra("password");
		if(email!=null) emailField.setText(email);
		if(password!=null) passwordField.setText(password);
		emailField.setHint(getString(R.string.frw_3_emailfieldtext, getString(R.string.brand_id)));
		passwordField.setHint(getString(R.string.frw_3_passfieldtext, getString(R.string.brand_pass)));
		ImageView viewPassword = (ImageView)findViewById(R.id.viewPasswordImage);
		viewPassword.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only on ACTION_DOWN, and returns false so the event is not consumed. The
				// selection is saved before the input type changes and restored after it. Only the
				// two listed input types toggle; any other type is left unchanged.
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					int selStart = passwordField.getSelectionStart();
					int selEnd = passwordField.getSelectionEnd();
					if (passwordField.getInputType() == 129){
				        passwordField.setInputType(145);
				        ((ImageView)v).setImageResource(R.drawable.icon_eye1_pressed);
				        }
				    
				    else if (passwordField.getInputType() == 145){
				        passwordField.setInputType(129);
				        ((ImageView)v).setImageResource(R.drawable.icon_eye1);
				        }
				    passwordField.setSelection(selStart, selEnd);
				}
				return false;
			}
		});
		emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				// Next moves focus to the password field; other actions fall through unhandled.
				case EditorInfo.IME_ACTION_NEXT:
					passwordField.requestFocus();
					return true;
				}
				return false;
			}
		});
		passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					// Uses the same check as the connect button. An invalid or empty email shows
					// an alert, and an empty password silently does nothing. Done is reported as
					// handled in every case.
					if(!TextUtils.isEmpty(emailField.getText().toString()) && (MiscMethods.EmailValidator.getInstance().isValid(emailField.getText().toString()))) {
						if (!TextUtils.isEmpty(passwordField.getText().toString())){
							connectAttempt(emailField.getText().toString(), passwordField.getText().toString(), "");
						}
					} else {
						MiscMethods.showAlert(2, getResources().getString(R.string.error), getResources().getString(R.string.provide_valid_email_address), FrwActivity_3_1.this);
					}
					return true;
				}
				return false;
			}
		});
		connectButton = (Button)findViewById(R.id.connectButton);
		connectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!TextUtils.isEmpty(emailField.getText().toString()) && (MiscMethods.EmailValidator.getInstance().isValid(emailField.getText().toString()))) {
					if (!TextUtils.isEmpty(passwordField.getText().toString())){
						connectAttempt(emailField.getText().toString(), passwordField.getText().toString(),"");
					}
				} else {
					MiscMethods.showAlert(2, getResources().getString(R.string.error), getResources().getString(R.string.provide_valid_email_address), FrwActivity_3_1.this);
				}
			}
		});
		createButton = (Button)findViewById(R.id.createButton);
		// Adds the underline flag while keeping the button's existing paint flags.
		createButton.setPaintFlags(createButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When started for a result, it returns result code 2 and calls
				// PINProtection.activityOnPause(true) before finishing. Otherwise it opens
				// FrwActivity_3_2 and closes this screen.
				if(getCallingActivity() != null) {
					setResult(2);
					new PINProtection(FrwActivity_3_1.this).activityOnPause(true);
					finish();
				} else {
					Intent intent = new Intent(FrwActivity_3_1.this, FrwActivity_3_2.class);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		// preventPINLogOff is called before the superclass resume logic runs.
		PINProtection.preventPINLogOff(this);
		super.onResume();
	}

	@Override
	public void onPINVerificationRequired() {
		// The typed email and password are sent along with the "frw" flag; the reply comes back to
		// onActivityResult under PIN_REQUEST_CODE.
		Intent intent = new Intent(this, PinVerificationActivity.class);
		intent.putExtra("email", emailField.getText().toString());
		intent.putExtra("password", passwordField.getText().toString());
		intent.putExtra("frw", true);
		startActivityForResult(intent, PIN_REQUEST_CODE);
	}

	@Override
	public SpannableString getHelpString() {
		String stickyID = getResources().getString(R.string.brand_id);
		// LIGHT
		String stickyIDInfo = getResources().getString(R.string.stickyid_help_info, getString(R.string.app_name), getString(R.string.brand_account));

		// BOLD
		String stickyPass = getResources().getString(R.string.brand_pass);
		// LIGHT
		String stickyPassInfo = getResources().getString(R.string.stickypass_help_info,
				getString(R.string.brand_id),
				getString(R.string.app_name),
				getString(R.string.brand_account));
		// The text is two parts, each a title, " - " and its info; a blank line follows the first
		// part.
		String msg0 = stickyID + " - " + stickyIDInfo + "\n\n";
		final String msg1 = stickyPass + " - " + stickyPassInfo;
		final SpannableString spannable = new SpannableString(msg0+msg1);
		// The span offsets come from the part lengths. For example, with a 4-character first title
		// and a 30-character msg0, medium covers 0–4 and light covers 4–30. The second title is
		// then medium from 30, and the rest of the text is light up to spannable.length().
		spannable.setSpan(new AssetsFontSpan(this,"roboto_medium.ttf"), 0, stickyID.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new AssetsFontSpan(this,"roboto_light.ttf"), stickyID.length(), msg0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
		spannable.setSpan(new AssetsFontSpan(this,"roboto_medium.ttf"), msg0.length(), msg0.length()+stickyPass.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new AssetsFontSpan(this,"roboto_light.ttf"), msg0.length()+stickyPass.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	@Override
	protected void onConnected() {
		Intent intent = new Intent(this, FrwActivity_4.class);
		// Mirrors how this screen was started: it forwards a result request when it has a caller,
		// and in both cases it finishes.
		if(getCallingActivity() != null) {
			startActivityForResult(intent, 123);
		} else {
			startActivity(intent);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PIN_REQUEST_CODE:
			// Only RESULT_CANCELED leads to onConnected. Other result codes, and any other request
			// code, do nothing here.
			boolean isCobrand = resultCode == RESULT_CANCELED;
			if (isCobrand) {
				setResult(RESULT_CONNECTED);
				onConnected();
			}
		}
	}
}
