/*
 * Unlocks the password vault with the master password and then hands off to the data screen.
 * LoginTask checks the typed password, opens the database or creates it if it is missing,
 * reconciles the stored secure values and reads the license type. onSuccessfulLogin then either
 * caches data directly through cacheTask or first runs startSync. startSync can branch into
 * startAuthorizeDeviceDialog, PIN verification or conflict dialogs, and every path that continues
 * ends in cacheTask, which opens MyDataActivity. All tasks share one progress dialog in
 * loadingDialog, and the sync task can replace spdbManager.
 */
package com.cyvatro.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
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
import com.melritix.viprepasswordvault.R;

public class MasterPasswordActivity extends SherlockActivity implements CyvaTroConstants
{

	/**
	 * Request code for PinVerificationActivity, matched in onActivityResult; request code 0 is
	 * handled there too and leads straight to caching.
	 */
	public static final int PIN_REQUEST_CODE = 1;

	/**
	 * Intent extra key; when it is true, a successful login skips every sync decision and goes
	 * straight to cacheTask.
	 */
	public static String FRW = "frw";
	private FrameLayout confirmLayout;
	private EditText passwordEditText;
	private EditText confirmPasswordEditText;
	private Button loginButton;
	private SPDBManager spdbManager;
	/**
	 * Together with the next flag this skips the auto-scroll in the global layout listener for two
	 * layout passes. Typing or toggling visibility sets ignore to true; the first pass then only
	 * sets reset, the second clears both, and the third pass scrolls again.
	 */
	private boolean ignorePasswordOnGlobalLayout = false;
	private boolean resetNextIgnorePasswordOnGlobalLayout = false;

	/**
	 * One progress dialog shared by LoginTask, cacheTask, the sync task and the auth task. Each
	 * onPreExecute reuses an existing instance and restyles it, so a dialog still showing from the
	 * previous step is retitled rather than stacked.
	 */
	private SPDialog loadingDialog = null;
	/**
	 * Account credentials filled in by startAuthorizeDeviceDialog and forwarded to
	 * PinVerificationActivity; a successful sync sets both to null.
	 */
	private String onlineEmail = "";
	private String onlinePassword = "";

	/**
	 * Dismisses and drops the dialog only if it is currently showing; a dialog that exists but is
	 * hidden keeps its reference and is reused. Failures from dismiss, including
	 * IllegalArgumentException, are printed and swallowed so callers such as onDestroy continue.
	 */
	private void dismissLoadingDialog()
	{
		try
		{
			if (loadingDialog != null && loadingDialog.isShowing())
			{
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With the secure_screen setting on, FLAG_SECURE keeps the window out of screenshots and
		// the recent-apps preview.
		if (getSharedPreferences("sticky_password_settings", 0).getBoolean("secure_screen", false))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_master_password);

		PINProtection.preventPINLogOff(MasterPasswordActivity.this);

		spdbManager = new SPDBManager(this);

		ActionBar actionBar = getSupportActionBar();
		String sticky = getResources().getString(R.string.sticky);
		String password = getResources().getString(R.string.spassword);
		// The title is one string with two font spans. For example, if sticky is "Sticky" (6
		// chars), the medium font covers indices 0 to 6 and the light font covers 6 to the end.
		SpannableString s = new SpannableString(sticky + password);
		s.setSpan(new AssetsFontSpan(this, "roboto_medium.ttf"), 0, sticky.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), sticky.length(), s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(s);
		actionBar.setIcon(R.drawable.sticky_logo);
		actionBar.setHomeButtonEnabled(false);

		final SharedPreferences settings = getSharedPreferences("sticky_password_settings", 0);
		// The lock hint shows only when lock_hint is 1 and autologoff_delay is 0, and lock_hint is
		// then written as 0, so the hint appears only once.
		if (settings.getInt("lock_hint", -1) == 1 && settings.getInt("autologoff_delay", 0) == 0)
		{
			View lockHelp = findViewById(R.id.lockHelp);
			lockHelp.setVisibility(View.VISIBLE);
			TextView helpText = (TextView) lockHelp.findViewById(R.id.textLockHint);
			helpText.setText(getString(R.string.unlock_help_hint,
					new Object[] { getString(R.string.sticky) + " " + getString(R.string.spassword), getString(R.string.brand_account) }));
			settings.edit().putInt("lock_hint", 0).commit();
		}
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		confirmLayout = (FrameLayout) findViewById(R.id.confirmLayout);
		confirmPasswordEditText = (EditText) findViewById(R.id.confirmPasswordEditText);

		// On every layout change, such as the soft keyboard opening, this scrolls so the password
		// field sits near the top, unless the ignore flags skip the pass.
		passwordEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				if (ignorePasswordOnGlobalLayout)
				{
					if (resetNextIgnorePasswordOnGlobalLayout)
					{
						resetNextIgnorePasswordOnGlobalLayout = false;
						ignorePasswordOnGlobalLayout = false;
					}
					else
					{
						resetNextIgnorePasswordOnGlobalLayout = true;
					}
				}
				else
				{
					final ScrollView scroll = (ScrollView) findViewById(R.id.scrollView);
					int[] loc = new int[2];
					passwordEditText.getLocationInWindow(loc);

					Rect rectgle = new Rect();
					Window window = MasterPasswordActivity.this.getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
					int statusBarHeight = rectgle.top;

					int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
					int titleBarHeight = contentViewTop - statusBarHeight;
					int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25,
							MasterPasswordActivity.this.getResources().getDisplayMetrics());
					// Example: field at window y 600, status bar 50, content top 150 (title bar
					// 100), and 25dp at density 2 equals 50, giving y = 600 - 50 - 100 - 50 = 400,
					// so the view scrolls to 400.
					int y = loc[1] - statusBarHeight - titleBarHeight - offset;

					// Offsets of 100 pixels or less leave the scroll position alone.
					if (y > 100)
					{
						scroll.scrollTo(0, y);
					}
				}
			}
		});

		passwordEditText.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
				// Every edit arms the ignore flags, so layout passes caused by typing do not make
				// the view jump.
				ignorePasswordOnGlobalLayout = true;
			}
		});

		ImageView showPasswordImage = (ImageView) findViewById(R.id.viewPasswordImage);
		showPasswordImage.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Toggles only on ACTION_DOWN. Returning false leaves the event unconsumed for the
				// view's normal handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					ignorePasswordOnGlobalLayout = true;
					// The selection is saved first and restored after setInputType, so the cursor
					// stays where the user had it.
					int start = passwordEditText.getSelectionStart();
					int end = passwordEditText.getSelectionEnd();
					// The input type is compared exactly; if it carries any other flag, neither
					// branch matches and the visibility does not change.
					if (passwordEditText.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT))
					{
						passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
						((ImageView) v).setImageResource(R.drawable.icon_eye1_pressed);
					}
					else if (passwordEditText.getInputType() == (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT))
					{
						passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
						((ImageView) v).setImageResource(R.drawable.icon_eye1);
					}
					passwordEditText.setSelection(start, end);
				}
				return false;
			}
		});

		ImageView showConfirmPasswordImage = (ImageView) findViewById(R.id.viewConfirmPasswordImageView);
		showConfirmPasswordImage.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Same toggle for the confirm field, except the ignore flag is not set here,
					// so the following layout pass may scroll.
					int start = confirmPasswordEditText.getSelectionStart();
					int end = confirmPasswordEditText.getSelectionEnd();
					if (confirmPasswordEditText.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT))
					{
						confirmPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
						((ImageView) v).setImageResource(R.drawable.icon_eye1_pressed);
					}
					else if (confirmPasswordEditText.getInputType() == (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT))
					{
						confirmPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
						((ImageView) v).setImageResource(R.drawable.icon_eye1);
					}
					confirmPasswordEditText.setSelection(start, end);
				}
				return false;
			}
		});

		passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// Done starts a login only when this field has text, but the action is reported as
				// handled either way.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					if (passwordEditText.getText().toString().length() != 0)
					{
						MiscMethods.executeTask(new LoginTask(), new Void[0]);
					}
					handled = true;
				}
				return handled;
			}
		});

		confirmPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		confirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					// The confirm field's Done checks only the confirm text; LoginTask still
					// rejects an empty master password or a mismatch.
					if (confirmPasswordEditText.getText().toString().length() != 0)
					{
						MiscMethods.executeTask(new LoginTask(), new Void[0]);
					}
					handled = true;
				}
				return handled;
			}
		});

		loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// No empty check here. An empty field makes LoginTask return 2, which only closes
				// the progress dialog without an alert.
				MiscMethods.executeTask(new LoginTask(), new Void[0]);
			}
		});

		// Auto-login runs when SPDBManager already holds a master password and the screen was not
		// opened by PIN protection. The field is filled first because LoginTask reads the password
		// from it.
		if (!TextUtils.isEmpty(SPDBManager.getMasterPassword()) && !getIntent().getBooleanExtra("calledFromPINProtection", false))
		{
			passwordEditText.setText(SPDBManager.getMasterPassword());
			MiscMethods.executeTask(new LoginTask(), new Void[0]);
		}
	}

	/**
	 * Builds a fresh task on every call because an AsyncTask instance can run only once. It shows
	 * the loading dialog, runs app.cache on the background thread, then opens MyDataActivity and
	 * finishes this screen; the returned 0 is ignored.
	 */
	AsyncTask<Void, Void, Integer> cacheTask()
	{
		return new AsyncTask<Void, Void, Integer>()
		{
			CyvaTroApp app = (CyvaTroApp) getApplicationContext();

			@Override
			protected void onPreExecute()
			{
				if (loadingDialog == null)
					loadingDialog = new SPDialog(MasterPasswordActivity.this);
				loadingDialog.setStyle(3);
				loadingDialog.setTitle(getResources().getString(R.string.login_successful_loading));
				loadingDialog.setMessage(getResources().getString(R.string.wait_please));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setCancelable(false);
				loadingDialog.setUseMaxWidth(true);
				loadingDialog.show();
			}

			@Override
			protected Integer doInBackground(Void... params)
			{
				app.cache(spdbManager);
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				dismissLoadingDialog();
				final Intent intent = new Intent(MasterPasswordActivity.this, MyDataActivity.class);
				startActivity(intent);
				finish();
			}
		};
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// If PINProtection already reports unlocked when this screen comes back, it closes
		// immediately.
		if (PINProtection.isUnLocked())
			finish();
	}

	@Override
	protected void onDestroy()
	{
		dismissLoadingDialog();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// Both fields are cleared whenever the screen pauses, so typed passwords are gone when the
		// user returns.
		passwordEditText.setText("");
		confirmPasswordEditText.setText("");

		// Only when the launching intent's flags equal exactly this value is false recorded;
		// otherwise the recorded value is whether the activity is finishing.
		if (getIntent().getFlags() == 411041792)
			PINProtection.writeBoolean(PINProtection.LAST_ACTIVITY_FINISH_ON_PAUSE, false);
		else
			PINProtection.writeBoolean(PINProtection.LAST_ACTIVITY_FINISH_ON_PAUSE, isFinishing());
		super.onPause();
	}

	/**
	 * Decides what follows a login. A "free" license (any case) forces sync_methods to 0, so
	 * cloudSync is false and only caching runs. Outside the FRW case, sync needs sync_methods 1
	 * (default 1) and auto_sync (default true). With no connection, a toast is shown and caching
	 * runs; with wifi_only set and no Wi-Fi, the user chooses between syncing and caching.
	 */
	private void onSuccessfulLogin(String spcType)
	{
		boolean free = spcType != null && spcType.equalsIgnoreCase("free");

		if (free)
			getSharedPreferences("sticky_password_settings", 0).edit()
					.putInt("sync_methods", 0).commit();

		if (getIntent().getBooleanExtra(FRW, false))
		{
			MiscMethods.executeTask(cacheTask(), (Void[]) null);
		}
		else
		{
			SharedPreferences settings = getSharedPreferences("sticky_password_settings", 0);
			boolean autoSync = settings.getBoolean("auto_sync", true);
			boolean wiFiOnly = settings.getBoolean("wifi_only", false);
			boolean cloudSync = settings.getInt("sync_methods", 1) == 1;
			if (cloudSync && autoSync)
			{
				if (MiscMethods.isConnection(this))
				{
					if (wiFiOnly && !MiscMethods.isWiFi(this))
					{
						SPDialog builder = new SPDialog(this);
						builder.setStyle(1);
						builder.setCancelable(false);
						builder.setTitle(getResources().getString(R.string.wifi_unavailable));
						builder.setMessage(getResources().getString(R.string.synchronize_now));
						builder.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener()
						{
							@Override
							public void onClick(View which)
							{
								startSync(null);
							}
						});
						builder.setNegativeButton(getResources().getString(R.string.no), new View.OnClickListener()
						{
							@Override
							public void onClick(View which)
							{
								MiscMethods.executeTask(cacheTask(), (Void[]) null);
							}
						});
						builder.show();
					}
					else
					{
						startSync(null);
					}
				}
				else
				{
					MiscMethods.showToast(this,
							getResources().getString(R.string.connection_unavailable_skipping_sync), true);
					MiscMethods.executeTask(cacheTask(), (Void[]) null);
				}
			}
			else
			{
				MiscMethods.executeTask(cacheTask(), (Void[]) null);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// When opened by PIN protection, Back sends the whole task to the background instead of
		// finishing, so this screen cannot be closed to reach the activity beneath it.
		if (!getIntent().getBooleanExtra("calledFromPINProtection", false))
			super.onBackPressed();
		else
			moveTaskToBack(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Code 0 goes straight to caching. For the PIN request, the screen proceeds only when the
		// result is RESULT_CANCELED: it opens MyDataActivity unless called from PIN protection,
		// then returns RESULT_OK and finishes, without running cacheTask. Any other result code
		// leaves the screen open.
		switch (requestCode)
		{
			case 0:
				MiscMethods.executeTask(cacheTask(), (Void[]) null);
				break;
			case PIN_REQUEST_CODE: // verifying PIN after authorize on cloud
				boolean success = resultCode == RESULT_CANCELED;
				if (success)
				{
					if (!getIntent().getBooleanExtra("calledFromPINProtection", false))
					{
						Intent intent = new Intent(this, MyDataActivity.class);
						startActivity(intent);
					}
					setResult(RESULT_OK);
					finish();
				}
				break;
		}
	}

	/**
	 * Runs a cloud sync in the background. m forces the sync mode; null means the force_sync_mode
	 * preference is used (default 0). The conflict dialogs below retry with 2 or 1.
	 */
	private void startSync(final Integer m)
	{
		AsyncTask<Void, Void, CallbackResponse> syncTask = new AsyncTask<Void, Void, CallbackResponse>()
		{
			@SuppressWarnings("null")
			private boolean isSuccessfulSynced(CallbackResponse result)
			{
				// Success needs result 0 and a code of 0 or 9200 to 9203; anything else goes to
				// the error switch in onPostExecute.
				return result.getResult() == 0
						&& (result.getCode() == 0 || result.getCode() == 9200 || result.getCode() == 9201
								|| result.getCode() == 9202 || result.getCode() == 9203);
			}

			@Override
			protected void onPreExecute()
			{
				if (loadingDialog == null)
					loadingDialog = new SPDialog(MasterPasswordActivity.this);
				loadingDialog.setStyle(3);
				loadingDialog.setTitle(getResources().getString(R.string.db_sync));
				loadingDialog.setMessage(getResources().getString(R.string.db_sync_info));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setCancelable(false);
				loadingDialog.setUseMaxWidth(true);
				loadingDialog.show();
			}

			@Override
			protected CallbackResponse doInBackground(Void... params)
			{
				MySPCManager spcManager = new MySPCManager(MasterPasswordActivity.this, spdbManager);
				CallbackResponse connObj = new CallbackResponse();
				int response = spcManager.GetConnectionStatus(connObj);
				CallbackResponse syncObj = null;
				// Synchronize runs only when the connection status call is not SPC_RET_OK or its
				// code is nonzero. Otherwise syncObj stays null, and onPostExecute goes straight
				// to caching.
				if (response != SPC_RETVAL.SPC_RET_OK.ordinal() || connObj.getCode() != 0)
				{
					syncObj = new CallbackResponse();
					int mode = PreferenceManager.getDefaultSharedPreferences(MasterPasswordActivity.this).getInt(
							"force_sync_mode",
							0);
					if (m != null)
						mode = m;
					spcManager.Synchronize(mode);
					spcManager.GetLastStatus(syncObj);
					// After codes 9202 and 9203, the database is closed and opened again through a
					// new SPDBManager. An open failure becomes result 0 with the negated code; for
					// example, open returning 23 gives -23, which triggers the
					// incompatible-version alert below.
					if (syncObj.getResult() == 0
							&& (syncObj.getCode() == 9202 || syncObj.getCode() == 9203))
					{
						spdbManager.close();
						// This replaces the shared field from the background thread; every later
						// task, cacheTask included, uses the new instance.
						spdbManager = new SPDBManager(MasterPasswordActivity.this);
						int oR = spdbManager.open();
						if (oR != 0)
						{
							syncObj.setResult(0L);
							syncObj.setCode(oR * -1);
							syncObj.setMess("");
						}
					}
				}
				return syncObj;
			}

			@Override
			protected void onPostExecute(CallbackResponse result)
			{
				// null means no sync was attempted, so login continues to caching.
				if (result != null)
				{
					if (isSuccessfulSynced(result))
					{
						onlineEmail = onlinePassword = null;
						switch (result.getCode())
						{
							case 9200:
								MiscMethods.showToast(MasterPasswordActivity.this, getResources().getString(
										R.string.err9200_msg), true);
								break;
							case 9201:
								MiscMethods.showToast(MasterPasswordActivity.this, getResources().getString(
										R.string.err9201_msg), true);
								break;
							case 9202:
								MiscMethods.showToast(MasterPasswordActivity.this, getResources().getString(
										R.string.err9202_msg), true);
								break;
							case 9203:
								MiscMethods.showToast(MasterPasswordActivity.this, getResources().getString(
										R.string.err9203_msg), true);
								break;
						}
						// The forced mode is removed after a successful sync, so a stored
						// force_sync_mode applies only once.
						PreferenceManager.getDefaultSharedPreferences(MasterPasswordActivity.this).edit()
								.remove("force_sync_mode").commit();
						MiscMethods.executeTask(cacheTask(), new Void[0]);
					}
					else if (result.getResult() == 0)
					{
						switch (result.getCode())
						{

							case -23:
								dismissLoadingDialog();
								MiscMethods.showAlert(2, getResources().getString(R.string.incompatible_version),
										getResources().getString(R.string.update_your_application_please), MasterPasswordActivity.this);
								break;
							// Keeps the current master password as the one to convert from and
							// clears the credentials. The alert then refocuses the password field;
							// the next LoginTask finds the convert-from value and calls
							// convertSecureValues instead of returning -7.
							case -7:
								dismissLoadingDialog();
								MySPCManager.setMasterToConvertFrom(SPDBManager.getMasterPassword(), MasterPasswordActivity.this);
								SPDBManager.setUsernamePassword(null, null);
								MiscMethods.showAlert(2, getResources().getString(R.string.authentication_failed),
										getResources().getString(R.string.cloud_mp_required_message), MasterPasswordActivity.this, new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												passwordEditText.setSelection(0, passwordEditText.getText().toString().length());
												passwordEditText.requestFocus();
												InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
												imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
											}
										});
								break;
							// The loading dialog stays up here because the auth task's
							// onPreExecute reuses and retitles it.
							case 1002:
								startAuthorizeDeviceDialog();
								break;
							// PIN verification result comes back through onActivityResult with
							// PIN_REQUEST_CODE.
							case 4002:
								dismissLoadingDialog();
								Intent pinIntent = new Intent(MasterPasswordActivity.this, PinVerificationActivity.class);
								pinIntent.putExtra("email", onlineEmail);
								pinIntent.putExtra("password", onlinePassword);
								startActivityForResult(pinIntent, PIN_REQUEST_CODE);
								break;
							// For 9113 the user can retry with mode 2 (upload button) or skip to
							// caching; 9109 below offers mode 1 (download button) instead.
							case 9113:
								dismissLoadingDialog();
								SPDialog d9113 = new SPDialog(MasterPasswordActivity.this);
								d9113.setStyle(1);
								d9113.setTitle(getString(R.string.sync_unsuccessful));
								d9113.setMessage(getString(R.string.err9113_msg));
								d9113.setPositiveButton(getString(R.string.upload_db), new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										startSync(2);
									}
								});
								d9113.setNeutralButton(getString(R.string.skip_sync), new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										MiscMethods.executeTask(cacheTask(), (Void[]) null);
									}
								});
								d9113.setButtonsOrientation(1);
								d9113.show();
								break;
							case 9109:
								dismissLoadingDialog();
								SPDialog d9109 = new SPDialog(MasterPasswordActivity.this);
								d9109.setStyle(1);
								d9109.setTitle(getString(R.string.sync_unsuccessful));
								d9109.setMessage(getString(R.string.err9109_msg));
								d9109.setPositiveButton(getString(R.string.download_db), new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										startSync(1);
									}
								});
								d9109.setNeutralButton(getString(R.string.skip_sync), new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										MiscMethods.executeTask(cacheTask(), (Void[]) null);
									}
								});
								d9109.setButtonsOrientation(1);
								d9109.show();
								break;
							// Any other code shows the generic response alert, whose button still
							// continues to caching.
							default:
								dismissLoadingDialog();
								MiscMethods.showAlertForResponse(result, new View.OnClickListener()
								{
									public void onClick(View v)
									{
										MiscMethods.executeTask(cacheTask(), (Void[]) null);
									}
								}, MasterPasswordActivity.this);
								break;
						}
					}
				}
				else
				{
					MiscMethods.executeTask(cacheTask(), new Void[0]);
				}
			}

			// A cancelled sync still continues to caching, so the login flow does not stall.
			@Override
			protected void onCancelled()
			{
				MiscMethods.executeTask(cacheTask(), new Void[0]);
				super.onCancelled();
			}

		};
		MiscMethods.executeTask(syncTask, (Void[]) null);
	}

	/**
	 * Reads stored account credentials, keeps them in onlineEmail and onlinePassword, then
	 * connects the account and reads its last status. Codes 0 and 4005 retry startSync, 4002 opens
	 * PIN verification, 4001 offers a reconnect (which calls this method again) or quitting, and
	 * anything else shows an alert.
	 */
	private void startAuthorizeDeviceDialog()
	{
		AsyncTask<Void, Void, CallbackResponse> authTask = new AsyncTask<Void, Void, CallbackResponse>()
		{
			@Override
			protected void onPreExecute()
			{
				if (loadingDialog == null)
					loadingDialog = new SPDialog(MasterPasswordActivity.this);
				loadingDialog.setStyle(3);
				loadingDialog.setTitle(getResources().getString(R.string.connecting_to_account));
				loadingDialog.setMessage(getResources().getString(R.string.wait_please));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setCancelable(false);
				loadingDialog.setUseMaxWidth(true);
				loadingDialog.show();
			}

			@Override
			protected CallbackResponse doInBackground(Void... params)
			{
				MySPCManager spcManager = new MySPCManager(MasterPasswordActivity.this, spdbManager);
				CallbackResponse obj = new CallbackResponse();
				int response = spcManager.GetAuthCredentials(obj);
				if (response == SPC_RETVAL.SPC_RET_OK.ordinal() && obj.getResult() == 0 && obj.getCode() == 0)
				{
					onlineEmail = obj.getMess();
					onlinePassword = (String) obj.getObject();
					response = spcManager.ConnectAccount(onlineEmail, onlinePassword, "");
					// SPC_RET_STATUS also counts as a completed connect; in both cases the last
					// status replaces obj as the returned response.
					if (response == SPC_RETVAL.SPC_RET_OK.ordinal() || response == SPC_RETVAL.SPC_RET_STATUS.ordinal())
					{
						obj = new CallbackResponse();
						spcManager.GetLastStatus(obj);
					}
				}
				return obj;
			}

			@Override
			protected void onPostExecute(CallbackResponse result)
			{
				if (result != null && result.getResult() == 0)
				{
					switch (result.getCode())
					{
						case 0:
							startSync(null);
							break;
						case 4002:
							dismissLoadingDialog();
							Intent pinIntent = new Intent(MasterPasswordActivity.this, PinVerificationActivity.class);
							pinIntent.putExtra("email", onlineEmail);
							pinIntent.putExtra("password", onlinePassword);
							startActivityForResult(pinIntent, PIN_REQUEST_CODE);
							break;
						case 4005:
							startSync(null);
							break;
						case 4001:
							dismissLoadingDialog();
							SPDialog connectRefusedDialog = new SPDialog(
									MasterPasswordActivity.this);
							connectRefusedDialog.setStyle(2);
							connectRefusedDialog.setTitle(getResources().getString(R.string.error_X, 4001));
							connectRefusedDialog.setMessage(getResources().getString(R.string.err4001_msg,
									getString(R.string.brand_account)));
							connectRefusedDialog.setPositiveButton(
									getResources().getString(R.string.reconnect),
									new View.OnClickListener()
									{
										public void onClick(View v)
										{
											startAuthorizeDeviceDialog();
										}
									});
							connectRefusedDialog.setNeutralButton(
									getResources().getString(R.string.quit),
									new View.OnClickListener()
									{
										public void onClick(View v)
										{
											finish();
										}
									});
							// The dialog can be cancelled, and its cancel listener does nothing,
							// so cancelling just leaves the user on the password screen with the
							// loading dialog already dismissed.
							connectRefusedDialog.setCancelable(true);
							connectRefusedDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
								}
							});
							connectRefusedDialog.show();
							break;
						default:
							dismissLoadingDialog();
							MiscMethods.showAlertForResponse(result, MasterPasswordActivity.this);
							break;
					}
				}
				else if (result != null)
				{
					dismissLoadingDialog();
					MiscMethods.showAlertForResponse(result, MasterPasswordActivity.this);
				}
				else
				{
					dismissLoadingDialog();
					MiscMethods.showAlert(2,
							getResources()
									.getString(R.string.error),
							getResources()
									.getString(R.string.could_not_connect_to_account),
							MasterPasswordActivity.this);
				}
			}

			@Override
			protected void onCancelled()
			{
				dismissLoadingDialog();
				super.onCancelled();
			}
		};
		MiscMethods.executeTask(authTask, (Void[]) null);
	}

	/**
	 * Returns 2 for an empty password, 16 for a confirm mismatch, and -7 when secure values need
	 * the previous master password. Otherwise it returns the code from open or create, with 0
	 * meaning success. spcType is filled only on success when the license call returns OK.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Integer>
	{
		private String spcType = null;

		@Override
		protected void onPreExecute()
		{
			if (loadingDialog == null)
				loadingDialog = new SPDialog(MasterPasswordActivity.this);
			loadingDialog.setStyle(3);
			loadingDialog.setTitle(getResources().getString(R.string.logging_in));
			loadingDialog.setMessage(getResources().getString(R.string.wait_please));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.setUseMaxWidth(true);
			loadingDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			final String masterPassword = passwordEditText.getText().toString();
			String masterPassword2 = confirmPasswordEditText.getText().toString();

			// The empty check comes first; the confirm comparison applies only while the confirm
			// layout is visible.
			if (masterPassword.equals(""))
				return 2;
			else if (confirmLayout.getVisibility() == View.VISIBLE && !masterPassword.equals(masterPassword2))
				return 16;
			else
			{
				int ret = 0;
				// The credentials are stored before open; if create fails they are cleared again,
				// so a failed first-time setup does not leave a master password behind.
				SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, masterPassword);
				ret = spdbManager.open();
				if (ret == 6) // database does not exist
				{
					ret = spdbManager.create();
					if (ret == 0)
						ret = spdbManager.open();
					else
						SPDBManager.setUsernamePassword(null, null);
				}
				if (ret == 0)
				{
					// If the secure values key does not match this master: empty values are
					// imported; without a convert-from password it returns -7; otherwise the
					// values are converted from the old password to the new one and the
					// convert-from password is cleared.
					if (!MySPCManager.verifySecureValuesKey(SPDBManager.getMasterPassword(),
							MasterPasswordActivity.this))
					{
						if (MySPCManager.isSecureValuesEmpty(MasterPasswordActivity.this))
						{
							MySPCManager.importSecureValues(spdbManager, SPDBManager.getMasterPassword(), MasterPasswordActivity.this);
						}
						else
						{
							if (MySPCManager.getMasterToConvertFrom() == null)
							{
								return -7;
							}
							else
							{
								MySPCManager.convertSecureValues(MySPCManager.getMasterToConvertFrom(),
										masterPassword, MasterPasswordActivity.this);
								MySPCManager.setMasterToConvertFrom(null, MasterPasswordActivity.this);
							}
						}
					}
					MySPCManager spcManager = new MySPCManager(MasterPasswordActivity.this, spdbManager);
					CallbackResponse licenseObj = new CallbackResponse();
					// If the license call fails, spcType stays null, and onSuccessfulLogin treats
					// that as not free.
					if (spcManager.GetLicenseType(licenseObj) == SPC_RETVAL.SPC_RET_OK.ordinal())
					{
						spcType = licenseObj.getMess();
					}
				}
				return ret;
			}
		}

		@Override
		protected void onPostExecute(final Integer result)
		{
			View dialogV;
			EditText passwordEdit;
			SPDialog pinDialog;
			switch (result)
			{
				// When called from PIN protection, a correct password only clears the LOCKED flag
				// and finishes; there is no sync or caching, and the loading dialog is left for
				// onDestroy to dismiss.
				case 0:
					if (getIntent().getBooleanExtra("calledFromPINProtection", false))
					{
						PINProtection.writeBoolean(PINProtection.LOCKED, false);
						finish();
					}
					else
					{
						onSuccessfulLogin(spcType);
					}
					break;
				// Asks for the previous master password, stores it as the convert-from value, and
				// reruns LoginTask, which then converts the secure values.
				case -7:
					dismissLoadingDialog();
					dialogV = MiscMethods.inflateTextPasswordLayout(MasterPasswordActivity.this);
					passwordEdit = (EditText) dialogV.findViewById(R.id.passwordEditText);
					pinDialog = new SPDialog(MasterPasswordActivity.this);
					pinDialog.setTitle(getString(R.string.mp_changed));
					pinDialog.setMessage(getString(R.string.mp_changed_msg));
					final EditText oldPasswordEdit = passwordEdit;
					pinDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener()
					{
						@Override
						public void onClick(View which)
						{
							String masterPassword = oldPasswordEdit.getText().toString();
							MySPCManager.setMasterToConvertFrom(masterPassword, MasterPasswordActivity.this);
							MiscMethods.executeTask(new LoginTask(), new Void[0]);
						}
					});
					pinDialog.setView(dialogV);
					passwordEdit.setSelection(passwordEdit.getText().toString().length());
					passwordEdit.requestFocus();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(passwordEdit, InputMethodManager.SHOW_IMPLICIT);
					pinDialog.show();

					break;
				case 16:
					dismissLoadingDialog();
					MiscMethods.showAlert(2, getResources().getString(R.string.passwords_not_matching),
							getResources().getString(R.string.try_again), MasterPasswordActivity.this);
					break;
				// 23 comes directly from open or create; the sync path sees the same condition as
				// -23.
				case 23:
					dismissLoadingDialog();
					MiscMethods.showAlert(2, getResources().getString(R.string.incompatible_version),
							getResources().getString(R.string.update_your_application_please), MasterPasswordActivity.this);
					break;
				default:
					dismissLoadingDialog();
					// An empty password (2) only closes the progress dialog. Every other failure
					// clears the stored credentials and shows an alert whose button selects the
					// whole field and reopens the keyboard.
					if (result.intValue() != 2)
					{
						SPDBManager.setUsernamePassword(null, null);
						MiscMethods.showAlert(2, getResources().getString(R.string.authentication_failed),
								getResources().getString(R.string.try_again), MasterPasswordActivity.this, new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										passwordEditText.setSelection(0, passwordEditText.getText().toString().length());
										passwordEditText.requestFocus();
										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
									}
								});
					}
					break;
			}
		}
	}
}
