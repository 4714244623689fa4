/*
 * Starts a database synchronization, first stopping when MySPCManager reports a license type of
 * "free". A stored integer setting then picks one of three paths. A value of 0 opens
 * SyncPreferenceActivity. A value of 2 runs Wi‑Fi discovery through the shared Discovery field and
 * calls localSync for a device the user picks. Any other value runs an online sync in an AsyncTask
 * whose result drives follow-up dialogs, some of which call startSync again with a forced mode. On
 * success the stored forced mode and the onlineEmail/onlinePassword fields are cleared and
 * onResumeInner runs.
 */
package com.cyvatro.android.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.preferences.SyncPreferenceActivity;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.cyvatro.localsync.discovery.Discovery;
import com.melritix.viprepasswordvault.R;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity state read by startSync: a theme flag forwarded to the settings screen, the discovery
 * helper for local sync, and credentials kept for the pin verification step.
 */
public class MyDataActivity extends SherlockFragmentActivity implements CyvaTroConstants {

    /** Flag that is used to determine which theme is now set */
    private boolean tabletScreen = false;

    /**
     * One instance serves the Wi‑Fi branch, its list adapter, the row click task and the backlog
     * listener callbacks, so all of them see the same device list.
     */
    private Discovery discovery;

    /** The online email */
    private String onlineEmail;

    /** The online password */
    private String onlinePassword;

    /**
     * forcedMode is null on a normal start. The 9109 and 9113 dialogs pass 1 and 2, which override
     * the stored force_sync_mode for that one online run. Only the online branch reads it.
     */
    @SuppressWarnings("deprecation")
    private void startSync(final Integer forcedMode) {
        // check license type
        final MySPCManager spcManager = new MySPCManager(this);
        final CallbackResponse licenseObj = new CallbackResponse();
        final int lcsRet = spcManager.GetLicenseType(licenseObj);
        // Only a successful license query can block the sync. If GetLicenseType returns anything
        // other than SPC_RET_OK, the check is skipped and the sync goes ahead.
        if (lcsRet == SPC_RETVAL.SPC_RET_OK.ordinal()) {
            final String spcType = licenseObj.getMess();
            // The comparison ignores case, so "Free" and "FREE" stop the sync as well.
            if (spcType.equalsIgnoreCase("free")) {
                MiscMethods.showAlert(2, getString(R.string.error),
                        getString(R.string.free_set_up), this);
                return;
            }
        }

        final SharedPreferences pref = getSharedPreferences("sticky_password_settings",
                Context.MODE_PRIVATE);
        // A missing key gives 1, which falls to the final else, so online sync is the default.
        // Only 0 and 2 pick other paths; any other stored number also goes online.
        final int selectedImplementation = pref.getInt("sync_methods", 1);

        if (selectedImplementation == 0) {
            final Intent syncI = new Intent(MyDataActivity.this, SyncPreferenceActivity.class);
            // The tablet flag is forwarded under "theme_dialog" so the settings screen can match
            // the current theme.
            syncI.putExtra("theme_dialog", tabletScreen);
            startActivity(syncI);
        } else if(selectedImplementation == 2){
              // Both an active connection and Wi‑Fi are required. Otherwise the wifi_unavailable
              // alert at the end of this branch is shown and nothing starts.
              if (MiscMethods.isConnection(MyDataActivity.this) && MiscMethods.isWiFi(MyDataActivity.this) ) {
                  try{
                      WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                      // The network's SSID is used only as the title of the wait dialog.
                      final String name = wifiManager.getConnectionInfo().getSSID();

                      // The wait dialog cannot be dismissed by back or outside taps. It closes on
                      // the first found device, when discovery finishes, or through Cancel.
                      final SPDialog waitDialog = new SPDialog(MyDataActivity.this);

                      waitDialog.setStyle(3);
                      waitDialog.setTitle(name);
                      waitDialog.setMessage(getResources().getString(R.string.wait_please));
                      waitDialog.setIndeterminate(true);
                      waitDialog.setCancelable(false);
                      waitDialog.setNegativeButton(getString(R.string.cancel),
                              new View.OnClickListener() {

                                  @Override
                                  public void onClick(View v) {
                                      // Detaches the listener set further down before closing the
                                      // wait dialog. Discovery itself is not told to stop here.
                                      discovery.removeBacklogListener();
                                      waitDialog.dismiss();
                                  }
                              });

                      waitDialog.show();

                      // items backs the device list dialog. It is appended to only inside
                      // UI-thread runnables, so the adapter and the list never change on different
                      // threads.
                      final SPDialog dialog = new SPDialog(MyDataActivity.this);
                      final List<String> items = new ArrayList<String>();
                      final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                              MyDataActivity.this, R.layout.localsync_list, items) {
                          @Override
                          public View getView(final int position, View convertView, ViewGroup parent) {
                              String name = items.get(position);
                              // A new row is inflated on every call and convertView is ignored, so
                              // rows are not recycled. Each row finds its device id and icon from
                              // the displayed name.
                              View v = getLayoutInflater().inflate(R.layout.localsync_list, null);
                              TextView text = (TextView) v.findViewById(R.id.ls_text);
                              text.setText(name);
                              text.setTextColor(Color.parseColor("#0192d1"));
                              text.setTextSize(23);
                              text.setHighlightColor(Color.parseColor("#7f7f7f"));
                              String uid = discovery.getDeviceIDByName(name);
                              ImageView icon = (ImageView) v.findViewById(R.id.ls_icon);
                              icon.setImageResource(discovery.getIconByUid(uid));
                              // A row click closes the list dialog and starts a background task
                              // for the chosen position.
                              v.setOnClickListener(new View.OnClickListener() {

                                  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                                  @Override
                                  public void onClick(View v) {
                                      // start sync with the selected device
                                      dialog.dismiss();
                                      // The background work only checks the device list and then
                                      // posts two runnables in order: a toast, then localSync with
                                      // the uid. localSync itself therefore runs on the UI thread.
                                      AsyncTask<Void, Void, Void> async_client =  new AsyncTask<Void, Void, Void> () {
                                          @Override
                                          protected Void doInBackground(Void... params) {
                                              try{
                                                  // If discovery's list is empty, nothing is posted,
                                                  // and the click only closes the dialog.
                                                  if (!discovery.isDeviceListEmpty()) {
                                                      final String name = items.get(position);
                                                      final String uid = discovery.getDeviceIDByName(name);

                                                      // Both runnables are posted from the worker thread,
                                                      // so the toast is queued before the sync starts.
                                                      runOnUiThread(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              MiscMethods.showToast(MyDataActivity.this,
                                                                      getString(R.string.start_sync_with_devices, name), false);
                                                          }
                                                      });

                                                      runOnUiThread(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              localSync(uid);
                                                          }
                                                      });
                                                  }
                                              } catch (Throwable ex){
                                                  // Failures are only printed; the user gets no
                                                  // message from this task.
                                                  ex.printStackTrace();
                                              }
                                              return null;
                                          }

                                          @Override
                                          protected void onPostExecute(Void result) {
                                              super.onPostExecute(result);
                                          }
                                      };

                                      // From Honeycomb on, plain execute runs tasks one at a time,
                                      // so the thread-pool executor is named explicitly. Older
                                      // versions use execute.
                                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                          async_client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                      } else {
                                          async_client.execute();
                                      }
                                  }
                              });
                              return v;
                          }
                      };

                      // No click listener is passed here; clicks are handled by the listener set
                      // on each row in getView.
                      dialog.setItems(adapter, null);
                      dialog.setTitle(getResources().getString(R.string.available_devices));
                      // Each callback hops to the UI thread before touching the dialogs, items or
                      // the adapter.
                      Discovery.BacklogListener listener = new Discovery.BacklogListener() {


                          @Override
                          public void onFound(String uid, final String name, String ip, int port) {
                              runOnUiThread(new Runnable() {

                                  @Override
                                  public void run() {
                                      // Only the first found device swaps the wait dialog for the
                                      // list. Later ones just add rows, because waitDialog is no
                                      // longer showing. For example, with three devices found, the
                                      // first call shows the list and all three calls append a
                                      // row.
                                      if (waitDialog.isShowing()) {
                                          waitDialog.dismiss();
                                          dialog.show();
                                      }
                                      // Names are appended with no duplicate check, so a device
                                      // reported twice appears twice.
                                      items.add(name);
                                      adapter.notifyDataSetChanged();
                                  }
                              });
                          }

                          @Override
                          public void onFinish() {
                              runOnUiThread(new Runnable() {

                                  @Override
                                  public void run() {
                                      // When discovery ends with devices found, the list stays
                                      // open. With none found, the wait dialog closes and the
                                      // devices_not_found alert is shown.
                                      if (waitDialog.isShowing()) {
                                          waitDialog.dismiss();
                                      }
                                      // This checks discovery's own list, not items.
                                      if (discovery.isDeviceListEmpty()) {
                                          MiscMethods.showAlert(3,
                                                  getString(R.string.sync_unsuccessful),
                                                  getString(R.string.devices_not_found,
                                                          getString(R.string.sticky) + " "
                                                                  + getString(R.string.spassword),
                                                          getString(R.string.brand_account)),
                                                  MyDataActivity.this);
                                      }
                                  }
                              });
                          }
                      };

                      // Clears any listener left from an earlier startSync before installing this
                      // one, so old callbacks cannot reach dialogs from a previous run.
                      discovery.removeBacklogListener();
                      discovery.setBacklogListener(listener);
                      // Discovery starts last, after the listener is in place, so every result has
                      // a handler.
                      discovery.startDiscovery(dialog);
                  } catch (Throwable ex){
                      ex.printStackTrace();
                      // The full stack trace is written into a string and shown as a toast, so a
                      // discovery failure is visible on the device.
                      final StringWriter writer = new StringWriter();
                      PrintWriter printWriter = new PrintWriter( writer );
                      ex.printStackTrace( printWriter );
                      runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              MiscMethods.showToast(MyDataActivity.this, writer.toString(), true);
                          }
                      });
                  }
              } else {
                  // Reached when there is no connection or it is not Wi‑Fi.
                  MiscMethods.showAlert(2,
                          getResources().getString(R.string.error),
                          getResources().getString(R.string.wifi_unavailable),
                          MyDataActivity.this);
              }
        }else {
            // creating class for syncing
            final AsyncTask<Void, Void, CallbackResponse> synchronizeAsyncTask = new AsyncTask<Void, Void, CallbackResponse>() {

                /** The dialog. */
                private SPDialog dialog = new SPDialog(MyDataActivity.this);

                // Counts as success only when the result field is 0 and the code is 0 or
                // 9200–9203. For example, result 0 with code 9202 is success. Result 0 with code
                // -7 is not, and goes to the code switch in onPostExecute.
                private boolean isSuccessfulSynced (final CallbackResponse response) {
                    return response.getResult() == 0L && (response.getCode() == 0 || response.getCode() == 9200 ||
                            response.getCode() == 9201 || response.getCode() == 9202 || response.getCode() == 9203);
                }

                @Override
                protected void onPreExecute() {
                    // Runs on the UI thread before the background work. The non-cancelable
                    // progress dialog stays until onPostExecute or onCancelled dismisses it.
                    dialog.setStyle(3);
                    dialog.setTitle(getResources().getString(R.string.db_sync));
                    dialog.setMessage(getResources().getString(R.string.db_sync_info));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.show();
                }

				@Override
				protected CallbackResponse doInBackground(Void... arg0) {
					// here I call a function to synchronize and return a message with the result
					CallbackResponse syncObj = new CallbackResponse();
					SPDBManager spdbManager = new SPDBManager(MyDataActivity.this);
					// open returns 0 on success. For any other value the fresh syncObj created
					// above is returned unchanged and handled by onPostExecute.
					if (spdbManager.open() == 0) {
						final MySPCManager spcManager = new MySPCManager(MyDataActivity.this, spdbManager);
						// check internet connection to pass the error if necessary
						final CallbackResponse connObj = new CallbackResponse();
						final int conRes = spcManager.GetConnectionStatus(connObj);
						// A status of SPC_RET_OK with code 0 returns null, which onPostExecute
						// reports with the free_set_up alert. Any other status goes on to
						// Synchronize.
						if (conRes == SPC_RETVAL.SPC_RET_OK.ordinal() && connObj.getCode() == 0) {
							return null;
						} else {
                            // The forced mode wins over the stored one, and a missing stored value
                            // gives 0. Example: stored 2 and forcedMode 1 call Synchronize(1);
                            // stored 2 and forcedMode null call Synchronize(2).
                            int initMode = PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this).getInt("force_sync_mode", 0);
                            if (forcedMode != null) {
                                initMode = forcedMode;
                            }
							spcManager.Synchronize(initMode);
							// The outcome is read afterwards through GetLastStatus, not from the
							// return of Synchronize.
							spcManager.GetLastStatus(syncObj);
							// Codes 9202 and 9203 cause the database to be reopened with a new
							// manager. The old one is closed first so the two are never open
							// together.
							if (syncObj.getResult() == 0L
									&& (syncObj.getCode() == 9202 || syncObj.getCode() == 9203)) {
								spdbManager.close();
                                SPDBManager newManager = new SPDBManager(MyDataActivity.this);
								int dbOpenRet = newManager.open();
								// 0 caches the reopened database. 7 turns the response into result
								// 0, code -7, empty message. For example, open returning 7 gives 7
								// * -1 = -7, which onPostExecute answers with the master password
								// prompt. Any other value keeps 9202/9203, which still counts as
								// success.
								switch (dbOpenRet) {
								case 0:
									CyvaTroApp app = (CyvaTroApp) getApplicationContext();
                                    // The app cache is filled before the manager is closed.
                                    app.cache(newManager);
                                    newManager.close();
									break;
								case 7:
									// don't display it as the error
									syncObj.setResult(0L);
									syncObj.setCode(dbOpenRet*-1);
									syncObj.setMess("");
									break;
								default:
									break;
								}
							}
						}
					}
					return syncObj;
				}

                @Override
                protected void onPostExecute(final CallbackResponse result) {
                    // The progress dialog closes first so any message shown below is not hidden
                    // behind it.
                    dialog.dismiss();
                    if (result != null) {
                        if (isSuccessfulSynced(result)) {
                            // The kept credentials are needed only for pin verification, so they
                            // are dropped once a sync succeeds.
                            onlineEmail = onlinePassword = null;
                            // Code 0 shows no toast. 9200–9203 each show their own message.
                            switch(result.getCode()) {
                            case 9200:
                                MiscMethods.showToast(MyDataActivity.this, getResources().getString(R.string.err9200_msg), true);
                                break;
                            case 9201:
                                MiscMethods.showToast(MyDataActivity.this, getResources().getString(R.string.err9201_msg), true);
                                break;
                            case 9202:
                                MiscMethods.showToast(MyDataActivity.this, getResources().getString(R.string.err9202_msg), true);
                                break;
                            case 9203:
                                MiscMethods.showToast(MyDataActivity.this, getResources().getString(R.string.err9203_msg), true);
                                break;
                            }
                            // Removing force_sync_mode makes the next sync fall back to mode 0
                            // unless a new mode is stored. commit writes the change before the
                            // screen refresh.
                            PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this).edit().remove("force_sync_mode").commit();
                            onResumeInner();
                        } else if (result.getResult() == 0L) {
                            switch (result.getCode()) {
                            case -7:
                                final View passwordForm = MiscMethods.inflateTextPasswordLayout(MyDataActivity.this);
                                final EditText passField = (EditText) passwordForm.findViewById(R.id.passwordEditText);

                                final SPDialog alert = new SPDialog(MyDataActivity.this);
                                alert.setCancelable(false);
                                // The dialog stays open after OK, so a wrong password can be
                                // retried. It is dismissed only when the database opens.
                                alert.setDismissOnClick(false);
                                alert.setTitle(R.string.master_required);
                                alert.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        // Empty input is ignored and the dialog remains.
                                        if (!passField.getText().toString().isEmpty()) {
                                            final String masterPassword = passField.getText().toString();
                                            final SPDBManager spdbManager = new SPDBManager(MyDataActivity.this);
                                            // The password is set on the manager before open,
                                            // which needs it to unlock the database.
                                            spdbManager.setLocalMasterPassword(masterPassword);
                                            final int dbOpenRet = spdbManager.open();
                                            switch (dbOpenRet) {
                                                case 0:
                                                    // With no stored secure values, they are imported
                                                    // with the new password. Otherwise they are
                                                    // converted from the current static master password
                                                    // to the new one, and the pending convert-from value
                                                    // is cleared.
                                                    if (MySPCManager.isSecureValuesEmpty(MyDataActivity.this)) {
                                                        MySPCManager.importSecureValues(spdbManager, masterPassword, MyDataActivity.this);
                                                    } else {
                                                        MySPCManager.convertSecureValues(SPDBManager.getMasterPassword(), masterPassword, MyDataActivity.this);
                                                        MySPCManager.setMasterToConvertFrom(null, MyDataActivity.this);
                                                    }
                                                    // The static password is replaced only after the
                                                    // conversion above has read the old value. Swapping
                                                    // these steps would convert from the new password to
                                                    // itself.
                                                    SPDBManager.setMasterPassword(masterPassword);
                                                    final CyvaTroApp app = (CyvaTroApp) getApplicationContext();
                                                    app.cache(spdbManager);
                                                    spdbManager.close();
                                                    alert.dismiss();
                                                    PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this).edit().remove("force_sync_mode").commit();
                                                    onResumeInner();
                                                    break;
                                                // Any non-zero open result keeps the dialog up and
                                                // only shows a toast.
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
                            case 1002:
                                // Code 1002 leads to device authorization instead of an error
                                // message.
                                startAuthorizeDeviceDialog();
                                break;
                            case 4002:
                                // start activity for pin verification
                                final Intent pinIntent = new Intent(MyDataActivity.this, PinVerificationActivity.class);
                                // Passes the kept online credentials. Request code 100 marks the
                                // reply when the activity returns.
                                pinIntent.putExtra("email", onlineEmail);
                                pinIntent.putExtra("password", onlinePassword);
                                startActivityForResult(pinIntent, 100);
                                break;
                            case 9107:
                            case 9111:
                                // validDB is a static flag. When it is false, these codes produce
                                // the incompatible_version alert; otherwise they produce the
                                // generic response alert.
                                if (!MySPCManager.validDB) {
                                    MiscMethods.showAlert(2, getResources().getString(R.string.incompatible_version), getResources().getString(R.string.update_your_application_please), MyDataActivity.this);
                                } else {
                                    MiscMethods.showAlertForResponse(result, MyDataActivity.this);
                                }
                                break;
                            case 9109:
                                final SPDialog d9109 = new SPDialog(MyDataActivity.this);
                                d9109.setStyle(1);
                                d9109.setTitle(getString(R.string.sync_unsuccessful));
                                d9109.setMessage(getString(R.string.err9109_msg));
                                d9109.setPositiveButton(getString(R.string.download_db), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Retries the sync with forced mode 1, offered under the
                                        // download_db label. The neutral button has no listener
                                        // and only closes the dialog.
                                        startSync(1);
                                    }
                                });
                                d9109.setNeutralButton(getString(R.string.skip_sync), null);
                                d9109.setButtonsOrientation(1);
                                d9109.show();
                                break;
                            case 9113:
                                final SPDialog d9113 = new SPDialog(MyDataActivity.this);
                                d9113.setStyle(1);
                                d9113.setTitle(getString(R.string.sync_unsuccessful));
                                d9113.setMessage(getString(R.string.err9113_msg));
                                d9113.setPositiveButton(getString(R.string.upload_db), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Retries the sync with forced mode 2, offered under the
                                        // upload_db label.
                                        startSync(2);
                                    }
                                });
                                d9113.setNeutralButton(getString(R.string.skip_sync), null);
                                d9113.setButtonsOrientation(1);
                                d9113.show();
                                break;

                            default:
                                // Any other code with result 0 is shown through the generic
                                // response alert.
                                MiscMethods.showAlertForResponse(result, MyDataActivity.this);
                                break;
                            }

                        }
                    } else {
                        // A null result comes only from the connection status branch in
                        // doInBackground. It shows the free_set_up alert with a click listener
                        // that does nothing.
                        MiscMethods.showAlert(
                                2,
                                getResources().getString(
                                        R.string.sync_unsuccessful),
                                getResources().getString(
                                        R.string.free_set_up),
                                MyDataActivity.this, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                });
                    }
                }

                @Override
                protected void onCancelled() {
                    // Makes sure the non-cancelable progress dialog is not left on screen when the
                    // task is cancelled.
                    dialog.dismiss();
                    super.onCancelled();
                }
            };

            // test connection
            if (MiscMethods.isConnection(MyDataActivity.this)) {
                // execute the onlineSync
                MiscMethods.executeTask(synchronizeAsyncTask, (Void[]) null);
            } else {
                // Without a connection the task is never executed, so none of its dialogs appear.
                MiscMethods.showAlert(2, getResources().getString(R.string.error), getResources().getString(R.string.you_are_not_connected_to_the_internet), MyDataActivity.this);
            }
        }
    }
}
