/*
 * Presents a 3 x 3 lock-pattern grid that runs in one of two modes chosen by an intent extra:
 * setting a new pattern or unlocking the app. In set mode the pattern is drawn twice; when both
 * match, its hash is stored under the "lockpattern" preference and RESULT_OK goes back to the
 * caller. In unlock mode the hash of the drawn pattern is compared with the stored one, and five
 * wrong patterns or the master-password button log off and switch to MasterPasswordActivity.
 */
package com.cyvatro.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.lockpattern.LockPatternView;
import com.cyvatro.android.misc.lockpattern.OnPasswordCompleteListener;
import com.melritix.viprepasswordvault.R;

public class LockPatternActivity extends SherlockActivity implements CyvaTroConstants, OnPasswordCompleteListener {

    /**
     * Created only in set mode; the unlock screen uses only PINProtection's static methods.
     */
    private PINProtection pinProtection = null;
    /**
     * Extra a caller sets to true to open set mode.
     */
    public static final String SET_LOCKPATTERN = "set_lockpattern";

    private boolean setLockPattern = false;
    /**
     * Hash of the first pattern drawn in set mode; null until then and after a mismatch.
     */
    private String patternToConfirm;

    private TextView hintView;

    //######################  Wrong pattern counter  ########################
    private final int wrongLimit = 5;
    private int wrongPatternCounter;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        MiscMethods.log("LockPatternActivity oncreate");
        PINProtection.preventPINLogOff(this);

        setLockPattern = getIntent().getBooleanExtra(SET_LOCKPATTERN, setLockPattern);

        if (setLockPattern) {
            // Leaving by Up or Back reports RESULT_CANCELED unless a confirmed pattern replaces it.
            setResult(Activity.RESULT_CANCELED);
        } else {
            SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
            if (settings.getBoolean("secure_screen", false)) {
                getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
            }
        }

        if (getResources().getBoolean(R.bool.pinscreen_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_lockpattern);

        hintView = (TextView) findViewById(R.id.hintTextView);
        ((LockPatternView) findViewById(R.id.lockPatternView)).setOnPasswordCompleteListener(this);

        Button unlockUseMaster = (Button) findViewById(R.id.unlockUseMaster);
        if (setLockPattern) {
            unlockUseMaster.setVisibility(View.GONE);
        }
        unlockUseMaster.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openWithMP();
            }
        });

        String title;
        final ActionBar actionBar = getSupportActionBar();
        if (setLockPattern) {
            title = getResources().getString(R.string.set_lockpattern);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.drawable.back_icon);
            hintView.setText(R.string.lockpattern_draw_new);
        } else {
            title = getResources().getString(R.string.enter_lockpattern);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setIcon(R.drawable.icon_pin_key);
            hintView.setText(R.string.lockpattern_draw_unlock);
        }

        SpannableString s = new SpannableString(title);
        s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);

        wrongPatternCounter = 0;

        if (setLockPattern) {
            pinProtection = new PINProtection(this);
        }
    }

    /**
     * Receives a drawn pattern (the dots' values in order). Set mode keeps the first pattern's hash
     * and asks for it again; a matching second pattern is stored under "lockpattern". Unlock mode
     * compares the hash with the stored one.
     */
    @Override
    public void onPasswordComplete(String password) {
        final String pattern = MiscMethods.getSHA256Hash(password);

        if (setLockPattern) {
            if (patternToConfirm == null) {
                patternToConfirm = pattern;
                hintView.setText(R.string.lockpattern_draw_confirm);
            } else if (pattern.equals(patternToConfirm)) {
                // commit writes synchronously, so the new hash is stored before the caller
                // receives RESULT_OK.
                getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit().putString(LOCKPATTERN_PREFERENCES_TAG, pattern).commit();
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                patternToConfirm = null;
                hintView.setText(R.string.lockpattern_draw_new);
                MiscMethods.showToast(this, getResources().getString(R.string.lockpattern_confirm_unsuccessful), true);
            }
        } else {
            SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
            String savedPattern = settings.getString(LOCKPATTERN_PREFERENCES_TAG, LOCKPATTERN_DEFAULT_VALUE);

            if (pattern.equals(savedPattern)) {
                MiscMethods.showToast(this, getResources().getString(R.string.welcome_back), true);
                PINProtection.writeBoolean(PINProtection.LOCKED, false);
                finish();
            } else if (incrementValue()) {
                MiscMethods.showToast(this, getResources().getString(R.string.invalid_lockpattern), true);
            }
        }
    }

    /**
     * Counts a wrong pattern; the fifth calls openWithMP and returns false.
     */
    public boolean incrementValue() {
        wrongPatternCounter++;

        if (wrongPatternCounter >= wrongLimit) {
            openWithMP();
            return false;
        }

        return true;
    }

    /**
     * Logs off through PINProtection and replaces this screen with MasterPasswordActivity.
     */
    public void openWithMP() {
        PINProtection.logOff(this);
        final Intent intent = new Intent(this, MasterPasswordActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("calledFromPINProtection", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An unlock screen that finds the app already unlocked closes itself at once.
        if (!setLockPattern && PINProtection.isUnLocked()) {
            finish();
        } else if (setLockPattern) {
            pinProtection.activityOnResume();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        if (setLockPattern) {
            pinProtection.activityOnPause(isFinishing());
        } else {
            // NEW_TASK | MULTIPLE_TASK | EXCLUDE_FROM_RECENTS
            if (getIntent().getFlags() == 411041792) {
                PINProtection.writeBoolean(PINProtection.LAST_ACTIVITY_FINISH_ON_PAUSE, false);
            } else {
                PINProtection.writeBoolean(PINProtection.LAST_ACTIVITY_FINISH_ON_PAUSE, isFinishing());
            }
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back cannot dismiss the unlock screen; the task is moved to the background instead.
        if (!setLockPattern) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
