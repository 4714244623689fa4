/*
 * Hosts the main data screen as a pager of list fragments that the user steps through, from a root
 * category down into nested groups and items. rebuildPagerAdapterForItem clears the pager and
 * replays, in order, the chain of groups that leads to an item, so the pages read root first and
 * deepest group last. Search and results from started activities also feed pages into the same
 * pager or close the screen. The pager, the optional main list fragment and the tablet flag are
 * shared state that decide which pages are built and which row is highlighted.
 */
package com.cyvatro.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.ListFragment;
import android.view.inputmethod.InputMethodManager;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvatro.android.StickyBilling;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.lists.SPItemsAdapterForMainList;
import com.cyvatro.android.lists.SPItemsSearchListFragment;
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
import com.cyvatro.android.model.id.IdentitiesGroup;
import com.cyvatro.android.model.id.Identity;
import com.cyvatro.android.model.memo.Memo;
import com.cyvatro.android.model.memo.MemosGroup;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;
import java.util.ArrayList;
import java.util.List;

public class MyDataActivity extends SherlockFragmentActivity implements CyvaTroConstants {
    /**
     * Pager whose current page is checked to toggle search, and whose swiping setSwipecontrol can
     * block.
     */
    public SwipecontrolViewPager fragmentsPager;
    /**
     * Stays null unless set elsewhere, so onActivityResult checks it before comparing request
     * codes.
     */
    private StickyBilling billing = null;

    /**
     * When false an extra leading page with id -2 is put in front of the rebuilt pages.
     */
    private boolean tabletScreen = false;

    /**
     * May be null, in which case rebuilding skips highlighting the category row.
     */
    private ListFragment mainListFragment = null;

    @Override
    public boolean onSearchRequested() {
        // Acts as a toggle: a second search request while the search page is showing goes back
        // instead of opening another search page.
        if (!(getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem()) instanceof SPItemsSearchListFragment)) {
            MiscMethods.log("SEARCH");

            // A synthetic group with id -1 stands for the search page; it is pushed like any other
            // group.
            SPItemsGroup searchG = new SPItemsGroup();
            searchG.setName(getResources().getString(R.string.search));
            searchG.setId(-1L);

            updateWithSPItem(searchG);

            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Asks for the soft keyboard on whatever view has focus once the search page is added.
            imm.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
        } else {
            navigateBack();
        }

        // Always returns true, so the system's default search handling never runs.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Billing is checked first, so a purchase result is routed to billing even if its code
        // matches a later branch.
        if (billing!=null && requestCode == billing.PURCHASE_REQUEST_CODE) {
            billing.onActivityResult(requestCode, resultCode, data);
        } else if(requestCode==602) {
            // Any result other than cancel disconnects the account and closes this screen.
            if (resultCode != RESULT_CANCELED) {
                MySPCManager spcManager = new MySPCManager(this);
                spcManager.DisconnectAccount();
                finish();
            }
        } else if (requestCode==100) {
            onResumeInner();
        }

        // The superclass is called for every request code, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void rebuildPagerAdapterForItem(SPItem spi) {
        // Clears existing pages first; every page added below is appended after this point.
        getPagerAdapter().clean();

        List<SPItemsGroup> groups = new ArrayList<SPItemsGroup>();

        SharedPreferences sharedPref = getSharedPreferences("sticky_password_settings", MODE_PRIVATE);
        // With group view off, no category path is built, no row is highlighted, and only the
        // phone-only page (if any) is added.
        if(sharedPref.getBoolean("group_view", true)) {
            CyvaTroApp app = (CyvaTroApp) getApplicationContext();
            // Walk up from the item's group to the root, prepending each group found
            if (spi instanceof Memo) {
                SPItemsGroup g = null;
                // Example: a memo in group 5, whose parent is 3, whose parent is 0. The first pass
                // finds 5 ([5]); the parent 3 is not 0, so a pass finds 3 ([3, 5]); its parent is
                // 0, so the loop stops. The category root is then prepended, giving [root, 3, 5].
                // If the item's group id matches no group, g stays null and only the root is
                // added.
                do {
                    for (SPItemsGroup i : app.memoGroups) {
                        if (g == null) {
                            if (i.getId() == ((Memo) spi).getGroupID()) {
                                g = i;
                                groups.add(0, i);
                                break;
                            }
                        } else if (i.getId() == g.getParentGroupID()) {
                            g = i;
                            groups.add(0, i);
                            break;
                        }
                    }
                } while (g != null && g.getParentGroupID() != 0);
                // The category root has id 0 and is always put at the front, ahead of the walked
                // groups.
                MemosGroup memos = new MemosGroup();
                memos.setName(getResources().getString(R.string.memos));
                memos.setId(0);
                groups.add(0, memos);
            } else if (spi instanceof AccountApp) {
                SPItemsGroup g = null;
                do {
                    for (SPItemsGroup i : app.appGroups) {
                        if (g == null) {
                            if (i.getId() == ((AccountApp) spi).getGroupID()) {
                                g = i;
                                groups.add(0, i);
                                break;
                            }
                        } else if (i.getId() == g.getParentGroupID()) {
                            g = i;
                            groups.add(0, i);
                            break;
                        }
                    }
                } while (g != null && g.getParentGroupID() != 0);
                AccountsAppGroup apps = new AccountsAppGroup();
                apps.setName(getResources().getString(R.string.app_accounts));
                apps.setId(0);
                groups.add(0, apps);
            } else if (spi instanceof AccountWeb) {
                SPItemsGroup g = null;
                do {
                    for (SPItemsGroup i : app.webGroups) {
                        if (g == null) {
                            if (i.getId() == ((AccountWeb) spi).getGroupID()) {
                                g = i;
                                groups.add(0, i);
                                break;
                            }
                        } else if (i.getId() == g.getParentGroupID()) {
                            g = i;
                            groups.add(0, i);
                            break;
                        }
                    }
                } while (g != null && g.getParentGroupID() != 0);
                AccountsWebGroup webs = new AccountsWebGroup();
                webs.setName(getResources().getString(R.string.web_accounts));
                webs.setId(0);
                groups.add(0, webs);
            } else if (spi instanceof Bookmark) {
                SPItemsGroup g = null;
                do {
                    for (SPItemsGroup i : app.bookmarkGroups) {
                        if (g == null) {
                            if (i.getId() == ((Bookmark) spi).getGroupID()) {
                                g = i;
                                groups.add(0, i);
                                break;
                            }
                        } else if (i.getId() == g.getParentGroupID()) {
                            g = i;
                            groups.add(0, i);
                            break;
                        }
                    }
                } while (g != null && g.getParentGroupID() != 0);
                BookmarksGroup bookmarks = new BookmarksGroup();
                bookmarks.setName(getResources().getString(R.string.bookmarks));
                bookmarks.setId(0);
                groups.add(0, bookmarks);
            } else if (spi instanceof Identity) {
                IdentitiesGroup ids = new IdentitiesGroup();
                ids.setName(getResources().getString(R.string.identities));
                ids.setId(0);
                groups.add(0, ids);
            }

            // groups.get(0) is the category root here, so the main list highlights that category;
            // for an item of no known type nothing is highlighted.
            if (mainListFragment != null) {
                if (!groups.isEmpty()) {
                    ((SPItemsAdapterForMainList) mainListFragment.getListAdapter()).setSelectedItem(groups.get(0));
                } else {
                    ((SPItemsAdapterForMainList) mainListFragment.getListAdapter()).setSelectedItem(null);
                }
            }
        }

        // Added after highlighting, so this extra page never becomes the selected row.
        if (!tabletScreen) {
            SPItemsGroup spi2 = new SPItemsGroup();
            spi2.setId(-2L);
            groups.add(0, spi2);
        }

        // Pages are pushed in list order, root category first and the item's own group last.
        for(SPItemsGroup spi3 : groups) {
            updateWithSPItem(spi3);
        }

        getPagerAdapter().notifyDataSetChanged();
    }

    public void rebuildPagerAndUpdateWithSPItem(SPItem spi) {
        // The rebuild stops at the item's group, so the item itself is pushed afterwards as the
        // last page.
        rebuildPagerAdapterForItem(spi);
        updateWithSPItem(spi);
    }

    public void setSwipecontrol(boolean block) {
        // Passing true blocks swiping and false allows it again.
        fragmentsPager.setBlockSwipe(block);
    }
}
