/*
 * Runs the main data screen: a swipeable pager of list and item pages, plus a side list fragment
 * when the large-screen layout is in use. onCreate builds the pager, wires the page-change and
 * keyboard listeners, and starts the PIN lock if the intent asks for it. It then either replays
 * the items saved in the bundle or opens a default page. Each resume reconciles open pages with
 * the application's item cache and the group-view setting, then refreshes every list adapter and
 * the action bar. onPause reports to PIN protection and persists the search string, and the custom
 * tabs helper stays bound until onDestroy.
 */
package com.cyvatro.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nineoldandroids.view.ViewHelper;
import com.actionbarsherlock.view.Menu;
import com.nispok.snackbar.Snackbar;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.StickyBilling;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.fragment.SPItemFragment;
import com.cyvatro.android.lists.SPItemsAdapterForMainList;
import com.cyvatro.android.lists.SPItemsListFragment;
import com.cyvatro.android.lists.SPItemsSearchListFragment;
import com.cyvatro.android.misc.KeyboardDetectingLinearLayout;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.MyFragmentPagerAdapter;
import com.cyvatro.android.misc.QuickAccessService;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.misc.SwipecontrolViewPager;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.SPItemsGroup;
import com.cyvatro.android.model.acc.AccountWeb;
import com.cyvatro.localsync.discovery.Discovery;
import com.melritix.viprepasswordvault.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ontopia.utils.spfork.HashMap;

import org.chromium.customtabsclient.shared.CustomTabActivityHelper;

public class MyDataActivity extends SherlockFragmentActivity implements CyvaTroConstants {

    
    public static final int CONNECT_OR_CREATE_REQUEST_CODE = 602;
    private View trialLayout;
    private ProgressBar trialProgress;
    private TextView trialInfo;
    private Menu mainMenu;
    private String onlineEmail;
    private String onlinePassword;
    /**
     * Three states: null means the trial bar state is unknown, and both listeners then leave the
     * bar's visibility untouched; true lets them show it on list pages.
     */
    private Boolean trialBarActive = null;
    private SPDialog rateDialog = null;
    private final int PIN_REQUEST_CODE = 100;
    SPDialog expireddialog = null;
    public HashMap<String, String> globalNamesMapApps = new HashMap<String, String>();
    public HashMap<String, ResolveInfo> globalPkgsMapApps = new HashMap<String, ResolveInfo>();
    public List<String> globalMainListApps = new ArrayList<String>();
    public HashMap<String, String> globalNamesMapBrowsers = new HashMap<String, String>();
    public HashMap<String, ResolveInfo> globalPkgsMapBrowsers = new HashMap<String, ResolveInfo>();
    public List<String> globalMainListBrowsers = new ArrayList<String>();
    public final String floatingWindowTag = QuickAccessService.class.getName();
    BroadcastReceiver myReceiver = null;
    BroadcastReceiver spdbReceiver = null;
    public AtomicBoolean ispreloadAppsList = new AtomicBoolean(false);
    HashMap<ResolveInfo, List<AccountWeb>> possibleAccounts = new HashMap<ResolveInfo, List<AccountWeb>>();
    public AtomicBoolean possibleAccount = new AtomicBoolean(false);
    Snackbar snackbar = null;
    private long sleep = 2000L;
    public AtomicBoolean ispreloadBrowsersList = new AtomicBoolean(false);
    public ArrayList<String> whiteList = new ArrayList<String>();
    private List<String> globalFilteredList = new ArrayList<String>();
    private HashMap<ResolveInfo, Drawable> globalIconsMap = new HashMap<ResolveInfo, Drawable>();
    public AtomicBoolean ispreloadFilteredList = new AtomicBoolean(false);
    public AtomicBoolean autoCreateAppAccounts = new AtomicBoolean(false);

    /**
     * Returns the pager's adapter as MyFragmentPagerAdapter, or null until onCreate has called
     * setAdapter; the methods below dereference it directly, so they rely on onCreate having run
     * first.
     */
    public MyFragmentPagerAdapter getPagerAdapter() {
        PagerAdapter adapter = fragmentsPager.getAdapter();
        if (adapter != null) {
            adapter = (MyFragmentPagerAdapter) adapter;
        } else {
            adapter = null;
        }

        return (MyFragmentPagerAdapter) adapter;
    }
    private CustomTabActivityHelper customTabActivityHelper;
    private boolean customTabsSupported = false;
    private StickyBilling billing = null;
    /**
     * While true, onResume skips PIN protection's resume step and onPause passes true to
     * activityOnPause instead of isFinishing().
     */
    private boolean pendingBilling = false;

    private boolean tabletScreen = false;
    /**
     * Stays null when the inflated layout has no R.id.listFragment, so every use of it checks for
     * null.
     */
    private ListFragment mainListFragment = null;

    public ListFragment getMainListFragment() {
        return mainListFragment;
    }

    public SwipecontrolViewPager fragmentsPager;    
    /**
     * Bundle key for the ordered list of per-item keys written by onSaveInstanceState and read
     * back in onCreate.
     */
    final private String DISPLAYED_ITEMS_KEYS_KEY = "spitems_keys";
    final private String SEARCH_STRING_KEY = "searchString";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ArrayList<String> spItemsKeys = new ArrayList<String>();
        // Each open page's item is serialized under its own key, numbered from 1, so the first
        // page is stored as "spItem_1" and the third as "spItem_3"; the key list keeps their order
        // for replay.
        for (int i = 0; i < getPagerAdapter().items.size(); i++) {
            SPItem spItem = getPagerAdapter().items.get(i);
            String key = "spItem_" + String.valueOf(i + 1);
            spItemsKeys.add(key);
            outState.putSerializable(key, spItem);
        }

        outState.putStringArrayList(DISPLAYED_ITEMS_KEYS_KEY, spItemsKeys);

        // The search string is static on SPItemsSearchListFragment, so it is saved here and
        // written back onto the class during onCreate.
        outState.putString(SEARCH_STRING_KEY, SPItemsSearchListFragment.searchString);
    }
 
    private PINProtection pinProtection;
    private Discovery discovery;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The framework gets null so it restores no fragments itself; pages are rebuilt instead
        // from the items saved in the bundle further down.
        super.onCreate(null);
        setContentView(R.layout.activity_my_data);
        // the layout's tag tells whether the large-screen layout is in use
        tabletScreen = "large".equals(this.findViewById(R.id.screenLayout).getTag());

        fragmentsPager = (SwipecontrolViewPager) findViewById(R.id.viewpager);
        mainListFragment = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.listFragment);
        
        trialLayout = (View)findViewById(R.id.trialLayout);
        trialProgress = (ProgressBar)findViewById(R.id.trialProgressBar);
        trialInfo = (TextView)findViewById(R.id.trialInfoView);

        fragmentsPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            public void transformPage(View page, float position) {

                // Fades pages by distance from the centre: position 0 gives alpha 1, position 0.5
                // or -0.5 gives 0.5, and position 1 or -1 gives 0.
                final float normalizedposition = Math.abs(Math.abs(position) - 1);
                ViewHelper.setAlpha(page, normalizedposition);

            }
        });
        // Swiping starts unblocked; SwipecontrolViewPager can block it later through the same
        // setter.
        fragmentsPager.setBlockSwipe(false);
        fragmentsPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), this));

        fragmentsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            boolean swipedBack = false;

            @Override
            public void onPageSelected(int position) {                
                // Landing on the second-to-last page, for example position 2 with four pages, is
                // one step back, so the trailing page is trimmed only once scrolling goes idle.
                // Jumping further back, for example position 1 with four pages, trims at once.
                if (getPagerAdapter().getCount() - position == 2) {
                    swipedBack = true;
                    if (getPagerAdapter().getItem(fragmentsPager.getCurrentItem()) instanceof SPItemFragment) {
                        getPagerAdapter().getItem(fragmentsPager.getCurrentItem()).onResume();
                    }
                } else if (getPagerAdapter().getCount() - position > 2) {
                    onSwipedBack();
                }
                
                // Runs on every selection, so the large-screen side list follows the pager.
                resumeSelectedMainItem(position);
                
                // On phones the trial bar shows only over a SPItemsListFragment page; on large
                // screens this listener leaves it alone.
                if (trialBarActive != null && !tabletScreen) {
                    if (trialBarActive.booleanValue()) {
                        if(getPagerAdapter().getItem(fragmentsPager.getCurrentItem()) instanceof SPItemsListFragment){
                            trialLayout.setVisibility(View.VISIBLE);
                        }else{
                            trialLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Deferred trimming, so the page being swiped away is not removed while it is
                // still animating off screen.
                if (state == ViewPager.SCROLL_STATE_IDLE && swipedBack) {
                    onSwipedBack();
                    swipedBack = false;
                }
            }

            // Hides the keyboard, removes every page right of the current one, then refreshes
            // adapters, the action bar and the options menu. For example, with current item 1 and
            // four pages, pages 3 and then 2 are removed, leaving two.
            private void onSwipedBack() {
                MiscMethods.hideKeyboard(MyDataActivity.this);
                // drop the pages to the right of the current one
                while (fragmentsPager.getCurrentItem() < getPagerAdapter().getCount() - 1) {
                    getPagerAdapter().remove(getPagerAdapter().getCount() - 1);
                    getPagerAdapter().notifyDataSetChanged();
                }
                resumeAdapters(null);
                resumeActionBar();
                MyDataActivity.this.supportInvalidateOptionsMenu();
            }            
        });

        ((KeyboardDetectingLinearLayout) findViewById(R.id.keyboardLayout)).setListener(new KeyboardDetectingLinearLayout.Listener() {
            @Override
            public void onSoftKeyboardChange(boolean isShowing) {
                // An open keyboard always hides the trial bar. When it closes, the bar returns on
                // large screens, but on phones only over a list page, and only if the trial is
                // known to be active.
                if (isShowing) {
                    trialLayout.setVisibility(View.GONE);
                }else{
                    if (trialBarActive != null) {
                        if (trialBarActive.booleanValue()) {
                            if (tabletScreen) {
                                trialLayout.setVisibility(View.VISIBLE);
                            }else{
                                if(getPagerAdapter().getItem(fragmentsPager.getCurrentItem()) instanceof SPItemsListFragment){
                                    trialLayout.setVisibility(View.VISIBLE);
                                }else{
                                    trialLayout.setVisibility(View.GONE);
                                }
                            }
                        }                            
                    }
                }
            }
        });

        pinProtection = new PINProtection(this);
        discovery = Discovery.getInstance();
        
        // A callLock extra starts the lock screen before anything else and registers a one-shot
        // unlock listener.
        if (getIntent().getBooleanExtra("callLock", false)) {
            // Replacing the intent drops the callLock extra. A later getIntent() check then won't
            // relaunch the lock, and onResumeInner goes on to call resumeSPCInfo.
            setIntent(new Intent());
            PINProtection.startLockScreen(this);
            PINProtection.setUnlockListener(new PINProtection.UnlockListener() {
                @Override
                public void unlocked() {
                    MiscMethods.log("MyDataActivity Unlocked");
                    SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
                    boolean autoSync = settings.getBoolean("auto_sync", true);
                    boolean wiFiOnly = settings.getBoolean("wifi_only", false);
                    int syncMethods = settings.getInt("sync_methods", 1);
                    boolean cloudSync = false;
                    // Only a stored sync_methods of 1 counts as cloud sync; the default is also 1,
                    // so an unset preference takes the sync path.
                    if (syncMethods == 1) {
                        cloudSync = true;
                    }

                    // Cleared first so the listener fires only once per lock screen, on both
                    // success and failure.
                    PINProtection.setUnlockListener(null);
                    // Without cloud auto-sync, or with no connection (after a toast), the screen
                    // refreshes right away. With Wi-Fi-only set but no Wi-Fi, a non-cancelable
                    // dialog lets the user sync anyway or just refresh. Otherwise sync starts
                    // after a short delay.
                    if (cloudSync && autoSync) {
                        if (MiscMethods.isConnection(MyDataActivity.this)) {
                            if (wiFiOnly && !MiscMethods.isWiFi(MyDataActivity.this)) {
                                final SPDialog builder = new SPDialog(MyDataActivity.this);
                                builder.setStyle(1);
                                builder.setCancelable(false);
                                builder.setTitle(getResources().getString(R.string.wifi_unavailable));
                                builder.setMessage(getResources().getString(R.string.synchronize_now));
                                builder.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        MyDataActivity.this.startSync(null);
                                    }
                                });
                                builder.setNegativeButton(getResources().getString(R.string.no), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onResumeInner();
                                    }
                                });
                                builder.show();
                            } else {
                                // The Timer fires on its own thread, so startSync is posted back
                                // to the UI thread after 555 ms.
                                Timer splashTimer = new Timer();
                                splashTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        MyDataActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                startSync(null);
                                            }
                                        });
                                    }
                                }, 555);
                            }
                        } else {
                            MiscMethods.showToast(MyDataActivity.this, getResources().getString(R.string.connection_unavailable_skipping_sync), true);
                            onResumeInner();
                        }
                    } else {
                        onResumeInner();
                    }
                }

                @Override
                public void failed() {
                    PINProtection.setUnlockListener(null);
                }
            });
        }
        
        SharedPreferences pref = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
        // The persisted search string is restored first; a saved-state bundle, read below,
        // overrides it.
        SPItemsSearchListFragment.searchString = pref.getString(SEARCH_STRING_KEY, SPItemsSearchListFragment.searchString);

        // The main adapter is prepared before any page is replayed or created.
        resumeMainAdapter();
        if (savedInstanceState != null) {
            SPItemsSearchListFragment.searchString = savedInstanceState.getString(SEARCH_STRING_KEY);
            ArrayList<String> spItemsNames = savedInstanceState.getStringArrayList(DISPLAYED_ITEMS_KEYS_KEY);
            // Saved items are replayed through updateWithSPItem in their original order, which
            // rebuilds the pager stack page by page.
            for (String spItemKey : spItemsNames) {
                SPItem spItem = (SPItem) savedInstanceState.getSerializable(spItemKey);
                updateWithSPItem(spItem);
            }
        } else {
            // A fresh start opens a placeholder item with id -111 on large screens and a group
            // with id -2 on phones.
            if (tabletScreen) {
                SPItem defitem = new SPItem();
                defitem.setId(-111L);
                updateWithSPItem(defitem);
            } else {                                
                SPItemsGroup defG = new SPItemsGroup();
                defG.setId(-2L);
                updateWithSPItem(defG);
            }
        }
        customTabActivityHelper = new CustomTabActivityHelper();
        customTabActivityHelper.setConnectionCallback(new CustomTabActivityHelper.ConnectionCallback() {
            @Override
            public void onCustomTabsConnected() {
                customTabsSupported = true;
            }

            @Override
            public void onCustomTabsDisconnected() {
                customTabsSupported = false;
                // A dropped connection is followed by an unbind and an immediate rebind, so the
                // customTabsSupported flag turns true again once the service reconnects.
                customTabActivityHelper.unbindCustomTabsService(MyDataActivity.this);
                customTabActivityHelper.bindCustomTabsService(MyDataActivity.this);
            }

        });
        if (customTabActivityHelper != null) {
            customTabActivityHelper.bindCustomTabsService(MyDataActivity.this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(null);
    }

    /**
     * Left empty, because saved items are already restored in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        MiscMethods.log("MyData resume");

        if (pendingBilling == false) {
            pinProtection.activityOnResume();
        }
        // Every resume refreshes pages from the cache before the app and browser lists are
        // updated.
        onResumeInner();

        
        updateAppsAndBrowsers();
    }

    public void onResumeInner() {
        CyvaTroApp spApp = (CyvaTroApp) getApplicationContext();

        // Only when the application holds cached items: each open item page with a positive id is
        // swapped for its cached copy, or queued for removal when the cache no longer has it.
        if (spApp.isCached) { // refreshing the item screens with the cached items
            SPItem cacheItem;
            List<Integer> indexesToRemove = new ArrayList<Integer>();
            for (int i = 0; i < getPagerAdapter().getCount(); i++) {
                Fragment f = getPagerAdapter().fragments.get(i);
                if (f instanceof SPItemFragment) {
                    SPItem spI = getPagerAdapter().items.get(i);
                    if (spI.getId() > 0) {
                        cacheItem = spApp.get(spI);
                        if (cacheItem == null) {
                            // Inserting at the front keeps indexes in descending order, for
                            // example [3, 1]. Removing page 3 first leaves index 1 still pointing
                            // at the right page.
                            indexesToRemove.add(0, i);
                        } else {
                            getPagerAdapter().items.remove(i);
                            getPagerAdapter().items.add(i, cacheItem);
                            // The item in the adapter is always replaced, but a page in edit mode,
                            // or one without a view yet, keeps what it shows so unsaved edits
                            // survive.
                            if (!((SPItemFragment) f).isEditMode()) {
                                if (f.getView() != null) {
                                    ((SPItemFragment) f).updateWithSPItem(cacheItem);
                                }
                            }
                        }
                    }
                }
            }
            for (Integer index : indexesToRemove) {
                getPagerAdapter().remove(index);
            }
            getPagerAdapter().notifyDataSetChanged();

            supportInvalidateOptionsMenu();
            checkExpiredLogins();
        }


        // removing group screens if group view is off
        SharedPreferences pref = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
        // With group view off, every group page after index 0 is removed except a group whose id
        // is -1; index 0 is never touched.
        if (!pref.getBoolean("group_view", true)) {
            List<Integer> indexesToRemove = new ArrayList<Integer>();
            for (int i = 1; i < getPagerAdapter().getCount(); i++) {
                SPItem item = getPagerAdapter().items.get(i);
                if (!((item instanceof SPItemsGroup) && (item.getId() == -1L))) {
                    if (item instanceof SPItemsGroup) {
                        indexesToRemove.add(0, i);
                    }
                }
            }
            for (Integer index : indexesToRemove) {
                int i = index;
                getPagerAdapter().remove(i);
            }
            getPagerAdapter().notifyDataSetChanged();
        }


        // Each list page's adapter and the main list's adapter are invalidated so they redraw
        // against the refreshed data.
        for (Fragment f : getPagerAdapter().fragments) {
            if (f instanceof ListFragment) {
                ((BaseAdapter) (((ListFragment) f).getListAdapter())).notifyDataSetInvalidated();
            }
        }
        if (mainListFragment!=null) {
            ((SPItemsAdapterForMainList)mainListFragment.getListAdapter()).notifyDataSetInvalidated();
        }
        

        // Adapters are resumed with false when the search list is current and with null otherwise.
        if (getPagerAdapter().getItem(fragmentsPager.getCurrentItem()) instanceof SPItemsSearchListFragment) {
            resumeAdapters(false);
        } else {
            resumeAdapters(null);
        }


        resumeActionBar();
        
        // update main item for tablets
        resumeSelectedMainItem(fragmentsPager.getCurrentItem());
              
        // Skipped while the intent still carries callLock; onCreate clears that extra before
        // resume runs.
        if (!getIntent().getBooleanExtra("callLock", false)) {
            resumeSPCInfo();            
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiscMethods.log("MyData pause");
        // Normally PIN protection is told whether the activity is finishing; during billing it is
        // always told true.
        if (pendingBilling == false) {
            pinProtection.activityOnPause(isFinishing());
        } else {
            pinProtection.activityOnPause(pendingBilling);
        }
        discovery.setInvisible();


        // An empty search string is never persisted, so the last non-empty one stays in
        // preferences.
        if (!TextUtils.isEmpty(SPItemsSearchListFragment.searchString)) {
            SharedPreferences pref = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
            pref.edit().putString(SEARCH_STRING_KEY, SPItemsSearchListFragment.searchString).commit();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Billing is destroyed and dropped before the receivers are unregistered and the custom
        // tabs service is unbound.
        if (billing != null) {
            billing.destroy();
            billing = null;
        }
        if(myReceiver != null) {
            unregisterReceiver(myReceiver);
            unregisterReceiver(spdbReceiver);
        }
        if (customTabActivityHelper != null) {
            try {
                // Clearing the callback before unbinding keeps the disconnect handler from binding
                // the service again during teardown; any error is only printed.
                customTabActivityHelper.setConnectionCallback(null);
                customTabActivityHelper.unbindCustomTabsService(MyDataActivity.this);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        // The superclass is destroyed last, after every resource this activity holds has been
        // released.
        super.onDestroy();
    }


}
