/*
 * Drives the password-vault data screen, which has an optional main list and a pager that stacks
 * item and group pages. A caller picks an item with updateWithSPItem. That method pushes a page
 * onto the pager adapter, moves the pager forward, and then refills lists through resumeAdapters
 * and resumeMainAdapter. Last, it syncs the main list's highlighted row through
 * resumeSelectedMainItem. All of these read the "group_view" flag from the
 * "sticky_password_settings" preferences, which defaults to true. Its value decides between the
 * group lists and the sorted flat lists. navigateBack and cleanGroupsStack walk back through the
 * pager stack or trim it.
 */
package com.cyvatro.android.activity;

import android.content.SharedPreferences;
import android.support.v4.app.ListFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.fragment.SPItemFragment;
import com.cyvatro.android.lists.SPItemsAdapter;
import com.cyvatro.android.lists.SPItemsAdapterForMainList;
import com.cyvatro.android.lists.SPItemsSearchListFragment;
import com.cyvatro.android.lists.SeparatedListAdapter;
import com.cyvatro.android.misc.MiscMethods;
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
import java.util.ArrayList;
import java.util.Set;
import net.ontopia.utils.spfork.HashSet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the screen's paging state. Pager positions index getPagerAdapter().items and
 * getPagerAdapter().fragments in parallel, so every lookup by fragmentsPager.getCurrentItem()
 * reads the matching item and page.
 */
public class MyDataActivity extends SherlockFragmentActivity implements CyvaTroConstants {
    /**
     * When true, the main list is kept in sync with the pager, picking a main-list item clears the
     * stack, and cleanGroupsStack trims to a single page. When false, none of these happen.
     */
    private boolean tabletScreen=false;
    /**
     * Every use casts this fragment's adapter to SPItemsAdapterForMainList. resumeMainAdapter
     * skips all work while the field is null.
     */
    private ListFragment mainListFragment=null;

    /**
     * Its current index is the position of the page being shown. Pushing a page moves it up by one
     * and navigateBack moves it down by one.
     */
    public SwipecontrolViewPager fragmentsPager;

    /**
     * On tablets only, highlights the main-list row that matches the page at currentFragmentIndex.
     * In group view it maps the item to its top-level group, and in plain view it highlights the
     * item itself.
     */
    private void resumeSelectedMainItem(int currentFragmentIndex) {
        if (tabletScreen) {
            // Reads the same file and key as the other methods, with group view as the default
            // when the key is absent.
            SharedPreferences settings=getSharedPreferences("sticky_password_settings", 0);
            boolean groupV=settings.getBoolean("group_view", true);

            // The index must be valid in the pager adapter's items list, so this is called after
            // the page has been added.
            SPItem i=getPagerAdapter().items.get(currentFragmentIndex);
            if (groupV) {//Group view
            SPItem mainI=null;
            // Maps an item or sub-group to its main-list group. For example, an IdentityCreditCard
            // or a BankAccountsGroup both map to a new IdentitiesGroup, and a Memo maps to a
            // MemosGroup.
            if ((i instanceof AccountApp)|| (i instanceof AccountsAppGroup)) {
                mainI=new AccountsAppGroup();
            } else {
                if ((i instanceof AccountWeb)|| (i instanceof AccountsWebGroup)) {
                    mainI=new AccountsWebGroup();
                } else {
                    if ((i instanceof Bookmark)|| (i instanceof BookmarksGroup)) {
                        mainI=new BookmarksGroup();
                    } else {
                        if ((i instanceof Identity)|| (i instanceof IdentitiesGroup)||
                                (i instanceof IdentityCreditCard)|| (i instanceof CreditCardsGroup)||
                                (i instanceof IdentityBankAccount)|| (i instanceof BankAccountsGroup)) {
                            mainI=new IdentitiesGroup();
                        } else {
                            if ((i instanceof Memo)|| (i instanceof MemosGroup)) {
                                mainI=new MemosGroup();
                            }
                        }
                    }
                }
            }
            // The fresh group gets id 0, the same id resumeMainAdapter gives to the groups it
            // lists. If no type matched, mainI stays null and null is passed on as the selection.
            if (mainI!=null) {
                mainI.setId(0);
            }
            ((SPItemsAdapterForMainList)mainListFragment.getListAdapter()).setSelectedItem(mainI);
            } else {//Plain view
                // In plain view, credit cards, bank accounts and their groups are not main-list
                // rows. Opening one leaves the highlight on the identity that was selected before.
                if (!((i instanceof BankAccountsGroup)||(i instanceof CreditCardsGroup)||
                        (i instanceof IdentityBankAccount)||(i instanceof IdentityCreditCard))) {//We don't want to unselect main item
                    ((SPItemsAdapterForMainList)mainListFragment.getListAdapter()).setSelectedItem(i);
                }
            }
        }
    }

    /**
     * Rebuilds the main list from scratch and keeps its scroll position and selected row. If the
     * rebuilt list is empty, it also resets the pager.
     */
    private void resumeMainAdapter() {
        if (mainListFragment!=null) {
            int position=0;
            try {
                // Remembers the first visible row so the new adapter can scroll back to it. If the
                // list view cannot be read, the value stays 0.
                position=mainListFragment.getListView().getFirstVisiblePosition();
            } catch(Exception ex) {}

            SharedPreferences settings=getSharedPreferences("sticky_password_settings", 0);
            boolean gV=settings.getBoolean("group_view", true);
            ArrayList<SPItem> mainItems=new ArrayList<SPItem>();
            // Group view always shows the same five groups in this order: web accounts, app
            // accounts, bookmarks, identities, memos. Each gets id 0.
            if (gV) {//Groups...
                AccountsWebGroup webG=new AccountsWebGroup();
                webG.setName(getResources().getString(R.string.web_accounts));
                webG.setId(0);
                mainItems.add(webG);
                AccountsAppGroup appG=new AccountsAppGroup();
                appG.setName(getResources().getString(R.string.app_accounts));
                appG.setId(0);
                mainItems.add(appG);
                BookmarksGroup bookmarkG=new BookmarksGroup();
                bookmarkG.setName(getResources().getString(R.string.bookmarks));
                bookmarkG.setId(0);
                mainItems.add(bookmarkG);
                IdentitiesGroup idG=new IdentitiesGroup();
                idG.setName(getResources().getString(R.string.identities));
                idG.setId(0);
                mainItems.add(idG);
                MemosGroup memoG=new MemosGroup();
                memoG.setName(getResources().getString(R.string.memos));
                memoG.setId(0);
                mainItems.add(memoG);
            } else {//Flat list...
                // The type numbers pick lists as follows: 1 for web accounts, 2 for app accounts,
                // 3 for identities, 4 for bookmarks and 5 for memos. The order of adding does not
                // matter, because the result is sorted by name afterwards.
                Set<Integer> visibleSPItemTypes=getVisibleSPItemTypes();
                CyvaTroApp app=(CyvaTroApp) getApplicationContext();
                if (visibleSPItemTypes.contains(2)) {mainItems.addAll(app.appAccounts);}
                if (visibleSPItemTypes.contains(1)) {mainItems.addAll(app.webAccounts);}
                if (visibleSPItemTypes.contains(4)) {mainItems.addAll(app.bookmarks);}
                if (visibleSPItemTypes.contains(3)) {mainItems.addAll(app.identities);}
                if (visibleSPItemTypes.contains(5)) {mainItems.addAll(app.memos);}
                mainItems=MiscMethods.sortSPItemsByName(mainItems);
            }
            // The old adapter's selection is read before it is replaced. Without this, setting a
            // new adapter would drop the highlight.
            SPItem selected=null;
            if (mainListFragment.getListAdapter()!=null) {//Save selected item before setting new adapter...
                selected=((SPItemsAdapterForMainList)mainListFragment.getListAdapter()).getSelectedItem();
            }
            SPItemsAdapterForMainList a=new SPItemsAdapterForMainList(this, mainItems);
            a.setSelectedItem(selected);//Restore selected item...
            mainListFragment.setListAdapter(a);

            try {
                // Restores the scroll position saved above. Exceptions are ignored, as when
                // reading the position.
                mainListFragment.getListView().setSelection(position);
            } catch(Exception e) {}

            // An empty main list also empties the pager, unless the current page shows search
            // results. A plain SPItem with id -111 is then pushed through updateWithSPItem so that
            // the pager has a page to show.
            if (a.getCount() == 0 && !getPagerAdapter().fragments.isEmpty()) {//We have to clean pager adapter also
                if (!(getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem()) instanceof SPItemsSearchListFragment)) {//Search results shouldn't be cleaned on empty main list!
                    getPagerAdapter().clean();
                    getPagerAdapter().notifyDataSetChanged();
                    SPItem defitem=new SPItem();
                    defitem.setId(-111);
                    updateWithSPItem(defitem);
                }
            }
        }

    }

    /**
     * Refreshes the main list first. It then refills the current pager page only when the pager is
     * empty or the current item is a group. A non-null groupView replaces the stored flag, as when
     * updateWithSPItem passes false for a group with id -1.
     */
    private void resumeAdapters(Boolean groupView) {//A non-null groupView overrides the stored group view setting
        resumeMainAdapter();
        boolean gV=false;
        if (getPagerAdapter().getCount()==0 || (getPagerAdapter().items.get(fragmentsPager.getCurrentItem()) instanceof SPItemsGroup)) {
            if (groupView!=null) {
                gV=groupView.booleanValue();
            }
            else {
                SharedPreferences settings=getSharedPreferences("sticky_password_settings", 0);
                gV=settings.getBoolean("group_view", true);
            }
            // The current page is taken as a ListFragment. Its scroll position is kept so it can
            // be restored after new items are set.
            ListFragment spItemsListF=(ListFragment) getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem());
            int position=0;
            try {
                position=spItemsListF.getListView().getFirstVisiblePosition();
            } catch(Exception ex) {}
            // A search page always gets a new SeparatedListAdapter with five named sections. Each
            // section is a copy of the matching app list, sorted by name. The groupView flag is
            // not used in this branch.
            if (spItemsListF instanceof SPItemsSearchListFragment) {
                //If the list is based on Search, we have to use group view always!
                SeparatedListAdapter adapter=new SeparatedListAdapter(this);
                CyvaTroApp app=(CyvaTroApp)getApplicationContext();
                ArrayList<SPItem> webAccs=new ArrayList<SPItem>();
                ArrayList<SPItem> appAccs=new ArrayList<SPItem>();
                ArrayList<SPItem> bookmarks=new ArrayList<SPItem>();
                ArrayList<SPItem> identities=new ArrayList<SPItem>();
                ArrayList<SPItem> memos=new ArrayList<SPItem>();
                webAccs.addAll(app.webAccounts);
                appAccs.addAll(app.appAccounts);
                bookmarks.addAll(app.bookmarks);
                identities.addAll(app.identities);
                memos.addAll(app.memos);
                webAccs=MiscMethods.sortSPItemsByName(webAccs);
                appAccs=MiscMethods.sortSPItemsByName(appAccs);
                bookmarks=MiscMethods.sortSPItemsByName(bookmarks);
                identities=MiscMethods.sortSPItemsByName(identities);
                memos=MiscMethods.sortSPItemsByName(memos);
                SPItemsAdapter webAccsAdapter=new SPItemsAdapter(this, R.layout.spitem_search_list_item, R.id.text, webAccs);
                SPItemsAdapter appAccsAdapter=new SPItemsAdapter(this, R.layout.spitem_search_list_item, R.id.text, appAccs);
                SPItemsAdapter bookmarksAdapter=new SPItemsAdapter(this, R.layout.spitem_search_list_item, R.id.text, bookmarks);
                SPItemsAdapter identitiesAdapter=new SPItemsAdapter(this, R.layout.spitem_search_list_item, R.id.text, identities);
                SPItemsAdapter memosAdapter=new SPItemsAdapter(this, R.layout.spitem_search_list_item, R.id.text, memos);
                adapter.addSection(getResources().getString(R.string.web_accounts), webAccsAdapter);
                adapter.addSection(getResources().getString(R.string.app_accounts), appAccsAdapter);
                adapter.addSection(getResources().getString(R.string.bookmarks), bookmarksAdapter);
                adapter.addSection(getResources().getString(R.string.identities), identitiesAdapter);
                adapter.addSection(getResources().getString(R.string.memos), memosAdapter);
                spItemsListF.setListAdapter(adapter);
            } else {
                ArrayList<SPItem> spItems=new ArrayList<SPItem>();
                CyvaTroApp app=(CyvaTroApp)getApplicationContext();
                // With an empty pager, spItems stays empty, and only the group-view flag is
                // applied to the adapter below.
                if (getPagerAdapter().getCount()!=0) {//filling depends on type of group where we are
                    if (gV) {
                        // Picks the items shown inside the current group. App, web, bookmark and
                        // memo groups are looked up by the group's id. IdentitiesGroup always
                        // takes every identity. Bank-account and credit-card groups are looked up
                        // by their owning identity's id. Each branch sorts the result by name.
                        SPItemsGroup group=(SPItemsGroup) getPagerAdapter().items.get(fragmentsPager.getCurrentItem());
                        if (group instanceof AccountsAppGroup) {
                            spItems.addAll(app.getItemsInAppGroup(group.getId()));
                            spItems=MiscMethods.sortSPItemsByName(spItems);
                        } else {
                            if (group instanceof AccountsWebGroup) {
                                spItems.addAll(app.getItemsInWebGroup(group.getId()));
                                spItems=MiscMethods.sortSPItemsByName(spItems);
                            } else {
                                if (group instanceof BookmarksGroup) {
                                    spItems.addAll(app.getItemsInBookmarkGroup(group.getId()));
                                    spItems=MiscMethods.sortSPItemsByName(spItems);
                                } else {
                                    if (group instanceof IdentitiesGroup) {
                                        spItems.addAll(app.identities);
                                        spItems=MiscMethods.sortSPItemsByName(spItems);
                                    } else {
                                        if (group instanceof BankAccountsGroup) {
                                            spItems.addAll(app.getBankAccounts(((BankAccountsGroup)group).getIdentityID()));
                                            spItems=MiscMethods.sortSPItemsByName(spItems);
                                        } else {
                                            if (group instanceof CreditCardsGroup) {
                                                spItems.addAll(app.getCreditCards(((CreditCardsGroup)group).getIdentityID()));
                                                spItems=MiscMethods.sortSPItemsByName(spItems);
                                            } else {
                                                if (group instanceof MemosGroup) {
                                                    spItems.addAll(app.getItemsInMemoGroup(group.getId()));
                                                    spItems=MiscMethods.sortSPItemsByName(spItems);
                                                } else {//Fall back to global items
                                                    AccountsWebGroup webG=new AccountsWebGroup();
                                                    webG.setName(getResources().getString(R.string.web_accounts));
                                                    webG.setId(0);
                                                    spItems.add(webG);
                                                    AccountsAppGroup appG=new AccountsAppGroup();
                                                    appG.setName(getResources().getString(R.string.app_accounts));
                                                    appG.setId(0);
                                                    spItems.add(appG);
                                                    BookmarksGroup bookmarkG=new BookmarksGroup();
                                                    bookmarkG.setName(getResources().getString(R.string.bookmarks));
                                                    bookmarkG.setId(0);
                                                    spItems.add(bookmarkG);
                                                    IdentitiesGroup idG=new IdentitiesGroup();
                                                    idG.setName(getResources().getString(R.string.identities));
                                                    idG.setId(0);
                                                    spItems.add(idG);
                                                    MemosGroup memoG=new MemosGroup();
                                                    memoG.setName(getResources().getString(R.string.memos));
                                                    memoG.setId(0);
                                                    spItems.add(memoG);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {//Flat list
                        // In the flat list, a search page gets every item of all five kinds, with
                        // no filter by visible types.
                        if (getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem()) instanceof SPItemsSearchListFragment) {
                            spItems.addAll(app.webAccounts);
                            spItems.addAll(app.appAccounts);
                            spItems.addAll(app.bookmarks);
                            spItems.addAll(app.identities);
                            spItems.addAll(app.memos);
                        } else {
                            SPItemsGroup group=(SPItemsGroup) getPagerAdapter().items.get(fragmentsPager.getCurrentItem());
                            if (group instanceof AccountsAppGroup) {
                                // Flat mode uses the getCompleteAll lookups with the group's id in
                                // place of the per-group lookups used in group view.
                                spItems.addAll(app.getCompleteAllAppAccounts(group.getId()));
                            } else {
                                if (group instanceof AccountsWebGroup) {
                                    spItems.addAll(app.getCompleteAllWebAccounts(group.getId()));
                                } else {
                                    if (group instanceof BookmarksGroup) {
                                        spItems.addAll(app.getCompleteAllBookmarks(group.getId()));
                                    } else {
                                        if (group instanceof IdentitiesGroup) {
                                            spItems.addAll(app.identities);
                                        } else {
                                            if (group instanceof BankAccountsGroup) {
                                                spItems.addAll(app.getBankAccounts(((BankAccountsGroup)group).getIdentityID()));
                                            } else {
                                                if (group instanceof CreditCardsGroup) {
                                                    spItems.addAll(app.getCreditCards(((CreditCardsGroup)group).getIdentityID()));
                                                } else {
                                                    if (group instanceof MemosGroup) {
                                                        spItems.addAll(app.getCompleteAllMemos(group.getId()));
                                                    } else {//Fall back to global items
                                                        // The fallback keeps only the types that are
                                                        // switched on in the listing setting, using the same
                                                        // number-to-list mapping as resumeMainAdapter.
                                                        Set<Integer> visibleSPItemTypes=getVisibleSPItemTypes();
                                                        if (visibleSPItemTypes.contains(2)) {spItems.addAll(app.appAccounts);}
                                                        if (visibleSPItemTypes.contains(1)) {spItems.addAll(app.webAccounts);}
                                                        if (visibleSPItemTypes.contains(4)) {spItems.addAll(app.bookmarks);}
                                                        if (visibleSPItemTypes.contains(3)) {spItems.addAll(app.identities);}
                                                        if (visibleSPItemTypes.contains(5)) {spItems.addAll(app.memos);}
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Flat-mode results are sorted once here for every branch. Group-view
                        // branches sorted their own results above.
                        spItems=MiscMethods.sortSPItemsByName(spItems);
                    }
                }
                // Reuses the page's existing adapter, which must be an SPItemsAdapter, rather than
                // replacing it. The group-view flag is set before the items so the refresh that
                // follows uses the new mode.
                SPItemsAdapter adapter=(SPItemsAdapter)spItemsListF.getListAdapter();
                adapter.setGroupView(gV);
                if (spItems!=null) {
                    adapter.setItems(spItems);
                    adapter.notifyDataSetChanged();
                    try {
                        // Keeps the page scrolled where it was before the refill.
                        spItemsListF.getListView().setSelection(position);
                    } catch(Exception ex) {}
                }
            }
        }
    }

    /**
     * Parses the "listing_type" preference as a JSON object keyed "1" to "5". A missing key counts
     * as visible and a false value hides that type. For example, {"1":false,"4":true} gives
     * {2,3,4,5}. A null string or any JSONException makes all five visible.
     */
    private Set<Integer> getVisibleSPItemTypes() {// Return types of SPItems which are visible in the main list
        SharedPreferences settings=getSharedPreferences("sticky_password_settings", 0);
        String listingS=settings.getString("listing_type", LISTING_TYPE_DEFAULT_VALUE);
        Set<Integer> visibleSPItemTypes=new HashSet<Integer>();
        if (listingS!=null) {
            try{
                JSONObject listing=new JSONObject(listingS);
                if (listing.has(String.valueOf(1))) {
                    if (listing.getBoolean(String.valueOf(1))) visibleSPItemTypes.add(1);
                } else {
                    visibleSPItemTypes.add(1);
                }
                if (listing.has(String.valueOf(2))) {
                    if (listing.getBoolean(String.valueOf(2))) visibleSPItemTypes.add(2);
                } else {
                    visibleSPItemTypes.add(2);
                }
                if (listing.has(String.valueOf(3))) {
                    if (listing.getBoolean(String.valueOf(3))) visibleSPItemTypes.add(3);
                } else {
                    visibleSPItemTypes.add(3);
                }
                if (listing.has(String.valueOf(4))) {
                    if (listing.getBoolean(String.valueOf(4))) visibleSPItemTypes.add(4);
                } else {
                    visibleSPItemTypes.add(4);
                }
                if (listing.has(String.valueOf(5))) {
                    if (listing.getBoolean(String.valueOf(5))) visibleSPItemTypes.add(5);
                } else {
                    visibleSPItemTypes.add(5);
                }
            } catch(JSONException e) {
                e.printStackTrace();
                // This adds all five types even if some were already added before the exception,
                // so a bad value for one key shows every type.
                visibleSPItemTypes.add(1); visibleSPItemTypes.add(2); visibleSPItemTypes.add(3); visibleSPItemTypes.add(4); visibleSPItemTypes.add(5);
            }
        } else {
            visibleSPItemTypes.add(1); visibleSPItemTypes.add(2); visibleSPItemTypes.add(3); visibleSPItemTypes.add(4); visibleSPItemTypes.add(5);
        }
        return visibleSPItemTypes;
    }

    /**
     * Opens an item as a new page at the end of the pager stack. A group becomes a list page and
     * any other item becomes a detail page. Afterwards the adapters, action bar, options menu and
     * main-list highlight are refreshed.
     */
    public void updateWithSPItem(SPItem item) {
        MiscMethods.hideKeyboard(this);

        // On a tablet, picking an item that is itself a main-list row clears the stack first, so
        // it becomes the first page. Bank-account and credit-card groups are pushed on top of the
        // current stack instead.
        if (tabletScreen
                && ((SPItemsAdapterForMainList)mainListFragment.getListAdapter()).getItems().contains(item)
                && !(item instanceof BankAccountsGroup) && !(item instanceof CreditCardsGroup)) {//When some item from main screen is already in stack, we should pop it up
            getPagerAdapter().clean();
        }

        if (item instanceof SPItemsGroup) { //Group is selected, so we cannot start editing...
            // A group with id -1 is pushed and refilled with group view forced off, whatever the
            // stored setting is.
            if (item.getId()==-1) {
                getPagerAdapter().add(item);
                getPagerAdapter().notifyDataSetChanged();
                fragmentsPager.setCurrentItem(fragmentsPager.getCurrentItem()+1, true);
                resumeAdapters(false);
                resumeActionBar();
                supportInvalidateOptionsMenu();
            } else {
                // When search results are on screen, the pager steps back one page before the
                // group is added.
                if (getPagerAdapter().getCount()!=0 && (getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem()) instanceof SPItemsSearchListFragment)) {
                    navigateBack();//We don't want to have search results in the stack, so just replace it
                }
                getPagerAdapter().add(item);
                getPagerAdapter().notifyDataSetChanged();
                // The stored flag is passed in explicitly, which has the same effect as passing
                // null, since resumeAdapters would read the same key.
                SharedPreferences settings=getSharedPreferences("sticky_password_settings", 0);
                boolean groupV=settings.getBoolean("group_view", true);
                // The adapter is notified before the pager is moved, so the new page is already
                // counted when the pager moves to it.
                fragmentsPager.setCurrentItem(fragmentsPager.getCurrentItem()+1, true);
                resumeAdapters(groupV);
                resumeActionBar();
                supportInvalidateOptionsMenu();
            }
        } else {
            getPagerAdapter().add(item);
            getPagerAdapter().notifyDataSetChanged();
            fragmentsPager.setCurrentItem(fragmentsPager.getCurrentItem()+1, true);
            // For a non-group with id -1, the new page's fragment must be an SPItemFragment, and
            // editing starts right away.
            if (item.getId()==-1) {//Editing...
                ((SPItemFragment)getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem())).startEdit();
                //unselect selected item, when we are adding new SPItem
                if (mainListFragment!=null) {
                    SharedPreferences settings=getSharedPreferences("sticky_password_settings", 0);
                    boolean groupV=settings.getBoolean("group_view", true);
                    // Only plain view clears the main-list highlight, because there a row is a
                    // single item. New credit cards and bank accounts keep their identity
                    // highlighted.
                    if (!groupV) {
                        if (!((item instanceof IdentityCreditCard)||(item instanceof IdentityBankAccount))) {//Keep the selection for new credit cards and bank accounts
                            ((SPItemsAdapterForMainList)mainListFragment.getListAdapter()).setSelectedItem(null);
                        }
                    }
                }
            }
            resumeActionBar();
            supportInvalidateOptionsMenu();
        }
        // Runs after the pager has moved, so the highlight follows the page that is now shown.
        resumeSelectedMainItem(fragmentsPager.getCurrentItem());
    }

    /**
     * Only moves the pager one page back and hides the keyboard; no page is removed here.
     */
    public void navigateBack() {
        fragmentsPager.setCurrentItem(fragmentsPager.getCurrentItem()-1, true);
        MiscMethods.hideKeyboard(this);
    }

    /**
     * Notifies the adapter after each removal so the pager's count stays current. On phones index
     * 1 is removed until two pages remain. If remove shifts later pages down as a list does,
     * [A,B,C,D] becomes [A,D]. On tablets index 0 is removed until one page remains, so [A,B,C]
     * becomes [C].
     */
    public void cleanGroupsStack() {//Keep only the first two pages on phones and the first page on tablets
        if (!tabletScreen) {
            while (getPagerAdapter().getCount()>2) {
                getPagerAdapter().remove(1);
                getPagerAdapter().notifyDataSetChanged();
            }
        } else {
            while (getPagerAdapter().getCount()>1) {
                getPagerAdapter().remove(0);
                getPagerAdapter().notifyDataSetChanged();
            }
        }
    }
}
