/*
 * Adds the account connection step to the first-run screens. connectAttempt checks for network
 * access, then runs the connect call on a background task behind a non-cancelable progress dialog.
 * Back on the main thread, it maps the returned status code to onConnected,
 * onPINVerificationRequired or an error dialog. The activity result starts as RESULT_NOK and
 * becomes RESULT_CONNECTED only on success, which is what the launching screen reads.
 * onActivityResult routes purchase results to the billing helper when one is set, and handles the
 * return from the license entry screen.
 */
package com.cyvatro.android.activity.frw;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.cyvatro.android.StickyBilling;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

public abstract class FrwAbstractConnectActivity extends FrwAbstractActivity {

    public static final int RESULT_CONNECTED = 0;
    public static final int RESULT_NOK = 1;
    public static final int RESULT_SWITCH = 2;

    public static final String EMAIL_KEY = "email";
    public static final String PASSWORD_KEY = "password";

    protected MySPCManager spcManager;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Created here so that connectAttempt and onActivityResult, which both use it, always find
    	// it set.
    	spcManager = new MySPCManager(FrwAbstractConnectActivity.this);
        // Failure is the default result, so the caller sees RESULT_NOK unless a later setResult
        // replaces it after a successful connect.
        setResult(RESULT_NOK);
    }
	
	protected abstract void onConnected();
	public abstract void onPINVerificationRequired();
    public static final int ENTER_LICENSE_REQUEST_CODE = 0;

    private StickyBilling billing = null;
	
    @SuppressWarnings("incomplete-switch")
	protected void connectAttempt(final String email, final String password, final String pin) {
    	if (!MiscMethods.isConnection(this)) {
    		MiscMethods.showAlert(
				2,
				getResources().getString(R.string.error), getResources().getString(R.string.you_are_not_connected_to_the_internet), FrwAbstractConnectActivity.this);
    	} else {
	    	AsyncTask<Void, Void, CallbackResponse> connectTask = new AsyncTask<Void, Void, CallbackResponse>() {
				
				// Built when the task object is created on the calling thread, before onPreExecute
				// configures and shows it.
				SPDialog dialog = new SPDialog(FrwAbstractConnectActivity.this);
				
				@Override
				protected void onPreExecute() {
					dialog.setStyle(3);
					dialog.setTitle(getResources().getString(R.string.connecting_to_account));
					dialog.setMessage(getResources().getString(R.string.wait_please));
					dialog.setIndeterminate(true);
					dialog.setCancelable(false);
					dialog.show();
				};
				
				@Override
				protected CallbackResponse doInBackground(Void... params) {
					// Runs off the main thread; the numeric return is compared with enum ordinals,
					// and the detailed status is read with GetLastStatus right after. Any return
					// other than OK or STATUS yields null, which onPostExecute treats as a plain
					// connection failure.
					int response = spcManager.ConnectAccount(email, password, pin);
					CallbackResponse obj = new CallbackResponse();
					spcManager.GetLastStatus(obj);
					return (
						response == SPC_RETVAL.SPC_RET_OK.ordinal() ||
						response == SPC_RETVAL.SPC_RET_STATUS.ordinal()) ? obj : null;
				}
				
				@Override
				protected void onPostExecute(CallbackResponse result) {
					// Dismissing can throw when the activity window is already gone; the
					// exceptions are only logged so that the result below is still handled.
					try {
	                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
					} catch (IllegalArgumentException e) {
			    		e.printStackTrace();
			    	} catch (Exception e) {
						e.printStackTrace();
					}

                    // A zero result means a server answer that carries a code. Codes 0, 1004, 4005
                    // and 14001 all count as connected, 4002 hands over to PIN entry, 4001 gets
                    // its own error dialog, and any other code gets the generic response alert. A
                    // non-zero result also gets the generic alert.
                    if (result != null && result.getResult() == 0) {
                        switch (result.getCode()) {
                            case 0:
                                setResult(RESULT_CONNECTED);
                                onConnected();
                                break;
                            case 1004:
                                setResult(RESULT_CONNECTED);
                                onConnected();
                                break;
                            case 4001:
                                SPDialog connectRefusedDialog = new SPDialog(FrwAbstractConnectActivity.this);
                                connectRefusedDialog.setStyle(2);
                                connectRefusedDialog.setTitle(getResources().getString(R.string.error_X,
                                        String.valueOf(4001)));
                                connectRefusedDialog.setMessage(getResources().getString(R.string.err4001_msg,
                                        FrwAbstractConnectActivity.this.getString(R.string.brand_account)));
                                connectRefusedDialog.setPositiveButton(
                                        getResources().getString(R.string.reconnect), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                });
                                connectRefusedDialog.setNeutralButton(
                                        getResources().getString(R.string.quit), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Quit closes this screen and leaves the RESULT_NOK result
                                        // that was set in onCreate.
                                        finish();
                                    }
                                });
                                connectRefusedDialog.setCancelable(true);
                                connectRefusedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                    }
                                });
                                connectRefusedDialog.show();
                                break;
                            case 4002:
                                onPINVerificationRequired();
                                break;
                            case 4005:
                                setResult(RESULT_CONNECTED);
                                onConnected();
                                break;
                            case 14001:
                                setResult(RESULT_CONNECTED);
                                onConnected();
                                break;
                            default:
                                MiscMethods.showAlertForResponse(result, FrwAbstractConnectActivity.this);
                        }
                    } else if (result != null) {
                        MiscMethods.showAlertForResponse(result, FrwAbstractConnectActivity.this);
                    } else {
						MiscMethods.showAlert(2,
							getResources().getString(R.string.error), getResources().getString(R.string.could_not_connect_to_account), FrwAbstractConnectActivity.this);
					}
				}
				
				@Override
				protected void onCancelled() {
					// Without this the non-cancelable dialog would stay on screen if the task were
					// cancelled.
					dialog.dismiss();
					super.onCancelled();
				}
			};
			connectTask.execute((Void[])null);
    	}
    }

    @Override
    protected void onDestroy() {
        // Releases the billing helper before teardown and clears the field so onActivityResult no
        // longer routes to it.
        if (billing != null) {
            billing.destroy();
            billing = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);

        // Purchase results go only to the billing helper and skip the license handling below.
        if (billing != null && requestCode == billing.PURCHASE_REQUEST_CODE) {
            billing.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case ENTER_LICENSE_REQUEST_CODE:
                CallbackResponse connObj = new CallbackResponse();
                // Queried before resultCode is checked; a reply of OK with code 0 means an account
                // is currently connected. If the license screen didn't return RESULT_OK, that
                // connection is dropped rather than left in place, and onConnected is not called.
                int response = spcManager.GetConnectionStatus(connObj);

                if (resultCode == RESULT_OK) {
                    onConnected();
                } else if (response == SPC_RETVAL.SPC_RET_OK.ordinal() && connObj.getCode() == 0) {
                    spcManager.DisconnectAccount();
                }
                break;
        }
    }
}
