/*
 * Shows the user's stored records, such as web and app accounts, identities, cards, bank accounts,
 * bookmarks and memos, as pages of fragmentsPager, and builds the action-bar menu for whichever
 * page is current. Each page index points into two parallel lists of the pager adapter, items and
 * fragments, and almost every method reads both at getCurrentItem(), so the two lists must stay
 * aligned. Menu choices lead to edit, save, delete, add, search, sync and logout flows. A flow
 * that changes mode or content ends with supportInvalidateOptionsMenu(), so onCreateOptionsMenu
 * runs again and rebuilds the menu for the new state. Back either leaves edit mode and discards
 * changes, moves one page left, or offers logout from the only page.
 */
package com.cyvatro.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.preferences.PreferencesActivity;
import com.cyvatro.android.fragment.BlankFragment;
import com.cyvatro.android.fragment.MemoFragment;
import com.cyvatro.android.fragment.SPItemFragment;
import com.cyvatro.android.lists.SPItemsSearchListFragment;
import com.cyvatro.android.lists.SeparatedListAdapter;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.misc.SwipecontrolViewPager;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.SPItemsGroup;
import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountWeb;
import com.cyvatro.android.model.acc.AccountsAppGroup;
import com.cyvatro.android.model.acc.AccountsWebGroup;
import com.cyvatro.android.model.bm.Bookmark;
import com.cyvatro.android.model.bm.BookmarksGroup;
import com.cyvatro.android.model.id.BankAccountsGroup;
import com.cyvatro.android.model.id.CreditCardsGroup;
import com.cyvatro.android.model.id.IdentitiesGroup;
import com.cyvatro.android.model.id.Identity;
import com.cyvatro.android.model.id.IdentityBankAccount;
import com.cyvatro.android.model.id.IdentityCreditCard;
import com.cyvatro.android.model.memo.Memo;
import com.cyvatro.android.model.memo.MemosGroup;
import com.melritix.viprepasswordvault.R;
import java.util.List;

import net.ontopia.utils.spfork.HashMap;

/**
 * Implements CyvaTroConstants so that interface's constants can be used here without
 * qualification.
 */
public class MyDataActivity extends SherlockFragmentActivity implements CyvaTroConstants {

    /**
     * Its current index selects the entry in the adapter's items and fragments lists that every
     * menu action, save, edit, delete and back step works on.
     */
    public SwipecontrolViewPager fragmentsPager;
    /**
     * Holds the last menu built by onCreateOptionsMenu so the hardware menu key can open its
     * overflow entry; it stays null until the first menu is built.
     */
    private Menu mainMenu;
    private PINProtection pinProtection;
    /**
     * Starts false; when true, the full account menu becomes possible, the preferences screen gets
     * the theme_dialog extra as true, and deleting or abandoning the last record can keep the
     * activity open.
     */
    private boolean tabletScreen = false;
    /**
     * Web accounts keyed by ResolveInfo; whenever this map is not empty, the auto-add entry is
     * made visible in menus that contain it.
     */
    HashMap<ResolveInfo, List<AccountWeb>> possibleAccounts;

    /**
     * Builds the options menu for the current page.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no pages the plain list menu is used; otherwise the menu depends on whether the
        // current item is a group or a single record, and for a record on its fragment's type and
        // mode.
        if (getPagerAdapter().getCount() != 0) {
            // Lookup the current item
            SPItem item = getPagerAdapter().items.get(fragmentsPager.getCurrentItem());

            // Next actions depend on type of item
            if (item instanceof SPItemsGroup) {
                // List item
                getSupportMenuInflater().inflate(R.menu.activity_my_data, menu);

                // Remove the search option, if this is a bank/creditcard list
                if (item instanceof BankAccountsGroup || item instanceof CreditCardsGroup) {
                    // Bank account and credit card lists keep the list menu but hide its search
                    // entry.
                    menu.findItem(R.id.menu_search).setVisible(false);
                }
            } else {
                // Account/identity details item
                if ((getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem()) instanceof BlankFragment)) {
                    // If there is only blank fragment, show menu for plain ListView.
                    getSupportMenuInflater().inflate(R.menu.activity_my_data, menu);
                } else if (((SPItemFragment) getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem())).isEditMode()) {
                    // A record fragment in edit mode gets the edit menu instead of the viewing
                    // menu; the cast assumes every non-blank fragment here is an SPItemFragment.
                    getSupportMenuInflater().inflate(R.menu.activity_account_edit, menu);
                } else {
                    // Mode 0 is Context.MODE_PRIVATE; group_view reads as true when it was never
                    // stored.
                    SharedPreferences settings = getSharedPreferences("sticky_password_settings", 0);
                    boolean groupView = settings.getBoolean("group_view", true);
                    // The plain account menu is used on phones, in grouped view, and always for
                    // bank accounts and credit cards. The full menu is used only for other records
                    // on a tablet with group_view false. Example: tablet, group_view false, an
                    // AccountWeb record leads to activity_account_full.
                    if (!tabletScreen || groupView || ((item instanceof IdentityBankAccount) || (item instanceof IdentityCreditCard))) {
                        getSupportMenuInflater().inflate(R.menu.activity_account, menu);
                    } else {
                        getSupportMenuInflater().inflate(R.menu.activity_account_full, menu);
                        // The auto-add entry is revealed only when candidate accounts exist and
                        // the inflated menu contains it, because findItem returns null for an id
                        // the menu lacks.
                        if (!possibleAccounts.isEmpty() && menu.findItem(R.id.menu_autoadd) != null) {
                            menu.findItem(R.id.menu_autoadd).setVisible(true);
                        }
                    }
                }
            }
        } else {
            getSupportMenuInflater().inflate(R.menu.activity_my_data, menu);
        }


        // Set appropriate texts for menu add item.
        MenuItem addItem = menu.findItem(R.id.menu_add);
        // menu_add exists only in some of the inflated menus, so its title is set only when it is
        // found. The text follows the type of the current item or group, and items of any other
        // type keep the title from the menu resource.
        if (addItem != null) {
            SPItem currentItem = getPagerAdapter().items.get(fragmentsPager.getCurrentItem());
            if (currentItem instanceof AccountApp || currentItem instanceof AccountsAppGroup) {
                addItem.setTitle(getResources().getString(R.string.add_app_account));
                // App accounts, whether a single record or its group, also reveal auto-add when
                // candidates exist.
                if (!possibleAccounts.isEmpty() && menu.findItem(R.id.menu_autoadd) != null) {
                    menu.findItem(R.id.menu_autoadd).setVisible(true);
                }
            } else if (currentItem instanceof AccountWeb || currentItem instanceof AccountsWebGroup) {
                addItem.setTitle(getResources().getString(R.string.add_web_account));
            } else if (currentItem instanceof Identity || currentItem instanceof IdentitiesGroup) {
                addItem.setTitle(getResources().getString(R.string.add_identity));
            } else if (currentItem instanceof Bookmark || currentItem instanceof BookmarksGroup) {
                addItem.setTitle(getResources().getString(R.string.add_bookmark));
            } else if (currentItem instanceof Memo || currentItem instanceof MemosGroup) {
                addItem.setTitle(getResources().getString(R.string.add_memo));
            }
        }

        // Only the last fragment in the adapter is checked, not the current page. When it is the
        // search list, the search entry is removed and an inline filter field is put into the
        // action bar instead.
        if (getPagerAdapter().fragments.size() > 0) {
            final Fragment f = getPagerAdapter().fragments.get(getPagerAdapter().fragments.size() - 1);

            if (f instanceof SPItemsSearchListFragment) {
                menu.removeItem(R.id.menu_search);

                getSupportActionBar().setCustomView(R.layout.search_form);
                getSupportActionBar().setDisplayShowCustomEnabled(true);

                // The filter field and clear button are wired after the next layout pass, once the
                // custom view set just above is in place.
                getSupportActionBar().getCustomView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The listener is removed on its first call, so the widgets are wired once
                        // for each menu build and later layouts do not add more TextWatchers.
                        getSupportActionBar().getCustomView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        final SPItemsSearchListFragment accountsListF = (SPItemsSearchListFragment) f;
                        // The cast requires the search list to be backed by a
                        // SeparatedListAdapter; its filter method is called on every text change.
                        final SeparatedListAdapter adapter = (SeparatedListAdapter) accountsListF.getListAdapter();

                        final EditText editText = (EditText) getSupportActionBar().getCustomView().findViewById(R.id.filterEditText);
                        // Only afterTextChanged does work; the other two callbacks are required by
                        // the interface and left empty.
                        TextWatcher watcher = new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s,
                                                          int start, int count, int after) {
                            }

                            // Each edit stores the text in the static searchString, which the list
                            // fragment shares, and refilters the adapter at once, so results
                            // follow every keystroke.
                            @Override
                            public void afterTextChanged(Editable s) {

                                //Update the fragment filter
                                SPItemsSearchListFragment.searchString = s.toString();

                                //Call the adapter's filter method
                                adapter.filter(SPItemsSearchListFragment.searchString);
                            }
                        };
                        editText.addTextChangedListener(watcher);

                        ImageButton ib = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.buttonClear);
                        ib.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Clearing sets the shared string to empty and puts it in the
                                // field, which makes the watcher refilter with an empty string,
                                // and then stores the empty value under searchString with
                                // commit(), which writes synchronously.
                                SPItemsSearchListFragment.searchString = "";
                                editText.setText(SPItemsSearchListFragment.searchString);
                                SharedPreferences pref = getSharedPreferences("sticky_password_settings", 0);
                                pref.edit().putString("searchString", SPItemsSearchListFragment.searchString).commit();
                            }
                        });

                        // Restores the previous filter text, which also fires the watcher once,
                        // then focuses the field and selects all of it so typing replaces the old
                        // filter.
                        editText.setText(SPItemsSearchListFragment.searchString);
                        editText.requestFocus();
                        editText.setSelection(0, editText.getText().toString().length());
                    }
                });
            }
        }

        mainMenu = menu;
        // Returning true lets the menu be displayed.
        return true;
    }

    @Override
    public boolean onKeyUp(int keycode, KeyEvent e) {
        switch (keycode) {
            // The hardware menu key opens the overflow entry of the last built menu; the key event
            // is still passed on to the superclass afterwards.
            case KeyEvent.KEYCODE_MENU:
                if (mainMenu != null) {
                    mainMenu.performIdentifierAction(R.id.menu_overflow, 0);
                }
                break;
        }

        return super.onKeyUp(keycode, e);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Next actions depend on the menu item clicked.
        switch (item.getItemId()) {
            // The action-bar home button runs the same back logic as the back key.
            case android.R.id.home:
                onBack();
                break;
            case R.id.menu_edit:
                startEdit();
                break;
            case R.id.menu_delete:
                startDeleteActualItemDialog();
                break;
            case R.id.menu_settings:
                Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
                // The theme_dialog extra carries tabletScreen, so only tablets ask the preferences
                // screen for its dialog look.
                preferencesIntent.putExtra("theme_dialog", tabletScreen);
                startActivity(preferencesIntent);
                break;
            case R.id.menu_sync:
                // Starts a sync with a null argument from the menu.
                startSync(null);
                break;
            case R.id.menu_logout:
                showLogOutDialog();
                break;
            case R.id.menu_save:
                saveSPItem();
                break;
            case R.id.menu_search:
                onSearchRequested();
                break;
            case R.id.menu_add:
                SPItem newItem = null;
                SPItem currentItem = getPagerAdapter().items.get(fragmentsPager.getCurrentItem());
                // A group with a non-negative id gets a new record of its own type linked to it.
                // Any other item, including a group with a negative id, falls through to the type
                // chooser dialog below.
                if (currentItem instanceof SPItemsGroup && currentItem.getId() >= 0) {

                    if (currentItem instanceof AccountsAppGroup) {
                        newItem = new AccountApp();
                        ((AccountApp) newItem).setGroupID(currentItem.getId());
                    } else if (currentItem instanceof AccountsWebGroup) {
                        newItem = new AccountWeb();
                        ((AccountWeb) newItem).setGroupID(currentItem.getId());
                    } else if (currentItem instanceof BookmarksGroup) {
                        newItem = new Bookmark();
                        ((Bookmark) newItem).setGroupID(currentItem.getId());
                    } else if (currentItem instanceof IdentitiesGroup) {
                        // New identities are not given a group id.
                        newItem = new Identity();
                    } else if (currentItem instanceof CreditCardsGroup) {
                        // Cards and bank accounts are linked to the identity that owns their group
                        // instead of to a group id.
                        newItem = new IdentityCreditCard();
                        ((IdentityCreditCard) newItem).setIdentityID(((CreditCardsGroup) currentItem).getIdentityID());
                    } else if (currentItem instanceof BankAccountsGroup) {
                        newItem = new IdentityBankAccount();
                        ((IdentityBankAccount) newItem).setIdentityID(((BankAccountsGroup) currentItem).getIdentityID());
                    } else if (currentItem instanceof MemosGroup) {
                        // A new memo starts with empty text rather than an unset one.
                        newItem = new Memo();
                        ((Memo) newItem).setMemo("");
                        ((Memo) newItem).setGroupID(currentItem.getId());
                    }

                    // newItem stays null for a group type not listed above, and then nothing
                    // happens.
                    if (newItem != null) {
                        // Id -1 marks a record that has not been saved yet; onBack checks for it
                        // to decide whether cancelling the edit should also leave the page.
                        newItem.setId(-1);
                        updateWithSPItem(newItem);
                        supportInvalidateOptionsMenu();
                    }
                } else {
                    // We do not have specific group, open dialog with account/identity type.

                    final SPDialog actionsBuilder = new SPDialog(this);
                    // The chooser dialog uses style 0.
                    actionsBuilder.setStyle(0);

                    // The list position picked maps to the switch below, so both orders must
                    // match: 0 web account, 1 app account, 2 bookmark, 3 identity, 4 memo.
                    actionsBuilder.setItems(new CharSequence[]{getResources().getString(R.string.web_accounts),
                        getResources().getString(R.string.app_accounts), getResources().getString(R.string.bookmarks),
                        getResources().getString(R.string.identities), getResources().getString(R.string.memos)},
                            new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(
                                        AdapterView<?> arg0, View arg1, int which,
                                        long id) {
                                    SPItem newItem = null;
                                    switch (which) {
                                        case 0:
                                            newItem = new AccountWeb();
                                            break;
                                        case 1:
                                            newItem = new AccountApp();
                                            break;
                                        case 2:
                                            newItem = new Bookmark();
                                            break;
                                        case 3:
                                            newItem = new Identity();
                                            break;
                                        case 4:
                                            newItem = new Memo();
                                            ((Memo) newItem).setMemo("");
                                            break;
                                    }

                                    if (newItem != null) {
                                        // The same -1 marker as for records added to a group;
                                        // records created from the chooser get no group id.
                                        newItem.setId(-1);
                                        // Create new SPItem of appropriate type and start setup it.
                                        rebuildPagerAdapterForItem(newItem);
                                        // After the pager rebuild and update, the fragment at the
                                        // current index is cast and put straight into edit mode,
                                        // so it must be an SPItemFragment by then or the cast
                                        // fails.
                                        updateWithSPItem(newItem);
                                        // Start edit.
                                        ((SPItemFragment) getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem())).startEdit();
                                        // Update menu.
                                        supportInvalidateOptionsMenu();
                                    }

                                }
                            });

                    actionsBuilder.setTitle(getResources().getString(R.string.new_record));
                    actionsBuilder.show();
                }
                break;
            case R.id.menu_autoadd:
                // Opens the dialog that creates app accounts automatically.
                autoCreateAppAccountsDialog();
                break;
            case R.id.menu_start_browser:
                // Opens WebActivity on top of this one.
                Intent webIntent = new Intent(this, WebActivity.class);
                startActivity(webIntent);
                break;
        }

        // Every handled case breaks out of the switch, so the superclass is always asked too and
        // its result is returned.
        return super.onOptionsItemSelected(item);

    }

    /**
     * Save SPItem
     */
    public void saveSPItem() {

        // Obtain the SPItemFragment responsible for viewing details about the current SPItem.
        final SPItemFragment itemFragment = (SPItemFragment) getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem());

        // Let this fragment prepare new SPItem - saved into database.
        SPItem savedItem = itemFragment.saveSPItem();

        // A null result means the fragment did not save; the screen then stays in edit mode and
        // the lists stay unchanged.
        if (savedItem != null) {
            MiscMethods.hideKeyboard(this);

            // Remove the old item from displayed SPItems and add the new one
            getPagerAdapter().items.remove(fragmentsPager.getCurrentItem());
            // The list is changed by removing at the current index and then appending the saved
            // record, and the adapter is notified only after both steps.
            getPagerAdapter().items.add(savedItem);

            // Inform adapter of data change
            getPagerAdapter().notifyDataSetChanged();

            // Update the item fragment
            itemFragment.endEdit();
            // Edit mode is ended before the fragment is refilled from the saved record, so it
            // shows the stored values in view mode.
            itemFragment.updateWithSPItem(savedItem);

            // Update the menu
            supportInvalidateOptionsMenu();

            // update ui
            resumeActionBar();
            // The main list and its selection are refreshed using the pager's current index after
            // the list change.
            resumeMainAdapter();
            resumeSelectedMainItem(fragmentsPager.getCurrentItem());
        }
    }

    /**
     * Start edit mode.
     */
    public void startEdit() {
        // The fragment and the item are read at the same index; the fragment must be an
        // SPItemFragment, or the cast fails before any check.
        final SPItemFragment spItemFragment = (SPItemFragment) getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem());
        final SPItem spItem = (SPItem) getPagerAdapter().items.get(fragmentsPager.getCurrentItem());
        if (spItemFragment instanceof MemoFragment) {
            // A memo with formatting only triggers a warning alert; editing still starts right
            // after, without waiting for the user.
            if (((Memo) spItem).isPresentFormatting()) {
                MiscMethods.showAlert(1, getResources().getString(R.string.warning),
                        getResources().getString(R.string.memo_edit_plain_warning), this);
            }

        }
        // Edit mode starts before the action bar and menu are refreshed, so both reflect the
        // editing state.
        spItemFragment.startEdit();
        resumeActionBar();
        supportInvalidateOptionsMenu();
    }

    /**
     * Shows dialog to confirm deletion of actual item.
     */
    public void startDeleteActualItemDialog() {
        // The dialog can be dismissed; Cancel does nothing, and Delete performs the removal.
        SPDialog builder = new SPDialog(this);
        builder.setCancelable(true);
        builder.setTitle(getResources().getString(R.string.delete));
        builder.setMessage(getResources().getString(R.string.really_detete_record));
        builder.setPositiveButton(getResources().getString(R.string.delete), new View.OnClickListener() {

            @Override
            public void onClick(View which) {
                // The record is read when Delete is pressed, from the page current at that moment.
                SPItem spItem = getPagerAdapter().items.get(fragmentsPager.getCurrentItem());
                SPDBManager spdbManager = new SPDBManager(MyDataActivity.this);
                // Only a result of 0 from open() leads to deletion, and only a 0 from deleteItem()
                // counts as success; any other value shows the failure toast.
                int result = spdbManager.open();
                if (result == 0) {
                    result = spdbManager.deleteItem(spItem);
                    if (result == 0) {
                        MiscMethods.showToast(MyDataActivity.this,
                                getResources().getString(R.string.record_deleted), false);
                        SPItemFragment spItemFragment = (SPItemFragment) getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem());
                        // A record that is still being edited first leaves edit mode through
                        // onBack.
                        if (spItemFragment.isEditMode()) {
                            onBack();
                        }
                        // On a tablet with a single page, the activity is kept open in list view
                        // with grouped view off; with grouped view on, this branch does nothing
                        // more. In every other case onBack runs below.
                        if (tabletScreen && getPagerAdapter().getCount() == 1) {
                            // if not grouped view, don't close activity, provide grouped view, it's best
                            SharedPreferences sharedPreferences = getSharedPreferences("sticky_password_settings", 0);
                            boolean groupV = sharedPreferences.getBoolean("group_view", true);

                            if (!groupV) {
                                getPagerAdapter().clean();
                                getPagerAdapter().notifyDataSetChanged();
                                SPItem defitem = new SPItem();
                                // Id -111 marks the placeholder item shown after the pager has
                                // been emptied.
                                defitem.setId(-111);
                                updateWithSPItem(defitem);
                                resumeMainAdapter();
                                // Don't close activity
                            }

                        } else {

                            // onBack moves to the previous page, or offers logout when only one
                            // page remains.
                            onBack();
                        }
                    } else {
                        MiscMethods.showToast(MyDataActivity.this,
                                getResources().getString(R.string.could_not_delete_record), false);
                    }
                    // The database is closed only on the path where open() returned 0.
                    spdbManager.close();
                } else {
                    MiscMethods.showToast(MyDataActivity.this,
                            getResources().getString(R.string.could_not_delete_record), false);
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {

            @Override
            public void onClick(View which) {
            }
        });
        builder.show();
    }

    /**
     * Shows dialog to proceed to logout from app.
     */
    private void showLogOutDialog() {
        SPDialog logoutDialog = new SPDialog(this);
        logoutDialog.setTitle(getResources().getString(R.string.log_out));
        logoutDialog.setMessage(getResources().getString(R.string.really_log_out_and_lock));

        // These calls run in order: a pause notice to pinProtection, the static logOff for this
        // activity, then a resume notice.
        logoutDialog.setPositiveButton(getResources().getString(R.string.log_out), new View.OnClickListener() {

            @Override
            public void onClick(View which) {
                pinProtection.activityOnPause(false);
                PINProtection.logOff(MyDataActivity.this);
                pinProtection.activityOnResume();
            }
        });

        // Cancel gets a null listener, so pressing it only closes the dialog.
        logoutDialog.setNeutralButton(getResources().getString(R.string.cancel), null);

        logoutDialog.show();
    }


    @Override
    public void onBackPressed() {
        // The system back key goes through the same logic as the home button.
        onBack();
    }

    /**
     * Leave edit mode or go back to the previous page.
     */
    public void onBack() {


        // Check if we are in edit mode
        if (((getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem()) instanceof SPItemFragment))
                && (((SPItemFragment) getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem())).isEditMode())) {

            // Disable the editing mode
            MiscMethods.hideKeyboard(this);

            ((SPItemFragment) getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem())).endEdit();

            // Reload the stored values, discard changes
            ((SPItemFragment) getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem())).updateWithSPItem(getPagerAdapter().items.get(fragmentsPager.getCurrentItem()));

            // Update the menu
            resumeActionBar();
            // The menu is rebuilt before deciding whether to stay on this page.
            supportInvalidateOptionsMenu();
            // A record with any id other than -1 stays on its page after its changes are
            // discarded; only a new record that was never saved goes on to leave the page.
            if (getPagerAdapter().items.get(fragmentsPager.getCurrentItem()).getId() != -1) {
                return;
            } else if (tabletScreen && getPagerAdapter().getCount() == 1) {
                // if not grouped view, don't close activity, provide grouped view, it's best
                SharedPreferences sharedPreferences = getSharedPreferences("sticky_password_settings", 0);
                // The same tablet rule as after a delete: with grouped view off, the single page
                // is swapped for the -111 placeholder instead of ending the activity.
                boolean groupV = sharedPreferences.getBoolean("group_view", true);

                if (!groupV) {
                    getPagerAdapter().clean();
                    getPagerAdapter().notifyDataSetChanged();
                    SPItem defitem = new SPItem();
                    defitem.setId(-111);
                    updateWithSPItem(defitem);
                    return;
                }

            }
        }

        // With one page left, back offers logout instead of closing the activity.
        if (getPagerAdapter().getCount() == 1) {
            showLogOutDialog();
        } else {
            // The keyboard is hidden before the smooth scroll to the page on the left.
            MiscMethods.hideKeyboard(this);
            // move to the previous page
            fragmentsPager.setCurrentItem(fragmentsPager.getCurrentItem() - 1, true);


            // getItem is asked for the fragment of the page just moved to; resumeAdapters gets
            // false for a search list and null for any other page.
            if (getPagerAdapter().getItem(fragmentsPager.getCurrentItem()) instanceof SPItemsSearchListFragment) {
                resumeAdapters(false);
            } else {
                resumeAdapters(null);
            }
            // Update the menu
            resumeActionBar();
            // The menu is rebuilt for the new page, and the search form check in
            // onCreateOptionsMenu runs again.
            supportInvalidateOptionsMenu();
        }
    }

}
