/*
 * Lets the user unlock the local database with the master password during the first-run wizard.
 * The done key and the open button both start the same background task. That task stores the
 * entered password as the static credentials of SPDBManager and opens the database. A result of 0
 * moves on to the next wizard step. Any other result clears the credentials, re-enables the button
 * and shows an authentication alert.
 */
package com.cyvatro.android.activity.frw;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.activity.SplashActivity;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.melritix.viprepasswordvault.R;

public class FrwActivity_5_1 extends FrwAbstractActivity {

	/**
	 * Disabled while an open attempt runs, and both triggers check it before starting another
	 * task.
	 */
	private Button openButton;

	private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After the system recreates this screen, the wizard restarts from the splash screen and
        // does not reuse the saved state.
        if(savedInstanceState != null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
        else
        {
            getTitleView().setText(R.string.frw_5_1_title);
            setContentView(R.layout.activity_frw_5_1);

            CheckBox check5 = (CheckBox) findViewById(R.id.check5);
            check5.setChecked(true);

            openButton = (Button) findViewById(R.id.openButton);
            openButton.setEnabled(true);
            passwordField = (EditText) findViewById(R.id.passwordField);

            final ImageView showPasswordImage = (ImageView) findViewById(R.id.viewPasswordImage);

            // toggles between hidden and visible password
            showPasswordImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Changing the input type moves the cursor, so the selection is saved here
                        // and restored after the switch.
                        int slectedStart = passwordField.getSelectionStart();
                        int slectedEnd = passwordField.getSelectionEnd();
                        // Only these two exact type combinations are toggled. Any other input type
                        // leaves the field and the icon unchanged.
                        if (passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            ((ImageView) v).setImageResource(R.drawable.icon_eye1_pressed);
                        } else if (passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            ((ImageView) v).setImageResource(R.drawable.icon_eye1);
                        }
                        passwordField.setSelection(slectedStart, slectedEnd);
                    }
                    // Returning false lets the touch event continue to other handlers.
                    return false;
                }
            });

            passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // The done action is marked as handled even when the field is empty or a task
                    // is already running.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if(openButton.isEnabled() && passwordField.getText().toString().length() != 0)
                            new CreateDBTask().execute();
                        handled = true;
                    }
                    return handled;
                }
            });
            openButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each click on a non-empty field starts a new task. The button is
                    // disabled while one is running, so a second concurrent open is not started.
                    if(openButton.isEnabled() && passwordField.getText().toString().length() != 0)
                        new FrwActivity_5_1.CreateDBTask().execute();
                }
            });
        }
    }

  @Override
  public void onBackPressed() {
    moveTaskToBack(true);
  }

	@Override
	public SpannableString getHelpString(){
        // Two formatted strings joined by a blank line, each with the app name inserted, and no
        // font spans.
        SpannableString sH = new SpannableString(getResources().getString(R.string.master_password_info, getString(R.string.app_name))+"\n\n"+getResources().getString(R.string.master_password_confirm_info, getString(R.string.app_name)));
        return sH;
	}

    /**
     * The dialog and the manager are created when the task is built, which happens on the UI
     * thread inside the click handlers.
     */
    @SuppressWarnings("deprecation")
    private class CreateDBTask extends AsyncTask<Void, Void, Integer> {

        SPDialog dialog = new SPDialog(FrwActivity_5_1.this);
        SPDBManager spdbManager = new SPDBManager(FrwActivity_5_1.this);

        @Override
        protected void onPreExecute() {
            // Disabling the button first blocks a second open until onPostExecute enables it
            // again.
            openButton.setEnabled(false);
            dialog.setStyle(SPDialog.STYLE_INFO);
            dialog.setTitle(getResources().getString(R.string.logging_in));
            dialog.setMessage(getResources().getString(R.string.wait_please));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);

            dialog.show();

            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            String masterPassword = passwordField.getText().toString();
            // The credentials are static, so SPDBManager.open() uses this password for the default
            // user name.
            SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, masterPassword);

            int res = spdbManager.open();
            return res;
        }

        @Override
        protected void onPostExecute(Integer result) {

            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final Exception e) {
                e.printStackTrace();
            }

            // Only 0 counts as success. Any other code from open() is shown to the user as an
            // authentication failure.
            switch (result)
            {
                case 0:
                    Intent completeIntent = new Intent(FrwActivity_5_1.this, FrwActivity_6.class);
                    startActivity(completeIntent);
                    finish();
                    break;
                default:
                    //reset username and password
                    SPDBManager.setUsernamePassword(null, null);
                    // Re-enabled only on failure. On success the activity finishes, so the button
                    // is never needed again.
                    openButton.setEnabled(true);
                    MiscMethods.showAlert(2, getResources().getString(R.string.authentication_failed), getResources().getString(R.string.try_again), FrwActivity_5_1.this);
                    break;
            }
        }
    }
}
