/*
 * Displays one application or web account with its logins and, in edit mode, writes form changes
 * back to the account database. updateWithSPItem fills the header, comment and one inflated row
 * per login from the item and the application's cached login list; startEdit and endEdit restyle
 * those same views between editing and viewing rather than rebuilding them. saveSPItem reads the
 * form back through loadSPItem, validates it, creates or modifies the account, icon and logins
 * through SPDBManager, then patches the application's cached account, login and group lists. The
 * fields loginListItems, loginsToRemove, iconItem and linkedAccountLogin carry state from the form
 * into that save, so a save uses the rows, pending removals, chosen icon and link marks built
 * since the form was last filled. For application accounts, openAppPathChooser lists installed
 * launcher apps, offers to link the new account with matching web accounts, and fills the form
 * from the chosen app.
 */
package com.cyvatro.android.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvalix.spdb.iface.constants.LinkCompare;
import com.selvalix.spdb.iface.data.WData;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.MyDataActivity;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.fontviews.AssetsFontTextView;
import com.cyvatro.android.misc.FaviconLoader;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.SPItemsGroup;
import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountLogin;
import com.cyvatro.android.model.acc.AccountWeb;
import com.melritix.viprepasswordvault.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Pattern;

import net.ontopia.utils.spfork.HashMap;
import net.ontopia.utils.spfork.HashSet;

/*
This fragment is used to show details for SPItem.
 */

@SuppressLint("NewApi")
public class AccountFragment extends SPItemFragment implements CyvaTroConstants {
    // Layout to keep comment, url, name, delete account and adding new login button
    private ScrollView scrollView;
    // Layout to keep account name and url
    private LinearLayout headerEditLayout;
    /**
     * Shows the account's stored icon bitmap, or the default drawable for the account kind when no
     * bitmap can be built from the stored data.
     */
    private ImageView imageView;
    private EditText nameEdit;
    private TextView nameView;
    private LinearLayout urlLayout;
    private EditText urlEdit;
    private TextView urlView;
    /**
     * Only app accounts use this button: startEdit shows it for a new app account or a stored URL
     * starting with "3,", and endEdit hides it again.
     */
    private Button chooserButton;
    private Button deleteButton;
    /**
     * Its click handler is replaced on each updateWithSPItem call with one bound to the logins of
     * the item being shown.
     */
    private Button launchButton;
    private EditText commentEdit;
    private TextView commentView;
    private Button addLoginButton;
    private LinearLayout headerViewLayout;
    // Layout to keep LoginAccount layouts list
    private LinearLayout loginsLayout;
    // Local lists of account logins
    private List<View> loginListItems = new ArrayList<>();
    /**
     * Logins deleted from the form that already have a database id. saveLogins deletes them from
     * the database, and updateWithSPItem and fillFields empty the list so removals never carry
     * over to another item.
     */
    private List<AccountLogin> loginsToRemove = new ArrayList<>();
    /**
     * Receives icon bytes found while editing, a favicon for web accounts or the launcher icon for
     * app accounts; saveSPItem writes its icon data to the database only when that data is
     * non-null.
     */
    SPItem iconItem = new SPItem();
    /**
     * Filled only by fillFields when a new app account is linked with a web account: each row
     * taken from that web account maps to true, and saveLogins then links the existing login to
     * the new account instead of modifying it. Every save path sets it back to null after
     * saveLogins returns.
     */
    HashMap<AccountLogin, Boolean> linkedAccountLogin = null;

    /**
     * Called from the URL text watcher in edit mode. It passes the current URL text, 16 and
     * iconItem to FaviconLoader, which fills iconItem; app accounts and a missing item skip the
     * load.
     */
    private void loadIcon() {
        if (item != null && (item instanceof AccountWeb))
            FaviconLoader.getInstance().loadFavicon(getActivity(), urlEdit.getText().toString(), 16, iconItem);
    }

    /**
     * Binds every widget to its field once, wires the delete-account and add-login buttons, and,
     * if the item was set before the view existed, fills the form at once so item and widgets
     * agree.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Inflating fragment view */
        View v = inflater.inflate(R.layout.fragment_account, container, false);
        scrollView = (ScrollView) v.findViewById(R.id.scrollView);
        /* Getting layouts */
        headerViewLayout = (LinearLayout) v.findViewById(R.id.headerViewLayout);
        headerEditLayout = (LinearLayout) v.findViewById(R.id.headerEditLayout);
        imageView = (ImageView) v.findViewById(R.id.imageView);
        nameEdit = (EditText) v.findViewById(R.id.nameEditText);
        nameView = (TextView) v.findViewById(R.id.nameView);
        urlLayout = (LinearLayout) v.findViewById(R.id.urlLayout);
        urlEdit = (EditText) v.findViewById(R.id.urlEditText);
        urlView = (TextView) v.findViewById(R.id.urlView);
        chooserButton = (Button) v.findViewById(R.id.chooserButton);
        commentEdit = (EditText) v.findViewById(R.id.commentEditText);
        commentView = (TextView) v.findViewById(R.id.commentView);
        launchButton = (Button) v.findViewById(R.id.launchButton);
        urlView.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.url)));
        // The delete button sits inside the scroll view and is looked up there. Its click goes to
        // the host activity, which must be a MyDataActivity or the cast throws ClassCastException;
        // the same holds for every other MyDataActivity cast in this class.
        deleteButton = (Button) scrollView.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MyDataActivity) getActivity()).startDeleteActualItemDialog();
            }
        });
        loginsLayout = (LinearLayout) v.findViewById(R.id.loginsLayout);
        addLoginButton = (Button) v.findViewById(R.id.addLoginButton);
        // New rows only change the form; nothing reaches the database until saveSPItem runs.
        addLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addNewLogin();
            }
        });

        /* Setting initial values */
        if (item != null)
            this.updateWithSPItem(item);
        return v;
    }

    /*
    We are gathering here the logins attached to particular account
     */

    private List<AccountLogin> getLogins(SPItem acc) {
        // An id of -1 marks an account that is not stored yet; its single blank login also gets id
        // -1, which saveLogins treats as a login to create.
        List<AccountLogin> logins = new ArrayList<AccountLogin>();
        // If we are creating new record, we need to have empty account login
        if (acc.getId() == -1) {
            AccountLogin defL = new AccountLogin();
            defL.setId(-1);
            logins.add(defL);
        } else {
            // Matching uses getAccountID because app.logins may hold one entry per account for a
            // login linked to several accounts, as saveLogins handles; only entries for this
            // account become rows, each added through cloneLogin().
            CyvaTroApp app = (CyvaTroApp)getActivity().getApplicationContext();
            for (AccountLogin l : app.logins) {
                if (l.getAccountID() == acc.getId())
                    logins.add(l.cloneLogin());
            }
        }
        // Then return logins
        return logins;
    }

    /*
    Here we are updating UI with account and logins data
    We are rather modifying GUI elements, than changing them
     */
    @Override
    public void updateWithSPItem(SPItem acc) {
        // Saving account locally
        setSPItem(acc);
        // A fresh holder drops any icon picked for the previously shown item, so saveSPItem can
        // only write an icon chosen for this one.
        iconItem = new SPItem();
        // The logins are read once here and used both by the launch button and by the row building
        // below.
        List<AccountLogin> logins = getLogins(acc);

        // Filling particular account fields
        if (acc instanceof AccountApp) {
            final AccountApp a = (AccountApp)acc;

            // createBitmap is called once to test and again to display; a null result falls back
            // to the app-account drawable.
            if (MiscMethods.createBitmap(a.getIconData()) != null)
                imageView.setImageBitmap(MiscMethods.createBitmap(a.getIconData()));
            else
                imageView.setImageResource(R.drawable.appaccount_icon_small);

            nameEdit.setText(a.getName());
            nameView.setText(a.getName());
            urlEdit.setText(a.getLink());
            urlView.setText(a.getLink());
            urlLayout.setVisibility(View.VISIBLE);

            launchButton.setVisibility(View.VISIBLE);
            // Copies the logins into an array in reverse order for the launch listener to capture:
            // logins [A, B, C] become [C, B, A]. The listener uses only the length and, for a
            // single login, element 0.
            final AccountLogin[] loginItems = new AccountLogin[logins.size()];
            for (int i = 0; i < loginItems.length; i++) {
                loginItems[i] = logins.get(logins.size() - i - 1);
            }
            launchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Zero logins make the button do nothing, one login opens the app with it
                    // directly, and more than one asks the activity to show a picker whose chosen
                    // adapter item is cast back to AccountLogin before opening.
                    if (loginItems.length == 0) return;
                    if (loginItems.length == 1) {
                        ((MyDataActivity) getActivity()).openAppForItem(acc, loginItems[0]);
                    } else {
                        ((MyDataActivity) getActivity()).selectLogin(acc, new OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> arg0,
                                                    View arg1, int which, long arg3) {
                                AccountLogin login = (AccountLogin)arg0.getAdapter().getItem(which);
                                ((MyDataActivity) getActivity()).openAppForItem(acc, login);
                            }
                        });
                    }
                }
            });

            /* Filling comment inputs */
            commentEdit.setText(a.getComment());
            commentView.setText(a.getComment());
            // The comment view is shown only for a non-null, non-empty comment and removed from
            // the layout with GONE otherwise.
            if (a.getComment() != null && !a.getComment().equals(""))
                commentView.setVisibility(View.VISIBLE);
            else
                commentView.setVisibility(View.GONE);
            // The dialog shows the comment stored on the item captured at fill time, not text
            // typed into commentEdit since then.
            commentView.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    // show comment
                    if (a.getComment() != null) {
                        SPDialog info = new SPDialog(getActivity());
                        info.setStyle(SPDialog.STYLE_INFO);
                        info.setTitle(R.string.comment);
                        info.setMessage(a.getComment());
                        info.setPositiveButton(getResources().getString(
                                R.string.ok), null);
                        info.show();
                    }
                }
            });

            // Every tap reruns the whole chooser, which rebuilds the login rows for the app
            // picked.
            chooserButton.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    // Run path chooser
                    openAppPathChooser();
                }
            });

        } else if (acc instanceof AccountWeb) {
            final AccountWeb a = (AccountWeb)acc;
            // Fill image view
            if (MiscMethods.createBitmap(a.getIconData()) != null)
                imageView.setImageBitmap(MiscMethods.createBitmap(a.getIconData()));
            else
                imageView.setImageResource(R.drawable.webaccount_icon_small);

            nameEdit.setText(a.getName());
            nameView.setText(a.getName());
            urlEdit.setText(a.getUrl());
            urlView.setText(a.getUrl());
            urlLayout.setVisibility(View.VISIBLE);

            final AccountLogin[] loginItems = new AccountLogin[logins.size()];
            for (int i = 0; i < loginItems.length; i++) {
                loginItems[i] = logins.get(logins.size() - i - 1);
            }
            launchButton.setVisibility(View.VISIBLE);
            // For web accounts the logins only gate the button: with none it does nothing,
            // otherwise the activity's openBrowserChooser receives item without any login.
            launchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (loginItems.length == 0) return;
                    ((MyDataActivity) getActivity()).openBrowserChooser(item);

                }
            });

			/* Filling comment inputs */
            commentEdit.setText(a.getComment());
            commentView.setText(a.getComment());
            if (a.getComment() != null && !a.getComment().equals(""))
                commentView.setVisibility(View.VISIBLE);
            else
                commentView.setVisibility(View.GONE);
            commentView.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    // show comment
                    if (a.getComment() != null) {
                        SPDialog info = new SPDialog(getActivity());
                        info.setStyle(SPDialog.STYLE_INFO);
                        info.setTitle(R.string.comment);
                        info.setMessage(a.getComment());
                        info.setPositiveButton(getResources().getString(
                                R.string.ok), null);
                        info.show();
                    }
                }
            });

            // The watcher reloads the favicon only while isEditMode() is true, so text set here
            // for display does not start a load, while each edit made in edit mode does.
            urlEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    if (isEditMode()) {
                        loadIcon();
                    }
                }
            });
        }


        /* Filling logins layout with LoginAccount views */
        loginsLayout.removeAllViews();
        // Clearing the rows, the row list and pending removals first keeps nothing from a
        // previously shown item in the form or in the next save.
        loginListItems.clear();
        loginsToRemove.clear();
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each row is inserted at index 0 of the layout while loginListItems keeps list order, so
        // the last login appears on top: logins [A, B, C] show as C, B, A.
        for (AccountLogin l : logins) {
            View lView = getViewForLogin(l, inflater);
            loginsLayout.addView(lView, 0);
            loginListItems.add(lView);
        }
        // Only stored accounts, with an id other than -1, are passed to the activity's
        // preloadFilteredList.
        if (acc.getId() != -1) {
            ((MyDataActivity)getActivity()).preloadFilteredList(acc);
        }
    }

    /*
    UI changes for editing mode
     */
    @Override
    public void startEdit() {
        /* Making main fields editable */
        scrollView.setBackgroundColor(Color.parseColor("#cccccc"));
        // The edit header fades in and takes the place of the view header, which is removed from
        // the layout with GONE.
        headerEditLayout.setVisibility(View.VISIBLE);
        headerEditLayout.startAnimation(MiscMethods.Animations.getFadeIn());

        headerViewLayout.setVisibility(View.GONE);

        /* Also set edit mode for every loginAccount */
        addLoginButton.setVisibility(View.VISIBLE);
        addLoginButton.startAnimation(MiscMethods.Animations.getFadeIn());
        // Existing rows switch to edit styling here; rows added later by addNewLogin are styled as
        // they are created.
        for (View lView : loginListItems) {
            startEditViewForLogin(lView);
        }

        /* Showing delete button for existing accounts */
        if (item.getId() < 0) {
            // A negative id means the account is not stored yet, so there is nothing to delete.
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }

        /* undependent elements */
        if (item instanceof AccountApp) {
            // The app path comes from the chooser rather than typing, so the URL field stays
            // disabled. The chooser button appears for a new account (id -1) or a stored URL
            // starting with "3,", and a new account opens the chooser at once.
            urlEdit.setEnabled(false);
            if (item.getId() == -1 || ((AccountApp)item).getUrl().startsWith("3,")) {
                chooserButton.setVisibility(View.VISIBLE);
                if (item.getId() == -1)
                    openAppPathChooser();
            }
        }
        super.startEdit();
    }
    /*
    UI changes to view mode
     */
    @Override
    public void endEdit() {
        // Here we are switching off all bindings
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        headerEditLayout.setVisibility(View.GONE);
        headerViewLayout.setVisibility(View.VISIBLE);
        headerViewLayout.startAnimation(MiscMethods.Animations.getFadeIn());
        // Each row returns to view styling, including rows added during this edit.
        for (View lView : loginListItems) {
            endEditViewForLogin(lView);
        }
        // Leaving edit mode hides the add-login and delete buttons for both account kinds, and the
        // chooser button for app accounts.
        addLoginButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        /* undependent elements */
        if (item instanceof AccountApp) {
            chooserButton.setVisibility(View.GONE);
        }
        super.endEdit();
    }



    /**
     * Builds the item to save from the form without writing into the passed account: it takes
     * cloneSPItem() of it and copies the name, URL and comment into that result. Returns null for
     * an SPItem that is neither an app nor a web account.
     */
    @Override
    public SPItem loadSPItem(SPItem account) {
        // Creating clones
        SPItem item = null;
        if (account instanceof AccountApp) {
            AccountApp a = (AccountApp)account.cloneSPItem();
            item = a;
            /* Loading values for fields into clone */
            a.setName(nameEdit.getText().toString());
            String link = urlEdit.getText().toString();			/* AccountApp link */
            // The stored URL is kept when it is non-empty and its getLink form still equals the
            // field text, so an untouched field never reconverts it; otherwise the text goes
            // through convertToSPBDUrl.
            if (a.getUrl() != null && !a.getUrl().equals("") && a.getLink().equals(link)) {
                //do nothing
            } else {
                a.setUrl(a.convertToSPBDUrl(link));
            }
            a.setComment(commentEdit.getText().toString());	/* comment */
        } else if (account instanceof AccountWeb) {
            AccountWeb w = (AccountWeb)account.cloneSPItem();
            w.setName(nameEdit.getText().toString());
            String u = urlEdit.getText().toString();
            // if we have prefix, do nothing
            if (!u.toLowerCase(Locale.getDefault()).matches("\\w*://.*")) {
                u = "http://" + u;
            }
            try {
                URL url = new URL(u);
                url = url.toURI().normalize().toURL();
                u = url.getProtocol() + "://" + url.getHost().toLowerCase(Locale.getDefault()) + (url.getPort() == -1 ? "" : (":" + url
                        .getPort())) + url.getPath();
                if (url.getPath().equals(""))
                    u = u + "/";
            } catch (Exception e) {
                e.printStackTrace();
                u = "";
            }
            w.setUrl(u);
			/* Filling comment */
            w.setComment(commentEdit.getText().toString());
            item = w;
        }
        return item;
    }

    /**
     * Validates the form, then writes the account, icon and logins through SPDBManager. Returns
     * null on any validation or database failure. On success it returns the reloaded item.
     */
    @Override
    public SPItem saveSPItem() {
        // Saving data from layout to existing (for editing) or newly created clone
        SPItem itemToSave = loadSPItem(item);
        // Name check
        if (itemToSave.getName() == null || TextUtils.isEmpty(itemToSave.getName().trim())) {
            // Names made only of whitespace fail as well, since the name is trimmed before the
            // emptiness test.
            MiscMethods.showAlert(2,
                    getResources().getString(R.string.cannot_save_account),
                    getResources().getString(R.string.provide_name_for_account),
                    getActivity());
            return null;
        }
        // URL check
        String url = null;
        // App accounts are checked by getLink and web accounts by getUrl; a web URL that
        // loadSPItem could not parse is "" here, so the save stops.
        if (itemToSave instanceof AccountWeb)
            url = ((AccountWeb)itemToSave).getUrl();
        if (itemToSave instanceof AccountApp)
            url = ((AccountApp)itemToSave).getLink();
        if (url == null || TextUtils.isEmpty(url.trim())) {
            MiscMethods.showAlert(2,
                    getResources().getString(R.string.cannot_save_account),
                    getResources().getString(R.string.provide_url_for_account),
                    getActivity());
            return null;
        }
        // Check that we are have at least one login
        int okLoginsCount = 0;
        // A row counts as empty only when both username and password are empty, so a row holding
        // only a password still counts. At least one non-empty row is required.
        List<View> emptyLoginViews = new ArrayList<View>();
        for (View loginView : loginListItems) {
            String login = ((EditText) loginView.findViewById(R.id.usernameEditText)).getText().toString();
            String password = ((EditText) loginView.findViewById(R.id.passwordEdit)).getText().toString();
            if (login.equals("") && password.equals(""))
                emptyLoginViews.add(loginView);
            else
                okLoginsCount++;
        }
        if (okLoginsCount == 0) {
            MiscMethods.showAlert(2,
                    getResources().getString(R.string.cannot_save_account),
                    getResources().getString(R.string.provide_login_for_account),
                    getActivity());
            return null;
        }
        // Removing empty logins
        for(View emptyLoginView : emptyLoginViews) {
            // Empty rows are dropped from loginListItems only; their views stay in loginsLayout,
            // and saveLogins, which walks loginListItems, never writes them.
            loginListItems.remove(emptyLoginView);
        }
        // Here we are saving data
        SPDBManager spdbManager = new SPDBManager(getActivity());

        // Any non-zero result from open() ends the save with null and no alert.
        if (spdbManager.open() != 0)
            return null;
        // If it is a new account
        if (itemToSave.getId() < 0) {
            if (itemToSave instanceof AccountApp) {
                // aID receives the new account id. iconID stays 0 when there is no icon data or
                // Icon_Create fails, and 0 is then passed as the icon, so an icon failure never
                // stops the account from being created.
                WLong aID = new WLong();
                WLong iconID = new WLong();
                iconID.setValue(0);
                byte[] icon = iconItem.getIconData();
                if (icon != null) {
                    int retVal = spdbManager.spdb.Icon_Create(spdbManager.dbHandle,
                            new WData(icon), icon.length, iconID);
                    if (retVal != 0)
                        iconID.setValue(0);
                }
                // App accounts are created with the fixed type 3L; the last WLong output is not
                // read afterwards.
                int retVal = spdbManager.spdb.AccApp_CreateAccount(spdbManager.dbHandle,
                        itemToSave.getName(), ((AccountApp) itemToSave).getUrl(), 3L, iconID.getValue(),
                        ((AccountApp)itemToSave).getComment(), ((AccountApp)itemToSave).getGroupID(), aID, new WLong());
                if (retVal != 0) {
                    MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_create_account), false);
                    spdbManager.close();
                    return null;
                } else {
                    // Save logins for newly created account
                    itemToSave.setId(aID.getValue());
                    // The new id is set before saveLogins, which keys every login and field call
                    // on item.getId(). Login errors are shown, but the account already exists and
                    // stays.
                    String loginsResult = saveLogins(spdbManager, itemToSave);
                    linkedAccountLogin = null;
                    if (loginsResult != null) {
                        // If there are some errors, show them
                        MiscMethods.showAlert(1,
                                getResources().getString(R.string.error_while_saving),
                                loginsResult,
                                getActivity());
                    }
                    // Only a successful reload, where load returns 0, adds the account to
                    // app.appAccounts; otherwise it exists in the database but not in the cached
                    // list.
                    if (((AccountApp) itemToSave).load(spdbManager, aID.getValue()) == 0) {
                        CyvaTroApp app = (CyvaTroApp)getActivity().getApplicationContext();
                        app.appAccounts.add((AccountApp) itemToSave);
                        // The group counts are walked up from the group of item, not itemToSave.
                        // A group id missing from app.appGroups ends the walk.
                        long gid = ((AccountApp) item).getGroupID();
                        // Each pass adds one to the count of group gid and moves gid to its
                        // parent; currentGid stops the walk after a pass that matched nothing.
                        // Example: item in group 7 whose parent is 3, group 3 with parent 0:
                        // groups 7 and 3 each gain one, then gid 0 ends the loop.
                        while (gid != 0) {
                            long currentGid = gid;
                            for (SPItemsGroup group : app.appGroups) {
                                if (group.getId() == gid) {
                                    group.setItemsCount(group.getItemsCount() + 1);
                                    gid = group.getParentGroupID();
                                    break;
                                }
                            }
                            if (gid == currentGid) {
                                break;
                            }
                        }
                    }
                    MiscMethods.showToast(getActivity(), getResources().getString(R.string.account_created), false);
                }
            } else if (itemToSave instanceof AccountWeb) {
                WLong aID = new WLong();
                WLong iconID = new WLong();
                iconID.setValue(0);
                byte[] icon = iconItem.getIconData();
                if (icon != null) {
                    int retVal = spdbManager.spdb.Icon_Create(spdbManager.dbHandle,
                            new WData(icon), icon.length, iconID);
                    if (retVal != 0)
                        iconID.setValue(0);
                }
                // Web accounts pass the result of LinkCompare.getLinkCompare for their URL where
                // app accounts pass the fixed type.
                int retVal = spdbManager.spdb.AccWeb_CreateAccount(
                        spdbManager.dbHandle,
                        itemToSave.getName(),
                        ((AccountWeb) itemToSave).getUrl(),
                        LinkCompare.getLinkCompare(spdbManager, ((AccountWeb)itemToSave).getUrl()),
                        iconID.getValue(),
                        ((AccountWeb) itemToSave).getComment(),
                        ((AccountWeb) itemToSave).getGroupID(), aID,
                        new WLong());

                if (retVal != 0) {
                    MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_create_account), false);
                    spdbManager.close();
                    return null;
                } else {
                    itemToSave.setId(aID.getValue());
                    String loginsResult = saveLogins(spdbManager, itemToSave);
                    linkedAccountLogin = null;
                    if (loginsResult != null) {
                        MiscMethods.showAlert(1,
                                getResources().getString(R.string.error_while_saving),
                                loginsResult,
                                getActivity());
                    }
                    if (((AccountWeb) itemToSave).load(spdbManager, aID.getValue()) == 0) {
                        CyvaTroApp app = (CyvaTroApp)getActivity().getApplicationContext();
                        app.webAccounts.add((AccountWeb) itemToSave);
                        // Same upward count walk as for app accounts, over app.webGroups.
                        long gid = ((AccountWeb) item).getGroupID();
                        while (gid != 0) {
                            long currentGid = gid;
                            for (SPItemsGroup group : app.webGroups) {
                                if (group.getId() == gid) {
                                    group.setItemsCount(group.getItemsCount() + 1);
                                    gid = group.getParentGroupID();
                                    break;
                                }
                            }
                            if (gid == currentGid) {
                                break;
                            }
                        }
                    }
                    MiscMethods.showToast(getActivity(), getResources().getString(R.string.account_created), false);
                }
            }
        } else {
            if (itemToSave instanceof AccountApp) {
                /* Saving via modify */
                byte[] icon = iconItem.getIconData();
                // For a stored account the icon is rewritten in place when the account already has
                // an icon id, or created with its new id put on itemToSave when it has none;
                // without new icon data the icon id stays as it was.
                if (icon != null && ((AccountApp)itemToSave).getIcon() != 0) {
                    spdbManager.spdb.Icon_Modify(spdbManager.dbHandle, ((AccountApp)itemToSave).getIcon(),
                            new WData(icon), icon.length);
                } else if (icon != null && ((AccountApp)itemToSave).getIcon() == 0) {
                    WLong iconID = new WLong();
                    iconID.setValue(0);
                    if (iconID.getValue() == 0) {
                        int retVal = spdbManager.spdb.Icon_Create(spdbManager.dbHandle,
                                new WData(icon), icon.length, iconID);
                        if (retVal == 0)
                            ((AccountApp)itemToSave).setIcon(iconID.getValue());
                    }
                }
                // Modify passes the account's own getType, unlike creation, which uses a fixed
                // value.
                int retVal = spdbManager.spdb.AccApp_ModifyAccount(spdbManager.dbHandle,
                        itemToSave.getId(), itemToSave.getName(), ((AccountApp) itemToSave).getUrl(),
                        ((AccountApp) itemToSave).getType(), ((AccountApp) itemToSave).getIcon(), ((AccountApp) itemToSave).getComment(),
                        ((AccountApp) itemToSave).getGroupID(), new WLong());
                if (retVal != 0) {
                    MiscMethods.showToast(getActivity(), getResources().getString(R.string.cannot_save_account), false);
                    spdbManager.close();
                    return null;
                } else {
                    String loginsResult = saveLogins(spdbManager, itemToSave);
                    linkedAccountLogin = null;
                    if (loginsResult != null) {
                        MiscMethods.showAlert(1,
                                getResources().getString(R.string.error_while_saving),
                                loginsResult,
                                getActivity());
                    }
                    // After a successful reload the first cached entry with the same id is removed
                    // and the reloaded item appended, so the account moves to the end of
                    // app.appAccounts. Without a successful reload the cache keeps the old entry.
                    if (((AccountApp) itemToSave).load(spdbManager, itemToSave.getId()) == 0) {
                        CyvaTroApp app = (CyvaTroApp)getActivity().getApplicationContext();
                        for (AccountApp a : app.appAccounts) {
                            if (a.getId() == itemToSave.getId()) {
                                app.appAccounts.remove(a);
                                break;
                            }
                        }
                        app.appAccounts.add((AccountApp) itemToSave);
                    }
                    MiscMethods.showToast(getActivity(), getResources().getString(R.string.account_saved), false);
                }
            } else if (itemToSave instanceof AccountWeb) {
                byte[] icon = iconItem.getIconData();
                // Same icon handling as for app accounts.
                if (icon != null && ((AccountWeb)itemToSave).getIcon() != 0) {
                    spdbManager.spdb.Icon_Modify(spdbManager.dbHandle, ((AccountWeb)itemToSave).getIcon(),
                            new WData(icon), icon.length);
                } else if (icon != null && ((AccountWeb)itemToSave).getIcon() == 0) {
                    WLong iconID = new WLong();
                    iconID.setValue(0);
                    if (iconID.getValue() == 0) {
                        int retVal = spdbManager.spdb.Icon_Create(spdbManager.dbHandle,
                                new WData(icon), icon.length, iconID);
                        if (retVal == 0)
                            ((AccountWeb)itemToSave).setIcon(iconID.getValue());
                    }
                }
                int retVal = spdbManager.spdb.AccWeb_ModifyAccount(
                        spdbManager.dbHandle,
                        itemToSave.getId(),
                        itemToSave.getName(),
                        ((AccountWeb) itemToSave).getUrl(),
                        ((AccountWeb) itemToSave).getType(),
                        ((AccountWeb) itemToSave).getIcon(),
                        ((AccountWeb) itemToSave).getComment(), ((AccountWeb) itemToSave).getGroupID(), new WLong());

                if (retVal != 0) {
                    MiscMethods.showToast(getActivity(), getResources().getString(R.string.cannot_save_account), false);
                    spdbManager.close();
                    return null;
                } else {
                    String loginsResult = saveLogins(spdbManager, itemToSave);
                    linkedAccountLogin = null;
                    if (loginsResult != null) {
                        MiscMethods.showAlert(1,
                                getResources().getString(R.string.error_while_saving),
                                loginsResult,
                                getActivity());
                    }
                    // Same cache replacement as for app accounts, over app.webAccounts.
                    if (((AccountWeb) itemToSave).load(spdbManager, itemToSave.getId()) == 0) {
                        CyvaTroApp app = (CyvaTroApp)getActivity().getApplicationContext();
                        for (AccountWeb a : app.webAccounts) {
                            if (a.getId() == itemToSave.getId()) {
                                app.webAccounts.remove(a);
                                break;
                            }
                        }
                        app.webAccounts.add((AccountWeb) itemToSave);
                    }
                    MiscMethods.showToast(getActivity(), getResources().getString(R.string.account_saved), false);
                }
            }
        }
        // Early returns after open() close the manager themselves; this close covers every path
        // that reaches the end.
        spdbManager.close();
        return itemToSave;
    }

    /**
     * Writes the login rows for the stored account item in three stages: deletes pending removals,
     * then creates, modifies or links each remaining row, then sets the account's AutoSubmit
     * fields. Along the way it keeps app.logins and the cached login counts of affected accounts
     * in step with the database. Returns null when no login failed, otherwise one line per failed
     * login, joined for the caller's alert.
     */
    private String saveLogins(SPDBManager spdbManager, SPItem item) {
        String result = "";
        CyvaTroApp app = (CyvaTroApp)getActivity().getApplicationContext();
        /*	Deleting removed logins and collecting those that could not be removed */
        for (AccountLogin lToRemove : loginsToRemove) {
            // Never-stored logins have nothing to delete; removeLoginAndView already leaves them
            // out of the list.
            if (lToRemove.getId() == -1)
                continue;
            Set<AccountLogin> updatelogins = new HashSet<AccountLogin>();
            // A failed delete is reported by username and its cached entries are left alone.
            int retVal = spdbManager.spdb.Acc_DeleteLogin(spdbManager.dbHandle, lToRemove.getId(), item.getId(), 1);
            if (retVal != 0) {
                result += getResources().getString(R.string.could_not_delete_login) + " "
                        + lToRemove.getUsername() + ".\n";
            } else {
                /* update our saved list */
                for (AccountLogin l : app.logins) {
                    if (l.getId() == lToRemove.getId())
                        updatelogins.add(l);
                }
                /* we could have one login attached to different accounts and
                    removing should be updated everywhere */
                for (AccountLogin l : updatelogins) {
                    // The entry for this account only leaves the cache. For every other account
                    // sharing the login, the login is deleted there too and, on success, that
                    // account's cached login count is set to the number reread from the database,
                    // in whichever cached list holds it.
                    if (l.getAccountID() == item.getId()) {
                        app.logins.remove(l);
                    } else {
                        retVal = spdbManager.spdb.Acc_DeleteLogin(spdbManager.dbHandle, l.getId(), l.getAccountID(), 1);
                        if (retVal == 0) {
                            app.logins.remove(l);
                            int newSize = spdbManager.getLoginsForAccount(l.getAccountID()).size();
                            for (AccountWeb webacc : app.webAccounts) {
                                if (webacc.getId() == l.getAccountID()) {
                                    webacc.setLoginCount(newSize);
                                }
                            }
                            for (AccountApp appacc : app.appAccounts) {
                                if (appacc.getId() == l.getAccountID()) {
                                    appacc.setLoginCount(newSize);
                                }
                            }
                        }
                    }
                }
            }
        }
        /*	 Making and saving list of our logins	 */
        /* auto submit fields */
        boolean autoLoginSet = false;
        // Ids of existing AutoSubmit fields, set by the scan below; null means the field does not
        // exist yet and is created on first write.
        WLong submitFieldID = null;
        WLong loginIDFieldID = null;

        /* counter for empty logins */
        int i = 0;  // Empty logins counter
        /* if we have autosubmit field let's inspect */
        WLong fCount = new WLong();
        // Scans every field of the account: the field with type 1879048194L is remembered as the
        // submit field and 1879048195L as the login-id field, the same types written later under
        // the names SPDB_ACCFLD_AutoSubmit and SPDB_ACCFLD_AutoSubmitLoginID. If the count query
        // fails both stay null; if several fields share a type, the last one found wins.
        int retVal = spdbManager.spdb.Acc_GetAccountFieldCount(spdbManager.dbHandle, item.getId(), fCount);
        if (retVal == 0) {
            /* foreach to find fields we need */
            for (int i1 = 0; i1 < fCount.getValue(); i1++) {
                WLong fid = new WLong();
                WLong fType = new WLong();
                WString fName = new WString();
                WString fValue = new WString();
                retVal = spdbManager.spdb.Acc_GetAccountField(
                        spdbManager.dbHandle,
                        item.getId(),
                        i1,
                        fid,
                        fType,
                        fName,
                        fValue,
                        new WTimestamp(),
                        new WTimestamp());
                if (retVal == 0) {
                    /* autosubmit */
                    if (fType.getValue() == 1879048194L) {
                        submitFieldID = fid;
                    }
                    /* autosubmit - login id */
                    if (fType.getValue() == 1879048195L) {
                        loginIDFieldID = fid;
                    }
                }
            }
        }
        /* Now We have field ids (if exists) and we can set them */
        int loginsSavedNumber = 0;
        // Iterating over login list
        for (int k = loginListItems.size() - 1; k >= 0; k--) {
            // Walking from the end goes top to bottom on screen, because updateWithSPItem and
            // addNewLogin insert each row at index 0 of the layout.
            View loginListItem = loginListItems.get(k);
            // The tag is the AccountLogin the row was built from; id -1 means create, any other id
            // means modify or link.
            AccountLogin tag = (AccountLogin)loginListItem.getTag();

            // Getting values
            String login = ((EditText)loginListItem.findViewById(R.id.usernameEditText)).getText().toString();
            String password = ((EditText)loginListItem.findViewById(R.id.passwordEdit)).getText().toString();
            if (login == null)
                login = "";
            if (login != null) {
                // lID holds the login id used later for the login-id field; for a new login it is
                // replaced by the id the database returns.
                long lID = tag.getId();
                // Getting description
                String description = ((EditText)loginListItem.findViewById(R.id.descriptionEditText)).getText().toString();
                /* If we are editing an existing login */
                if (tag.getId() != -1) {
                    // A blank username gets a generated description numbered across this save,
                    // replacing any typed text: the first blank row becomes "1 - <account name>",
                    // the second "2 - <account name>", whether the login is new or stored.
                    if (login.equals("")) {
                        i++;
                        description = i + " - " + item.getName();
                    }
                    // Rows marked true in linkedAccountLogin come from a linked web account: the
                    // existing login is attached to this account with Acc_CreateLoginLink, and the
                    // entries reread for this account with the same id join app.logins. The typed
                    // username, password and description are not passed on this path.
                    if ((linkedAccountLogin != null)?linkedAccountLogin.get(tag):false) {
                        retVal = spdbManager.spdb.Acc_CreateLoginLink(
                                spdbManager.dbHandle, lID, item.getId());
                        List<AccountLogin> ll = spdbManager.getLoginsForAccount(item.getId());
                        for(AccountLogin acclogin : ll) {
                            if (acclogin.getId() == tag.getId())
                                app.logins.add(acclogin);
                        }
                    } else {
                        // Modify writes the row's text with the tag's flags and expiration,
                        // converted from Unix milliseconds by convertToWinValue. The tag is then
                        // reloaded; if the reload fails, updatelogins stays empty and the cache is
                        // left as it was.
                        retVal = spdbManager.spdb.Acc_ModifyLogin(spdbManager.dbHandle, tag.getId(),
                                login, password, description, tag.getFlags(), WTimestamp.convertToWinValue(tag.getExpiration()));
                        Set<AccountLogin> updatelogins = new HashSet<AccountLogin>();
                        if (retVal == 0 && tag.loadById(spdbManager, tag.getId()) == 0) {
                            for (AccountLogin l : app.logins) {
                                if (l.getId() == tag.getId())
                                    updatelogins.add(l);
                            }
                        }
                        if (retVal == 0) {
                            // Cached entries for this account are replaced by the reloaded tag;
                            // entries for other accounts sharing the login are replaced by the
                            // entry reread for that account, so every cached copy shows the new
                            // values.
                            for (AccountLogin l : updatelogins) {
                                if (l.getAccountID() == item.getId()) {
                                    app.logins.remove(l);
                                    app.logins.add(tag);
                                } else {
                                    List<AccountLogin> ll = spdbManager.getLoginsForAccount(l.getAccountID());
                                    for(AccountLogin acclogin : ll) {
                                        if (acclogin.getId() == l.getId()) {
                                            app.logins.remove(l);
                                            app.logins.add(acclogin);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    /* New login */
                } else {
                    WLong lid = new WLong();
                    /* If empty login provided then we should set it to
                        somewhat #i acc name */
                    if (login.equals("")) {
                        i++;
                        description = i + " - " + item.getName();
                    }
                    // New logins are created with flags 0 directly under item.getId(); lid
                    // receives their id.
                    retVal = spdbManager.spdb.Acc_CreateLogin(spdbManager.dbHandle,
                            login,
                            password,
                            description,
                            0,
                            WTimestamp.convertToWinValue(tag.getExpiration()),
                            item.getId(), lid);
                    lID = lid.getValue();
                    // After a successful create the tag is reloaded by the new id and given this
                    // account's id before it joins app.logins.
                    if (retVal == 0 && tag.loadById(spdbManager, lID) == 0) {
                        tag.setAccountID(item.getId());
                        app.logins.add(tag);
                    }
                }
                // If there are some errors, report them
                if (retVal != 0) {
                    // The message names the tag's username when it has one, otherwise the typed
                    // text.
                    result += getResources().getString(R.string.could_not_save_login) + " "
                            + ((tag.getUsername() != null && !tag.getUsername().equals(""))?tag.getUsername():login) + ".\n";
                } else {
                    /* We need to process autosubmit fields */
                    loginsSavedNumber++;
                    // Only the first successfully saved row writes AutoSubmit as "1" and fills the
                    // login-id field; autoLoginSet stops later rows. Each field is modified when
                    // its id is known and created otherwise, and a created id is kept for the
                    // final step.
                    if (!autoLoginSet) {
                        if (submitFieldID != null) {
                            retVal = spdbManager.spdb.Acc_ModifyAccountField(spdbManager.dbHandle,
                                    submitFieldID.getValue(), 1879048194L , "SPDB_ACCFLD_AutoSubmit", "1");
                        } else {
                            WLong sfid = new WLong();
                            retVal = spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle, item.getId(),
                                    1879048194L , "SPDB_ACCFLD_AutoSubmit", "1", sfid);
                            if (retVal == 0) {
                                submitFieldID = sfid;
                            }
                        }
                        if (retVal == 0) {
                            // The login-id value is the login id as text, or for a blank username
                            // the same "<i> - <account name>" text given as its description. If
                            // the AutoSubmit write failed, this step is skipped and autoLoginSet
                            // stays false, so the next saved row tries again.
                            String loginID;
                            if (login.equals(""))
                                loginID = i + " - " + item.getName();
                            else
                                loginID = lID + "";
                            if (loginIDFieldID != null) {
                                retVal = spdbManager.spdb.Acc_ModifyAccountField(spdbManager.dbHandle,
                                        loginIDFieldID.getValue(), 1879048195L , "SPDB_ACCFLD_AutoSubmitLoginID",
                                        loginID);
                            } else {
                                WLong lidfid = new WLong();
                                retVal = spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle, item.getId(),
                                        1879048195L , "SPDB_ACCFLD_AutoSubmitLoginID", loginID, lidfid);
                                if (retVal == 0) {
                                    loginIDFieldID = lidfid;
                                }
                            }

                            if (retVal == 0)
                                autoLoginSet = true;
                        }
                    }
                }
            } else {
                result += getResources().getString(R.string.could_not_save_login_empty_username) + "\n";
            }
        }
        // Switching autosubmit off if it is not set or there are several logins
        if (!autoLoginSet || (autoLoginSet && loginsSavedNumber > 1)) {
            if (submitFieldID != null) {
                retVal = spdbManager.spdb.Acc_ModifyAccountField(spdbManager.dbHandle,
                        submitFieldID.getValue(), 1879048194L , "SPDB_ACCFLD_AutoSubmit", "0");
            } else {
                retVal = spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle, item.getId(),
                        1879048194L , "SPDB_ACCFLD_AutoSubmit", "0", new WLong());
            }
        }
        // An empty message means no login failed; callers test the result for null.
        if (result.equals("")) {
            return null;
        }
        return result;
    }
    /*
    We use this to show or edit view for one login.
    We are here forming all fields that we will use later
     */
    private View getViewForLogin(final AccountLogin l, LayoutInflater inflater) {
        // Getting controls
        final LinearLayout lView = (LinearLayout)inflater.inflate(R.layout.login_list_item, null);
        // Builds one row for the login in view styling; startEditViewForLogin later switches it to
        // editing. The row's tag is set to the login at the end, and the expiry handlers write
        // into that same object, so a picked or cleared expiration reaches saveLogins through the
        // tag.
        LinearLayout loginLayout = (LinearLayout)lView.findViewById(R.id.loginLayout);
        final AutoCompleteTextView loginEdit = (AutoCompleteTextView)lView.findViewById(R.id.usernameEditText);
        TextView loginTitle = (TextView)lView.findViewById(R.id.loginTitle);
        final LinearLayout passwordLayout = (LinearLayout)lView.findViewById(R.id.passwordLayout);
        final EditText passwordEdit = (EditText)lView.findViewById(R.id.passwordEdit);
        TextView passwordTitle = (TextView)lView.findViewById(R.id.passwordTitle);
        final LinearLayout expiryLayout = (LinearLayout)lView.findViewById(R.id.expiryLayout);
        TextView expiryTitle = (TextView)lView.findViewById(R.id.expiryTitle);
        final LinearLayout descriptionLayout = (LinearLayout)lView.findViewById(R.id.descLayout);
        final EditText descriptionEdit = (EditText)lView.findViewById(R.id.descriptionEditText);
        TextView descriptionTitle = (TextView)lView.findViewById(R.id.descriptionTitle);
        final LinearLayout deleteLayout = (LinearLayout)lView.findViewById(R.id.deleteLayout);
        final Button deleteLoginButton = (Button)lView.findViewById(R.id.deleteLoginButton);


        // Username and password start non-clickable; a long press copies their text through
        // LongClickCopyListener, labelled with the login or password string.
        loginEdit.setClickable(false);
        passwordEdit.setClickable(false);
        loginEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.login)));
        passwordEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.password)));

        // In view styling a tap shows the login's stored description in a dialog;
        // startEditViewForLogin clears this listener and endEditViewForLogin sets one that shows
        // the field's current text instead.
        descriptionEdit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // show description
                if (l.getDescription() != null) {
                    SPDialog info = new SPDialog(getActivity());
                    info.setStyle(SPDialog.STYLE_INFO);
                    info.setTitle(R.string.description);
                    info.setMessage(l.getDescription());
                    info.setPositiveButton(getResources().getString(
                            R.string.ok), null);
                    info.show();
                }
            }
        });

        /* Show password button handler */
        final ImageView showPasswordImage = (ImageView)lView.findViewById(R.id.showPasswordImageView);
        // Pressing the eye switches between the hidden and visible multi-line password types, only
        // when the current type is exactly one of those two, and swaps the icon to match. The
        // selection is read before and restored after the type change. Returning false leaves the
        // touch unconsumed.
        showPasswordImage.setOnTouchListener(new OnTouchListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // we have to get old selection
                        int start = passwordEdit.getSelectionStart();
                        int end = passwordEdit.getSelectionEnd();
                        if (passwordEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            ((ImageView)v).setImageResource(R.drawable.icon_eye1_pressed);
                        } else if (passwordEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            ((ImageView)v).setImageResource(R.drawable.icon_eye1);
                        }
                        passwordEdit.setSelection(start, end);
                        break;
                    default:
                        break;
                }
                return false;
            }

        });
        /* Handler for delete button for login */
        deleteLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion asks first: confirming clears focus in the fragment view and fades the
                // row out through removeLoginAndView, while cancel does nothing. The database
                // changes only on save.
                SPDialog builder = new SPDialog(getActivity());
                builder.setCancelable(true);
                builder.setTitle(getResources().getString(R.string.really_delete));
                builder.setMessage(getResources().getString(R.string.delete_login_message));
                builder.setPositiveButton(getResources().getString(R.string.delete), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getView().clearFocus();
                        removeLoginAndView(l, lView);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                builder.show();
            }
        });
        // Showing username and password for login
        loginEdit.setText(l.getUsername());
        passwordEdit.setText(l.getPassword());
        // Suggestions appear after one typed character and also on focus, where all text is
        // selected; they come from getLoginsAdapter, whose list starts empty and is filled by its
        // filter.
        loginEdit.setThreshold(1);
        loginEdit.setSelectAllOnFocus(true);
        loginEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    loginEdit.showDropDown();
                }
            }
        });
        ArrayAdapter<AccountLogin> fastAdapter = getLoginsAdapter();
        fastAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        loginEdit.setAdapter(fastAdapter);

        // Current visible layout in usual form view
        View lastVisible = passwordLayout;
        // Setting up login expiration controls
        final Button expiryButton = (Button)lView.findViewById(R.id.expiryButton);
        final ImageButton deleteExpiryButton = (ImageButton)lView.findViewById(R.id.deleteExpiryButton);
        expiryButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                int year;
                int month;
                int day;
                // In this case we are initiating year, month and day with some numbers
                if (WTimestamp.convertToWinValue(l.getExpiration()) <= WTimestamp.WIN_ZERO_TIMESTAMP) {
                    Calendar c = Calendar.getInstance();
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                } else {
                    // In this case we are initiating year, month and day from login variable
                    Calendar birthday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    birthday.setTimeInMillis(l.getExpiration());
                    year = birthday.get(Calendar.YEAR);
                    month = birthday.get(Calendar.MONTH);
                    day = birthday.get(Calendar.DAY_OF_MONTH);
                }

                DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                        new OnDateSetListener() {

                            public void onDateSet(DatePicker view, int year,
                                                  int month, int day) {
                                // The picked date is stored in the login as UTC midnight in Unix
                                // milliseconds and shown in the device's date format, also in UTC,
                                // so the shown day is the picked one. Picker months start at 0:
                                // month 0, day 5 stores midnight UTC on 5 January.
                                Calendar c = Calendar
                                        .getInstance(TimeZone.getTimeZone("UTC"));
                                c.clear();
                                c.set(year, month, day, 0, 0);
                                Date date = new Date(c.getTimeInMillis());
                                DateFormat dateformat = android.text.format.DateFormat
                                        .getDateFormat(getActivity());
                                dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                /* Change button name */
                                expiryButton.setText(dateformat.format(date));
                                l.setExpiration(c.getTimeInMillis());
                                /* Setting visible delete button */
                                deleteExpiryButton.setVisibility(View.VISIBLE);
                            }
                        }, year, month, day);
                dialog.show();
            }

        });
        /* Making deleting date button */
        deleteExpiryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing stores the Unix value of WIN_ZERO_TIMESTAMP, which every "greater than
                // WIN_ZERO_TIMESTAMP" test in this class reads as never expiring.
                l.setExpiration(new WTimestamp(WTimestamp.WIN_ZERO_TIMESTAMP).getUnixValue());
                expiryButton.setText(getResources().getString(R.string.never_expires));
                deleteExpiryButton.setVisibility(View.GONE);
            }
        });
        // A login with an expiry shows its date and makes the expiry section the bottom one so
        // far; its clear button shows only in edit mode. Without an expiry the section is hidden.
        if (WTimestamp.convertToWinValue(l.getExpiration()) > WTimestamp.WIN_ZERO_TIMESTAMP) {
            Date date = new Date(l.getExpiration());
            DateFormat expiryFormat = android.text.format.DateFormat.getDateFormat(getActivity());
            expiryFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            expiryButton.setText(expiryFormat.format(date));
            lastVisible = expiryLayout;
            if (isEditMode())
                deleteExpiryButton.setVisibility(View.VISIBLE);
            else
                deleteExpiryButton.setVisibility(View.GONE);
        } else {
            expiryButton.setText(R.string.never_expires);
            expiryLayout.setVisibility(View.GONE);
            deleteExpiryButton.setVisibility(View.GONE);
        }
        /* Enable scroll in description edit
            We directly set our arrow keys */
        descriptionEdit.setMovementMethod(new ArrowKeyMovementMethod());

        // A null description leaves the field as inflated; only a non-empty one keeps the section
        // visible and makes it the bottom one.
        if (l.getDescription() != null) {
            descriptionEdit.setText(l.getDescription());
        }
        /* set visibility */
        if (l.getDescription() != null && !l.getDescription().equals("")) {
            lastVisible = descriptionLayout;
        } else {
            descriptionLayout.setVisibility(View.GONE);
        }
        // By default we are hiding delete button
        deleteLayout.setVisibility(View.GONE);
        // Which layout is visible last, that is at bottom - should be with round corners
        lastVisible.setBackgroundResource(R.drawable.acccount_detail_bottom_blue);
        // putting account login to view
        lView.setTag(l);
        return lView;
    }
    /*
    We use this to set startEdit view state for single login.
     */
    private void startEditViewForLogin(View lView) {
        LinearLayout loginLayout = (LinearLayout)lView.findViewById(R.id.loginLayout);
        EditText loginEdit = (EditText)lView.findViewById(R.id.usernameEditText);
        TextView loginTitle = (TextView)lView.findViewById(R.id.loginTitle);
        LinearLayout passwordLayout = (LinearLayout)lView.findViewById(R.id.passwordLayout);
        EditText passwordEdit = (EditText)lView.findViewById(R.id.passwordEdit);
        TextView passwordTitle = (TextView)lView.findViewById(R.id.passwordTitle);
        LinearLayout expiryLayout = (LinearLayout)lView.findViewById(R.id.expiryLayout);
        TextView expiryTitle = (TextView)lView.findViewById(R.id.expiryTitle);
        Button expiryButton = (Button)lView.findViewById(R.id.expiryButton);
        ImageButton deleteExpiryButton = (ImageButton)lView.findViewById(R.id.deleteExpiryButton);
        LinearLayout descriptionLayout = (LinearLayout)lView.findViewById(R.id.descLayout);
        EditText descriptionEdit = (EditText)lView.findViewById(R.id.descriptionEditText);
        TextView descriptionTitle = (TextView)lView.findViewById(R.id.descriptionTitle);
        LinearLayout deleteLayout = (LinearLayout)lView.findViewById(R.id.deleteLayout);
        Button button = (Button)lView.findViewById(R.id.deleteLoginButton);
        // Making login, password and expiry fields visible
        loginTitle.setTextColor(Color.parseColor("#999999"));
        // Edit styling: dark text, grey titles, and fields that take focus, clicks and plain text
        // input.
        loginEdit.setTextColor(Color.BLACK);
        loginEdit.setEnabled(true);
        loginEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        loginEdit.setFocusable(true);
        loginEdit.setFocusableInTouchMode(true);
        loginEdit.setClickable(true);
        loginEdit.setLongClickable(true);

        passwordTitle.setTextColor(Color.parseColor("#999999"));
        passwordEdit.setTextColor(Color.BLACK);
        passwordEdit.setEnabled(true);
        // The password goes back to the hidden type each time editing starts, which is also one of
        // the two types the eye toggle acts on.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setFocusable(true);
        passwordEdit.setFocusableInTouchMode(true);
        passwordEdit.setClickable(true);
        passwordEdit.setLongClickable(true);

        expiryTitle.setTextColor(Color.parseColor("#999999"));
        expiryButton.setTextColor(Color.BLACK);
        expiryButton.setEnabled(true);
        // The clear-expiry button shows only when the tag carries an expiration.
        AccountLogin l = (AccountLogin)lView.getTag();
        if (WTimestamp.convertToWinValue(l.getExpiration()) > WTimestamp.WIN_ZERO_TIMESTAMP)
            deleteExpiryButton.setVisibility(View.VISIBLE);
        else
            deleteExpiryButton.setVisibility(View.GONE);

        descriptionTitle.setTextColor(Color.parseColor("#999999"));
        descriptionEdit.setTextColor(Color.BLACK);
        descriptionEdit.setEnabled(true);
        // The description becomes editable with unlimited lines; removing the click listener lets
        // taps place the cursor instead of opening the description dialog.
        descriptionEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        descriptionEdit.setFocusable(true);
        descriptionEdit.setFocusableInTouchMode(true);
        descriptionEdit.setClickable(false);
        descriptionEdit.setLongClickable(true);
        descriptionEdit.setMaxLines(Integer.MAX_VALUE);
        descriptionEdit.setOnClickListener(null);
        // Setting up background for every layout
        loginLayout.setBackgroundResource(R.drawable.login_edit_top);
        passwordLayout.setBackgroundResource(R.drawable.login_edit_middle);
        // We should care about visibility of this layouts, in case if they are visible in view mode
        expiryLayout.setVisibility(View.VISIBLE);
        expiryLayout.setBackgroundResource(R.drawable.login_edit_middle);
        descriptionLayout.setVisibility(View.VISIBLE);
        deleteLayout.setBackgroundResource(R.drawable.login_edit_bottom);
        // With several rows each row shows its delete section as the bottom one; with a single row
        // the description is the bottom and delete stays hidden as getViewForLogin left it.
        // addNewLogin calls this before adding the new row to loginListItems, so it restyles all
        // rows again afterwards.
        if (loginListItems.size() > 1) {
            // Setting up description layout to be not the last, just in case if we are starting edit after adding login
            descriptionLayout.setBackgroundResource(R.drawable.login_edit_middle);
            deleteLayout.setVisibility(View.VISIBLE);
        } else {
            descriptionLayout.setBackgroundResource(R.drawable.login_edit_bottom);
        }
        lView.startAnimation(MiscMethods.Animations.getFadeIn());
    }

    /**
     * Returns a row to view styling: fields stay enabled so long-press copy works but take no
     * focus or typing, the expiry button is disabled, the description is capped at 10 lines and a
     * tap opens it in a dialog. Backgrounds are reassigned so the last visible section, among
     * password, expiry (when set) and description (when non-empty), gets the bottom shape.
     */
    private void endEditViewForLogin(View lView) {
        LinearLayout loginLayout = (LinearLayout)lView.findViewById(R.id.loginLayout);
        EditText loginEdit = (EditText)lView.findViewById(R.id.usernameEditText);
        TextView loginTitle = (TextView)lView.findViewById(R.id.loginTitle);
        LinearLayout passwordLayout = (LinearLayout)lView.findViewById(R.id.passwordLayout);
        EditText passwordEdit = (EditText)lView.findViewById(R.id.passwordEdit);
        TextView passwordTitle = (TextView)lView.findViewById(R.id.passwordTitle);
        LinearLayout expiryLayout = (LinearLayout)lView.findViewById(R.id.expiryLayout);
        TextView expiryTitle = (TextView)lView.findViewById(R.id.expiryTitle);
        Button expiryButton = (Button)lView.findViewById(R.id.expiryButton);
        ImageButton deleteExpiryButton = (ImageButton)lView.findViewById(R.id.deleteExpiryButton);
        LinearLayout descriptionLayout = (LinearLayout)lView.findViewById(R.id.descLayout);
        final EditText descriptionEdit = (EditText)lView.findViewById(R.id.descriptionEditText);
        TextView descriptionTitle = (TextView)lView.findViewById(R.id.descriptionTitle);
        LinearLayout deleteLayout = (LinearLayout)lView.findViewById(R.id.deleteLayout);
        Button button = (Button)lView.findViewById(R.id.deleteLoginButton);
        // Disabling all outfields
        loginTitle.setTextColor(Color.parseColor("#a5daf2"));
        loginEdit.setTextColor(Color.WHITE);
        loginEdit.setEnabled(true);
        // TYPE_NULL keeps the soft keyboard away from the username in view styling.
        loginEdit.setInputType(InputType.TYPE_NULL);
        loginEdit.setFocusable(false);
        loginEdit.setFocusableInTouchMode(false);
        loginEdit.setClickable(false);
        loginEdit.setLongClickable(true);

        passwordTitle.setTextColor(Color.parseColor("#a5daf2"));
        passwordEdit.setTextColor(Color.WHITE);
        passwordEdit.setEnabled(true);
        // The password returns to the hidden type, so a password revealed with the eye is hidden
        // again after editing.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setFocusable(false);
        passwordEdit.setFocusableInTouchMode(false);
        passwordEdit.setClickable(false);
        passwordEdit.setLongClickable(true);

        expiryTitle.setTextColor(Color.parseColor("#a5daf2"));
        expiryButton.setTextColor(Color.WHITE);
        expiryButton.setEnabled(false);
        deleteExpiryButton.setVisibility(View.GONE);

        descriptionTitle.setTextColor(Color.parseColor("#a5daf2"));
        descriptionEdit.setTextColor(Color.WHITE);
        descriptionEdit.setEnabled(true);
        descriptionEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        descriptionEdit.setFocusable(false);
        descriptionEdit.setFocusableInTouchMode(false);
        descriptionEdit.setClickable(true);
        descriptionEdit.setLongClickable(true);
        descriptionEdit.setMaxLines(10);

        descriptionEdit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // show description
                if (descriptionEdit.getText() != null) {
                    SPDialog info = new SPDialog(getActivity());
                    info.setStyle(SPDialog.STYLE_INFO);
                    info.setTitle(R.string.description);
                    info.setMessage(descriptionEdit.getText().toString());
                    info.setPositiveButton(getResources().getString(
                            R.string.ok), null);
                    info.show();
                }
            }
        });

        loginLayout.setBackgroundResource(R.drawable.acccount_detail_top_blue);
        passwordLayout.setBackgroundResource(R.drawable.acccount_detail_middle_blue);

        View lastVisible = passwordLayout;
        if (WTimestamp.convertToWinValue(((AccountLogin)lView.getTag()).getExpiration()) > WTimestamp.WIN_ZERO_TIMESTAMP) {
            lastVisible = expiryLayout;
            expiryLayout.setBackgroundResource(R.drawable.acccount_detail_middle_blue);
        } else {
            expiryLayout.setVisibility(View.GONE);
        }
        // Visibility follows the text now in the field, not the description stored on the login.
        if (descriptionEdit.getText().toString().length() == 0) {
            descriptionLayout.setVisibility(View.GONE);
        } else {
            lastVisible = descriptionLayout;
            descriptionLayout.setBackgroundResource(R.drawable.acccount_detail_middle_blue);
        }
        // By default we are hiding delete button
        deleteLayout.setVisibility(View.GONE);

        lastVisible.setBackgroundResource(R.drawable.acccount_detail_bottom_blue);

    }

    /**
     * Refills the form from item on each resume except in edit mode, so typed changes are not
     * overwritten.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isEditMode())
            updateWithSPItem(item);
    }

    /**
     * Fades the row out and, when the animation ends, drops it from loginListItems, queues the
     * login in loginsToRemove if it has a database id, and restyles the rest: a single remaining
     * row loses its delete section and ends at the description, otherwise every row shows delete.
     * The view leaves loginsLayout in a posted Runnable, after the animation callback has
     * returned.
     */
    public void removeLoginAndView(final AccountLogin l, final View lView) {
        Animation fadeOut = MiscMethods.Animations.getFadeOut();
        fadeOut.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                loginsLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        loginsLayout.removeView(lView);
                    }
                });
                // Rebuilding visible last list
                loginListItems.remove(lView);
                if (l.getId() != -1)
                    loginsToRemove.add(l);
                // Correcting last view way
                if (loginListItems.size() == 1) {
                    loginListItems.get(0).findViewById(R.id.deleteLayout).setVisibility(View.GONE);
                    loginListItems.get(0).findViewById(R.id.descLayout).setBackgroundResource(R.drawable.login_edit_bottom);
                } else {
                    for (View lW : loginListItems) {
                        lW.findViewById(R.id.descLayout).setBackgroundResource(R.drawable.login_edit_middle);
                        lW.findViewById(R.id.deleteLayout).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        lView.startAnimation(fadeOut);
    }

    /**
     * Adds a blank login row with id -1 and the current item's account id on top of the layout in
     * edit styling, then applies the same delete-section layout as removeLoginAndView across all
     * rows. Focus moves to the new username field and the soft keyboard is requested implicitly.
     */
    private void addNewLogin() {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AccountLogin l = new AccountLogin();
        l.setId(-1);
        l.setAccountID(item.getId());
        View lView = getViewForLogin(l, inflater);
        startEditViewForLogin(lView);
        loginsLayout.addView(lView, 0);
        lView.startAnimation(MiscMethods.Animations.getFadeIn());
        loginListItems.add(lView);
        if (loginListItems.size() == 1) {
            loginListItems.get(0).findViewById(R.id.deleteLayout).setVisibility(View.GONE);
            loginListItems.get(0).findViewById(R.id.descLayout).setBackgroundResource(R.drawable.login_edit_bottom);
        } else {
            for (View lW : loginListItems) {
                lW.findViewById(R.id.descLayout).setBackgroundResource(R.drawable.login_edit_middle);
                lW.findViewById(R.id.deleteLayout).setVisibility(View.VISIBLE);
            }
        }
        EditText loginEdit = (EditText)lView.findViewById(R.id.usernameEditText);
        loginEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(loginEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Returns logins ArrayAdapter
     *
     * @return logins ArrayAdapter
     */
    public ArrayAdapter<AccountLogin> getLoginsAdapter() {
        // The adapter starts with an empty list; its contents come only from the filter's
        // publishResults. Rows are built through getDropDownView and show
        // getItem(position).getName().
        return new ArrayAdapter<AccountLogin>(getActivity(), R.layout.simple_list_item, android.R.id.text1, new ArrayList<AccountLogin>()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);
                tv.setText(getItem(position).getName());
                return v;
            }
            @Override
            public Filter getFilter() {
                return new AutocompliteFilter();
            }
            class AutocompliteFilter extends Filter {
                /**
                 * keys[i] is a trimmed username and values[i] the first login seen with it. keys
                 * stays null until the loading thread finishes; filtering before then finds
                 * nothing and caches nothing.
                 */
                volatile String[] keys = null;
                ArrayList<AccountLogin> values = new ArrayList<AccountLogin>();
                /**
                 * cache maps a non-empty query to results with at least one match; cacheSort maps
                 * a results object to its sorted set, so a cached query reuses its sorting too.
                 */
                Map<CharSequence, FilterResults> cache = new HashMap<CharSequence, FilterResults>();
                Map<FilterResults, Set<AccountLogin>> cacheSort = new HashMap<FilterResults, Set<AccountLogin>>();

                public AutocompliteFilter() {
                    if (keys == null) {
                        // The filter is created on each getFilter() call and fills its lists on a
                        // separate thread from a copy of the logins. values is filled before
                        // keys is published.
                        final List<AccountLogin> snapshot = new ArrayList<AccountLogin>(
                                ((CyvaTroApp)getActivity().getApplicationContext()).logins);
                        new Thread() {
                            @Override
                            public void run() {
                                ArrayList<String> kv = new ArrayList<String>();
                                for (AccountLogin acclogin : snapshot) {
                                    // Duplicates are dropped by trimmed username: for logins
                                    // "bob", " bob", "amy" keys become ["bob", "amy"], with values
                                    // holding the first "bob" login and the "amy" login.
                                    String name = acclogin.getUsername().trim();
                                    if (!kv.contains(name)) {
                                        kv.add(name);
                                        values.add(acclogin.cloneLogin());
                                    }
                                }
                                keys = kv.toArray(new String[kv.size()]);
                            }
                        }.start();
                    }
                }
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // A null query becomes empty. An empty query is never read from the cache and
                    // matches every key, since every string contains "".
                    if (constraint == null) {
                        constraint = "";
                    }
                    FilterResults result = new FilterResults();
                    ArrayList<Object> filteredItems = new ArrayList<Object>();
                    String query = constraint.toString();
                    if (!query.isEmpty() && cache.containsKey(constraint)) {
                        result = cache.get(constraint);
                    } else {
                        if (keys != null)
                            for (int i = 0; i < keys.length; i++) {
                                // Matching is a case-sensitive substring test: "ob" matches "bob",
                                // while "Bo" does not.
                                if (keys[i].contains(query)) {
                                    filteredItems.add(values.get(i));
                                }
                            }
                        result.values = filteredItems;
                        result.count = filteredItems.size();
                        if (result.count > 0)
                            cache.put(constraint, result);
                    }
                    return result;
                }
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Clears the adapter and refills it sorted by username with a US-locale
                    // Collator in a TreeSet; logins whose usernames compare equal keep only one
                    // entry.
                    clear();
                    Set<AccountLogin> sortSet = null;
                    if (cacheSort.containsKey(results))
                        sortSet = cacheSort.get(results);
                    if (sortSet == null) {
                        sortSet = new TreeSet<AccountLogin>(new Comparator<AccountLogin>() {
                            Collator collator = Collator.getInstance(Locale.US);
                            @Override
                            public int compare(AccountLogin al1, AccountLogin al2) {
                                int r = collator.compare(al1.getUsername(), al2.getUsername());
                                return r;
                            }
                        });
                        if (results.count > 0) {
                            sortSet.addAll((ArrayList<AccountLogin>) results.values);
                        }
                        cacheSort.put(results, sortSet);
                    }
                    // The adapter's addAll is used from API 11 (HONEYCOMB) on; older versions add
                    // items one by one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        addAll(sortSet);
                    } else {
                        for (AccountLogin item : sortSet) { add(item); }
                    }
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Runs an AsyncTask through MiscMethods.executeTask: it waits for the activity's preloaded app
     * list, sorts the apps by label and shows a picker. Picking an app turns its package name into
     * a URL, looks for cached web accounts matching it, and either offers to link with them
     * through showWebAccChooser or fills the form as a standalone app account through fillFields.
     * The task's fields hold the copied label and app maps and the icons the picker rows use.
     */
    private void openAppPathChooser() {

        AsyncTask<Void, Void, List<String>> launchTask = new AsyncTask<Void, Void, List<String>>() {
            // Created when the task is built and shown in onPreExecute while the list loads.
            SPDialog dialog = new SPDialog(getActivity());
            final Collator collator = Collator.getInstance(Locale.US);
            // iconsMap keeps each app's prepared icon; namesMapApps gives a label by package name;
            // pkgsMapApps maps the entries of mainListApps and the picker's package-name entries
            // to ResolveInfo.
            private HashMap<ResolveInfo,Drawable> iconsMap = new HashMap<ResolveInfo, Drawable>();
            public HashMap<String, String> namesMapApps = new HashMap<String, String> ();
            public HashMap<String, ResolveInfo> pkgsMapApps = new HashMap<String, ResolveInfo> ();
            public List<String> mainListApps = new ArrayList<String> ();

            MyDataActivity activity = (MyDataActivity)getActivity();

            @Override
            protected void onPreExecute() {
                dialog.setStyle(SPDialog.STYLE_INFO);
                dialog.setTitle(getResources().getString(R.string.search));
                dialog.setMessage(getResources().getString(R.string.wait_please));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            protected List<String> doInBackground(Void... params) {
                // Polls every 50 ms until the activity's ispreloadAppsList flag is set, ignoring
                // interruptions, then copies the entries of the activity's global list and maps
                // into this task's own collections.
                if (!activity.ispreloadAppsList.get()) {
                    while(!activity.ispreloadAppsList.get()){
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }
                    }
                }
                mainListApps.addAll(activity.globalMainListApps);
                namesMapApps.putAll(activity.globalNamesMapApps);
                pkgsMapApps.putAll(activity.globalPkgsMapApps);

                List<ResolveInfo> pkgAppsList = new ArrayList<ResolveInfo>();

                for (String name : mainListApps) {
                    pkgAppsList.add(pkgsMapApps.get(name));
                }


                // Apps are ordered by the label stored for their package, compared with a
                // US-locale Collator.
                final Comparator<ResolveInfo> comparator = new Comparator<ResolveInfo>() {
                    @Override
                    public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                        return collator.compare(namesMapApps.get(lhs.activityInfo.applicationInfo.packageName), namesMapApps.get(rhs.activityInfo.applicationInfo.packageName));
                    }
                };



                Collections.sort(pkgAppsList,comparator);

                final List<String> finallist = new ArrayList<String>();

                // For each app the icon is prepared and its package name becomes the picker entry,
                // so the result lists package names in label order; null entries are skipped.
                for (int i=0;i<pkgAppsList.size();i++){
                    ResolveInfo ri = pkgAppsList.get(i);
                    if (ri == null) continue;
                    iconsMap.put(ri, fixDrawableSize(ri, getActivity().getPackageManager()));
                    String pkg = ri.activityInfo.applicationInfo.packageName;
                    finallist.add(pkg);
                }

                return finallist;
            }

            @Override
            protected void onPostExecute(List<String> list) {
                try {
                    try {
                        // Exceptions from dismissing the wait dialog are only printed, so the
                        // picker still opens.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                }
                // This local dialog hides the task's dialog field inside this method; the item
                // handler dismisses this picker.
                final SPDialog dialog = new SPDialog(getActivity());
                dialog.setTitle(R.string.choose_your_app);

                ArrayAdapter<String> othersAdapter = new ArrayAdapter<String>(
                        getActivity(),
                        R.layout.simple_list_item,
                        list
                ) {
                    // Each row shows the app's icon from iconsMap on the left and its label from
                    // namesMapApps, both found through the package name at that position.
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        TextView text = (TextView) v.findViewById(android.R.id.text1);

                        ResolveInfo rI = pkgsMapApps.get(getItem(position));
                        text.setCompoundDrawablesWithIntrinsicBounds(iconsMap.get(rI), null, null, null);
                        text.setText("  "+ namesMapApps.get(rI.activityInfo.applicationInfo.packageName));

                        return v;
                    };
                };

                final ArrayAdapter<String> adapter = othersAdapter;

                dialog.setItems(othersAdapter, new OnItemClickListener(){

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3) {

                        ResolveInfo rI = pkgsMapApps.get(adapter.getItem(which));

                        String packageName = rI.activityInfo.applicationInfo.packageName;

                        // packageToLink turns the package name into an http URL with its parts
                        // reversed, and each cached web account is tested against it with
                        // matchesUrl.
                        String url = packageToLink(packageName);

                        List<SPItem> items = new ArrayList<SPItem>();

                        // Looking for web accounts matching the app package
                        {
                            List<SPItem> otherItems = new ArrayList<SPItem>();

                            CyvaTroApp app = (CyvaTroApp)getActivity().getApplicationContext();
                            otherItems.addAll(app.webAccounts);
                            final int sz = otherItems.size();
                            for (int i = 0; i < sz; i++) {
                                SPItem spi = otherItems.get(i);
                                AccountWeb account = (AccountWeb) spi;
                                if (matchesUrl(account, url)) {
                                    items.add(spi);
                                }
                            }
                        }
                        // With matches the picker closes and the user chooses whether to link;
                        // without any the form is filled for a plain new app account.
                        if (items.size() > 0) {
                            dialog.dismiss();
                            showWebAccChooser(items, rI);
                        }
                        else {
                            fillFields(null, rI);
                        }


                    }
                });
                dialog.show();
            }
            // Upper-cases only the first character; null or empty gives "". Example: "acme"
            // becomes "Acme", and "Acme" is returned unchanged.
            private String capitalize(String s) {
                if (s == null || s.length() == 0) {
                    return "";
                }
                char first = s.charAt(0);
                if (Character.isUpperCase(first)) {
                    return s;
                } else {
                    return Character.toUpperCase(first) + s.substring(1);
                }
            }
            // Resets the rows and fills the form from the chosen app: the name is the app label
            // plus the device name, and the URL is the app's sourceDir path. With no target one
            // blank login is added; with a web account target its logins are shown in edit styling
            // and marked for linking. A background task then loads the app's launcher icon into
            // iconItem and, when linking, saves the account through the activity.
            @SuppressLint("NewApi")
            private void fillFields(SPItem target, ResolveInfo info) {
                loginsLayout.removeAllViews();
                loginListItems.clear();
                loginsToRemove.clear();
                if (target == null) {
                    addNewLogin();
                }
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                String device;
                // The device name avoids repeating the manufacturer: manufacturer "acme" with
                // model "acme X1" gives "Acme X1", and with model "X1" also gives "Acme X1".
                if (model.startsWith(manufacturer)) {
                    device = capitalize(model);
                } else {
                    device = capitalize(manufacturer) + " " + model;
                }

                nameEdit.setText(namesMapApps.get(info.activityInfo.applicationInfo.packageName)+" - "+device);
                urlEdit.setText(info.activityInfo.applicationInfo.sourceDir);
                if (target != null) {
                    /* Adding login accounts */
                    AccountWeb acc = (AccountWeb)target;
                    // Rows come from the web account's cached logins and keep their ids, so
                    // saveLogins treats them as stored and, because each maps to true here, links
                    // them rather than modifying them. A web account without cached logins gets
                    // one blank new row instead.
                    linkedAccountLogin = new HashMap<AccountLogin, Boolean>();
                    LayoutInflater inflater = (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    List<AccountLogin> logins = getLogins(acc);
                    if (logins.size() == 0) {
                        addNewLogin();
                    } else {
                        for (AccountLogin l : logins) {
                            View lView = getViewForLogin(l, inflater);
                            startEditViewForLogin(lView);
                            loginsLayout.addView(lView, 0);
                            lView.startAnimation(MiscMethods.Animations.getFadeIn());
                            loginListItems.add(lView);
                            linkedAccountLogin.put((AccountLogin)lView.getTag(), true);

                        }
                    }
                    // Same delete-section layout as in addNewLogin, applied once all rows are in.
                    if (loginListItems.size() == 1) {
                        loginListItems.get(0).findViewById(R.id.deleteLayout).setVisibility(View.GONE);
                        loginListItems.get(0).findViewById(R.id.descLayout).setBackgroundResource(R.drawable.login_edit_bottom);
                    } else {
                        for (View lW : loginListItems) {
                            lW.findViewById(R.id.descLayout).setBackgroundResource(R.drawable.login_edit_middle);
                            lW.findViewById(R.id.deleteLayout).setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Icon loading runs off the main thread under a wait dialog; when it ends the
                // dialog closes and, only for a linked web account, the activity's saveSPItem runs
                // at once.
                AsyncTask<Void,Void,Void> async_client = new AsyncTask<Void, Void, Void>() {
                    SPDialog dialog = new SPDialog(getActivity());
                    long time = 0;
                    @Override
                    protected void onPreExecute() {
                        dialog.setStyle(SPDialog.STYLE_INFO);
                        dialog.setTitle(getResources().getString(R.string.save));
                        dialog.setMessage(getResources().getString(R.string.wait_please));
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(false);
                        dialog.show();
                        time = System.currentTimeMillis();
                    }
                    @Override
                    protected Void doInBackground(Void... params) {
                        // iconItem receives the launcher icon bytes, which saveSPItem writes as
                        // the account icon.
                        iconItem.setIconData(MiscMethods.GetSmallestLaunсherIcon(getActivity(), info));
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        dialog.dismiss();
                        if (target != null)
                            ((MyDataActivity) getActivity()).saveSPItem();
                    }

                };
                // THREAD_POOL_EXECUTOR is used from API 11 (HONEYCOMB) on; older versions use
                // execute().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    async_client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    async_client.execute();
                }
            }
            // Asks whether the new app account should be linked with a matching web account. With
            // several matches they are listed with their icons and a tap links the chosen one;
            // with exactly one it is named in the message and OK links it. Cancel, or cancelling
            // the dialog, fills the form as a standalone app account. The caller passes at least
            // one item.
            private void showWebAccChooser(final List<SPItem> items, final ResolveInfo info) {
                final SPDialog dialog = new SPDialog(getActivity());
                dialog.setUseMaxWidth(true);
                dialog.setTitle(R.string.add_new_linked_account);
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.VERTICAL);

                if (items.size() > 1) {
                    String str = getActivity().getString(R.string.appacc_can_be_created_from_list);
                    SpannableString sH = new SpannableString(str);

                    sH.setSpan(new AssetsFontSpan(getActivity(), "roboto_light.ttf"), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    AssetsFontTextView messageView = new AssetsFontTextView(getActivity());
                    messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    messageView.setTextColor(Color.BLACK);
                    messageView.setText(sH);
                    layout.addView(messageView);

                    final ArrayAdapter<SPItem> adapter = new ArrayAdapter<SPItem>(getActivity(), R.layout.simple_list_item, items){
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View v = super.getView(position, convertView, parent);
                            TextView text = (TextView) v.findViewById(android.R.id.text1);
                            AccountWeb acc = (AccountWeb)getItem(position);
                            // The account's icon bitmap is used when one can be built from its
                            // data, else the default web-account drawable.
                            Bitmap bitmap = MiscMethods.createBitmap(acc.getIconData());
                            if (bitmap != null)
                                text.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getActivity().getResources(), bitmap), null, null, null);
                            else
                                text.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.webaccount_icon_small), null, null, null);
                            text.setText("  " + acc.getName());
                            return v;
                        };
                    };
                    ListView listView = new ListView(getActivity());
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new OnItemClickListener() {
                        public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int which, long arg3) {
                            dialog.dismiss();
                            AccountWeb acc = (AccountWeb)adapter.getItem(which);
                            fillFields(acc, info);
                        };
                    });
                    layout.addView(listView);
                } else {
                    String title = items.get(0).getName();
                    String str = getActivity().getString(R.string.appacc_will_be_linked_with_X, title);
                    SpannableString sH = new SpannableString(str);
                    // The account name is located in the formatted message so only that part gets
                    // the medium font, over the light font applied to the whole text.
                    int titleStart = str.indexOf(title);
                    int titleEnd = titleStart + title.length();

                    sH.setSpan(new AssetsFontSpan(getActivity(), "roboto_light.ttf"), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sH.setSpan(new AssetsFontSpan(getActivity(), "roboto_medium.ttf"), titleStart, titleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    AssetsFontTextView messageView = new AssetsFontTextView(getActivity());
                    messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    messageView.setTextColor(Color.BLACK);
                    messageView.setText(sH);
                    layout.addView(messageView);

                    dialog.setPositiveButton(getActivity().getString(R.string.ok), new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AccountWeb acc = (AccountWeb)items.get(0);
                            fillFields(acc, info);
                        }
                    });
                }
                dialog.setNeutralButton(getActivity().getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fillFields(null, info);
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        fillFields(null, info);
                    }
                });
                dialog.addWidgetView(layout);
                dialog.setContentPaddingTop(0);
                dialog.show();
            }
            // Returns the URI scheme only for a non-empty string that Patterns.WEB_URL matches as
            // a whole, otherwise null; new URI can throw, which matchesUrl catches.
            private String getScheme(String url) throws Exception {
                return (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()) ? (new URI(url).getScheme()) : (null);
            }
            String packageToLink(String s) {
                String[] parts = s.split(Pattern.quote("."));
                StringBuilder sb = new StringBuilder();
                for (int i = parts.length-1;i>=0;i--) {
                    sb.append(parts[i]);
                    if(i>0) sb.append(".");
                }
                String link = "http://" + sb.toString();
                return link;
            }
            private boolean matchesUrl(AccountWeb account, String url) {
                SPDBManager m = new SPDBManager(getActivity());
                String url1 = account.getUrl();
                String url2 = url;
                try {
                    String schm2 = getScheme(url2);
                    if (TextUtils.isEmpty(schm2)) {
                        url2 = url2.contains("://") ? ("http" + url2.substring(url2.indexOf("://"), url2.length())) : ("http://" + url2);
                    }
                    String schm1 = getScheme(url1);
                    if (TextUtils.isEmpty(schm1)) {
                        url1 = url1.contains("://") ? ("http" + url1.substring(url1.indexOf("://"), url1.length())) : ("http://" + url1);
                    }
                    URL u1 = new URL(url1);
                    URL u2 = new URL(url2);
                    if (!u1.getProtocol().equals(u2.getProtocol())) {
                        u1 = new URL(u2.getProtocol(), u1.getHost(), u1.getPort(), u1.getFile());
                    }
                    if (!u1.getHost().startsWith("www.")) {
                        u1 = new URL(u1.getProtocol(), "www." + u1.getHost(), u1.getPort(), u1.getFile());
                    }
                    if (!u2.getHost().startsWith("www.")) {
                        u2 = new URL(u2.getProtocol(), "www." + u2.getHost(), u2.getPort(), u2.getFile());
                    }
                    url1 = u1.toExternalForm();
                    url2 = u2.toExternalForm();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int r = m.spdb.AccWeb_CompareUrls(url1, url2, account.getType());
                return r == 0;
            }
            // Returns the app's icon scaled to the size of R.drawable.ic_launcher, using a PNG
            // cache named "<package>-<lastUpdateTime>.png" in the cache directory, so an app
            // update changes the name. A cached file is decoded and returned at once; otherwise
            // older files for the package are deleted, and the icon is loaded, scaled when needed
            // and written to the file. Non-bitmap icons are returned as loaded and not cached.
            public Drawable fixDrawableSize(ResolveInfo ri, PackageManager pm){
                Drawable image;
                File file = null;
                try{
                    PackageInfo pi = pm.getPackageInfo(ri.activityInfo.applicationInfo.packageName, 0);

                    String fileName = ri.activityInfo.applicationInfo.packageName + "-" + pi.lastUpdateTime + ".png";

                    file = new File(getActivity().getCacheDir(),fileName);

                    if(file.exists()) {
                        FileInputStream inStream = new FileInputStream(file);
                        FileChannel inChannel = inStream.getChannel();
                        // The whole file is read into one buffer sized from the channel, then
                        // decoded.
                        ByteBuffer buffer = ByteBuffer.allocate((int)inChannel.size());

                        inChannel.read(buffer);
                        buffer.rewind();
                        inChannel.close();
                        inStream.close();

                        byte[] data = buffer.array();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        image = new BitmapDrawable(getResources(), bitmap);
                        return image;
                    } else {
                        for(File f: getActivity().getCacheDir().listFiles()) {
                            if(f.getName().startsWith(ri.activityInfo.applicationInfo.packageName+"-")&&f.getName().endsWith(".png")) {
                                f.delete();
                            }
                        }
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }

                image = ri.loadIcon(pm);
                if(image!=null&&image instanceof BitmapDrawable){
                    final Drawable d = getResources().getDrawable(R.drawable.ic_launcher);
                    // The target is the larger side of R.drawable.ic_launcher, and scaleFactor the
                    // larger of the two ratios, so the result reaches the target on both sides.
                    // Example: target 96 and icon 192x144 give max(0.5, 0.667) = 0.667 and a
                    // 128x96 result.
                    int iconSize  = Math.max(d.getIntrinsicWidth(),d.getIntrinsicHeight());

                    float scaleFactor =
                            Math.max((float) iconSize / image.getIntrinsicWidth(),
                                    (float) iconSize / image.getIntrinsicHeight());
                    // At exactly 1 the original bitmap is cached unchanged. A file that ends up
                    // empty is deleted, so a later call does not find and decode it.
                    if (scaleFactor == 1) {
                        if (file != null) {
                            try {
                                if (file.exists()) file.delete();
                                file.createNewFile();
                                FileOutputStream outStream = new FileOutputStream(file);
                                ((BitmapDrawable)image).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, outStream);
                                outStream.close();
                                if (file.length() == 0) file.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        int sizeX = Math.round(image.getIntrinsicWidth() * scaleFactor);
                        int sizeY = Math.round(image.getIntrinsicHeight() * scaleFactor);

                        Bitmap b = ((BitmapDrawable)image).getBitmap();
                        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, true);

                        if(file!=null) {
                            try {
                                if (file.exists()) file.delete();
                                file.createNewFile();
                                FileOutputStream outStream = new FileOutputStream(file);
                                bitmapResized.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                                outStream.close();
                                if (file.length() == 0) file.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        image = new BitmapDrawable(getResources(), bitmapResized);
                    }
                }

                return image;
            }
        };
        MiscMethods.executeTask(launchTask);
    }
}
