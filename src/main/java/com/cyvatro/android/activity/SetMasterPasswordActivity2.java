/*
 * Confirms a new master password: the user retypes it, and a background task compares it with the
 * first entry passed in the intent's "master_password" extra. On a match it opens the database,
 * changes its password, converts secure values for external services from the master password
 * SPDBManager reports to the new one, and stores the new credentials. Result code 0 shows a toast
 * and closes the screen, 16 reports a mismatch, and any other code shows a generic error. Up and
 * Back both return to SetMasterPasswordActivity carrying the first entry, and PINProtection is
 * notified on every resume and pause.
 */
package com.cyvatro.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

/**
 * Screen where the user retypes the new master password; when it matches, the database master password is changed.
 */
public class SetMasterPasswordActivity2 extends SherlockActivity implements CyvaTroConstants {

    private Button createDBButton;
    /**
     * Password typed on the previous screen; the retyped value must equal it, and home() hands it
     * back so that screen can show it again.
     */
    private String master;
    private EditText passwordField;
    private PINProtection pinProtection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_master);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.back_icon);
        String create = getResources().getString(R.string.confirm_master_password);
        SpannableString s = new SpannableString(create);
        s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
        
        createDBButton = (Button)findViewById(R.id.nextButton);
        createDBButton.setText(R.string.change_master_password);
        
        passwordField = (EditText)findViewById(R.id.passwordField);
        
        ImageView showPasswordImage = (ImageView)findViewById(R.id.viewPasswordImage);
        showPasswordImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int start = passwordField.getSelectionStart();
                    int end = passwordField.getSelectionEnd();

                    // Each ACTION_DOWN flips between these two input types and swaps the eye icon
                    // to match; any other input type is left unchanged, though the selection is
                    // still restored.
                    if (passwordField.getInputType() == 129) {
                        passwordField.setInputType(145);
                        ((ImageView) v).setImageResource(R.drawable.icon_eye1_pressed);
                    } else if (passwordField.getInputType() == 145) {
                        passwordField.setInputType(129);
                        ((ImageView) v).setImageResource(R.drawable.icon_eye1);
                    }
                    // Restores the selection captured before the input type change, so the cursor
                    // stays where the user left it.
                    passwordField.setSelection(start, end);
                }

                // Returning false leaves the touch event unconsumed, so the view's own handling
                // still runs.
                return false;
            }
        });

        master = getIntent().getStringExtra("master_password");
        createDBButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The comparison and database work run off the UI thread; the task's dialog blocks
                // further input until it finishes.
                MiscMethods.executeTask(new SetMPTask());
            }
        });
        
        pinProtection = new PINProtection(this);
    }
    
    @Override
    protected void onResume() {
        // PINProtection is told about the resume before the superclass runs, while on pause it is
        // told afterwards, along with whether the activity is finishing.
        pinProtection.activityOnResume();
        super.onResume();
    };
    
    @Override
    protected void onPause() {
        super.onPause();
        pinProtection.activityOnPause(isFinishing());
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean ret = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            home();
            break;
        case R.id.menu_help:
            // The help text joins the general master password info and the confirmation info with
            // a single space, each formatted with the app name.
            MiscMethods.showAlert(1, getResources().getString(R.string.help), getResources().getString(R.string.master_password_info, getString(R.string.app_name)) +  " " + getResources().getString(R.string.master_password_confirm_info, getString(R.string.app_name)), this);
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }
    @Override
    public void onBackPressed() {
        home();
    }
    /**
     * Reopens the first step with the typed password so it can be edited, and finishes this screen
     * so it does not stay on the back stack.
     */
    private void home() {
        Intent createMPIntent = new Intent(SetMasterPasswordActivity2.this, SetMasterPasswordActivity.class);
        createMPIntent.putExtra("master_password", master);
        startActivity(createMPIntent);
        finish();
    }

   
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.activity_frw, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private class SetMPTask extends AsyncTask<Void, Void, Integer> {

        private SPDialog dialog = new SPDialog(SetMasterPasswordActivity2.this);

        @Override
        protected void onPreExecute() {
            dialog.setStyle(SPDialog.STYLE_INFO);
            dialog.setTitle(getResources().getString(R.string.change_master_password));
            dialog.setMessage(getResources().getString(R.string.wait_please));
            dialog.setIndeterminate(true);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            String master2 = passwordField.getText().toString();
            Integer ret;
            // An empty entry yields 2, which onPostExecute has no case for, so it falls to the
            // generic error alert.
            if (master2.equals("")) {
                ret = 2;
            } else if (master2.equals(master)) {
                SPDBManager spdbManager = new SPDBManager(SetMasterPasswordActivity2.this);
                // A nonzero code from open() or ChangePassword skips the remaining steps and is
                // returned unchanged.
                ret = spdbManager.open();
                if (ret == 0) {
                    ret = spdbManager.spdb.ChangePassword(spdbManager.dbHandle, master2);
                    if (ret == 0) {
                        // database password was changed. Convert secure values for external services
                        MySPCManager.convertSecureValues(SPDBManager.getMasterPassword(), master2, SetMasterPasswordActivity2.this);
                        SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, master2);
                    }
                }
            } else {
                // A nonempty entry that differs from the first one yields 16, which onPostExecute
                // reports as a mismatch and leaves the screen open for another try.
                ret = 16;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            dialog.dismiss();
            switch (result) {
            case 16:
                MiscMethods.showAlert(2, getResources().getString(R.string.passwords_not_matching), getResources()
                        .getString(R.string.try_again), SetMasterPasswordActivity2.this);
                break;
            case 0:
                MiscMethods.showToast(SetMasterPasswordActivity2.this, getResources().getString(R.string.master_saved), false);
                // The screen closes only on success; every other result keeps it open behind the
                // alert.
                finish();
                break;
            default:
                MiscMethods.showAlert(2, getResources().getString(R.string.error), getResources().getString(R.string.could_not_change_master), SetMasterPasswordActivity2.this);
            }
        }
    }

}
