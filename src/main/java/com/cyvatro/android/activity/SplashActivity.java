/*
 * Splash screen that chooses where the app starts. onCreate styles the title and applies the
 * secure-screen setting. It reads test-only intent extras in debuggable builds, switches server
 * when a server name arrives as intent data, and checks that the database and sync managers can be
 * built. An unlocked PIN state opens the data screen at once. Otherwise a stored master password
 * either sends the user, after a 3 second timer, to first-run setup or the master password screen,
 * or lets an AsyncTask open and cache the database. Background threads poll SimpleWrap flags every
 * 50 ms while crash-report and changelog dialogs wait on the UI thread.
 */
package com.cyvatro.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.TextView;

import animation.ActivityAnimator;

import com.cyvatro.android.PINProtection;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.StickyBilling;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.frw.FrwActivity_1;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.CrashReportHandler;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.MiscMethods.SimpleWrap;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity implements CyvaTroConstants {

    /**
     * Timer for delayed routing, kept in a field so onDestroy can cancel a task that has not run
     * yet.
     */
    private Timer splashTimer = null;

    /**
     * Prefix of the ActivityAnimator method played on this activity when it starts another one;
     * "Animation" is appended before the reflective lookup.
     */
    private String defaultAnimationIn = ActivityAnimator.defaultAnimation;

    /**
     * Prefix passed to started activities in the "backAnimation" extra, and the fallback finish
     * animation when this activity's own intent carries none.
     */
    private String defaultAnimationOut = ActivityAnimator.defaultAnimation;

    @Override
    public void startActivity(Intent intent){
        intent.putExtra("backAnimation", defaultAnimationOut);
        super.startActivity(intent);
        try {
            ActivityAnimator anim = new ActivityAnimator();
            Method method = anim.getClass().getMethod(defaultAnimationIn + "Animation", Activity.class);
            method.invoke(anim, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public  void startActivityForResult (Intent intent, int requestCode){
        intent.putExtra("backAnimation", defaultAnimationOut);
        super.startActivityForResult(intent,requestCode);
        try {
            ActivityAnimator anim = new ActivityAnimator();
            Method method = anim.getClass().getMethod(defaultAnimationIn + "Animation", Activity.class);
            method.invoke(anim, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish(){
        super.finish();
        try {
            ActivityAnimator anim = new ActivityAnimator();
            String finishAnimation = defaultAnimationOut;
            if(getIntent()!=null && getIntent().getExtras()!=null && !TextUtils.isEmpty(getIntent().getExtras().getString("backAnimation"))){
                finishAnimation = getIntent().getExtras().getString("backAnimation");
            }
            Method method = anim.getClass().getMethod(finishAnimation + "Animation", Activity.class);
            method.invoke(anim, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the intent only brought an existing task to the front, the splash finishes at once
        // rather than running startup a second time.
        if ((getIntent().getFlags()  & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent
                .FLAG_ACTIVITY_BROUGHT_TO_FRONT) {
            setContentView(R.layout.activity_splash);

            TextView title = (TextView)findViewById(R.id.titleTextView);

            String sticky = getResources().getString(R.string.sticky);
            String password = getResources().getString(R.string.spassword);

            // The title is the two strings joined. For example, lengths 6 and 8 give chars 0–5 in
            // the medium font and chars 6–13 in the light font.
            SpannableString s = new SpannableString(sticky + password);

            s.setSpan(new AssetsFontSpan(this, "roboto_medium.ttf"), 0, sticky.length(), 
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), sticky.length(), s.length(), 
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            title.setText(s);

            // One listener is shared by the logo and the title, so taps on either add to the same
            // counter. Only the third tap acts, toggling logging; later taps push the counter past
            // 3 and change nothing.
            OnClickListener click = new OnClickListener() {
                int counter = 0;
                @Override
                public void onClick(View v) {
                    counter++;
                    if(counter==3){
                        if(!CyvaTroApp.DEBUG){
                            // Enabling sends logs to the public Downloads folder, and the crash
                            // handler is set up again so it uses the new path.
                            CyvaTroApp.DEBUG = true;
                            CyvaTroApp.log_path = 
                                    Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
                            CrashReportHandler.setupCrashHandler((CyvaTroApp) 
                                    CyvaTroApp.getAppContext());
                            MiscMethods.showToast(SplashActivity.this, "Logging enabled", false);
                        }else{
                            CyvaTroApp.DEBUG = false;
                            // Disabling points the log path back to the app's private cache
                            // directory before the crash handler is set up again.
                            String path = getCacheDir().getAbsolutePath() + "/";
                            if(CyvaTroApp.DEBUG){
                                path = Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                                File f = new File(path);

                                if(!f.exists()){
                                    if(!f.mkdirs()){
                                        path = Environment.getExternalStorageDirectory().getAbsolutePath();
                                    }
                                }
                                if(!path.endsWith("/")){
                                    path += "/";
                                }
                            }
                            CyvaTroApp.log_path = path;
                            CrashReportHandler.setupCrashHandler((CyvaTroApp) 
                                    CyvaTroApp.getAppContext());
                            MiscMethods.showToast(SplashActivity.this, "Logging disabled", false);
                        }
                    }
                }
            };
            findViewById(R.id.imageView1).setOnClickListener(click);
            title.setOnClickListener(click);

            // When the user turned on secure screen, FLAG_SECURE keeps this window out of
            // screenshots and the recent-apps preview.
            if (getSharedPreferences("sticky_password_settings",
                    Context.MODE_PRIVATE).getBoolean("secure_screen", false)) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
            // A missing database file means first run. Phones are then locked to portrait, while
            // tablets keep free rotation.
            if(!new File(SPDBManager.getPath(SplashActivity.this)).exists()){
                if(!MiscMethods.isTablet(this)){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            // Only Error is caught, so a manager that cannot be built does not stop startup here;
            // the construction check further down reports such failures.
            try {
                MySPCManager spc = new MySPCManager(this);
                spc.SetServerName(SplashActivity.this.getString(R.string.server_name));
            } catch (Error e) {
            }

            Intent intent = getIntent();

            // These extras count only in debuggable builds; in other builds the detector URL is
            // always cleared to null.
            WebActivity.remoteDetectorJSUrl = isDebuggableBuild()
                    ? intent.getStringExtra("autofill_remote_detecor_url") : null;

            // A debuggable build started with a non-empty log_path extra turns logging on at that
            // path and sets up the crash handler again.
            if(isDebuggableBuild() && !TextUtils.isEmpty(intent.getStringExtra("log_path"))){
                CyvaTroApp.DEBUG = true;
                CyvaTroApp.log_path = intent.getStringExtra("log_path");
                CrashReportHandler.setupCrashHandler((CyvaTroApp) 
                        CyvaTroApp.getAppContext());
            }

            if (isDebuggableBuild() && intent.getStringExtra("export_database") != null) {
                MiscMethods.databaseExport();
            }

            String mess = null;
            // The intent's data URI, taken as a string, is used as a server name.
            if (intent != null && intent.getData() != null) {
                mess = intent.getData().toString();
            }
            if (mess != null) {
                // A custom server disconnects the current account, points both the sync manager
                // and billing at it, and records isQAtest so the switch can be undone later.
                try {
                    MySPCManager myspc_new = new MySPCManager(this);
                    myspc_new.DisconnectAccount();
                    myspc_new.SetServerName(mess);
                    StickyBilling.setServerName(mess);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isQAtest", 
                            true).commit();
                } catch (Error e) {

                }
            } else if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isQAtest", 
                    false)) {
                // A launch without data after a custom-server launch disconnects that account
                // again and clears the flag, so the next normal launch starts with no connected
                // account.
                try {
                    MySPCManager myspc_new = new MySPCManager(this);
                    myspc_new.DisconnectAccount();

                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isQAtest",
                            false).commit();
                } catch (Error e) {

                }
            }
            // Loads the shared script on a separate thread while the splash is showing; this is
            // skipped once WebActivity.LIB_JS is already set in this process.
            if (WebActivity.LIB_JS == null) {
                Thread myThread = new Thread() {
                    public void run() {
                        WebActivity.preLoadJS(SplashActivity.this);
                    }
                };
                myThread.start();
            }
            // Building both managers checks that they load. On an Error a dialog appears, its OK
            // or cancel finishes the splash, the database is exported, and onCreate returns before
            // any routing.
            try {
                @SuppressWarnings("unused")
                SPDBManager db = new SPDBManager(this);
                @SuppressWarnings("unused")
                MySPCManager spc = new MySPCManager(SplashActivity.this);
            } catch (final Error err) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        SPDialog dialog = new SPDialog(SplashActivity.this);
                        dialog.setStyle(SPDialog.STYLE_ERROR);
                        dialog.setTitle(SplashActivity.this.getString(R.string.error));
                        dialog.setMessage(SplashActivity.this.getString(R.string.err_spdb_library, 
                                SplashActivity.this.getString(R.string.app_name)));
                        dialog.setPositiveButton(SplashActivity.this.getString(R.string.ok), 
                                new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                SplashActivity.this.finish();
                            }

                        });
                        dialog.setOnCancelListener(new OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                SplashActivity.this.finish();
                            }
                        });
                        dialog.show();
                        MiscMethods.databaseExport();


                    }
                });
                err.printStackTrace();
                return;
            }
            // With PINProtection unlocked, the password steps are skipped and the data screen
            // opens directly, clearing activities above it.
            if (PINProtection.isUnLocked()) {
                Intent masterIntent = new Intent(SplashActivity.this, MyDataActivity.class);
                masterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(masterIntent);
                finish();
            } else {
                // Only reached when not unlocked, so this writes true for LOCKED.
                PINProtection.writeBoolean(PINProtection.LOCKED, !PINProtection.isUnLocked());
                // Uses the stored master password, if any, as the default user's credentials. An
                // empty value clears them again and takes the timer route below.
                SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, 
                        PINProtection.readString(PINProtection.MP_STORED));
                if (TextUtils.isEmpty(SPDBManager.getMasterPassword())) {
                    SPDBManager.setUsernamePassword(null, null);
                    // no stored master password: go to first run or master password screen
                    splashTimer = new Timer();
                    // Runs on the Timer thread after 3000 ms, so the splash stays up at least that
                    // long. The busy-wait loops below block this thread, not the UI.
                    splashTimer
                    .schedule(
                            new TimerTask() {
                                @Override
                                public void run() {

                                    final SharedPreferences pref = PreferenceManager
                                            .getDefaultSharedPreferences(SplashActivity.this);
                                    // A crash flag left by the previous run shows a report dialog
                                    // on the UI thread, and this thread spins until one of its
                                    // three exits sets mySet. OK sends the report; cancel or
                                    // dismiss deletes the stored error keys and the flag.
                                    if (pref.getBoolean("crash_detect", false)) {
                                        final SimpleWrap<Boolean> mySet = new SimpleWrap<Boolean>(false);
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                SPDialog submitErrorDialog = 
                                                        new SPDialog(SplashActivity.this);
                                                submitErrorDialog.setTitle(
                                                        getResources().getString(
                                                                R.string.crash_submit_title));

                                                submitErrorDialog.setMessage(
                                                        getResources().getString(
                                                                R.string.crash_submit_text));

                                                submitErrorDialog.setPositiveButton(
                                                        getResources().getString(R.string.ok),
                                                        new OnClickListener() {

                                                            @Override
                                                            public void onClick(View which) {
                                                                CrashReportHandler.ReportError(SplashActivity.this);
                                                                MiscMethods.showToast(SplashActivity.this, getResources().getString(
                                                                        R.string.tnx_4_help), false);
                                                                mySet.setValue(true);
                                                            }
                                                        });
                                                submitErrorDialog.setNeutralButton(
                                                        getResources().getString(R.string.cancel),
                                                        new OnClickListener() {

                                                            @Override
                                                            public void onClick(View which) {
                                                                pref.edit().remove("error_class").remove(
                                                                        "error_text").remove("error_description")
                                                                        .remove("crash_detect").commit();
                                                                mySet.setValue(true);
                                                            }
                                                        });
                                                submitErrorDialog.setOnCancelListener(new OnCancelListener() {

                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        pref.edit().remove("error_class").remove(
                                                                "error_text").remove("error_description")
                                                                .remove("crash_detect").commit();
                                                        mySet.setValue(true);
                                                    }
                                                });
                                                submitErrorDialog.show();
                                            }
                                        });
                                        while (!mySet.getValue()) {
                                            try {
                                                Thread.sleep(50);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Waits the same way for the changelog dialog.
                                    // showReleaseNotes sets changelogSet when that dialog is
                                    // closed, or at once when there is nothing to show.
                                    showReleaseNotes();

                                    while (!changelogSet.getValue()) {
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    File spdbFile = new File(SPDBManager.getPath(SplashActivity.this));
                                    MySPCManager myspc = new MySPCManager(SplashActivity.this);

                                    // No database file drops any connected account and opens
                                    // first-run setup. Otherwise the master password screen opens,
                                    // with CLEAR_TOP removing activities above it.
                                    if(!spdbFile.exists()){
                                        myspc.DisconnectAccount();
                                        Intent startIntent = new Intent(SplashActivity.this, 
                                                FrwActivity_1.class);
                                        startActivity(startIntent);
                                        SplashActivity.this.finish();
                                    }else{
                                        Intent masterIntent = new Intent(SplashActivity.this, 
                                                MasterPasswordActivity.class);
                                        masterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(masterIntent);
                                        SplashActivity.this.finish();
                                    }

                                }
                            }, 3000);

                } else {
                    // stored master password present: open the database directly

                    AsyncTask<Void, Void, Integer> loginTask = 
                            new AsyncTask<Void, Void, Integer>() {

                        // ret holds the open result. dialogStartedTime stays -1 until the progress
                        // dialog is really shown. mySet marks that the crash dialog is done or was
                        // never needed.
                        int ret;
                        CyvaTroApp app = (CyvaTroApp) 
                                SplashActivity.this.getApplicationContext();
                        SPDialog dialog = new SPDialog(SplashActivity.this);
                        long dialogStartedTime = -1;
                        final SimpleWrap<Boolean> mySet = new SimpleWrap<Boolean>(false);

                        @Override
                        protected void onPreExecute() {
                            // Only a cold cache prepares the non-cancelable logging-in dialog. A
                            // timer waits 3 seconds and then for both the crash and changelog
                            // flags before showing it, so it does not open on top of those
                            // dialogs.
                            if (!app.isCached) {
                                dialog.setStyle(SPDialog.STYLE_INFO);
                                dialog.setTitle(SplashActivity.this.getResources().getString(
                                        R.string.logging_in));
                                dialog.setMessage(SplashActivity.this.getResources().getString(
                                        R.string.wait_please));
                                dialog.setIndeterminate(true);
                                dialog.setCancelable(false);
                         
                                splashTimer = new Timer();
                                splashTimer
                                .schedule(
                                        new TimerTask() {
                                            @Override
                                            public void run() {
                                                while (!mySet.getValue() || !changelogSet.getValue()) {
                                                    try {
                                                        Thread.sleep(50);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                                runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        // isCached is checked again on the UI thread, so an
                                                        // open that finished during the wait never flashes
                                                        // the dialog.
                                                        if (!app.isCached) {
                                                            dialog.show();
                                                            dialogStartedTime = System.currentTimeMillis();
                                                        }
                                                    }

                                                });
                                            }
                                        }, 3000);
                            }
                        }

                        @Override
                        protected Integer doInBackground(Void... params) {
                            final
                            SharedPreferences pref = PreferenceManager
                                    .getDefaultSharedPreferences(SplashActivity.this);
                            // Same crash-report dialog as the timer path. Without a crash flag,
                            // mySet is set at once so the progress dialog's timer is not held
                            // back.
                            if (pref.getBoolean("crash_detect", false)) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        SPDialog submitErrorDialog = new SPDialog(SplashActivity.this);
                                        submitErrorDialog.setTitle(
                                                getResources().getString(
                                                        R.string.crash_submit_title));

                                        submitErrorDialog.setMessage(
                                                getResources().getString(
                                                        R.string.crash_submit_text));

                                        submitErrorDialog.setPositiveButton(
                                                getResources().getString(R.string.ok),
                                                new OnClickListener() {

                                                    @Override
                                                    public void onClick(View which) {
                                                        CrashReportHandler.ReportError(SplashActivity.this);
                                                        MiscMethods.showToast(SplashActivity.this, getResources().getString(
                                                                R.string.tnx_4_help), false);
                                                        mySet.setValue(true);
                                                    }
                                                });
                                        submitErrorDialog.setNeutralButton(
                                                getResources().getString(R.string.cancel),
                                                new OnClickListener() {

                                                    @Override
                                                    public void onClick(View which) {
                                                        pref.edit().remove("error_class").remove(
                                                                "error_text").remove("error_description")
                                                                .remove("crash_detect").commit();
                                                        mySet.setValue(true);
                                                    }
                                                });
                                        submitErrorDialog.setOnCancelListener(new OnCancelListener() {

                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                pref.edit().remove("error_class").remove(
                                                        "error_text").remove("error_description")
                                                        .remove("crash_detect").commit();
                                                mySet.setValue(true);
                                            }

                                        });
                                        submitErrorDialog.show();
                                    }
                                });
                                ret = cacheDB();
                                while (!mySet.getValue()) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                }
                            } else {
                                mySet.setValue(true);
                            }
                            showReleaseNotes();

                            // The database opens while the changelog dialog may still be up; the
                            // wait after it holds back the result until that dialog is closed.
                            ret = cacheDB();
                            while (!changelogSet.getValue()) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Keeps a visible progress dialog on screen for at least 1500 ms from
                            // when it appeared. For example, shown at t=0 and open done at t=400,
                            // the loop sleeps in 50 ms steps until t≥1500.
                            if (dialog.isShowing()
                                    && System.currentTimeMillis() - dialogStartedTime < 1500) {
                                try {
                                    while (System.currentTimeMillis() - dialogStartedTime < 1500) {
                                        Thread.sleep(50);
                                    }
                                } catch (Exception e) {
                                }
                            }
                            return ret;
                        }

                        // Returns 0 on success. An already cached app only sleeps 3000 ms so the
                        // splash stays visible. Otherwise a fresh SPDBManager is opened, handed to
                        // app.cache only when open returns 0, and then closed. Any non-zero open
                        // code is passed unchanged to onPostExecute.
                        private int cacheDB() {
                            int ret;
                            if (app.isCached) {
                                try {
                                    Thread.sleep(3000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ret = 0;
                            } else {
                                SPDBManager spdbManager = new SPDBManager(SplashActivity.this);
                                ret = spdbManager.open();
                                if (ret == 0) {
                                    app.cache(spdbManager);
                                }
                                spdbManager.close();
                            }
                            return ret;
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // Result 0 opens the data screen. callLock is added when
                            // master-password protection (on by default), PIN or pattern lock is
                            // set, telling that screen a lock is enabled.
                            if (result == 0) {
                                Intent masterIntent = new Intent(SplashActivity.this,MyDataActivity.class);
                                SharedPreferences settings = 
                                        getSharedPreferences("sticky_password_settings", 
                                                Context.MODE_PRIVATE);
                                boolean pin = settings.getBoolean("pin_protection", false);
                                boolean lockpattern = 
                                        settings.getBoolean("lockpattern_protection", false);
                                boolean mpprotection = 
                                        settings.getBoolean("app_protection", true);
                                if (mpprotection || pin || lockpattern) {
                                    masterIntent.putExtra("callLock", true);
                                }
                                masterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(masterIntent);
                                finish();
                            } else {
                                // Codes other than 7 are shown in a toast with the raw number.
                                if (result != 7) {
                                    MiscMethods.showToast(SplashActivity.this,
                                            "Integer result " + result, true);
                                }
                                // a wrong stored password (7) or a vault that does not open: the master
                                // password screen, where the typed password opens the vault and what fails is told
                                SPDBManager.setUsernamePassword(null, null);
                                // Stored password, credentials and app cache are all cleared, so
                                // nothing from the failed login is reused on the next attempt.
                                PINProtection.writeString(PINProtection.MP_STORED, null);
                                app.clearCache();
                                Intent masterIntent = new Intent(SplashActivity.this,
                                        MasterPasswordActivity.class);
                                masterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(masterIntent);
                                SplashActivity.this.finish();
                            }
                        }
                    };
                    MiscMethods.executeTask(loginTask, (Void[]) null);
                }
            }
        }else{
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending routing task so it cannot start activities after the splash is
        // destroyed.
        if (splashTimer != null) {
            splashTimer.cancel();
        }
        super.onDestroy();
    }

    private boolean isDebuggableBuild() {
        // FLAG_DEBUGGABLE in the application info marks a debuggable build; it gates the log_path,
        // export_database and autofill detector extras.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private void showReleaseNotes() {
        // Holds the installed version code, or 0 if the package lookup fails.
        int oldVersionCode = 0;
        try {
            oldVersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        SharedPreferences preferences = 
                PreferenceManager.getDefaultSharedPreferences(this);
        // -1 means nothing has been recorded yet; it is then set to the installed code, so a first
        // start shows no notes.
        int versionRNDisplayed = preferences.getInt("changelog_displayed_for_version", -1);
        boolean showChangelogSetting = preferences.getBoolean("display_changelog_on_start", true);
        if (versionRNDisplayed == -1) {
            versionRNDisplayed = oldVersionCode;
        }
        // The installed code is always saved, even when display is turned off, so notes appear at
        // most once per upgrade. For example, stored 40 and installed 42 shows them and stores 42.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
        .putInt("changelog_displayed_for_version", oldVersionCode).commit();
        if (oldVersionCode > versionRNDisplayed && showChangelogSetting) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    MiscMethods.showChangeLog(SplashActivity.this, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            changelogSet.setValue(true);
                        }

                    });
                }
            });
        } else {
            changelogSet.setValue(true);
        }
    }

    /**
     * Set when the changelog is closed or skipped, and waited on by the timer and login threads.
     * It is never reset, so only one wait per activity instance is served.
     */
    final SimpleWrap<Boolean> changelogSet = new SimpleWrap<Boolean>(false);

}
