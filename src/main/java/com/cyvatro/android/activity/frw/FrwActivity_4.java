/*
 * Third first-run step: the user turns cloud sync on or off, and then a check for a cloud database
 * decides where the wizard goes next. When the screen is first created, a background license and
 * subscription check runs. If that check fails, sync is switched off automatically. Both choices
 * store the sync mode and start the same check task, which may synchronize the database and then
 * either moves on to another step or closes and returns to the screen that asked for a result.
 * Both tasks share the single loading-dialog field, so one dialog can pass from the first task to
 * the second.
 */
package com.cyvatro.android.activity.frw;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.MasterPasswordActivity;
import com.cyvatro.android.activity.SplashActivity;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import java.util.Calendar;

public class FrwActivity_4 extends FrwAbstractActivity implements CyvaTroConstants {

    /**
     * Shared by both tasks. Each task creates it only when it is null, so a dialog still showing
     * from the first task is reused by the second.
     */
    private SPDialog dialog = null;

    /**
     * Closes and clears the dialog only while it is showing. A hidden dialog keeps its reference,
     * and any exception from dismissing is printed rather than thrown.
     */
    private void dismissLoadingDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes any dialog that a task left open, so it does not outlive the activity.
        dismissLoadingDialog();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the system recreated this screen, so the wizard restarts from
        // the splash screen instead of resuming here.
        if(savedInstanceState != null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
        else
        {
            getTitleView().setText(R.string.frw_4_title);
            setContentView(R.layout.activity_frw_4);

            CheckBox check3 = (CheckBox) findViewById(R.id.check4);
            check3.setChecked(true);

            Button enableButton = (Button) findViewById(R.id.enableButton);
            enableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enableSync();
                }
            });

            Button disableButton = (Button) findViewById(R.id.disableButton);
            disableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disableSync();
                }
            });

            //if subscription is expired or license type is free, disable sync
            AsyncTask<Void, Void, Calendar> initTask = new AsyncTask<Void, Void, Calendar>() {
                // Stays null unless the license query returns OK. A null type is treated as not
                // free.
                String spcType = null;

                @Override
                protected void onPreExecute() {
                    // The dialog stays open until onPostExecute decides the outcome.
                    if (dialog == null){
                        dialog = new SPDialog(FrwActivity_4.this);
                    }
                    dialog.setStyle(3);
                    dialog.setTitle(getResources().getString(R.string.loading));
                    dialog.setMessage(getResources().getString(R.string.wait_please));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.setUseMaxWidth(true);

                    dialog.show();
                }

                @Override
                protected Calendar doInBackground(Void... params) {
                    // Runs off the UI thread. The license type is optional, but the expiry date is
                    // always returned and drives the decision.
                    MySPCManager spcManager = new MySPCManager(FrwActivity_4.this);

                    CallbackResponse licenseObj = new CallbackResponse();
                    int response = spcManager.GetLicenseType(licenseObj);
                    if (response == SPC_RETVAL.SPC_RET_OK.ordinal()) {
                        spcType = licenseObj.getMess();
                    }
                    return spcManager.GetSubscriptionExpDate();
                }

                @Override
                protected void onPostExecute(Calendar exp) {
                    long now = System.currentTimeMillis();
                    // Positive while the subscription is still running. For example, an expiry
                    // 1000 ms from now gives 1000, and one that passed 5000 ms ago gives -5000.
                    long diff = exp.getTimeInMillis() - now;
                    System.out.println("EXPIRATION IN " + diff);
                    // Sync stays available only when the expiry is not in the past and the license
                    // is not "free", compared without regard to case. Otherwise sync is turned
                    // off.
                    if(diff >= 0 && (spcType == null || !spcType.equalsIgnoreCase("free"))) {
                        dismissLoadingDialog();
                    }
                    else {
                        // The loading dialog is not dismissed here. The check task started by
                        // disableSync reuses it and restyles it in its own onPreExecute.
                        disableSync();
                    }
                }

                @Override
                protected void onCancelled() {
                    dismissLoadingDialog();
                    super.onCancelled();
                }
            };

            MiscMethods.executeTask(initTask);
        }
    }


    /**
     * Stores the cloud sync mode with a synchronous commit. The check task then reads this key to
     * decide whether an existing cloud database is synced straight away.
     */
    private void enableSync() {
        SharedPreferences.Editor settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit();
        settings.putInt("sync_methods", SYNC_METHODS_CLOUD);
        settings.commit();
        startCloudDBCheckDialog(false);
    }

    /**
     * Stores the no-sync mode and still runs the check. If a cloud database exists, the user is
     * asked whether to download it rather than having it synced automatically.
     */
    private void disableSync() {
        SharedPreferences.Editor settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit();
        settings.putInt("sync_methods", SYNC_METHODS_NO_SYNC);
        settings.commit();
        startCloudDBCheckDialog(false);
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so Back cannot step out of
        // the wizard.
        moveTaskToBack(true);
    }

    @Override
    public SpannableString getHelpString(){
        // Only the first occurrence of this string gets the medium font. For the hint "Data uses
        // AES-256 keys", characters 10 to 17 are medium, 0 to 10 and 17 to 22 are light, and the
        // appended blank lines get no span.
        String aesString = "AES-256";
        String helpHint = getResources().getString(R.string.frw_4_help_hint);
        SpannableString sH = new SpannableString(helpHint+"\n\n");
        if (helpHint.contains(aesString)){
            sH.setSpan(new AssetsFontSpan(this, "roboto_medium.ttf"), helpHint.indexOf(aesString), helpHint.indexOf(aesString)+aesString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sH.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, helpHint.indexOf(aesString), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sH.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), helpHint.indexOf(aesString)+aesString.length(), helpHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else{
            sH.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, helpHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sH;
    }

    /**
     * The flag is true only when the user has already agreed to download. In that case the task
     * syncs even when the stored mode is no-sync, and the dialog says downloading from the start.
     */
    private void startCloudDBCheckDialog(final boolean askedToDownload) {

        AsyncTask<Void, String, CloudDBCheckResult> checkTask = new AsyncTask<Void, String, CloudDBCheckResult>() {

            // Created in doInBackground and then used by sync() and processSyncResult(), which
            // both run after it is set.
            MySPCManager spcManager;
            // Filled only by the case 2 or case 4 branch of sync(). DOWNLOADED is returned only
            // from that branch, so processSyncResult() always sees it non-null.
            private CallbackResponse syncObj = null;

            @Override
            protected void onPreExecute() {

                if (dialog == null){
                    dialog = new SPDialog(FrwActivity_4.this);
                }

                String dialogTitle = "";
                String dialogMessage = "";

                // With no activity waiting for a result, the wording says the database is
                // downloading. When a caller waits, it says the database is being synced.
                if (askedToDownload) {
                    if (getCallingActivity() == null)
                        dialogTitle = getResources().getString(R.string.downloading_db_please_wait);
                    else
                        dialogTitle = getResources().getString(R.string.db_sync);
                    dialogMessage = getResources().getString(R.string.db_sync_info);
                } else {
                    dialogTitle = getResources().getString(R.string.loading);
                    dialogMessage = getResources().getString(R.string.wait_please);
                }

                dialog.setStyle(SPDialog.STYLE_INFO);
                dialog.setTitle(dialogTitle);
                dialog.setMessage(dialogMessage);
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.setUseMaxWidth(true);

                dialog.show();
            }

            @Override
            protected void onProgressUpdate(String... values) {
                // Receives exactly two values from publishProgress: the title first, then the
                // message.
                if(dialog != null){
                    dialog.setTitle(values[0]);
                    dialog.setMessage(values[1]);
                }
            }

            @Override
            protected CloudDBCheckResult doInBackground(Void... params) {
                spcManager = new MySPCManager(FrwActivity_4.this);
                CallbackResponse cloudDBResp = new CallbackResponse();
                // The response object is filled in place. Its code and result are read below, and
                // the return value is ignored.
                spcManager.CloudDatabaseExists(cloudDBResp);

                System.out.println("CLOUD DB EXISTS " + cloudDBResp.getMess() + ", code " + cloudDBResp.getCode() + ", result " + cloudDBResp.getResult() + ", status " + cloudDBResp.getStatus());
                SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
                int syncMode = settings.getInt("sync_methods", SYNC_METHODS_NO_SYNC);
                // The database counts as existing only when both code and result are 0.
                boolean cloudDBExists = (cloudDBResp.getCode() == 0 && cloudDBResp.getResult() == 0);
                if (cloudDBExists) {
                    // Exists plus cloud mode or a user request leads to sync. Exists with neither
                    // leads to ASK_TO_DOWNLOAD. Not existing always leads to NO_DB.
                    if ((syncMode == SYNC_METHODS_CLOUD) || askedToDownload) {
                        String dialogTitle = getResources().getString(R.string.db_sync);
                        if (getCallingActivity() == null) {
                            dialogTitle = getResources().getString(R.string.downloading_db_please_wait);
                        }
                        publishProgress(dialogTitle, getResources().getString(R.string.db_sync_info));
                        return sync();
                    } else {
                        return CloudDBCheckResult.ASK_TO_DOWNLOAD;
                    }
                } else {
                    return CloudDBCheckResult.NO_DB;
                }
            }

            /**
             * Initiate synchronising procedure.
             * @return returns result of synchronising procedure.
             */
            private CloudDBCheckResult sync() {
                CallbackResponse connObj = new CallbackResponse();
                int response = spcManager.GetConnectionStatus(connObj);
                if (response == SPC_RETVAL.SPC_RET_OK.ordinal()) {
                    // Only connection codes 2 and 4 lead to a sync. Any other code, or a failed
                    // status call, is reported as a sync error.
                    switch (connObj.getCode()) {
                        case 2:
                        case 4:
                            int mode;
                            syncObj = new CallbackResponse();
                            if (getCallingActivity() == null) {
                                // The first-run path always syncs with mode 1. A calling screen
                                // uses the stored force_sync_mode, which defaults to 0.
                                response = spcManager.Synchronize(1);
                            } else {
                                mode = PreferenceManager.getDefaultSharedPreferences(FrwActivity_4.this).getInt("force_sync_mode", 0);
                                response = spcManager.Synchronize(mode);
                            }
                            // The last status is read even after a failed Synchronize call.
                            // processSyncResult later works from its result and code.
                            spcManager.GetLastStatus(syncObj);

                            // Both OK and STATUS count as a finished sync. The outcome details are
                            // then read from syncObj, not from this return value.
                            if (response == SPC_RETVAL.SPC_RET_OK.ordinal() || response == SPC_RETVAL.SPC_RET_STATUS.ordinal()) {
                                if (getCallingActivity() != null) {
                                    // For these two codes, the database is closed and opened again
                                    // through a new manager. When the reopen returns 7, the master
                                    // password screen is brought to the top, and DOWNLOADED is
                                    // still returned.
                                    if(syncObj.getResult() == 0 && (syncObj.getCode() == 9202 || syncObj.getCode() == 9203)) {
                                        spcManager.spdbManager.close();
                                        spcManager.spdbManager = new SPDBManager(FrwActivity_4.this);

                                        if(spcManager.spdbManager.open() == 7)
                                        {
                                            //incorrect password, enter a new MP
                                            System.out.println("INCORRECT PASSWORD, ENTER MP");
                                            Intent i = new Intent(FrwActivity_4.this, MasterPasswordActivity.class);
                                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            i.putExtra("calledFromPINProtection", true);
                                            startActivity(i);
                                        }
                                    }
                                    // The current database manager, reopened or not, is handed to
                                    // the application object before the caller is told the
                                    // download finished.
                                    CyvaTroApp app = (CyvaTroApp) getApplicationContext();
                                    app.cache(spcManager.spdbManager);
                                    return CloudDBCheckResult.DOWNLOADED;
                                } else {
                                    return CloudDBCheckResult.DOWNLOADED;
                                }
                            } else {
                                // sync error
                                return CloudDBCheckResult.SYNC_ERROR;
                            }
                    }
                }

                // No sync was possible, so the caller shows the download error.
                return CloudDBCheckResult.SYNC_ERROR;
            }

            /**
             * Called after successfull synchronising.
             */
            private void onSyncSuccess() {
                // Removes the forced mode so that a later sync from a calling screen falls back to
                // mode 0.
                PreferenceManager.getDefaultSharedPreferences(FrwActivity_4.this).edit().remove("force_sync_mode").commit();
                if (getCallingActivity() == null)
                    startEnterMPActivity();
                else
                    finish();
            }

            @Override
            protected void onPostExecute(CloudDBCheckResult result) {

                // Runs before every branch, so the loading dialog never stays behind the prompt or
                // alert that follows.
                dismissLoadingDialog();

                switch (result) {
                    case ASK_TO_DOWNLOAD:
                        // A local dialog that hides the field. The shared dialog field does not
                        // track it, so onDestroy does not close it.
                        SPDialog dialog = new SPDialog(FrwActivity_4.this);
                        dialog.setCancelable(false);
                        dialog.setStyle(SPDialog.STYLE_INFO);
                        dialog.setTitle(getString(R.string.frw_4_askfordownload_title));
                        dialog.setMessage(getString(R.string.frw_4_askfordownload_msg));
                        dialog.setPositiveButton(getString(R.string.frw_4_askfordownload_btnOktxt), new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                // Runs the check again with the flag set, which forces a sync even
                                // though the stored mode is no-sync.
                                startCloudDBCheckDialog(true);
                            }
                        });
                        dialog.setNeutralButton(getString(R.string.frw_4_askfordownload_btnCanceltxt), new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                // Declining moves on to creating a new database, or closes this
                                // screen when a caller waits for a result.
                                if (getCallingActivity() == null)
                                    startCreateDB();
                                else
                                    finish();
                            }
                        });
                        dialog.setButtonsOrientation(LinearLayout.VERTICAL);
                        dialog.show();
                        break;
                    case DOWNLOADED:
                        processSyncResult();
                        break;
                    case NO_DB:
                        if (getCallingActivity() == null)
                            startCreateDB();
                        else
                            finish();
                        break;
                    case SYNC_ERROR:
                        // Reached when the connection status is not 2 or 4, the status query
                        // fails, or Synchronize returns anything other than OK or STATUS.
                        MiscMethods.showAlert(2, getResources().getString(R.string.error), getResources().getString(R.string.db_download_failed), FrwActivity_4.this);
                        break;
                }
            }

            @Override
            protected void onCancelled() {
                dismissLoadingDialog();
                super.onCancelled();
            }

            /**
             * Process synchronising result.
             */
            private void processSyncResult() {
                // A non-zero result is always reported as a failed download. With a zero result,
                // the code picks the outcome.
                if (syncObj.getResult() == 0) {
                    switch (syncObj.getCode()) {
                        case 9107:
                        case 9111:
                            // For 9107 and 9111, MySPCManager.validDB decides whether the
                            // update-your-app warning or the generic response alert is shown. Only
                            // 9111 also disconnects the account.
                            if (!MySPCManager.validDB) {
                                // shows warning when DB is not valid - user needs update application
                                if (syncObj.getCode() == 9111) {
                                    spcManager.DisconnectAccount();
                                    MiscMethods.showAlert(2, getResources().getString(R.string.incompatible_version), getResources().getString(R.string.update_your_application_please), FrwActivity_4.this);
                                }
                                if (syncObj.getCode() == 9107) {
                                    MiscMethods.showAlert(2, getResources().getString(R.string.incompatible_version), getResources().getString(R.string.update_your_application_please), FrwActivity_4.this, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (getCallingActivity() != null)
                                                finish();
                                        }
                                    });
                                }
                            } else {
                                MiscMethods.showAlertForResponse(syncObj, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (getCallingActivity() != null)
                                            finish();
                                    }
                                }, FrwActivity_4.this);
                            }
                            break;
                        // Each of the four codes 9200 to 9203 counts as success and leads to the
                        // same success handling.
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
                        // Handled like a missing cloud database.
                        case 9113:
                            if (getCallingActivity() == null)
                                startCreateDB();
                            else
                                finish();
                            break;
                        default:
                            MiscMethods.showAlertForResponse(syncObj, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (getCallingActivity() != null)
                                        finish();
                                }
                            }, FrwActivity_4.this);
                    }
                } else {
                    // Its alert has no click handler, so the user stays on this screen and can
                    // choose again.
                    MiscMethods.showAlert(2, getResources().getString(R.string.error), getResources().getString(R.string.db_download_failed), FrwActivity_4.this);
                }
            }
        };

        // Each call builds a new task instance, because an AsyncTask can run only once.
        MiscMethods.executeTask(checkTask, (Void[]) null);
    }

    /**
     * Both wizard transitions finish this screen, so it is not left in the back stack.
     */
    private void startCreateDB(){
        Intent createDatabaseIntent = new Intent(this, FrwActivity_5_2.class);
        startActivity(createDatabaseIntent);
        finish();
    }

    private void startEnterMPActivity(){
        Intent intent = new Intent(this, FrwActivity_5_1.class);
        startActivity(intent);
        finish();
    }

    /**
     * Outcome of the check task, consumed only by its onPostExecute.
     */
    private enum CloudDBCheckResult {
        DOWNLOADED,
        ASK_TO_DOWNLOAD,
        NO_DB,
        SYNC_ERROR
    }

}
