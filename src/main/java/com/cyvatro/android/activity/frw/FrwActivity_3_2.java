/*
 * Collects an email and a password typed twice, checks them, and registers a new account through
 * MySPCManager on a background task. The email field suggests device accounts whose names pass the
 * email validator, each shown with its authenticator's icon and sorted with a collator. When the
 * screen was started for a result, a successful registration also runs a sync using the stored
 * "force_sync_mode" value. For two specific sync codes it then reopens the database manager and
 * refreshes the application cache. After that it moves on to FrwActivity_4. The connect link
 * either returns result 2 to the caller or opens FrwActivity_3_1.
 */
package com.cyvatro.android.activity.frw;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;

import net.ontopia.utils.spfork.HashMap;

/**
 * Wizard screen built on FrwAbstractActivity, which supplies getTitleView; getHelpString overrides
 * a base method to give this screen's help text.
 */
public class FrwActivity_3_2 extends FrwAbstractActivity {

    /**
     * Created in onCreate and used by the registration task; its spdbManager field is replaced
     * after a qualifying sync.
     */
    private MySPCManager spcManager;

    private AutoCompleteTextView emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private Button createButton;
    private Button connectButton;

    public static final int ENTER_LICENSE_REQUEST_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getTitleView().setText(getString(R.string.frw_3_2_title, getString(R.string.brand_account)));
        setContentView(R.layout.activity_frw_3_2);

        TextView subtitleView = (TextView) findViewById(R.id.frw_3_2_subtitleView);
        subtitleView.setText(getString(R.string.frw_3_2_subtitle, getString(R.string.brand_account),
                getString(R.string.app_name)));

        // The check box is forced on each time the screen is created, whatever state it had
        // before.
        CheckBox checkBox = (CheckBox) findViewById(R.id.check3);
        checkBox.setChecked(true);

        spcManager = new MySPCManager(this);

        //Get create button
        createButton = (Button) findViewById(R.id.createButton);

        //Get AutoCompleteTextView emailField
        emailField = (AutoCompleteTextView) findViewById(R.id.emailField);
        // A threshold of 0 plus showDropDown on focus lets suggestions appear before anything is
        // typed; select-all on focus means the first keystroke replaces a chosen suggestion.
        emailField.setThreshold(0);
        emailField.setSelectAllOnFocus(true);
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) emailField.showDropDown();
            }
        });
        // The adapter starts with an empty list and is filled only by the filter's publishResults,
        // never directly.
        ArrayAdapter<String> urlsAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item,
                android.R.id.text1, new ArrayList<String>()) {
            // Maps an account name to its authenticator icon; it is cleared and refilled whenever
            // a filter is constructed, so it matches that filter's account list.
            HashMap<String, Drawable> accIcons = new HashMap<String, Drawable>();

            @Override
            public View getView(int position, View convertView,ViewGroup parent) {
                // The icon is looked up by the item's text; a name with no matching authenticator
                // gets null, so no left drawable is drawn.
                View v = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) v.findViewById(android.R.id.text1);
                textView.setCompoundDrawablesWithIntrinsicBounds(accIcons.get(getItem(position)), null, null, null);
                textView.setText(getItem(position));
                return v;
            }

            @Override
            public Filter getFilter() {
                return new AutocompliteFilter();
            }

            // Holds one snapshot of the device accounts, taken in the constructor; later filtering
            // only searches that snapshot.
            class AutocompliteFilter extends Filter {
                String[] accountsList = null;
                Locale l = Locale.getDefault();

                /**
                 * Keeps only account names the email validator accepts, in the order
                 * AccountManager returns them, skipping duplicates. If one name exists under two
                 * account types, only the first type's icon is fetched. If several descriptions
                 * share a type, the last one wins. Any exception leaves accountsList null, and
                 * then every filter pass returns no suggestions.
                 */
                public AutocompliteFilter()
                {
                    try {
                        accIcons.clear();
                        AccountManager am = AccountManager.get(FrwActivity_3_2.this);
                        AuthenticatorDescription[] descriptions = am.getAuthenticatorTypes();
                        Account[] accounts = am.getAccounts();

                        PackageManager pm = FrwActivity_3_2.this.getPackageManager();

                        MiscMethods.EmailValidator emailvalidator = MiscMethods.EmailValidator
                                .getInstance();
                        ArrayList<String> vc = new ArrayList<String>();
                        for (Account account : accounts) {
                            String name = account.name;

                            if (emailvalidator.isValid(name) && !vc.contains(name)) {
                                vc.add(name);
                                for (AuthenticatorDescription description : descriptions) {
                                    if (description.type.equals(account.type)) {
                                        accIcons.put(name, pm.getDrawable(description.packageName,
                                                description.iconId, null));
                                    }
                                }
                            }
                        }
                        accountsList = vc.toArray(new String[vc.size()]);
                    } catch (Exception e) {}
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // A null constraint becomes empty, and contains("") is true for every name, so
                    // an empty field lists all saved accounts.
                    if (constraint == null) constraint = "";
                    FilterResults result = new FilterResults();
                    ArrayList<String> filteredItems = new ArrayList<String>();
                    final String query = constraint.toString().toLowerCase(l);

                    if (accountsList != null) {
                        for (int i = 0; i < accountsList.length; i++) {
                            if (accountsList[i].toLowerCase(l).contains(query))
                                filteredItems.add(accountsList[i]);
                        }
                    }
                    result.values = filteredItems;
                    result.count = filteredItems.size();

                    return result;
                }

                @TargetApi(11)
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // The old items are removed first; the TreeSet then orders the matches with a
                    // US-locale collator and drops any two strings the collator calls equal.
                    clear();
                    TreeSet<String> sortSet = new TreeSet<String>(new Comparator<String>() {
                        Collator collator = Collator.getInstance(Locale.US);

                        @Override
                        public int compare(String o1, String o2) {
                            int r = collator.compare(o1, o2);
                            return r;
                        }
                    });
                    if (results.count > 0) {
                        // Both branches add the same items; ArrayAdapter.addAll exists only from
                        // API 11, so older devices add one by one.
                        if (Build.VERSION.SDK_INT >= 11)
                            sortSet.addAll((ArrayList<String>) results.values);
                        else
                            for (String val : (ArrayList<String>) results.values)
                                sortSet.add(val);
                    }

                    if (Build.VERSION.SDK_INT >= 11)
                        addAll(sortSet);
                    else
                        for (String val : sortSet)
                            add(val);

                    // Tells the drop-down list to redraw with the new items.
                    notifyDataSetChanged();

                    // With an empty field the drop-down is reopened through post, so it shows
                    // after the current filter pass has finished and the list is refreshed.
                    if (TextUtils.isEmpty(emailField.getText().toString()))
                        emailField.post(new Runnable() {
                            @Override
                            public void run() {
                                emailField.showDropDown();
                            }
                        });
                }
            }
        };
        urlsAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        emailField.setAdapter(urlsAdapter);
        emailField.setHint(getString(R.string.frw_3_emailfieldtext, getString(R.string.brand_id)));

        //Get passwordField field
        passwordField = (EditText) findViewById(R.id.passwordField);
        passwordField.setHint(getString(R.string.frw_3_passfieldtext, getString(R.string.brand_pass)));
        ImageView showPasswordImage = (ImageView) findViewById(R.id.viewPasswordImage);
        // On touch down, switches the field between hidden and visible password input and swaps
        // the eye icon. Only those two exact input types are toggled; any other type is left as
        // is. The saved selection is restored because changing the input type can move the cursor.
        // Returning false lets the touch continue to other handlers.
        showPasswordImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int start = passwordField.getSelectionStart();
                    int end = passwordField.getSelectionEnd();
                    if (passwordField.getInputType() ==
                            (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        ((ImageView)v).setImageResource(R.drawable.icon_eye1_pressed);
                    }
                    else if(passwordField.getInputType() ==
                            (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        ((ImageView)v).setImageResource(R.drawable.icon_eye1);
                    }
                    passwordField.setSelection(start, end);
                }
                return false;
            }
        });

        //Get confirmPasswordField field
        confirmPasswordField = (EditText) findViewById(R.id.confirmPasswordField);
        // Same toggle as the password field, applied to the confirmation field and its own eye
        // icon.
        ImageView showConfirmPasswordImage = (ImageView) findViewById(R.id.viewConfirmPasswordImage);
        showConfirmPasswordImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int start = confirmPasswordField.getSelectionStart();
                    int end = confirmPasswordField.getSelectionEnd();
                    if (confirmPasswordField.getInputType() ==
                            (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                        confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        ((ImageView)v).setImageResource(R.drawable.icon_eye1_pressed);
                    }
                    else if(confirmPasswordField.getInputType() ==
                            (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                        confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        ((ImageView)v).setImageResource(R.drawable.icon_eye1);
                    }
                    confirmPasswordField.setSelection(start, end);
                }
                return false;
            }
        });

        //Set Enter listeners
        emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // The Next action moves focus from email to password; returning true stops the default
        // focus search.
        emailField.setOnEditorActionListener (new EditText.OnEditorActionListener ()
        {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    passwordField.requestFocus ();
                    return true;
                }

                return false;
            }
        });
        passwordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Next on the password field moves focus to the confirmation field.
        passwordField.setOnEditorActionListener (new EditText.OnEditorActionListener ()
        {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    confirmPasswordField.requestFocus ();
                    return true;
                }

                return false;
            }
        });
        confirmPasswordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        confirmPasswordField.setOnEditorActionListener (new EditText.OnEditorActionListener ()
        {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
            {
                // Done on the last field submits the form; returning false still lets the default
                // Done handling run, such as closing the keyboard.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    createAcc ();
                }

                return false;
            }
        });

        //Set create button's listener
        createButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                createAcc();
            }
        });

        // Button to connect to existing sync account
        connectButton = (Button)findViewById(R.id.connectButton);
        // Adds the underline flag to the existing paint flags so the button looks like a link
        // without losing its other flags.
        connectButton.setPaintFlags(connectButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        connectButton.setOnClickListener(

                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {

                        // When started for a result, it returns result 2 and calls
                        // activityOnPause(true) before finishing. Otherwise it opens the sign-in
                        // screen FrwActivity_3_1 and finishes this one.
                        if ( getCallingActivity() != null ) {
                            setResult(2);

                            PINProtection pinProtection = new PINProtection(FrwActivity_3_2.this);
                            pinProtection.activityOnPause(true);

                            finish();
                        }
                        else {
                            Intent authIntent = new Intent(FrwActivity_3_2.this, FrwActivity_3_1.class);
                            startActivity(authIntent);
                            finish();
                        }
                    }
                }
        );

    }

    /**
     * Checks run in a fixed order: connection, email format, non-empty password, matching
     * confirmation. The first failure shows an error alert and returns before any network work
     * starts.
     */
    private void createAcc(){
        if(!MiscMethods.isConnection(this)){
            MiscMethods.showAlert(2, getResources().getString(
                    R.string.error), getResources().getString(
                    R.string.you_are_not_connected_to_the_internet), FrwActivity_3_2.this);

            return;
        }

        if(!MiscMethods.EmailValidator.getInstance().isValid(emailField.getText()
                .toString())) {
            MiscMethods
                    .showAlert(
                            2,
                            getResources().getString(R.string.error),
                            getResources().getString(
                                    R.string.provide_valid_email_address),
                            FrwActivity_3_2.this);
            return;
        }

        // Any password of one or more characters passes; only an empty field is refused.
        if((passwordField.getText().length()) < 1){
            MiscMethods.showAlert(2, getResources()
                    .getString(R.string.error),
                    getString(R.string.stickypass_must_have_at_least_1_char,
                            getString(R.string.brand_pass),
                            getString(R.string.brand_account)),
                    FrwActivity_3_2.this);
            return;
        }

        if(!passwordField.getText().toString().equals(
                confirmPasswordField.getText().toString())){

            MiscMethods.showAlert(2, getResources()
                    .getString(R.string.error),
                    getResources().getString(R.string.passwords_not_matching),
                    FrwActivity_3_2.this);
            return;
        }

        // The progress dialog is indeterminate and cannot be cancelled, so the user waits until
        // onPostExecute dismisses it.
        AsyncTask<Void, Void, CallbackResponse> updateTask = new AsyncTask<Void, Void, CallbackResponse>(){

            SPDialog dialog = new SPDialog(FrwActivity_3_2.this);
            @Override
            protected void onPreExecute() {
                dialog.setStyle(SPDialog.STYLE_INFO);
                dialog.setTitle(getResources().getString(R.string.creating_account));
                dialog.setMessage(getResources().getString(R.string.wait_please));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);

                dialog.show();
            }

            @Override
            protected CallbackResponse doInBackground(Void... arg0) {
                // Stays null when RegisterAccount does not return the OK ordinal; onPostExecute
                // then shows the generic could-not-create message.
                CallbackResponse result = null;

                if (spcManager.RegisterAccount(emailField.getText().toString(), passwordField.getText().toString()) == SPC_RETVAL.SPC_RET_OK.ordinal()) {
                    result = new CallbackResponse();
                    spcManager.GetLastStatus(result);

                    // The sync only runs after a registration whose result and code are both 0.
                    if (result.getResult() == 0 && result.getCode() == 0) {

                        if (getCallingActivity() != null) {

                            // synchronize the new account using the stored sync mode
                            CallbackResponse resultSync = new CallbackResponse();

                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FrwActivity_3_2.this);
                            // Falls back to 0 when no sync mode was stored.
                            int syncModeFlag = settings.getInt("force_sync_mode", 0);

                            spcManager.Synchronize(syncModeFlag);
                            spcManager.GetLastStatus(resultSync);

                            // Only a result of 0 with one of these two codes reloads the database
                            // and cache. The sync status is never returned, so navigation still
                            // depends only on the registration result.
                            if ( (resultSync.getResult() == 0) && ((resultSync.getCode() == 9202) || (resultSync.getCode() == 9203)) ) {
                                // refresh DB
                                if (spcManager.spdbManager != null) spcManager.spdbManager.close();
                                spcManager.spdbManager = new SPDBManager(FrwActivity_3_2.this);
                                spcManager.spdbManager.open();
                                // refresh cache
                                CyvaTroApp frwapp = (CyvaTroApp) getApplicationContext();
                                frwapp.cache(spcManager.spdbManager);
                            }
                        }
                    }

                }

                return result;
            }

            @Override
            protected void onPostExecute(CallbackResponse result) {

                try {
                    // The dismiss is guarded and its exceptions printed, because the dialog may no
                    // longer be attached when the task ends.
                    if (dialog!=null && dialog.isShowing())
                        dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only result 0 with code 0 counts as success; any other code or result gets an
                // alert built from the response.
                if (result != null && result.getResult() == 0) {

                    switch (result.getCode()) {
                        case 0:

                            // The stored sync mode is removed so later registrations fall back to
                            // 0; commit writes it at once, before the activity finishes.
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FrwActivity_3_2.this);
                            settings.edit().remove("force_sync_mode").commit();

                            Intent frw41Intent = new Intent(FrwActivity_3_2.this, FrwActivity_4.class);
                            // A screen started for a result forwards that mode to FrwActivity_4
                            // with request code 123; otherwise it starts the next screen normally.
                            if(getCallingActivity() == null)
                                startActivity(frw41Intent);
                            else
                                startActivityForResult(frw41Intent, 123);
                            finish();

                            break;

                        default:
                            MiscMethods.showAlertForResponse(result,
                                    FrwActivity_3_2.this);
                            break;

                    }

                } else {
                    // A null result means registration itself failed, so a fixed error message is
                    // shown because no response is available.
                    if (result != null)
                        MiscMethods.showAlertForResponse(result,
                                FrwActivity_3_2.this);
                    else
                        MiscMethods.showAlert(2, FrwActivity_3_2.this.getResources().getString(
                                R.string.error), FrwActivity_3_2.this.getResources().getString(
                                R.string.could_not_create_account), FrwActivity_3_2.this);

                }
            }

            @Override
            protected void onCancelled() {

                // Dismisses the progress dialog if the task is cancelled, since onPostExecute does
                // not run in that case.
                dialog.dismiss();

                super.onCancelled();
            }
        };

        // Starts the task with no parameters; onPreExecute shows the dialog on the UI thread
        // before doInBackground runs.
        updateTask.execute((Void[])null);

    }

    @Override
    protected void onResume()
    {
        // Called before super.onResume so the PIN check is held off while this wizard step is
        // shown.
        PINProtection.preventPINLogOff (this);
        super.onResume();
    }

    /**
     * Builds two paragraphs, "label - info", separated by a blank line, with each label in a
     * medium font and the rest in a light font.
     */
    @Override
    public SpannableString getHelpString()
    {
        String stickyID = getResources().getString(R.string.brand_id);
        String stickyIDInfo = getResources().getString(R.string.stickyid_help_info, getString(R.string.app_name),
                getString(R.string.brand_account));

        String stickyPass = getResources().getString(R.string.brand_pass);
        String stickyPassInfo = getResources().getString(R.string.stickypass_help_info,
                getString(R.string.brand_id),
                getString(R.string.app_name),
                getString(R.string.brand_account));

        String sID = stickyID+" - "+stickyIDInfo+"\n\n";
        String sP = stickyPass+" - "+stickyPassInfo;

        SpannableString sH = new SpannableString(sID.toString() + sP.toString());

        // Span offsets come from the string lengths. For example, with a 5-character first label
        // and an sID of 40 characters, medium covers 0 to 5 and light covers 5 to 40. The second
        // label's medium span then starts at 40, and light runs from its end to the end of the
        // text.
        sH.setSpan(new AssetsFontSpan(this, "roboto_medium.ttf"), 0,  stickyID.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sH.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), stickyID.length(), sID.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sH.setSpan(new AssetsFontSpan(this, "roboto_medium.ttf"), sID.length(), sID.length()+stickyPass.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sH.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), sID.length()+stickyPass.length(), sH.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sH;
    }
}
