/*
 * Presents a four-digit PIN pad that runs in one of three modes chosen by intent extras: setting a
 * new PIN, confirming it, or unlocking the app. Digit, clear and back keys only edit inputField.
 * Its TextWatcher mirrors the text into fullField and the four single-character boxes, and at four
 * characters it hashes the entry and passes it to processPin. In set mode the hash goes to a
 * second instance of this activity in confirm mode, which stores it under the "pin" preference
 * only when both hashes match; that instance's RESULT_OK is then forwarded back to the caller. In
 * unlock mode the hash is compared with the stored one, and five wrong entries or the
 * master-password button log off and switch to MasterPasswordActivity.
 */
package com.cyvatro.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.MiscMethods;
import com.melritix.viprepasswordvault.R;

/**
 * Implements CyvaTroConstants so PIN_DEFAULT_VALUE can be used unqualified in processPin.
 */
public class PinActivity extends SherlockActivity implements CyvaTroConstants {

    /**
     * Created only in set or confirm mode at the end of onCreate, and onResume and onPause use it
     * only under that same condition, so it stays null on the unlock screen.
     */
    private PINProtection pinProtection = null;
    /**
     * Public extra a caller sets to true to open set mode; the other two keys are only written by
     * processPin when it launches the confirming instance.
     */
    public static final String SET_PIN = "set_pin";
    private static final String CONFIRM_PIN = "confirm_pin";
    private static final String PIN_TO_CONFIRM = "pin_to_confirm";

    /**
     * Identifies the confirm-mode child started from processPin, so onActivityResult can forward
     * its result.
     */
    private static final int CONFIRM_PIN_REQUEST_CODE = 32145;

    /**
     * Both flags false means unlock mode; onCreate reads them from the intent and uses these
     * values as defaults.
     */
    private boolean setPIN = false;
    private boolean confirmPIN = false;
    /**
     * Hash from the first entry, passed in by the set-mode instance; null except in confirm mode.
     */
    private String pinToConfirm;

    /**
     * Display-only boxes that each show one character of inputField; focusing any of them sends
     * focus to inputField.
     */
    private EditText field1;
    private EditText field2;
    private EditText field3;
    private EditText field4;

    /**
     * The one field that holds the typed PIN; every key edits it, and its watcher drives the rest
     * of the screen.
     */
    private EditText inputField;


    //######################  Wrong pin counter  ########################
    private final int wrongLimit = 5;
    /**
     * Counts failed unlock attempts for this instance only; onCreate resets it to zero, so a
     * recreated activity starts over.
     */
    private int wrongPinCounter;

    /**
     * True in set or confirm mode; false means this is the unlock screen.
     */
    private boolean usePINProtection() {
        return (setPIN || confirmPIN);
    }

    /**
     * Redirects focus to inputField and selects all of its text, so typing on a keyboard replaces
     * the whole entry instead of inserting into it.
     */
    private class PINFocusListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                inputField.requestFocus();
                inputField.setSelection(0, inputField.getText().toString().length());
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        MiscMethods.log("PinActivity oncreate");
        PINProtection.preventPINLogOff(this);

        if (!usePINProtection()) {
            SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
            boolean secureScreen = settings.getBoolean("secure_screen", false);

            if (secureScreen) {
                getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
            }
        }

        // A missing extra keeps the false default, and a missing PIN_TO_CONFIRM leaves
        // pinToConfirm null.
        setPIN = getIntent().getBooleanExtra(SET_PIN, setPIN);
        confirmPIN = getIntent().getBooleanExtra(CONFIRM_PIN, confirmPIN);
        pinToConfirm = getIntent().getStringExtra(PIN_TO_CONFIRM);

        if (usePINProtection()) {
            // Preset to cancelled so leaving by Up or Back reports RESULT_CANCELED, unless a
            // confirmed PIN later replaces it with RESULT_OK.
            setResult(Activity.RESULT_CANCELED);
        }

        final boolean shouldBePortrait = getResources().getBoolean(R.bool.pinscreen_portrait);

        if (shouldBePortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_pin);

        // -----------------
        final EditText fullField = (EditText) findViewById(R.id.fullField);
        // fullField mirrors inputField and starts masked; the eye icon below switches between
        // exactly this input type and plain numbers.
        fullField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        fullField.setTransformationMethod(PasswordTransformationMethod.getInstance());

        fullField.setOnFocusChangeListener(new PINFocusListener());
        findViewById(R.id.fieldsLayout);
        findViewById(R.id.fullLayout);
        final ImageView passwordViewImage = (ImageView) findViewById(R.id.viewPasswordImage);
        passwordViewImage.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on press. It swaps between the masked and plain number types and
                // changes the eye icon, saving the selection first and restoring it afterwards so
                // the cursor survives the type change. Returning false leaves the touch to other
                // handlers.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    int start = fullField.getSelectionStart();
                    int end = fullField.getSelectionEnd();
                    if(fullField.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
                        fullField.setInputType(InputType.TYPE_CLASS_NUMBER);
                        ((ImageView) v).setImageResource(R.drawable.icon_eye1_pressed);
                    }else if(fullField.getInputType() == InputType.TYPE_CLASS_NUMBER) {
                        fullField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        ((ImageView) v).setImageResource(R.drawable.icon_eye1);
                    }
                    fullField.setSelection(start, end);
                }
                return false;
            }
        });
        // -----------------

        Button unlockUseMaster = (Button) findViewById(R.id.unlockUseMaster);
        // The master-password escape is for unlocking only, so it is hidden while setting or
        // confirming.
        if (setPIN || confirmPIN) {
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
        // Set and confirm modes get an Up button, handled in onOptionsItemSelected; unlock mode
        // gets none and shows a key icon.
        if (setPIN) {
            title = getResources().getString(R.string.set_pin);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.drawable.back_icon);
        } else {
            if (confirmPIN) {
                title = getResources().getString(R.string.confirm_pin);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setIcon(R.drawable.back_icon);
            } else {
                title = getResources().getString(R.string.enter_pin);
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setIcon(R.drawable.icon_pin_key);

            }
        }

        SpannableString s = new SpannableString(title);
        s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);

        field1 = (EditText) findViewById(R.id.field1);

        // The single-character boxes use a masked text type, so each shows a dot instead of its
        // digit.
        field1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        field2 = (EditText) findViewById(R.id.field2);
        field2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        field3 = (EditText) findViewById(R.id.field3);
        field3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        field4 = (EditText) findViewById(R.id.field4);
        field4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        inputField = (EditText) findViewById(R.id.inputField);
        inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        field1.setOnFocusChangeListener(new PINFocusListener());
        field2.setOnFocusChangeListener(new PINFocusListener());
        field3.setOnFocusChangeListener(new PINFocusListener());
        field4.setOnFocusChangeListener(new PINFocusListener());

        inputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change copies the whole entry into fullField and spreads its first four
                // characters over field1 to field4, blanking the rest; for example "37" fills the
                // first two boxes with 3 and 7 and clears the last two.
                final String text =  s.toString();
                fullField.setText(text);

                EditText[] fields = {field1, field2, field3, field4};

                for (int i = 0; i < fields.length; i++) {
                    if (i < s.length()) {
                        fields[i].setText("" + s.charAt(i));
                    } else {
                        fields[i].setText("");
                    }
                }
                // Only exactly four characters trigger a check, and the digits are hashed before
                // any comparison or storage. Afterwards processPin clears inputField, except after
                // a successful unlock; that re-enters this watcher with empty text and blanks
                // every box.
                if (s.length() == 4) {
                    final String pin = MiscMethods.getSHA256Hash(text);
                    processPin(pin);
                }
            }
        });

        final Button button0 = (Button) findViewById(R.id.button0);
        final Button button1 = (Button) findViewById(R.id.button1);
        final Button button2 = (Button) findViewById(R.id.button2);
        final Button button3 = (Button) findViewById(R.id.button3);
        final Button button4 = (Button) findViewById(R.id.button4);
        final Button button5 = (Button) findViewById(R.id.button5);
        final Button button6 = (Button) findViewById(R.id.button6);
        final Button button7 = (Button) findViewById(R.id.button7);
        final Button button8 = (Button) findViewById(R.id.button8);
        final Button button9 = (Button) findViewById(R.id.button9);

        // Each digit key appends its digit to inputField. The entry is normally cleared once it
        // reaches four characters.
        button0.setOnClickListener(new PINButtonListener("0"));
        button1.setOnClickListener(new PINButtonListener("1"));
        button2.setOnClickListener(new PINButtonListener("2"));
        button3.setOnClickListener(new PINButtonListener("3"));
        button4.setOnClickListener(new PINButtonListener("4"));
        button5.setOnClickListener(new PINButtonListener("5"));
        button6.setOnClickListener(new PINButtonListener("6"));
        button7.setOnClickListener(new PINButtonListener("7"));
        button8.setOnClickListener(new PINButtonListener("8"));
        button9.setOnClickListener(new PINButtonListener("9"));


        // Each key shows its digit, with phone-keypad letters below in smaller text; the blank
        // hints still give 1 and 0 a second line.
        setButtonText(button1, "1", "   ");
        setButtonText(button2, "2", "ABC");
        setButtonText(button3, "3", "DEF");
        setButtonText(button4, "4", "GHI");
        setButtonText(button5, "5", "JKL");
        setButtonText(button6, "6", "MNO");
        setButtonText(button7, "7", "PQRS");
        setButtonText(button8, "8", "TUV");
        setButtonText(button9, "9", "WXYZ");
        setButtonText(button0, "0", "   ");

        final Button buttonClear = (Button) findViewById(R.id.buttonClear);

        buttonClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                inputField.setText("");
            }
        });

        final Button buttonBack = (Button) findViewById(R.id.buttonBack);

        // A blank title and hint give the back key the same two-line layout as the digit keys
        // without showing any text.
        setButtonText(buttonBack, " ", " ");

        buttonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the last digit; an empty entry is left alone, which avoids calling
                // substring with an end of -1.
                String text = inputField.getText().toString();
                if (text.length() != 0) {
                    inputField.setText(text.substring(0, text.length() - 1));
                }
            }
        });

        wrongPinCounter = 0;

        // Only set and confirm instances report their lifecycle to a PINProtection object; the
        // unlock screen uses only its static methods.
        if (usePINProtection()) {
            pinProtection = new PINProtection(this);
        }
    }

    /**
     * Receives the hash of a four-digit entry and acts according to the mode. Set mode stores
     * nothing itself: it starts a confirm-mode copy that carries the hash, then waits in
     * onActivityResult. Confirm mode writes the hash under "pin" only when it equals the first
     * one; otherwise it shows a toast and allows a retry. Unlock mode compares against the stored
     * hash, or against PIN_DEFAULT_VALUE when none is saved.
     */
    private void processPin(String pin) {

        if (setPIN) {
            Intent confirmPINIntent = new Intent(this, PinActivity.class);
            confirmPINIntent.putExtra(CONFIRM_PIN, true);
            confirmPINIntent.putExtra(PIN_TO_CONFIRM, pin);
            startActivityForResult(confirmPINIntent, CONFIRM_PIN_REQUEST_CODE);
        } else if (confirmPIN) {
            if (pin.equals(pinToConfirm)) { //confirmed pin matches the one entered first
                // commit writes synchronously, so the new hash is stored before the caller
                // receives RESULT_OK.
                getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).edit().putString("pin", pin).commit();
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                MiscMethods.showToast(this, getResources().getString(R.string.pin_confirm_unsuccessful), true);
            }
        } else { //startup pin check
            SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
            String savedPin = settings.getString("pin", PIN_DEFAULT_VALUE);

            if (pin.equals(savedPin)) {
                MiscMethods.showToast(this, getResources().getString(R.string.welcome_back), true);

                // Clears the LOCKED flag before finishing; the return skips the field reset below
                // because the activity is closing.
                PINProtection.writeBoolean(PINProtection.LOCKED, false);
                finish();
                return;
            } else {
                // A false return means the limit was reached and openWithMP has already run, so no
                // invalid-PIN toast is shown.
                if (incrementValue()) {
                    MiscMethods.showToast(this, getResources().getString(R.string.invalid_pin), true);
                }
            }
        }
        // Runs after every attempt except a successful unlock, so the next entry after a mismatch
        // or a set-mode hand-off starts empty.
        field1.setText("");
        field2.setText("");
        field3.setText("");
        field4.setText("");
        inputField.setText("");
    }

    /**
     * Counts a wrong unlock entry and reports whether another try is allowed. With wrongLimit at
     * 5, the first four misses return true; the fifth calls openWithMP and returns false.
     */
    public boolean incrementValue() {
        wrongPinCounter++;

        if (wrongPinCounter >= wrongLimit) {
            openWithMP();
            return false;
        }

        return true;
    }

    /**
     * Logs off through PINProtection and replaces this screen with MasterPasswordActivity.
     * CLEAR_TOP removes any activities above an existing instance of it in the task, and the extra
     * tells it that the PIN screen made the call.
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
        if (!usePINProtection() && PINProtection.isUnLocked()) {
            finish();
        } else {
            MiscMethods.log("PinActivity onResume " + this);
            if (usePINProtection()) {
                pinProtection.activityOnResume();
            }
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
        // Set and confirm instances report the pause to PINProtection along with whether they are
        // finishing. The unlock screen records that value itself, except that it always records
        // false when launched with exactly the flag value below. The check compares the whole flag
        // value, so any additional flag falls through to isFinishing().
        if (usePINProtection()) {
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
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from the confirm child is forwarded. A cancel returns here and leaves
        // the set-mode screen open for a new first entry.
        switch (requestCode) {
            case CONFIRM_PIN_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        setResult(Activity.RESULT_OK);
                        finish();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back cannot dismiss the unlock screen; the whole task is moved to the background
        // instead. Set and confirm modes finish normally and report RESULT_CANCELED.
        if (!usePINProtection()) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Appends its fixed digit to inputField; the string concatenation turns the current Editable
     * into text first.
     */
    private class PINButtonListener implements OnClickListener {

        private String x;

        public PINButtonListener(String x) {
            this.x = x;
        }

        @Override
        public void onClick(View view) {
            inputField.setText(inputField.getText() + x);
        }
    }

    /**
     * Builds a two-line label: the title in the light font, then the hint at half size in the
     * medium font and a light blue colour. The hint spans start at s.length(), just after the
     * newline, so the styling splits exactly between the two lines.
     */
    private void setButtonText(Button b, String title, String hint) {
        final String s = title + "\n";
        final SpannableString spannableStr = new SpannableString(s + hint);
        spannableStr.setSpan(
                new RelativeSizeSpan(0.5f),
                s.length(), spannableStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStr.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStr.setSpan(new AssetsFontSpan(this, "roboto_medium.ttf"), s.length(), spannableStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStr.setSpan(new ForegroundColorSpan(Color.parseColor("#a8dcf3")), s.length(), spannableStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        b.setText(spannableStr);

    }
}
