/*
 * Runs the device-side account flows of the data screen: a Wi-Fi local sync with a peer identified
 * by uid, authorizing this device against the stored online account, and a background scan of
 * logins nearing expiration that ends in a sectioned dialog. Each flow is an AsyncTask that shows
 * a blocking SPDialog in onPreExecute, does database or MySPCManager work in doInBackground, and
 * reacts on the UI thread in onPostExecute by showing toasts or alerts or by calling onResumeInner
 * and startSync. The sync flow hides discovery while it runs and shows it again when it finishes
 * or is cancelled. The authorize flow passes its credentials to PinVerificationActivity through
 * the onlineEmail and onlinePassword fields.
 */
package com.cyvatro.android.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.lists.SeparatedListAdapter;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountLogin;
import com.cyvatro.android.model.acc.AccountWeb;
import com.cyvatro.android.spc.MySPCManager;
import com.cyvatro.localsync.discovery.Discovery;
import com.melritix.viprepasswordvault.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyDataActivity extends SherlockFragmentActivity implements CyvaTroConstants {

	/**
	 * Made invisible for the whole local sync and made visible again in onPostExecute or
	 * onCancelled; the Quit button of the connect-refused dialog also hides it before finishing.
	 */
	private Discovery discovery;
	/**
	 * Written on the worker thread by the authorize task and read later on the UI thread when code
	 * 4002 forwards the credentials to PinVerificationActivity.
	 */
	private String onlineEmail;
	private String onlinePassword;
    /**
     * Kept as a field so a later expiration check can dismiss a dialog that is still showing
     * before it builds a new one.
     */
    SPDialog expireddialog;

    /**
     * Synchronizes the local database with the peer given by uid, but only over a connected Wi-Fi
     * link; otherwise the same Wi-Fi-unavailable alert is shown and no task starts.
     */
    private void localSync(String uid) {

        discovery.setInvisible();
        AsyncTask<Void, Void, CallbackResponse> prog_sync = new AsyncTask<Void, Void, CallbackResponse>() {
            SPDialog dialog = new SPDialog(MyDataActivity.this);
            // Treats a zero result with code 0 or 9250 to 9253 as success; any other combination
            // goes to the error branch of onPostExecute.
            private boolean isSuccessfulSynced(CallbackResponse result) {
                if (result.getResult() == 0) {
                    if (result.getCode() == 0 || result.getCode() == 9250 || result.getCode() == 9251
                            || result.getCode() == 9252 || result.getCode() == 9253) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            protected void onPreExecute() {

            	dialog.setStyle(3);
                dialog.setTitle(getResources().getString(R.string.db_sync));

                dialog.setMessage(getResources().getString(R.string.db_sync_info));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);

                dialog.show();

            }

            @Override
            protected CallbackResponse doInBackground(Void... params) {
                // Stays empty if the database fails to open, and is returned as is in that case.
                CallbackResponse syncObj = new CallbackResponse();
                SPDBManager spdbManager = new SPDBManager(MyDataActivity.this);
                if (spdbManager.open() == 0) {
                    MySPCManager spcManager = new MySPCManager(MyDataActivity.this, spdbManager);

                    CallbackResponse connObj = new CallbackResponse();
                    int response = spcManager.GetConnectionStatus(connObj);
                    // When the status call succeeds and reports code 0, the task returns null and
                    // never syncs; onPostExecute turns that null into the sync-unsuccessful alert.
                    if (response == SPC_RETVAL.SPC_RET_OK.ordinal()) {
                        if (connObj.getCode() == 0) {
                        	spdbManager.close();
                            return null;
                        }
                    }

                    spcManager.StartLocalSyncSynchronize(uid);

                    spcManager.GetLastStatus(syncObj);

                    // the database changed, so it is reopened and cached again
                    if ((syncObj.getResult() == 0) && (syncObj.getCode() == 9252 || syncObj.getCode() == 9253)) {
                        spdbManager.close();
                        spdbManager = new SPDBManager(MyDataActivity.this);
                        int r = spdbManager.open();
                        switch (r) {
                            case 0:
                                CyvaTroApp app = (CyvaTroApp) getApplicationContext();
                                app.cache(spdbManager);
                                break;
                            // An open result of 7 is rewritten to a zero result with code -7,
                            // which makes onPostExecute ask for the master password. For example r
                            // = 7 gives setCode(-7), and the -7 case then shows the prompt.
                            case 7:
                                syncObj.setResult(0);
                                syncObj.setCode(r*-1);
                                syncObj.setMess("");
                                break;
                        }

                    }

                }
                spdbManager.close();
                return syncObj;
            }

            @Override
            protected void onPostExecute(CallbackResponse result) {
                // The progress dialog is dismissed first on every path, including the null result.
                dialog.dismiss();
                if (result != null) {
                    if (isSuccessfulSynced(result)) {
                        // Codes 0 and 9251 have no dedicated message and fall to the default toast
                        // that shows the raw code.
                        switch (result.getCode()) {
                            case 9250:
                                MiscMethods.showToast(MyDataActivity.this, getResources().getString(R.string.err9250_msg), true);
                                break;
                            case 9252:
                                MiscMethods.showToast(MyDataActivity.this, getResources().getString(R.string.err9252_msg), true);
                                break;
                            case 9253:
                                MiscMethods.showToast(MyDataActivity.this, getResources().getString(R.string.err9253_msg), true);
                                break;
                            default:
                                MiscMethods.showToast(MyDataActivity.this, "Result: " + result.getCode(), true);
                                break;
                        }
                        // Reloads the screen after any successful sync so the view reflects the
                        // synchronized data.
                        onResumeInner();
                    } else {
                        // A nonzero result is not handled here, so no alert is shown for it; only
                        // zero results with an error code reach the switch.
                        if (result.getResult() == 0) {

                            switch (result.getCode()) {
                                case -7:
                                    // Ask for Master Password
                                    final View passwordForm = MiscMethods.inflateTextPasswordLayout(MyDataActivity.this);

                                    final EditText passField = (EditText) passwordForm.findViewById(R.id.passwordEditText);
                                    final SPDialog alert = new SPDialog(MyDataActivity.this);
                                    alert.setCancelable(false);
                                    // With dismiss-on-click off, a wrong or empty password keeps
                                    // the dialog open so the user can retry; it is dismissed only
                                    // after the database opens.
                                    alert.setDismissOnClick(false);
                                    alert.setTitle(R.string.master_required);
                                    alert.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View arg0) {
                                            // Empty input is ignored without feedback.
                                            if (!passField.getText().toString().isEmpty()) {
                                                String masterPassword = passField.getText().toString();

                                                SPDBManager spdbManager = new SPDBManager(MyDataActivity.this);

                                                spdbManager.setLocalMasterPassword(masterPassword);

                                                int r = spdbManager.open();
                                                switch (r) {
                                                    case 0:
                                                        // On first use the secure values are imported under
                                                        // the new master password; otherwise they are
                                                        // converted from the current static master password
                                                        // to the new one, and the convert-from marker is
                                                        // then cleared.
                                                        if (MySPCManager.isSecureValuesEmpty(MyDataActivity.this)) {
                                                            MySPCManager.importSecureValues(spdbManager, masterPassword, MyDataActivity.this);
                                                        } else
                                                        {
                                                            MySPCManager.convertSecureValues(SPDBManager.getMasterPassword(), masterPassword, MyDataActivity.this);
                                                            MySPCManager.setMasterToConvertFrom(null, MyDataActivity.this);
                                                        }

                                                        // The static master password is replaced only after
                                                        // the conversion above, because the conversion reads
                                                        // the old value through getMasterPassword.
                                                        SPDBManager.setMasterPassword(masterPassword);

                                                        CyvaTroApp app = (CyvaTroApp) getApplicationContext();

                                                        // The opened manager is cached in the application
                                                        // before it is closed.
                                                        app.cache(spdbManager);

                                                        spdbManager.close();

                                                        alert.dismiss();
                                                        onResumeInner();
                                                        break;
                                                    default:
                                                        MiscMethods.showToast(MyDataActivity.this, getString(R.string.authentication_failed), false);
                                                        break;
                                                }
                                            }
                                        }
                                    });
                                    alert.setMessage(getString(R.string.cloud_mp_required_message));
                                    alert.setView(passwordForm);
                                    alert.show();

                                    break;
                                case 9157:
                                case 9161:
                                    // For codes 9157 and 9161, an invalid database triggers an
                                    // incompatible-version alert asking for an update; otherwise
                                    // the generic response alert is shown.
                                    if (MySPCManager.validDB == false) {
                                        MiscMethods.showAlert(2, getResources().getString(R.string.incompatible_version), getResources().getString(R.string.update_your_application_please), MyDataActivity.this);
                                    } else {
                                        MiscMethods.showAlertForResponse(result, MyDataActivity.this);
                                    }
                                    break;
                                default:
                                    // catch all other ERRORS
                                    MiscMethods.showAlertForResponse(result, MyDataActivity.this);
                                    break;
                            }

                        }
                    }
                } else {
                    MiscMethods.showAlert(2, getResources().getString(R.string.sync_unsuccessful), getResources().getString(R.string.free_set_up), MyDataActivity.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }
                // Runs after every onPostExecute path, so discovery is restored even when an error
                // dialog is still open.
                discovery.setVisible();
            }

            @Override
            protected void onCancelled() {
                dialog.dismiss();
                discovery.setVisible();
                super.onCancelled();
            }
        };

        if (MiscMethods.isConnection(MyDataActivity.this)) {
            if (MiscMethods.isWiFi(MyDataActivity.this)) {
                prog_sync.execute((Void[]) null);
            } else {
                MiscMethods.showAlert(2, getResources().getString(R.string.error), getResources().getString(R.string.wifi_unavailable), MyDataActivity.this);

            }
        } else {
            MiscMethods.showAlert(2, getResources().getString(R.string.error), getResources().getString(R.string.wifi_unavailable), MyDataActivity.this);
        }
    }


	/**
	 * Authorizes this device with the online account.
	 */
	private void startAuthorizeDeviceDialog() {

		// Reads the stored credentials, connects the account, and then returns the last status
		// from the manager so onPostExecute can branch on its code.
		AsyncTask<Void, Void, CallbackResponse> prog_login = new AsyncTask<Void, Void, CallbackResponse>() {
			SPDialog dialog = new SPDialog(MyDataActivity.this);

			@Override
			protected void onPreExecute() {
                dialog.setStyle(3);
                dialog.setTitle(getResources().getString(R.string.connecting_to_account));
                dialog.setMessage(getResources().getString(R.string.wait_please));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.show();

			}

			@Override
			protected CallbackResponse doInBackground(Void... params) {

				MySPCManager spcManager = new MySPCManager(MyDataActivity.this);

				CallbackResponse obj = new CallbackResponse();

				int response = spcManager.GetAuthCredentials(obj);
				// Credentials are accepted only when the call returns OK and the response has
				// result 0 and code 0; any other response is returned unchanged for onPostExecute
				// to report.
				if (response == SPC_RETVAL.SPC_RET_OK.ordinal() && obj.getResult() == 0 && obj.getCode() == 0) {
					onlineEmail = obj.getMess();
					onlinePassword = (String) obj.getObject();
				} else {
					return obj;
				}

				// An OK or STATUS return both lead to GetLastStatus, because the code that decides
				// the next step is read from that status and not from the connect return value.
				response = spcManager.ConnectAccount(onlineEmail, onlinePassword, "");
				if (response == SPC_RETVAL.SPC_RET_OK.ordinal() || response == SPC_RETVAL.SPC_RET_STATUS.ordinal()) {
					CallbackResponse obj2 = new CallbackResponse();

					spcManager.GetLastStatus(obj2);
					return obj2;
				} else
					return obj;

			}

			@Override
			protected void onPostExecute(CallbackResponse result) {
				dialog.dismiss();

				// Codes 0 and 4005 both continue straight into startSync(null).
				if (result != null && result.getResult() == 0) {
					switch (result.getCode()) {
					case 0: {
						startSync(null);
						break;
					}// 0

					case 4001: {
						final SPDialog connectRefusedDialog = new SPDialog(MyDataActivity.this);
						connectRefusedDialog.setStyle(2);
						connectRefusedDialog.setTitle(getResources().getString(R.string.error_X, 4001));
						connectRefusedDialog.setMessage(getResources().getString(R.string.err4001_msg, getString(R.string.brand_account)));
						connectRefusedDialog.setPositiveButton(getResources().getString(R.string.reconnect), new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Reconnect starts the whole authorize flow again, including
								// reading the credentials.
								startAuthorizeDeviceDialog();
							}
						});
						connectRefusedDialog.setNeutralButton(getResources().getString(R.string.quit), new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								discovery.setInvisible();
								finish();
							}
						});
						connectRefusedDialog.setCancelable(true);
						// Cancelling the dialog only closes it and takes no further action.
						connectRefusedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {

							}
						});
						connectRefusedDialog.show();
						break;
					}// 4001

					case 4002: {
						// Code 4002 hands the credentials saved in the fields to
						// PinVerificationActivity with request code 100, so the result comes back
						// through onActivityResult.
						Intent verificationactivity = new Intent(MyDataActivity.this, PinVerificationActivity.class);
						verificationactivity.putExtra("email", onlineEmail);
						verificationactivity.putExtra("password", onlinePassword);

						startActivityForResult(verificationactivity, 100);
						break;
					}// 4002

					case 4005: {
						startSync(null);
						break;
					}// 4005

					default:
						// catch all other ERRORS
						MiscMethods.showAlertForResponse(result, MyDataActivity.this);
						break;

					}// switch
				} else {
					// A nonzero result is reported with the generic response alert; a null result
					// gets the could-not-connect alert.
					if (result != null) {
						MiscMethods.showAlertForResponse(result, MyDataActivity.this);
					} else {
						MiscMethods.showAlert(2, getResources().getString(R.string.error), getResources().getString(R.string.could_not_connect_to_account), MyDataActivity.this);
					}
				}
			}

			@Override
			protected void onCancelled() {
				dialog.dismiss();
				super.onCancelled();
			}
		};
        // Unlike the sync task, this task is started through MiscMethods.executeTask rather than
        // execute.
        MiscMethods.executeTask(prog_login, (Void[]) null);
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void checkExpiredLogins() {
        // Scans the cached logins in the background and groups those close to expiration into
        // one-day, five-day, ten-day and fifteen-day bands; onPostExecute shows one dialog only if
        // at least one band is not empty.
        AsyncTask<Void, Void, Void> async_cient = new AsyncTask<Void, Void, Void>() {

            // Prefix of the per-login preference key check_expired_<id>, which stores the last
            // time the user acknowledged that login; a login is skipped for 24 hours after that.
            final String CHECK_EXPIRED = "check_expired";
            List<AccountLogin> expireList1day = new ArrayList<AccountLogin>();
            List<AccountLogin> expireList5days = new ArrayList<AccountLogin>();
            List<AccountLogin> expireList10days = new ArrayList<AccountLogin>();
            List<AccountLogin> expireList15days = new ArrayList<AccountLogin>();
            // Flat list that mirrors the dialog rows in order, with a null for each section title,
            // so onItemClick can index it directly by position.
            List<AccountLogin> expireListGlobal = new ArrayList<AccountLogin>();

            // Converts a count of days to milliseconds, for example daysLeft(5) = 5 * 86,400,000 =
            // 432,000,000.
            private long daysLeft(long count) {
                return (long) count * 1000 * 60 * 60 * 24;
            }

            @Override
            protected Void doInBackground(Void... params) {

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this);

                try {
                    CyvaTroApp spApp = (CyvaTroApp) getApplicationContext();
                    long now = Calendar.getInstance().getTime().getTime();
                    for (AccountLogin item : spApp.logins) {

                        if (WTimestamp.convertToWinValue(item.getExpiration()) == WTimestamp.WIN_ZERO_TIMESTAMP) {
                            continue;
                        }
                        // A missing key reads as 0, so a login that was never acknowledged always
                        // passes the 24-hour timeout check.
                        long LastUpdateTime = pref.getLong(CHECK_EXPIRED + "_" + item.getId(), 0);

                        long maxTime = 24 * 60 * 60 * 1000;

                        boolean timeout = (System.currentTimeMillis() - LastUpdateTime) >= maxTime;

                        if (timeout == false) {
                            continue;
                        }

                        // Both times are in milliseconds. A login with 3 days left gives diff
                        // 259,200,000, which is above daysLeft(1) and at most daysLeft(4), so it
                        // falls in no band and is not listed. Each band covers only the final day
                        // before its mark, for example more than 4 days and up to 5 days.
                        long diff = item.getExpiration() - now;

                        if (diff > 0 && diff <= daysLeft(1)) {
                            expireList1day.add(item);
                        } else if (diff > daysLeft(4) && diff <= daysLeft(5)) {
                            expireList5days.add(item);
                        } else if (diff > daysLeft(9) && diff <= daysLeft(10)) {
                            expireList10days.add(item);
                        } else if (diff > daysLeft(14) && diff <= daysLeft(15)) {
                            expireList15days.add(item);
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                return null;
            }

            // Must be called in the same order the sections are added to the adapter, because it
            // appends to expireListGlobal and the click handler relies on that order.
            private void addListToDialog(SeparatedListAdapter listAdapter, List<AccountLogin> expireList, String title) {
                int i = 0;
                // The usernames are copied into an array so the row adapter has a fixed list of
                // labels.
                final String[] items = new String[expireList.size()];


                // null marks the section header position
                expireListGlobal.add(null);
                for (AccountLogin item : expireList) {
                    expireListGlobal.add(item);
                    items[i++] = item.getUsername();
                }

                ArrayAdapter<String> entryAdapter = new ArrayAdapter<String>(MyDataActivity.this, R.layout.simple_list_item, items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        TextView txt = (TextView) v.findViewById(android.R.id.text1);
                        txt.setText(getItem(position));
                        txt.setTextColor(Color.parseColor("#0192d1"));
                        txt.setTextSize(23);
                        txt.setHighlightColor(Color.parseColor("#7f7f7f"));
                        return v;
                    }
                };
                listAdapter.addSection(title, entryAdapter);
            }


            @Override
            protected void onPostExecute(final Void result) {

                if (expireList1day.size() != 0 || expireList5days.size() != 0 || expireList10days.size() != 0 || expireList15days.size() != 0) {
                    try {
                        // A dialog left over from an earlier check is dismissed first, so only one
                        // expiration dialog is ever tracked.
                        if (expireddialog != null && expireddialog.isShowing()) {
                            expireddialog.dismiss();
                            expireddialog = null;
                        }
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                    } catch (Exception exx) {
                        exx.printStackTrace();
                    }
                    expireddialog = new SPDialog(MyDataActivity.this);
                    expireddialog.setStyle(3);
                    expireddialog.setTitle(getString(R.string.expiration));

                    SeparatedListAdapter a = new SeparatedListAdapter(MyDataActivity.this);

                    // Sections are added from the nearest expiration to the furthest, and each
                    // empty band is skipped so no title appears without rows.
                    if (!expireList1day.isEmpty()) {
                        addListToDialog(a, expireList1day, getString(R.string.expires_in_X_days, 1));
                    }

                    if (!expireList5days.isEmpty()) {
                        addListToDialog(a, expireList5days, getString(R.string.expires_in_X_days, 5));
                    }

                    if (!expireList10days.isEmpty()) {
                        addListToDialog(a, expireList10days, getString(R.string.expires_in_X_days, 10));
                    }

                    if (!expireList15days.isEmpty()) {
                        addListToDialog(a, expireList15days, getString(R.string.expires_in_X_days, 15));
                    }


                    expireddialog.setItems(a, new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1,
                                                int position, long arg3) {
                            expireddialog.dismiss();

                            // A click on a section title finds null and does nothing beyond
                            // closing the dialog.
                            if (expireListGlobal.get(position) != null) {

                                CyvaTroApp spApp = (CyvaTroApp) getApplicationContext();
                                // Acknowledges only the clicked login, which hides it from checks
                                // for the next 24 hours.
                                PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this).edit().putLong(CHECK_EXPIRED + "_" + expireListGlobal.get(position).getId(), System.currentTimeMillis()).commit();

                                // The login's account is looked up first as a web account and then
                                // as an app account, using a probe object that carries only the
                                // id; if neither is found, nothing opens.
                                AccountWeb webitem = new AccountWeb();
                                webitem.setId(expireListGlobal.get(position).getAccountID());
                                if (spApp.contains(webitem)) {
                                    updateWithSPItem(spApp.get(webitem));
                                } else {

                                    AccountApp appitem = new AccountApp();
                                    appitem.setId(expireListGlobal.get(position).getAccountID());

                                    if (spApp.contains(appitem)) {
                                        updateWithSPItem(spApp.get(appitem));
                                    }
                                }
                            }
                        }
                    });
                    expireddialog.setNegativeButton(getString(R.string.clear), new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            expireddialog.dismiss();

                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this).edit();
                            // Clear acknowledges every listed login at once, skipping the null
                            // title markers, and writes all keys in a single commit.
                            for (AccountLogin item : expireListGlobal) {
                                if (item != null) {
                                    edit = edit.putLong(CHECK_EXPIRED + "_" + item.getId(), System.currentTimeMillis());
                                }
                            }


                            edit.commit();

                        }
                    });
                    // OK only closes the dialog, so the same logins are shown again on the next
                    // check.
                    expireddialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            expireddialog.dismiss();
                        }
                    });
                    expireddialog.show();

                }

                super.onPostExecute(result);
            }


        };


        // From API 11 on, the task runs on the thread-pool executor so it can run alongside other
        // AsyncTasks instead of waiting in the default serial queue.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            async_cient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            async_cient.execute();
        }
    }

}
