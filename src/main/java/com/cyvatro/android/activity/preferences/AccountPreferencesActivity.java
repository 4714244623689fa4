/*
 * Shows an account settings screen listing the signed-in account, a masked password, the license
 * type and expiry, and entries for buying or entering a license. Each onResume creates a fresh
 * MySPCManager on a background thread behind a loading dialog, then initSPCInfo reads license and
 * credential data from it and wires every preference click. Buying runs an in-app purchase through
 * StickyBilling when its service is bound, otherwise it opens a web purchase URL. Changing the
 * account password first checks the master password by opening the local database, then asks for
 * the new password twice. The pendingBilling flag, shared by the purchase callbacks, onResume and
 * onPause, keeps the screen from reloading and controls the PIN lock while a purchase is in
 * progress.
 */
package com.cyvatro.android.activity.preferences;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.cyvatro.android.AbstractStickyBilling;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.StickyBilling;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.LicenseKeyActivity;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

public class AccountPreferencesActivity extends SherlockPreferenceActivity implements CyvaTroConstants {
    /**
     * Request code for the license key screen started from the enter-license preference.
     */
    public static final int ENTER_LICENSE_REQUEST_CODE = 0;
    /**
     * Request code whose non-cancelled result disconnects the account in onActivityResult.
     */
    public static final int CONNECT_OR_CREATE_REQUEST_CODE = 1;
    private Preference stickyPassPref;
    Preference licenseTypePreference;
    private Preference licensePreference;
    private StickyBilling billing = null;
    /**
     * True from the moment a purchase is launched until the billing end callback fires; while set,
     * onResume skips the reload and onPause passes true to the PIN lock.
     */
    private boolean pendingBilling = false;
    Preference buyPreference;
    Preference enterLicensePref;
    /**
     * One-shot callback run by the background task right after it creates spcManager, then
     * cleared; lets onActivityResult defer work when the manager does not exist yet.
     */
    private OnSPCManagerInitListener spcListener = null;
    private PINProtection pinProtection;
    /**
     * Replaced by a new instance on every onResume that is not blocked by pendingBilling; null
     * until the first background task finishes.
     */
    private MySPCManager spcManager;
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Callers can pass theme_dialog to show the screen as a dimmed floating window instead of
		// a full activity.
		if (getIntent().getBooleanExtra("theme_dialog", false)) {
	        this.requestWindowFeature(8L);
	        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	        WindowManager.LayoutParams params = this.getWindow().getAttributes();
	
	        int w = this.getWindowManager().getDefaultDisplay().getWidth();
	        int h = this.getWindowManager().getDefaultDisplay().getHeight();
	
	        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	        // Width is 80% of the smaller display side, so for a 1080 by 1920 display the window
	        // is 864 pixels wide in either orientation.
	        params.width = (int) (Math.min(w, h) * 0.8f);
	        params.alpha = 1.0f;
	        params.dimAmount = 0.75f;
	        getWindow().setAttributes(params);			
			// The theme is set before super.onCreate so it applies to the window being created.
			super.setTheme(R.style.Theme_StyledActionBarDialog);
		} else {
	        super.setTheme(R.style.Theme_StyledActionBar);
		}
		// Preferences must be inflated before the findPreference lookups below, which otherwise
		// return null.
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
		this.addPreferencesFromResource(R.xml.preferences_account);
		
		setTitle(getString(R.string.my_stickyaccount, getString(R.string.brand_account)));
		
		((ListView)findViewById(android.R.id.list)).setSelector(new ColorDrawable(0));
		((ListView)findViewById(android.R.id.list)).setCacheColorHint(0);

        //Back
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.back_icon);

        // The title is rebuilt as a span so the whole text is drawn in the Roboto Light font
        // loaded from assets.
        SpannableString s = new SpannableString(getTitle());
        s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        actionBar.setTitle(s);

		stickyPassPref = (Preference) findPreference("stickypass");
		licensePreference = (Preference) findPreference("license");
        licenseTypePreference = (Preference) findPreference("license_type");
        buyPreference = (Preference) findPreference("buy_now");
        enterLicensePref = (Preference) findPreference("enter_license");

        // PIN lock state handler; onResume, onPause and the billing end callback report lifecycle
        // changes to it.
        pinProtection = new PINProtection(this);
	}

	/**
	 * Fills every preference from spcManager and sets all click handlers; runs on the UI thread
	 * after the manager is created and again after the account password changes, and does nothing
	 * while spcManager is null.
	 */
	private void initSPCInfo() {
        if (spcManager != null) {
            CallbackResponse licenseObj = new CallbackResponse();
            String licenseType = null;
            // A successful call leaves licenseType set; on any other result it stays null, the
            // summary shows the uppercased free label, and the later checks treat the account as
            // free.
            if (spcManager.GetLicenseType(licenseObj) == SPC_RETVAL.SPC_RET_OK.ordinal()) {
                licenseType = licenseObj.getMess();
                if (licenseType.equalsIgnoreCase("trial") || licenseType.equalsIgnoreCase("pro")) {
                    licenseTypePreference.setSummary(getString(R.string.subscription_type_premium));
                } else {
                    if (licenseType.equalsIgnoreCase("oem")) {
                        licenseTypePreference.setSummary(getString(R.string.subscription_type_oem));
                    } else {
                        if (licenseType.equalsIgnoreCase("nfr")) {
                            licenseTypePreference.setSummary(getString(R.string.subscription_type_nfr));
                        } else {
                            // Unknown license types are shown as their raw name in upper case, so
                            // "basic" is displayed as "BASIC".
                            licenseTypePreference.setSummary(licenseType.toUpperCase(Locale.getDefault()));
                        }
                    }
                }
            } else {
                licenseTypePreference.setSummary(getString(R.string.subscription_type_free).toUpperCase(Locale.getDefault()));
            }
            Calendar exp = spcManager.GetSubscriptionExpDate();
            final Calendar c = Calendar.getInstance();
            // A pro license whose expiry is on or after 1 January 2037 counts as lifetime: the
            // license entry shows the lifetime text and the buy and enter-license entries are
            // removed.
            c.set(2037, 0, 1, 0, 0, 0);
            if (licenseType != null && licenseType.equalsIgnoreCase("pro") && exp.getTimeInMillis() >= c.getTimeInMillis()) {
                getPreferenceScreen().addPreference(licensePreference);

                licensePreference.setSummary(R.string.lifetime);
                licensePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        SPDialog successDialog = new SPDialog(AccountPreferencesActivity.this);
                        successDialog.setTitle(getResources().getString(R.string.lifetime_granted_title));
                        successDialog.setMessage(getResources().getString(R.string.lifetime_granted_msg));

                        successDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                        successDialog.setCancelable(false);
                        successDialog.show();
                        return true;
                    }
                });
                getPreferenceScreen().removePreference(buyPreference);
                getPreferenceScreen().removePreference(enterLicensePref);
            } else {
                // An expired license removes the license entry from the screen and gives it a
                // click handler that only consumes the click.
                if (exp.getTimeInMillis() < System.currentTimeMillis()) {
                    getPreferenceScreen().removePreference(licensePreference);
                    licensePreference.setSummary(R.string.expired);
                    licensePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            return true;
                        }
                    });
                } else {
                    // Free or unknown accounts hide the expiry entry; every other type shows it
                    // with the localized expiry date.
                    if (licenseType == null || licenseType.equalsIgnoreCase("free")) {
                        getPreferenceScreen().removePreference(licensePreference);
                    } else {
                        getPreferenceScreen().addPreference(licensePreference);
                    }
                    String expDate = getResources().getString(R.string.unknown);
                    if (exp != null) {
                        expDate = DateFormat.getDateFormat(this).format(exp.getTime()).toString();
                    }
                    licensePreference.setSummary(getResources().getString(R.string.your_license_expires_on) + "\n" + expDate);
                    licensePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showLicenseInfoDialog();

                            return true;
                        }
                    });
                }
            }		
	    	// The account entry consumes no clicks; its summary is filled with the account email
	    	// further down.
	    	Preference stickyIDPref = (Preference) findPreference("stickyid");
			stickyIDPref.setLayoutResource(R.layout.preference_simple);
	    	stickyIDPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	    		
				@Override
				public boolean onPreferenceClick(Preference preference) {
                    return false;
				}
	    	});
            getPreferenceScreen().addPreference(stickyPassPref);

            // The click handler checks for a bound billing service; if it is not bound, the user
            // is sent to a web purchase page instead.
            buyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    if (billing == null) {
                        billing = new StickyBilling(AccountPreferencesActivity.this);
                    }

                    // An unbound billing object is dropped so the next click builds a fresh one.
                    if (!billing.isBinded()) {
                        billing = null;
                        CallbackResponse obj = new CallbackResponse();
                        String url = getString(R.string.buy_url, URLEncoder.encode(getString(R.string.utm_medium)));
                        // The manager may return a tracked form of the buy URL; it is used only
                        // when the call returns OK and both result and code are 0, otherwise the
                        // plain buy URL is opened.
                        int response = spcManager.GetURLWithParameters(url, getString(R.string.trk_buy_now_button), obj);
                        if (response == SPC_RETVAL.SPC_RET_OK.ordinal()) {
                            if (obj.getResult() == 0 && obj.getCode() == 0) {
                                url = obj.getMess();
                                MiscMethods.log(url);
                            } else {
                                MiscMethods.logError("Cannt generate 4 " + url);
                            }
                        }
                        MiscMethods.openUrl(AccountPreferencesActivity.this, url);
                    } else {
                        // With billing bound, this click only installs listeners; the purchase
                        // starts from onBillingBind.
                        AbstractStickyBilling.BillingBindListener billingListener = new AbstractStickyBilling.BillingBindListener() {
                            @Override
                            public void onBillingBind() {


                                try {
                                    // Set before makePurchase so that the pause caused by the
                                    // purchase screen is reported to the PIN lock as pending
                                    // billing; reset on failure so that resumes reload normally
                                    // again.
                                    pendingBilling = true;
                                    billing.makePurchase();
                                } catch (Exception e) {
                                    pendingBilling = false;
                                    e.printStackTrace();
                                    MiscMethods.showAlert(2, getString(R.string.error_occured), getString(R.string.err_inapp_msg), AccountPreferencesActivity.this);
                                }
                            }
                        };

                        billing.setBindListener(billingListener);
                        // Time when the purchase was launched, used to measure how long the user
                        // spent in the billing flow.
                        final long ts = System.currentTimeMillis();
                        billing.setBillingEndLister(new AbstractStickyBilling.BillingEndListener() {
                            @Override
                            public void onBillingEnd(boolean isReturned) {
                                pendingBilling = false;
                                // If the flow took at least 300000 ms (five minutes) the PIN lock
                                // is told false, otherwise true.
                                if ((System.currentTimeMillis() - ts) >= 300000L) {
                                    pinProtection.activityOnPause(false);
                                } else {
                                    pinProtection.activityOnPause(true);
                                }
                                if (isReturned) {
                                    // onResume is called directly because pendingBilling blocked
                                    // the reload when the activity actually resumed.
                                    onResume();
                                }
                            }
                        });
                    }
                    return true;
                }

            });

            enterLicensePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    Intent licenseIntent = new Intent(AccountPreferencesActivity.this, LicenseKeyActivity.class);
                    licenseIntent.putExtra("use_pin", true);
                    // The license screen opens with use_pin set to true.
                    startActivityForResult(licenseIntent, ENTER_LICENSE_REQUEST_CODE);
                    return true;
                }

            });

            // Stored credentials fill the account email and masked password summaries, and the
            // email is also handed to StickyBilling for purchases.
            CallbackResponse obj = new CallbackResponse();
            int response = spcManager.GetAuthCredentials(obj);
            if (response == SPC_RETVAL.SPC_RET_OK.ordinal()) {
                if (obj.getResult() == 0 && obj.getCode() == 0) {
                    final String email = obj.getMess();
                    StickyBilling.setStickyID(email);
                    final String pass = (String) obj.getObject();
                    stickyIDPref.setSummary(email);
                    if (stickyPassPref != null) {
                        // Letters, digits, underscores and whitespace become asterisks while other
                        // characters remain, so "ab_1!" is shown as "****!".
                        stickyPassPref.setSummary(pass.replaceAll("[\\d\\w\\s]", "*"));
                    }
                }
            }
            // Changing the account password first requires the master password; the cancel action
            // does nothing.
            stickyPassPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    Runnable successfulAuthRunnable = new Runnable() {
                        @Override
                        public void run() {
                            showSetStickyPassDialog(null);
                        }
                    };
                    Runnable onCancelRunnable = new Runnable() {
                        @Override
                        public void run() {
                        }
                    };

                    showMasterPasswordDialog("", successfulAuthRunnable, onCancelRunnable);

                    return true;
                }

            });
        }
	}

    @Override
    protected void onResume() {
        super.onResume();
        // While a purchase is pending, the PIN lock and the reload are skipped; the billing end
        // callback calls onResume again once the flow returns.
        if (!pendingBilling) {
            pinProtection.activityOnResume();

            AsyncTask<Void, Void, Void> initSPCTask = new AsyncTask<Void, Void, Void>() {

                // A non-cancellable loading dialog blocks the screen until the new manager is
                // ready and initSPCInfo has run.
                SPDialog dialog = new SPDialog(AccountPreferencesActivity.this);

                @Override
                protected void onPreExecute() {
                    dialog.setStyle(3);
                    dialog.setTitle(getResources().getString(R.string.loading));
                    dialog.setMessage(getResources().getString(R.string.wait_please));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.show();
                }

                @Override
                protected Void doInBackground(Void... arg0) {
                    MiscMethods.log("SPCMANAGER CREATE");
                    spcManager = new MySPCManager(AccountPreferencesActivity.this);
                    // Runs the deferred action on this background thread as soon as the manager
                    // exists, then clears it so it fires only once.
                    if (spcListener != null) {
                        spcListener.spcManagerInit();
                        spcListener = null;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void res) {
                    // Called on the UI thread after doInBackground, so spcManager is already
                    // assigned.
                    initSPCInfo();
                    dialog.dismiss();
                }
            };
            MiscMethods.executeTask(initSPCTask, (Void[]) null);
        }
    }

    @Override
    protected void onPause() {
        if (!pendingBilling) {
            // Normally the PIN lock is told whether the activity is finishing; during a purchase
            // it is told true instead.
            pinProtection.activityOnPause(isFinishing());
        } else {
            pinProtection.activityOnPause(pendingBilling);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection and drops the reference when the activity is destroyed.
        if (billing != null) {
            billing.destroy();
            billing = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Purchase results are forwarded to billing; all other request codes go through the
        // switch.
        if (billing != null && requestCode == billing.PURCHASE_REQUEST_CODE) {
            billing.onActivityResult(requestCode, resultCode, data);
        } else {
            switch (requestCode) {
                case CONNECT_OR_CREATE_REQUEST_CODE: {
                    MiscMethods.log("CONNECT/CREATE FINISHED");
                    // Any result other than cancelled disconnects the account; if the manager has
                    // not been created yet, the disconnect is queued in spcListener and runs once
                    // the next onResume task creates it.
                    if (resultCode != RESULT_CANCELED) {
                        if (spcManager != null) {
                            spcManager.DisconnectAccount();
                        } else {
                            spcListener = new OnSPCManagerInitListener() {
                                @Override
                                public void spcManagerInit() {
                                    spcManager.DisconnectAccount();
                                }
                            };
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Shows the license expiry date, read again from spcManager, in a dialog with an OK button
     * that only closes it.
     */
    private void showLicenseInfoDialog() {
        String expDate = DateFormat.getDateFormat(this).format(spcManager.GetSubscriptionExpDate().getTime()).toString();
        SPDialog successDialog = new SPDialog(this);
        successDialog.setTitle(getResources().getString(R.string.license));
        successDialog.setMessage(getResources().getString(R.string.your_license_expires_on) + "\n" + expDate);

        successDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        successDialog.setCancelable(false);
        successDialog.show();
    }


    /**
     * Checks the master password by trying to open the local database with it; on success the
     * database is closed and successfulAuthRunnable runs, and cancelling runs onCancelRunnable.
     */
    private void showMasterPasswordDialog(String pin, final Runnable successfulAuthRunnable, final Runnable onCancelRunnable) {
        View dialogV = MiscMethods.inflateTextPasswordLayout(this);
        final EditText passwordEditText = (EditText) dialogV.findViewById(R.id.passwordEditText);
        // The pin argument prefills the field, so a retry after a wrong password keeps the text
        // the user typed.
        passwordEditText.setText(pin);

        final SPDialog pinDialog = new SPDialog(this);
        pinDialog.setTitle(getResources().getString(R.string.master_required));
        pinDialog.setMessage(getResources().getString(R.string.enter_master_to_make_changes));

        pinDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String masterPassword = passwordEditText.getText().toString();
                SPDBManager spdbManager = new SPDBManager(AccountPreferencesActivity.this);
                // Global and crypto setup run on every attempt, before OpenDatabase.
                spdbManager.spdb.GlobalInit();
                spdbManager.spdb.InitCrypto();
                int openRet = spdbManager.spdb.OpenDatabase(spdbManager.PATH, SPDBManager.DEFAULT_USERNAME, masterPassword, spdbManager.dbHandle);
                // OpenDatabase returns 0 only when the password opens the database; any other
                // value shows a failure toast and reopens this dialog.
                if (openRet == 0) {
                    spdbManager.close();
                    successfulAuthRunnable.run();
                } else {
                    MiscMethods.showToast(AccountPreferencesActivity.this, AccountPreferencesActivity.this.getResources().getString(R.string.authentication_failed), true);
                    showMasterPasswordDialog(masterPassword, successfulAuthRunnable, onCancelRunnable);
                }
            }
        });
        pinDialog.setCancelable(true);
        pinDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                onCancelRunnable.run();
            }
        });
        pinDialog.addWidgetView(dialogV);
        // Moves the cursor to the end of any prefilled text.
        passwordEditText.setSelection(passwordEditText.getText().length());
        pinDialog.show();
    }


	/**
	 * Asks for the new account password twice: called with null it asks for the password, then
	 * calls itself again with the typed value as pass so that the second entry can confirm it.
	 */
	private void showSetStickyPassDialog(final String pass) {
		View dialogV = MiscMethods.inflateTextPasswordLayout(this);
        final EditText passwordEditText = (EditText) dialogV.findViewById(R.id.passwordEditText);
		
		final SPDialog pinDialog = new SPDialog(this);
		pinDialog.setTitle(getResources().getString(R.string.brand_pass));
        if (pass == null) {
            pinDialog.setMessage(getResources().getString(R.string.enter_your_password));
        } else {
            pinDialog.setMessage(getResources().getString(R.string.confirm_stickypass, getString(R.string.brand_pass)));
        }
		
		pinDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener(){
			@Override
			public void onClick(View v) {
                final String password = passwordEditText.getText().toString();
                // In the confirm step the two entries must match exactly; on a mismatch the
                // confirm dialog opens again with the same first entry and an error alert is
                // shown.
                if (pass != null) {
                    if (password.equals(pass)) {
                        final CallbackResponse obj = new CallbackResponse();
                        // The current account email is read again so that only the password
                        // changes; the new credentials are saved only when the read returns OK
                        // with result and code both 0.
                        int response = spcManager.GetAuthCredentials(obj);
                        if (response == SPC_RETVAL.SPC_RET_OK.ordinal()) {
                            if (obj.getResult() == 0 && obj.getCode() == 0) {
                                AsyncTask<Void, Void, Void> setTask = new AsyncTask<Void, Void, Void>() {

                                    SPDialog dialog = new SPDialog(AccountPreferencesActivity.this);

                                    @Override
                                    protected void onPreExecute() {
                                        dialog.setStyle(SPDialog.STYLE_INFO);
                                        dialog.setTitle(getResources().getString(R.string.connecting_to_account));
                                        dialog.setMessage(getResources().getString(R.string.wait_please));
                                        dialog.setIndeterminate(true);
                                        dialog.setCancelable(false);
                                        dialog.show();
                                    }

                                    @Override
                                    protected Void doInBackground(Void... arg0) {
                                        // Saves the credentials on a background thread while the
                                        // dialog blocks the screen; initSPCInfo then refreshes the
                                        // masked password summary.
                                        spcManager.SetAuthCredentials(obj.getMess(), password);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void res) {
                                        dialog.dismiss();
                                        initSPCInfo();
                                    }
                                };
                                MiscMethods.executeTask(setTask, new Void[0]);
                            }
                        }
                    } else {
                        showSetStickyPassDialog(pass);
                        MiscMethods.showAlert(2, getResources().getString(R.string.error),
                                getResources().getString(R.string.passwords_not_matching), AccountPreferencesActivity.this);
                    }
                } else {
                    // First step: reopen this dialog in confirm mode, carrying the typed password.
                    showSetStickyPassDialog(password);
                }
			}
		});
		pinDialog.setCancelable(true);
		pinDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
			}
		});
		pinDialog.setView(dialogV);
		passwordEditText.setSelection(passwordEditText.getText().length());
		pinDialog.show();
					
	}

    /**
     * Callback type for spcListener, run after onResume creates the manager.
     */
    private interface OnSPCManagerInitListener {
        public abstract void spcManagerInit();
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The back icon in the action bar closes this screen.
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
