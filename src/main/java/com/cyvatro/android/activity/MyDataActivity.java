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
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.customtabs.CustomTabsIntent;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.activity.frw.FrwActivity_2;
import com.cyvatro.android.activity.preferences.PreferencesActivity;
import com.cyvatro.android.activity.preferences.SyncPreferenceActivity;
import com.cyvatro.android.extensions.ff.FFUtils;
import com.cyvatro.android.fontviews.AssetsFontCheckBox;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.fragment.BlankFragment;
import com.cyvatro.android.fragment.MemoFragment;
import com.cyvatro.android.lists.SPItemsAdapter;
import com.cyvatro.android.lists.SeparatedListAdapter;
import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountLogin;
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
import com.cyvatro.android.spc.MySPCManager;
import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.selvalix.spdb.iface.data.WData;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.Collator;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.ontopia.utils.spfork.HashMap;
import net.ontopia.utils.spfork.HashSet;

import org.chromium.customtabsclient.shared.CustomTabActivityHelper;
import org.chromium.customtabsclient.shared.CustomTabsHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CyvaTroConstants so that interface's constants can be used here without
 * qualification.
 * <p>
 * Holds the screen's paging state. Pager positions index getPagerAdapter().items and
 * getPagerAdapter().fragments in parallel, so every lookup by fragmentsPager.getCurrentItem()
 * reads the matching item and page.
 * <p>
 * Activity state read by startSync: a theme flag forwarded to the settings screen, the discovery
 * helper for local sync, and credentials kept for the pin verification step.
 * <p>
 * Activity that drives linking of installed apps to stored accounts; globalNamesMapApps and possibleAccounts are shared
 * between the task started here and matchesUrl.
 */
@SuppressWarnings("deprecation")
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
                    int syncMethods = settings.getInt("sync_methods", SYNC_METHODS_DEFAULT_VALUE);
                    boolean cloudSync = false;
                    // Only a stored sync_methods of 1 counts as cloud sync; the default is also 1,
                    // so an unset preference takes the sync path.
                    if (syncMethods == SYNC_METHODS_CLOUD) {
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
                                builder.setStyle(SPDialog.STYLE_WARNING);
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
                                final Timer splashTimer = new Timer();
                                splashTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        splashTimer.cancel();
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

    /**
     * On tablets only, highlights the main-list row that matches the page at currentFragmentIndex.
     * In group view it maps the item to its top-level group, and in plain view it highlights the
     * item itself.
     */
    private void resumeSelectedMainItem(int currentFragmentIndex) {
        if (tabletScreen) {
            // Reads the same file and key as the other methods, with group view as the default
            // when the key is absent.
            SharedPreferences settings=getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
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

            SharedPreferences settings=getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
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
                SharedPreferences settings=getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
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
        SharedPreferences settings=getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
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
                SharedPreferences settings=getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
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
                    SharedPreferences settings=getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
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

    /*
     * Hosts the main data screen as a pager of list fragments that the user steps through, from a root
     * category down into nested groups and items. rebuildPagerAdapterForItem clears the pager and
     * replays, in order, the chain of groups that leads to an item, so the pages read root first and
     * deepest group last. Search and results from started activities also feed pages into the same
     * pager or close the screen. The pager, the optional main list fragment and the tablet flag are
     * shared state that decide which pages are built and which row is highlighted.
     */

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
                    SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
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
                                SharedPreferences pref = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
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
                    actionsBuilder.setStyle(SPDialog.STYLE_SUCCESS);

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
                                        // After the pager rebuild, updateWithSPItem puts the new
                                        // record's page straight into edit mode (id -1).
                                        updateWithSPItem(newItem);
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
                            SharedPreferences sharedPreferences = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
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
                SharedPreferences sharedPreferences = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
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

    /*
     * Runs the main screen's startup checks and builds its action bar. resumeSPCInfo shows a blocking
     * progress dialog and does the account work on a background thread. That work waits for the
     * connection to settle, reads the license type, may grant a lifetime subscription once per app
     * version, and returns the subscription expiry. Back on the UI thread the expiry drives the trial
     * bar, and the code then handles the sync-discovery flag and the rating prompt. resumeActionBar
     * sets the title and icon from the pager's current page, using the adapter's parallel items and
     * fragments lists.
     */

	/**
	 * Every field of the task below is created when this method runs, so each call reads fresh
	 * preferences and starts with licenseType "trial". The method returns before the work is done,
	 * because the results are applied later in onPostExecute.
	 */
	private void resumeSPCInfo() {
		AsyncTask<Void, Void, Long> initSPCTask = new AsyncTask<Void, Void, Long>() {

			// Shown in onPreExecute and dismissed at the start of onPostExecute. Being
			// non-cancelable, it blocks the screen for the whole background run.
			SPDialog dialog = new SPDialog(MyDataActivity.this);
			boolean lifetimeActivated = false;
			Calendar lifetimeCalendar = Calendar.getInstance();
			boolean disconnected = false;
			private long time = 0;
			
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(MyDataActivity.this);
			
			SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
			
			// Stays "trial" unless GetLicenseType succeeds. The expiry text and the lifetime
			// checks compare it case-insensitively.
			private String licenseType = "trial";

			@Override
			protected void onPreExecute() {
				// Start time for the two duration logs. It is reset in onPostExecute so the second
				// log measures only the UI work.
				time = System.currentTimeMillis();
				dialog.setStyle(3);
				dialog.setTitle(getResources().getString(R.string.loading));
				dialog.setMessage(getResources().getString(R.string.wait_please));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected Long doInBackground(Void... params) {
				// Fixed threshold: an expiry before it makes a pro user eligible for lifetime
				// activation, and an expiry at or after it counts as lifetime in onPostExecute.
				lifetimeCalendar.set(2037, 0, 1, 0, 0, 0);
				MySPCManager spcManager = new MySPCManager(MyDataActivity.this);
				CallbackResponse connObj = new CallbackResponse();

				int response = spcManager.GetConnectionStatus(connObj);

				// wait while the account is still connecting
				if (response == SPC_RETVAL.SPC_RET_OK.ordinal()
						&& connObj.getCode() == 1) {
					// Polls every 50 ms until the call fails or the code leaves 1. A new
					// CallbackResponse is built for each poll so no earlier code is read again.
					while (response == SPC_RETVAL.SPC_RET_OK.ordinal()
							&& connObj.getCode() == 1) {
						try {
							Thread.sleep(50);
						} catch (Exception e) {
							e.printStackTrace();
						}
						connObj = new CallbackResponse();
						response = spcManager.GetConnectionStatus(connObj);
					}
				}
				
				CallbackResponse licenseObj = new CallbackResponse();
				if ( spcManager.GetLicenseType(licenseObj) == SPC_RETVAL.SPC_RET_OK.ordinal() ) {
					licenseType = licenseObj.getMess();
				}

				MiscMethods.log("License = " + licenseType);
				MiscMethods.log("Connection response = " + response);
				MiscMethods.log("Connection code = " + connObj.getCode());

				disconnected = false;

				// A successful status call with code 0 means the account is not connected. The
				// task disconnects and returns null, which makes onPostExecute hide the bar and
				// open FrwActivity_2.
				if (response == SPC_RETVAL.SPC_RET_OK.ordinal()
						&& connObj.getCode() == 0) { 
					disconnected = true;
					spcManager.DisconnectAccount();
					return null;
				} else {
					CallbackResponse authCredentials = new CallbackResponse();

					// Credentials are fetched here only when no StickyID is stored yet. Otherwise
					// authCredentials stays empty until the lifetime branch fetches it.
					if (TextUtils.isEmpty(StickyBilling.getStickyID())) { // nemame stickyID, tak mu ho najdem
						if (spcManager.GetAuthCredentials(authCredentials) == SPC_RETVAL.SPC_RET_OK
								.ordinal()) {
							if (authCredentials.getResult() == 0
									&& authCredentials.getCode() == 0) {
								StickyBilling.setStickyID(authCredentials
										.getMess());
							} else {
								// Blanking the message on a failed result makes the empty check in
								// the lifetime branch ask for the credentials again.
								authCredentials.setMess("");
								authCredentials.setObject("");
							}
						}
					}

					// Stays 0 if the package lookup fails. Since the stored value defaults to -1,
					// even 0 passes the version test once.
					int versionCode = 0;
					try {
						versionCode = getPackageManager().getPackageInfo(
								getPackageName(), 0).versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					int versionActivated = preferences.getInt(
							"lifetime_activated_for_version", -1);
					Calendar expCalendar = spcManager.GetSubscriptionExpDate();

					// pro verze bez expiracniho data >= 2037, verze aplikace byla od posledni aktivace updatnuta
					if (licenseType != null
							&& licenseType.equalsIgnoreCase("pro")
							&& expCalendar != null
							&& expCalendar.getTimeInMillis() < lifetimeCalendar.getTimeInMillis()
							&& versionActivated < versionCode
							&& MiscMethods.isConnection(MyDataActivity.this)) {

						CallbackResponse obj = new CallbackResponse();
						if (spcManager.ActivateLifetimeSubscription("", obj) == SPC_RETVAL.SPC_RET_OK
								.ordinal()) {
							lifetimeActivated = obj.getResult() == SPC_RETVAL.SPC_RET_OK
									.ordinal();
						}
						// Stored whether or not activation succeeded, so each app version gets at
						// most one attempt.
						preferences
								.edit()
								.putInt("lifetime_activated_for_version",
										versionCode).commit();

						if (TextUtils.isEmpty(authCredentials.getMess())) {
							if (spcManager.GetAuthCredentials(authCredentials) == SPC_RETVAL.SPC_RET_OK
									.ordinal()) {
								if (authCredentials.getResult() == 0
										&& authCredentials.getCode() == 0) {
									StickyBilling
											.setStickyID(authCredentials
													.getMess());
								} else {
									authCredentials.setMess("");
									authCredentials.setObject("");
								}
							}
						}

						String email = authCredentials.getMess();
						String pass = (String) authCredentials.getObject();
						// Reconnects with whatever credentials were obtained. If every fetch
						// failed, the email and password are the blanked values.
						spcManager.ConnectAccount(email, pass, ""); 
					}

					// Reads the expiry a second time so the returned millis reflect any lifetime
					// activation just made. A null first read returns null, which hides the bar.
					return expCalendar != null ? spcManager
							.GetSubscriptionExpDate().getTimeInMillis() : null; // zjistim, kdy vyprsi subsription

				}

				
			}


			@Override
			protected void onPostExecute(Long exp) {

				// The dialog is nulled after dismissal so a repeated post-execute cannot dismiss
				// it twice.
				try {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				MiscMethods.log("SPCUpdate doInbackground work: "
						+ (System.currentTimeMillis() - time));
				time = System.currentTimeMillis();

				if (exp == null) {
					trialLayout.setVisibility(View.GONE);
					trialBarActive = false;
					if(disconnected) {
						Intent intent = new Intent(MyDataActivity.this, FrwActivity_2.class);
						startActivityForResult(intent, 602);
						return;
					}

				} else {

					long now = System.currentTimeMillis();
					// tady zjistim, jestli zobrazit, nebo ne trial bar

					long diff = exp - now; // rozdil v milisekundach

					// Whole days, with truncation toward zero. For example, 2.5 days left gives 2,
					// and 12 hours past expiry gives 0.
					long differenceDays = diff / 1000 / 60 / 60 / 24;

					// The bar appears for 0 to 30 days. Twelve hours past expiry still gives 0, so
					// it shows the expired message. Two full days past expiry gives -2, which
					// hides the bar.
					boolean thermoDisplayed = 0 <= differenceDays
							&& differenceDays <= 30;

					if (thermoDisplayed) {

						boolean willExpire = diff >= 0;

						if (willExpire) {
							
							if(licenseType.equalsIgnoreCase("trial")) {
								trialInfo
									.setText(getResources()
											.getString(
													R.string.trial_will_expire_in_X_days,
													differenceDays));
							} else {
								trialInfo
								.setText(getResources()
										.getString(
												R.string.license_will_expire_in_X_days,
												differenceDays));
							}

							// Share of a 30-day window. For example, 15 days gives 15/30*100 = 50,
							// and 30 days gives 100.
							int p = (int) ((float) differenceDays / 30 * 100);

							trialProgress.setProgress(p);
							
							// Copied into a final local so the click listener can pass it to
							// BuyActivity.
							final int daysLeft = (int) differenceDays;

							trialLayout.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent buyIntent = new Intent(
											MyDataActivity.this,
											BuyActivity.class);
									buyIntent.putExtra("days_to_expiration", daysLeft);
									startActivity(buyIntent);

								}
							});

						} else {
							trialProgress.setProgress(0);
							trialInfo.setText(getResources().getString(
									R.string.your_license_expired));

							trialLayout.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent buyIntent = new Intent(
											MyDataActivity.this,
											BuyActivity.class);
									startActivity(buyIntent);

								}
							});
						}
						
						// na smartphonu nezobrazuje trial bar na detailu
						if(!tabletScreen && !(!tabletScreen && getPagerAdapter().getItem(fragmentsPager.getCurrentItem()) instanceof SPItemsListFragment )) {
							// Reached on a phone when the current page is not a list fragment, so
							// the bar stays hidden on detail pages.
							trialLayout.setVisibility(View.GONE); 
						} else {
							// Tablets, and phones showing a list page, display the bar.
							trialLayout.setVisibility(View.VISIBLE);
						}
						
						trialBarActive = true;
					} else {
						trialLayout.setVisibility(View.GONE);
						trialBarActive = false;
					}

					// Shows the lifetime alert only when this run's activation succeeded and the
					// re-read expiry reached the threshold.
					if (lifetimeActivated && licenseType != null && licenseType.equalsIgnoreCase("pro") && exp >= lifetimeCalendar.getTimeInMillis()) {

						MiscMethods.showAlert(
								0,
								getString(R.string.lifetime_granted_title),
								getString(R.string.lifetime_granted_msg),
								MyDataActivity.this, null, true);

					}
				}

				if (settings.getInt("sync_methods", SYNC_METHODS_DEFAULT_VALUE) == SYNC_METHODS_LOCAL) {
					discovery.setVisible();
				}

				// A stored value of 0 means the prompt has never been scheduled.
				long ratingStart = settings.getLong(
						"rating_dialog_start_date", 0);

				long now = System.currentTimeMillis();

				boolean ratedOrRejected = settings.getBoolean(
						"rated_or_rejected", false);

				// first run: ask for a rating in two weeks
				if (ratingStart == 0) {
					ratingStart = now + 1209600000L;
					settings.edit()
							.putLong("rating_dialog_start_date", ratingStart)
							.commit();
				}

				// Rating or declining sets the flag for good. Postponing clears it and moves the
				// start date one week ahead.
				if (ratingStart <= now && !ratedOrRejected) {

					boolean isNeedShow = true;
					if (rateDialog != null && rateDialog.isShowing())
						isNeedShow = false;

					if (isNeedShow) {
						// Phones are locked to portrait while the dialog is up, and each button
						// handler restores the unspecified orientation.
						if (!MiscMethods.isTablet(MyDataActivity.this))
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						rateDialog = new SPDialog(MyDataActivity.this);
						rateDialog.setStyle(SPDialog.STYLE_SUCCESS);
						rateDialog.setTitle(getString(R.string.rate_title,
								getString(R.string.app_name)));
						rateDialog.setMessage(getString(R.string.rate_msg,
								getString(R.string.app_name)));
						rateDialog.setButtonsOrientation(1);
						rateDialog.setPositiveButton(
								getString(R.string.rate_now),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (!MiscMethods.isTablet(MyDataActivity.this))
											setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

										rateDialog.dismiss();
										MiscMethods
												.openAppRating(MyDataActivity.this);

										SharedPreferences settings = getSharedPreferences(
												"sticky_password_settings", Context.MODE_PRIVATE);

										settings.edit()
												.putBoolean("rated_or_rejected",
														true).commit();
									}
								});
						rateDialog.setNegativeButton(
								getString(R.string.rate_no),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (!MiscMethods.isTablet(MyDataActivity.this))
											setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
										rateDialog.dismiss();
										SharedPreferences settings = getSharedPreferences(
												"sticky_password_settings", Context.MODE_PRIVATE);

										settings.edit()
												.putBoolean("rated_or_rejected",
														true).commit();

									}
								});
						rateDialog
								.setNegativeButtonDrawable(R.drawable.button_white_selector);
						rateDialog
								.setNegativeButtonTextColor(Color
										.parseColor("#7f7f7f"));
						rateDialog
								.setNeutralButton(
										getString(R.string.rate_postpone),
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												if (!MiscMethods.isTablet(MyDataActivity.this))
													setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
												rateDialog.dismiss();
												long now = System
														.currentTimeMillis();
												// postpone by one week
												long ratingStart = now
														+ 604800000L;

												SharedPreferences settings = getSharedPreferences(
														"sticky_password_settings",
														Context.MODE_PRIVATE);

												// Both values go in one commit, so the next check
												// after the new start date shows the prompt again.
												settings.edit()
														.putBoolean(
																"rated_or_rejected",
																false)
														.putLong("rating_dialog_start_date",
																ratingStart)
														.commit();
											}
										});
						rateDialog.setButtonOrders(1, 3, 2);
						rateDialog.setCancelable(false);
						rateDialog.show();
					}
				}

				MiscMethods.log("SPCUpdate postexecute work: "
						+ (System.currentTimeMillis() - time));

			}

		};

		initSPCTask.execute((Void[]) null);

	}

	/**
	 * Depends on the pager and its adapter being set up already, because it indexes both lists by
	 * the pager's current position.
	 */
	private void resumeActionBar() {
		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setDisplayShowCustomEnabled(false);
		
		actionBar.setHomeButtonEnabled(true);
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		if(getPagerAdapter().getCount() > 1) {
			
			// The name decides the title. An empty name means either the root group, which gets
			// the two-font brand title and no home button, or a record not yet saved.
			SPItem item = getPagerAdapter().items.get(fragmentsPager.getCurrentItem());
			
			if(item.getName() != null && !item.getName().equals("")) {
				SpannableString s = new SpannableString(item.getName());
	            s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				actionBar.setTitle(s);
			} else {
				if(item instanceof SPItemsGroup) {
					String sticky = getResources().getString(R.string.sticky);
					String password = getResources().getString(R.string.spassword);

					SpannableString s = new SpannableString(sticky + password);
					s.setSpan(new AssetsFontSpan(this, "roboto_medium.ttf"), 0, sticky.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), sticky.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					actionBar.setTitle(s);
					actionBar.setIcon(R.drawable.sticky_logo);
					actionBar.setHomeButtonEnabled(false);
				} else {

					SpannableString s = new SpannableString(getResources().getString(R.string.new_record));
		            s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					actionBar.setTitle(s);
					

				}
				
			}

			
			// The edit-mode cross takes precedence over any icon set above. Otherwise the back
			// icon replaces the logo, including for the group page.
			Fragment f = getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem());

			if(f instanceof SPItemFragment && ((SPItemFragment)f).isEditMode()) {
			
				actionBar.setIcon(R.drawable.cancel_cross);
			
			} else {

				actionBar.setIcon(R.drawable.back_icon);
				
				if(f instanceof SPItemsSearchListFragment) // vykeju na ukazani search view
					actionBar.setDisplayShowCustomEnabled(true);
				
			}

		} else {
			// With a single page the brand title always shows. Only edit mode swaps the logo for
			// the cancel cross.
			String sticky = getResources().getString(R.string.sticky);
			String password = getResources().getString(R.string.spassword);

			SpannableString s = new SpannableString(sticky + password);
			s.setSpan(new AssetsFontSpan(this, "roboto_medium.ttf"), 0, sticky.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), sticky.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			actionBar.setTitle(s);
			
			Fragment f = getPagerAdapter().fragments.get(fragmentsPager.getCurrentItem());
			if(f instanceof SPItemFragment && ((SPItemFragment)f).isEditMode()) {
				actionBar.setIcon(R.drawable.cancel_cross);
			} else {
				// Home is disabled here because no page sits beneath this one.
				actionBar.setIcon(R.drawable.sticky_logo);
				actionBar.setHomeButtonEnabled(false);
			}
		}
	}

    /*
     * Starts a database synchronization, first stopping when MySPCManager reports a license type of
     * "free". A stored integer setting then picks one of three paths. A value of 0 opens
     * SyncPreferenceActivity. A value of 2 runs Wi‑Fi discovery through the shared Discovery field and
     * calls localSync for a device the user picks. Any other value runs an online sync in an AsyncTask
     * whose result drives follow-up dialogs, some of which call startSync again with a forced mode. On
     * success the stored forced mode and the onlineEmail/onlinePassword fields are cleared and
     * onResumeInner runs.
     */

    /**
     * forcedMode is null on a normal start. The 9109 and 9113 dialogs pass 1 and 2, which override
     * the stored force_sync_mode for that one online run. Only the online branch reads it.
     */
    @SuppressWarnings("deprecation")
    private void startSync(final Integer forcedMode) {
        // check license type
        final MySPCManager spcManager = new MySPCManager(this);
        final CallbackResponse licenseObj = new CallbackResponse();
        final int lcsRet = spcManager.GetLicenseType(licenseObj);
        // Only a successful license query can block the sync. If GetLicenseType returns anything
        // other than SPC_RET_OK, the check is skipped and the sync goes ahead.
        if (lcsRet == SPC_RETVAL.SPC_RET_OK.ordinal()) {
            final String spcType = licenseObj.getMess();
            // The comparison ignores case, so "Free" and "FREE" stop the sync as well.
            if (spcType.equalsIgnoreCase("free")) {
                MiscMethods.showAlert(2, getString(R.string.error),
                        getString(R.string.free_set_up), this);
                return;
            }
        }

        final SharedPreferences pref = getSharedPreferences("sticky_password_settings",
                Context.MODE_PRIVATE);
        // A missing key gives 1, which falls to the final else, so online sync is the default.
        // Only 0 and 2 pick other paths; any other stored number also goes online.
        final int selectedImplementation = pref.getInt("sync_methods", SYNC_METHODS_DEFAULT_VALUE);

        if (selectedImplementation == SYNC_METHODS_NO_SYNC) {
            final Intent syncI = new Intent(MyDataActivity.this, SyncPreferenceActivity.class);
            // The tablet flag is forwarded under "theme_dialog" so the settings screen can match
            // the current theme.
            syncI.putExtra("theme_dialog", tabletScreen);
            startActivity(syncI);
        } else if(selectedImplementation == SYNC_METHODS_LOCAL){
              // Both an active connection and Wi‑Fi are required. Otherwise the wifi_unavailable
              // alert at the end of this branch is shown and nothing starts.
              if (MiscMethods.isConnection(MyDataActivity.this) && MiscMethods.isWiFi(MyDataActivity.this) ) {
                  try{
                      WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                      // The network's SSID is used only as the title of the wait dialog.
                      final String name = wifiManager.getConnectionInfo().getSSID();

                      // The wait dialog cannot be dismissed by back or outside taps. It closes on
                      // the first found device, when discovery finishes, or through Cancel.
                      final SPDialog waitDialog = new SPDialog(MyDataActivity.this);

                      waitDialog.setStyle(SPDialog.STYLE_INFO);
                      waitDialog.setTitle(name);
                      waitDialog.setMessage(getResources().getString(R.string.wait_please));
                      waitDialog.setIndeterminate(true);
                      waitDialog.setCancelable(false);
                      waitDialog.setNegativeButton(getString(R.string.cancel),
                              new View.OnClickListener() {

                                  @Override
                                  public void onClick(View v) {
                                      // Detaches the listener set further down before closing the
                                      // wait dialog. Discovery itself is not told to stop here.
                                      discovery.removeBacklogListener();
                                      waitDialog.dismiss();
                                  }
                              });

                      waitDialog.show();

                      // items backs the device list dialog. It is appended to only inside
                      // UI-thread runnables, so the adapter and the list never change on different
                      // threads.
                      final SPDialog dialog = new SPDialog(MyDataActivity.this);
                      final List<String> items = new ArrayList<String>();
                      final List<String> uids = new ArrayList<String>();
                      final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                              MyDataActivity.this, R.layout.localsync_list, items) {
                          @Override
                          public View getView(final int position, View convertView, ViewGroup parent) {
                              String name = items.get(position);
                              // A new row is inflated on every call and convertView is ignored, so
                              // rows are not recycled. Each row finds its device id and icon from
                              // its position.
                              View v = getLayoutInflater().inflate(R.layout.localsync_list, null);
                              TextView text = (TextView) v.findViewById(R.id.ls_text);
                              text.setText(name);
                              text.setTextColor(Color.parseColor("#0192d1"));
                              text.setTextSize(23);
                              text.setHighlightColor(Color.parseColor("#7f7f7f"));
                              String uid = uids.get(position);
                              ImageView icon = (ImageView) v.findViewById(R.id.ls_icon);
                              icon.setImageResource(discovery.getIconByUid(uid));
                              // A row click closes the list dialog and starts a background task
                              // for the chosen position.
                              v.setOnClickListener(new View.OnClickListener() {

                                  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                                  @Override
                                  public void onClick(View v) {
                                      // start sync with the selected device
                                      dialog.dismiss();
                                      // The background work only checks the device list and then
                                      // posts two runnables in order: a toast, then localSync with
                                      // the uid. localSync itself therefore runs on the UI thread.
                                      AsyncTask<Void, Void, Void> async_client =  new AsyncTask<Void, Void, Void> () {
                                          @Override
                                          protected Void doInBackground(Void... params) {
                                              try{
                                                  // If discovery's list is empty, nothing is posted,
                                                  // and the click only closes the dialog.
                                                  if (!discovery.isDeviceListEmpty()) {
                                                      final String name = items.get(position);
                                                      final String uid = uids.get(position);

                                                      // Both runnables are posted from the worker thread,
                                                      // so the toast is queued before the sync starts.
                                                      runOnUiThread(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              MiscMethods.showToast(MyDataActivity.this,
                                                                      getString(R.string.start_sync_with_devices, name), false);
                                                          }
                                                      });

                                                      runOnUiThread(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              localSync(uid);
                                                          }
                                                      });
                                                  }
                                              } catch (Throwable ex){
                                                  // Failures are only printed; the user gets no
                                                  // message from this task.
                                                  ex.printStackTrace();
                                              }
                                              return null;
                                          }

                                          @Override
                                          protected void onPostExecute(Void result) {
                                              super.onPostExecute(result);
                                          }
                                      };

                                      // From Honeycomb on, plain execute runs tasks one at a time,
                                      // so the thread-pool executor is named explicitly. Older
                                      // versions use execute.
                                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                          async_client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                      } else {
                                          async_client.execute();
                                      }
                                  }
                              });
                              return v;
                          }
                      };

                      // No click listener is passed here; clicks are handled by the listener set
                      // on each row in getView.
                      dialog.setItems(adapter, null);
                      dialog.setTitle(getResources().getString(R.string.available_devices));
                      // Each callback hops to the UI thread before touching the dialogs, items or
                      // the adapter.
                      Discovery.BacklogListener listener = new Discovery.BacklogListener() {


                          @Override
                          public void onFound(final String uid, final String name, String ip, int port) {
                              runOnUiThread(new Runnable() {

                                  @Override
                                  public void run() {
                                      // Only the first found device swaps the wait dialog for the
                                      // list. Later ones just add rows, because waitDialog is no
                                      // longer showing. For example, with three devices found, the
                                      // first call shows the list and all three calls append a
                                      // row.
                                      if (waitDialog.isShowing()) {
                                          waitDialog.dismiss();
                                          dialog.show();
                                      }
                                      // Names are appended with no duplicate check, so a device
                                      // reported twice appears twice.
                                      uids.add(uid);
                                      items.add(name);
                                      adapter.notifyDataSetChanged();
                                  }
                              });
                          }

                          @Override
                          public void onFinish() {
                              runOnUiThread(new Runnable() {

                                  @Override
                                  public void run() {
                                      // When discovery ends with devices found, the list stays
                                      // open. With none found, the wait dialog closes and the
                                      // devices_not_found alert is shown.
                                      if (waitDialog.isShowing()) {
                                          waitDialog.dismiss();
                                      }
                                      // This checks discovery's own list, not items.
                                      if (discovery.isDeviceListEmpty()) {
                                          MiscMethods.showAlert(3,
                                                  getString(R.string.sync_unsuccessful),
                                                  getString(R.string.devices_not_found,
                                                          getString(R.string.sticky) + " "
                                                                  + getString(R.string.spassword),
                                                          getString(R.string.brand_account)),
                                                  MyDataActivity.this);
                                      }
                                  }
                              });
                          }
                      };

                      // Clears any listener left from an earlier startSync before installing this
                      // one, so old callbacks cannot reach dialogs from a previous run.
                      discovery.removeBacklogListener();
                      discovery.setBacklogListener(listener);
                      // Discovery starts last, after the listener is in place, so every result has
                      // a handler.
                      discovery.startDiscovery(dialog);
                  } catch (Throwable ex){
                      ex.printStackTrace();
                      // The full stack trace is written into a string and shown as a toast, so a
                      // discovery failure is visible on the device.
                      final StringWriter writer = new StringWriter();
                      PrintWriter printWriter = new PrintWriter( writer );
                      ex.printStackTrace( printWriter );
                      runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              MiscMethods.showToast(MyDataActivity.this, writer.toString(), true);
                          }
                      });
                  }
              } else {
                  // Reached when there is no connection or it is not Wi‑Fi.
                  MiscMethods.showAlert(2,
                          getResources().getString(R.string.error),
                          getResources().getString(R.string.wifi_unavailable),
                          MyDataActivity.this);
              }
        }else {
            // creating class for syncing
            final AsyncTask<Void, Void, CallbackResponse> synchronizeAsyncTask = new AsyncTask<Void, Void, CallbackResponse>() {

                /** The dialog. */
                private SPDialog dialog = new SPDialog(MyDataActivity.this);

                // Counts as success only when the result field is 0 and the code is 0 or
                // 9200–9203. For example, result 0 with code 9202 is success. Result 0 with code
                // -7 is not, and goes to the code switch in onPostExecute.
                private boolean isSuccessfulSynced (final CallbackResponse response) {
                    return response.getResult() == 0L && (response.getCode() == 0 || response.getCode() == 9200 ||
                            response.getCode() == 9201 || response.getCode() == 9202 || response.getCode() == 9203);
                }

                @Override
                protected void onPreExecute() {
                    // Runs on the UI thread before the background work. The non-cancelable
                    // progress dialog stays until onPostExecute or onCancelled dismisses it.
                    dialog.setStyle(SPDialog.STYLE_INFO);
                    dialog.setTitle(getResources().getString(R.string.db_sync));
                    dialog.setMessage(getResources().getString(R.string.db_sync_info));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.show();
                }

				@Override
				protected CallbackResponse doInBackground(Void... arg0) {
					// here I call a function to synchronize and return a message with the result
					CallbackResponse syncObj = new CallbackResponse();
					SPDBManager spdbManager = new SPDBManager(MyDataActivity.this);
					// open returns 0 on success. For any other value the fresh syncObj created
					// above is returned unchanged and handled by onPostExecute.
					if (spdbManager.open() == 0) {
						final MySPCManager spcManager = new MySPCManager(MyDataActivity.this, spdbManager);
						// check internet connection to pass the error if necessary
						final CallbackResponse connObj = new CallbackResponse();
						final int conRes = spcManager.GetConnectionStatus(connObj);
						// A status of SPC_RET_OK with code 0 returns null, which onPostExecute
						// reports with the free_set_up alert. Any other status goes on to
						// Synchronize.
						if (conRes == SPC_RETVAL.SPC_RET_OK.ordinal() && connObj.getCode() == 0) {
							spdbManager.close();
							return null;
						} else {
                            // The forced mode wins over the stored one, and a missing stored value
                            // gives 0. Example: stored 2 and forcedMode 1 call Synchronize(1);
                            // stored 2 and forcedMode null call Synchronize(2).
                            int initMode = PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this).getInt("force_sync_mode", 0);
                            if (forcedMode != null) {
                                initMode = forcedMode;
                            }
							spcManager.Synchronize(initMode);
							// The outcome is read afterwards through GetLastStatus, not from the
							// return of Synchronize.
							spcManager.GetLastStatus(syncObj);
							// Codes 9202 and 9203 cause the database to be reopened with a new
							// manager. The old one is closed first so the two are never open
							// together.
							if (syncObj.getResult() == 0L
									&& (syncObj.getCode() == 9202 || syncObj.getCode() == 9203)) {
								spdbManager.close();
                                SPDBManager newManager = new SPDBManager(MyDataActivity.this);
								int dbOpenRet = newManager.open();
								// 0 caches the reopened database. 7 turns the response into result
								// 0, code -7, empty message. For example, open returning 7 gives 7
								// * -1 = -7, which onPostExecute answers with the master password
								// prompt. Any other value keeps 9202/9203, which still counts as
								// success.
								switch (dbOpenRet) {
								case 0:
									CyvaTroApp app = (CyvaTroApp) getApplicationContext();
                                    // The app cache is filled before the manager is closed.
                                    app.cache(newManager);
                                    newManager.close();
									break;
								case 7:
									// don't display it as the error
									syncObj.setResult(0L);
									syncObj.setCode(dbOpenRet*-1);
									syncObj.setMess("");
									break;
								default:
									break;
								}
							} else {
								spdbManager.close();
							}
						}
					}
					return syncObj;
				}

                @Override
                protected void onPostExecute(final CallbackResponse result) {
                    // The progress dialog closes first so any message shown below is not hidden
                    // behind it.
                    dialog.dismiss();
                    if (result != null) {
                        if (isSuccessfulSynced(result)) {
                            // The kept credentials are needed only for pin verification, so they
                            // are dropped once a sync succeeds.
                            onlineEmail = onlinePassword = null;
                            // Code 0 shows no toast. 9200–9203 each show their own message.
                            switch(result.getCode()) {
                            case 9200:
                                MiscMethods.showToast(MyDataActivity.this, getResources().getString(R.string.err9200_msg), true);
                                break;
                            case 9201:
                                MiscMethods.showToast(MyDataActivity.this, getResources().getString(R.string.err9201_msg), true);
                                break;
                            case 9202:
                                MiscMethods.showToast(MyDataActivity.this, getResources().getString(R.string.err9202_msg), true);
                                break;
                            case 9203:
                                MiscMethods.showToast(MyDataActivity.this, getResources().getString(R.string.err9203_msg), true);
                                break;
                            }
                            // Removing force_sync_mode makes the next sync fall back to mode 0
                            // unless a new mode is stored. commit writes the change before the
                            // screen refresh.
                            PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this).edit().remove("force_sync_mode").commit();
                            onResumeInner();
                        } else if (result.getResult() == 0L) {
                            switch (result.getCode()) {
                            case -7:
                                final View passwordForm = MiscMethods.inflateTextPasswordLayout(MyDataActivity.this);
                                final EditText passField = (EditText) passwordForm.findViewById(R.id.passwordEditText);

                                final SPDialog alert = new SPDialog(MyDataActivity.this);
                                alert.setCancelable(false);
                                // The dialog stays open after OK, so a wrong password can be
                                // retried. It is dismissed only when the database opens.
                                alert.setDismissOnClick(false);
                                alert.setTitle(R.string.master_required);
                                alert.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        // Empty input is ignored and the dialog remains.
                                        if (!passField.getText().toString().isEmpty()) {
                                            final String masterPassword = passField.getText().toString();
                                            final SPDBManager spdbManager = new SPDBManager(MyDataActivity.this);
                                            // The password is set on the manager before open,
                                            // which needs it to unlock the database.
                                            spdbManager.setLocalMasterPassword(masterPassword);
                                            final int dbOpenRet = spdbManager.open();
                                            switch (dbOpenRet) {
                                                case 0:
                                                    // With no stored secure values, they are imported
                                                    // with the new password. Otherwise they are
                                                    // converted from the current static master password
                                                    // to the new one, and the pending convert-from value
                                                    // is cleared.
                                                    if (MySPCManager.isSecureValuesEmpty(MyDataActivity.this)) {
                                                        MySPCManager.importSecureValues(spdbManager, masterPassword, MyDataActivity.this);
                                                    } else {
                                                        MySPCManager.convertSecureValues(SPDBManager.getMasterPassword(), masterPassword, MyDataActivity.this);
                                                        MySPCManager.setMasterToConvertFrom(null, MyDataActivity.this);
                                                    }
                                                    // The static password is replaced only after the
                                                    // conversion above has read the old value. Swapping
                                                    // these steps would convert from the new password to
                                                    // itself.
                                                    SPDBManager.setMasterPassword(masterPassword);
                                                    final CyvaTroApp app = (CyvaTroApp) getApplicationContext();
                                                    app.cache(spdbManager);
                                                    spdbManager.close();
                                                    alert.dismiss();
                                                    PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this).edit().remove("force_sync_mode").commit();
                                                    onResumeInner();
                                                    break;
                                                // Any non-zero open result keeps the dialog up and
                                                // only shows a toast.
                                                default:
                                                    MiscMethods.showToast(MyDataActivity.this, getString(R.string.authentication_failed), false);
                                                    break;
                                            }
                                        }
                                    }
                                });
                                alert.setMessage(getString(R.string.cloud_mp_required_message));
                                alert.setView(passwordForm);
                                alert.show();

                                break;
                            case 1002:
                                // Code 1002 leads to device authorization instead of an error
                                // message.
                                startAuthorizeDeviceDialog();
                                break;
                            case 4002:
                                // start activity for pin verification
                                final Intent pinIntent = new Intent(MyDataActivity.this, PinVerificationActivity.class);
                                // Passes the kept online credentials. Request code 100 marks the
                                // reply when the activity returns.
                                pinIntent.putExtra("email", onlineEmail);
                                pinIntent.putExtra("password", onlinePassword);
                                startActivityForResult(pinIntent, 100);
                                break;
                            case 9107:
                            case 9111:
                                // validDB is a static flag. When it is false, these codes produce
                                // the incompatible_version alert; otherwise they produce the
                                // generic response alert.
                                if (!MySPCManager.validDB) {
                                    MiscMethods.showAlert(2, getResources().getString(R.string.incompatible_version), getResources().getString(R.string.update_your_application_please), MyDataActivity.this);
                                } else {
                                    MiscMethods.showAlertForResponse(result, MyDataActivity.this);
                                }
                                break;
                            case 9109:
                                final SPDialog d9109 = new SPDialog(MyDataActivity.this);
                                d9109.setStyle(SPDialog.STYLE_WARNING);
                                d9109.setTitle(getString(R.string.sync_unsuccessful));
                                d9109.setMessage(getString(R.string.err9109_msg));
                                d9109.setPositiveButton(getString(R.string.download_db), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Retries the sync with forced mode 1, offered under the
                                        // download_db label. The neutral button has no listener
                                        // and only closes the dialog.
                                        startSync(1);
                                    }
                                });
                                d9109.setNeutralButton(getString(R.string.skip_sync), null);
                                d9109.setButtonsOrientation(1);
                                d9109.show();
                                break;
                            case 9113:
                                final SPDialog d9113 = new SPDialog(MyDataActivity.this);
                                d9113.setStyle(SPDialog.STYLE_WARNING);
                                d9113.setTitle(getString(R.string.sync_unsuccessful));
                                d9113.setMessage(getString(R.string.err9113_msg));
                                d9113.setPositiveButton(getString(R.string.upload_db), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Retries the sync with forced mode 2, offered under the
                                        // upload_db label.
                                        startSync(2);
                                    }
                                });
                                d9113.setNeutralButton(getString(R.string.skip_sync), null);
                                d9113.setButtonsOrientation(1);
                                d9113.show();
                                break;

                            default:
                                // Any other code with result 0 is shown through the generic
                                // response alert.
                                MiscMethods.showAlertForResponse(result, MyDataActivity.this);
                                break;
                            }

                        }
                    } else {
                        // A null result comes only from the connection status branch in
                        // doInBackground. It shows the free_set_up alert with a click listener
                        // that does nothing.
                        MiscMethods.showAlert(
                                2,
                                getResources().getString(
                                        R.string.sync_unsuccessful),
                                getResources().getString(
                                        R.string.free_set_up),
                                MyDataActivity.this, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                });
                    }
                }

                @Override
                protected void onCancelled() {
                    // Makes sure the non-cancelable progress dialog is not left on screen when the
                    // task is cancelled.
                    dialog.dismiss();
                    super.onCancelled();
                }
            };

            // test connection
            if (MiscMethods.isConnection(MyDataActivity.this)) {
                // execute the onlineSync
                MiscMethods.executeTask(synchronizeAsyncTask, (Void[]) null);
            } else {
                // Without a connection the task is never executed, so none of its dialogs appear.
                MiscMethods.showAlert(2, getResources().getString(R.string.error), getResources().getString(R.string.you_are_not_connected_to_the_internet), MyDataActivity.this);
            }
        }
    }

    /*
     * Runs the device-side account flows of the data screen: a Wi-Fi local sync with a peer identified
     * by uid, authorizing this device against the stored online account, and a background scan of
     * logins nearing expiration that ends in a sectioned dialog. Each flow is an AsyncTask that shows
     * a blocking SPDialog in onPreExecute, does database or MySPCManager work in doInBackground, and
     * reacts on the UI thread in onPostExecute by showing toasts or alerts or by calling onResumeInner
     * and startSync. The sync flow hides discovery while it runs and shows it again when it finishes
     * or is cancelled. The authorize flow passes its credentials to PinVerificationActivity through
     * the onlineEmail and onlinePassword fields.
     */

    /**
     * Synchronizes the local database with the peer given by uid, but only over a connected Wi-Fi
     * link; otherwise the same Wi-Fi-unavailable alert is shown and no task starts.
     */
    private void localSync(String uid) {

        discovery.setInvisible();
        AsyncTask<Void, Void, CallbackResponse> prog_sync = new AsyncTask<Void, Void, CallbackResponse>() {
            SPDialog dialog = new SPDialog(MyDataActivity.this);
            // Treats a zero result with code 0 or 9250 to 9253 as success; any other combination
            // goes to the error branch of onPostExecute.
            private boolean isSuccessfulSynced(CallbackResponse result) {
                if (result.getResult() == 0) {
                    if (result.getCode() == 0 || result.getCode() == 9250 || result.getCode() == 9251
                            || result.getCode() == 9252 || result.getCode() == 9253) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            protected void onPreExecute() {

            	dialog.setStyle(SPDialog.STYLE_INFO);
                dialog.setTitle(getResources().getString(R.string.db_sync));

                dialog.setMessage(getResources().getString(R.string.db_sync_info));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);

                dialog.show();

            }

            @Override
            protected CallbackResponse doInBackground(Void... params) {
                // Stays empty if the database fails to open, and is returned as is in that case.
                CallbackResponse syncObj = new CallbackResponse();
                SPDBManager spdbManager = new SPDBManager(MyDataActivity.this);
                if (spdbManager.open() == 0) {
                    MySPCManager spcManager = new MySPCManager(MyDataActivity.this, spdbManager);

                    CallbackResponse connObj = new CallbackResponse();
                    int response = spcManager.GetConnectionStatus(connObj);
                    // When the status call succeeds and reports code 0, the task returns null and
                    // never syncs; onPostExecute turns that null into the sync-unsuccessful alert.
                    if (response == SPC_RETVAL.SPC_RET_OK.ordinal()) {
                        if (connObj.getCode() == 0) {
                        	spdbManager.close();
                            return null;
                        }
                    }

                    spcManager.StartLocalSyncSynchronize(uid);

                    spcManager.GetLastStatus(syncObj);

                    // the database changed, so it is reopened and cached again
                    if ((syncObj.getResult() == 0) && (syncObj.getCode() == 9252 || syncObj.getCode() == 9253)) {
                        spdbManager.close();
                        spdbManager = new SPDBManager(MyDataActivity.this);
                        int r = spdbManager.open();
                        switch (r) {
                            case 0:
                                CyvaTroApp app = (CyvaTroApp) getApplicationContext();
                                app.cache(spdbManager);
                                break;
                            // An open result of 7 is rewritten to a zero result with code -7,
                            // which makes onPostExecute ask for the master password. For example r
                            // = 7 gives setCode(-7), and the -7 case then shows the prompt.
                            case 7:
                                syncObj.setResult(0);
                                syncObj.setCode(r*-1);
                                syncObj.setMess("");
                                break;
                        }

                    }

                }
                spdbManager.close();
                return syncObj;
            }

            @Override
            protected void onPostExecute(CallbackResponse result) {
                // The progress dialog is dismissed first on every path, including the null result.
                dialog.dismiss();
                if (result != null) {
                    if (isSuccessfulSynced(result)) {
                        // Codes 0 and 9251 have no dedicated message and fall to the default toast
                        // that shows the raw code.
                        switch (result.getCode()) {
                            case 9250:
                                MiscMethods.showToast(MyDataActivity.this, getResources().getString(R.string.err9250_msg), true);
                                break;
                            case 9252:
                                MiscMethods.showToast(MyDataActivity.this, getResources().getString(R.string.err9252_msg), true);
                                break;
                            case 9253:
                                MiscMethods.showToast(MyDataActivity.this, getResources().getString(R.string.err9253_msg), true);
                                break;
                            default:
                                MiscMethods.showToast(MyDataActivity.this, "Result: " + result.getCode(), true);
                                break;
                        }
                        // Reloads the screen after any successful sync so the view reflects the
                        // synchronized data.
                        onResumeInner();
                    } else {
                        // A nonzero result is not handled here, so no alert is shown for it; only
                        // zero results with an error code reach the switch.
                        if (result.getResult() == 0) {

                            switch (result.getCode()) {
                                case -7:
                                    // Ask for Master Password
                                    final View passwordForm = MiscMethods.inflateTextPasswordLayout(MyDataActivity.this);

                                    final EditText passField = (EditText) passwordForm.findViewById(R.id.passwordEditText);
                                    final SPDialog alert = new SPDialog(MyDataActivity.this);
                                    alert.setCancelable(false);
                                    // With dismiss-on-click off, a wrong or empty password keeps
                                    // the dialog open so the user can retry; it is dismissed only
                                    // after the database opens.
                                    alert.setDismissOnClick(false);
                                    alert.setTitle(R.string.master_required);
                                    alert.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View arg0) {
                                            // Empty input is ignored without feedback.
                                            if (!passField.getText().toString().isEmpty()) {
                                                String masterPassword = passField.getText().toString();

                                                SPDBManager spdbManager = new SPDBManager(MyDataActivity.this);

                                                spdbManager.setLocalMasterPassword(masterPassword);

                                                int r = spdbManager.open();
                                                switch (r) {
                                                    case 0:
                                                        // On first use the secure values are imported under
                                                        // the new master password; otherwise they are
                                                        // converted from the current static master password
                                                        // to the new one, and the convert-from marker is
                                                        // then cleared.
                                                        if (MySPCManager.isSecureValuesEmpty(MyDataActivity.this)) {
                                                            MySPCManager.importSecureValues(spdbManager, masterPassword, MyDataActivity.this);
                                                        } else
                                                        {
                                                            MySPCManager.convertSecureValues(SPDBManager.getMasterPassword(), masterPassword, MyDataActivity.this);
                                                            MySPCManager.setMasterToConvertFrom(null, MyDataActivity.this);
                                                        }

                                                        // The static master password is replaced only after
                                                        // the conversion above, because the conversion reads
                                                        // the old value through getMasterPassword.
                                                        SPDBManager.setMasterPassword(masterPassword);

                                                        CyvaTroApp app = (CyvaTroApp) getApplicationContext();

                                                        // The opened manager is cached in the application
                                                        // before it is closed.
                                                        app.cache(spdbManager);

                                                        spdbManager.close();

                                                        alert.dismiss();
                                                        onResumeInner();
                                                        break;
                                                    default:
                                                        MiscMethods.showToast(MyDataActivity.this, getString(R.string.authentication_failed), false);
                                                        break;
                                                }
                                            }
                                        }
                                    });
                                    alert.setMessage(getString(R.string.cloud_mp_required_message));
                                    alert.setView(passwordForm);
                                    alert.show();

                                    break;
                                case 9157:
                                case 9161:
                                    // For codes 9157 and 9161, an invalid database triggers an
                                    // incompatible-version alert asking for an update; otherwise
                                    // the generic response alert is shown.
                                    if (MySPCManager.validDB == false) {
                                        MiscMethods.showAlert(2, getResources().getString(R.string.incompatible_version), getResources().getString(R.string.update_your_application_please), MyDataActivity.this);
                                    } else {
                                        MiscMethods.showAlertForResponse(result, MyDataActivity.this);
                                    }
                                    break;
                                default:
                                    // catch all other ERRORS
                                    MiscMethods.showAlertForResponse(result, MyDataActivity.this);
                                    break;
                            }

                        }
                    }
                } else {
                    MiscMethods.showAlert(2, getResources().getString(R.string.sync_unsuccessful), getResources().getString(R.string.free_set_up), MyDataActivity.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }
                // Runs after every onPostExecute path, so discovery is restored even when an error
                // dialog is still open.
                discovery.setVisible();
            }

            @Override
            protected void onCancelled() {
                dialog.dismiss();
                discovery.setVisible();
                super.onCancelled();
            }
        };

        if (MiscMethods.isConnection(MyDataActivity.this)) {
            if (MiscMethods.isWiFi(MyDataActivity.this)) {
                prog_sync.execute((Void[]) null);
            } else {
                MiscMethods.showAlert(2, getResources().getString(R.string.error), getResources().getString(R.string.wifi_unavailable), MyDataActivity.this);

            }
        } else {
            MiscMethods.showAlert(2, getResources().getString(R.string.error), getResources().getString(R.string.wifi_unavailable), MyDataActivity.this);
        }
    }

	/**
	 * Authorizes this device with the online account.
	 */
	private void startAuthorizeDeviceDialog() {

		// Reads the stored credentials, connects the account, and then returns the last status
		// from the manager so onPostExecute can branch on its code.
		AsyncTask<Void, Void, CallbackResponse> prog_login = new AsyncTask<Void, Void, CallbackResponse>() {
			SPDialog dialog = new SPDialog(MyDataActivity.this);

			@Override
			protected void onPreExecute() {
                dialog.setStyle(SPDialog.STYLE_INFO);
                dialog.setTitle(getResources().getString(R.string.connecting_to_account));
                dialog.setMessage(getResources().getString(R.string.wait_please));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.show();

			}

			@Override
			protected CallbackResponse doInBackground(Void... params) {

				MySPCManager spcManager = new MySPCManager(MyDataActivity.this);

				CallbackResponse obj = new CallbackResponse();

				int response = spcManager.GetAuthCredentials(obj);
				// Credentials are accepted only when the call returns OK and the response has
				// result 0 and code 0; any other response is returned unchanged for onPostExecute
				// to report.
				if (response == SPC_RETVAL.SPC_RET_OK.ordinal() && obj.getResult() == 0 && obj.getCode() == 0) {
					onlineEmail = obj.getMess();
					onlinePassword = (String) obj.getObject();
				} else {
					return obj;
				}

				// An OK or STATUS return both lead to GetLastStatus, because the code that decides
				// the next step is read from that status and not from the connect return value.
				response = spcManager.ConnectAccount(onlineEmail, onlinePassword, "");
				if (response == SPC_RETVAL.SPC_RET_OK.ordinal() || response == SPC_RETVAL.SPC_RET_STATUS.ordinal()) {
					CallbackResponse obj2 = new CallbackResponse();

					spcManager.GetLastStatus(obj2);
					return obj2;
				} else
					return obj;

			}

			@Override
			protected void onPostExecute(CallbackResponse result) {
				dialog.dismiss();

				// Codes 0 and 4005 both continue straight into startSync(null).
				if (result != null && result.getResult() == 0) {
					switch (result.getCode()) {
					case 0: {
						startSync(null);
						break;
					}// 0

					case 4001: {
						final SPDialog connectRefusedDialog = new SPDialog(MyDataActivity.this);
						connectRefusedDialog.setStyle(SPDialog.STYLE_ERROR);
						connectRefusedDialog.setTitle(getResources().getString(R.string.error_X, 4001));
						connectRefusedDialog.setMessage(getResources().getString(R.string.err4001_msg, getString(R.string.brand_account)));
						connectRefusedDialog.setPositiveButton(getResources().getString(R.string.reconnect), new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Reconnect starts the whole authorize flow again, including
								// reading the credentials.
								startAuthorizeDeviceDialog();
							}
						});
						connectRefusedDialog.setNeutralButton(getResources().getString(R.string.quit), new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								discovery.setInvisible();
								finish();
							}
						});
						connectRefusedDialog.setCancelable(true);
						// Cancelling the dialog only closes it and takes no further action.
						connectRefusedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {

							}
						});
						connectRefusedDialog.show();
						break;
					}// 4001

					case 4002: {
						// Code 4002 hands the credentials saved in the fields to
						// PinVerificationActivity with request code 100, so the result comes back
						// through onActivityResult.
						Intent verificationactivity = new Intent(MyDataActivity.this, PinVerificationActivity.class);
						verificationactivity.putExtra("email", onlineEmail);
						verificationactivity.putExtra("password", onlinePassword);

						startActivityForResult(verificationactivity, 100);
						break;
					}// 4002

					case 4005: {
						startSync(null);
						break;
					}// 4005

					default:
						// catch all other ERRORS
						MiscMethods.showAlertForResponse(result, MyDataActivity.this);
						break;

					}// switch
				} else {
					// A nonzero result is reported with the generic response alert; a null result
					// gets the could-not-connect alert.
					if (result != null) {
						MiscMethods.showAlertForResponse(result, MyDataActivity.this);
					} else {
						MiscMethods.showAlert(2, getResources().getString(R.string.error), getResources().getString(R.string.could_not_connect_to_account), MyDataActivity.this);
					}
				}
			}

			@Override
			protected void onCancelled() {
				dialog.dismiss();
				super.onCancelled();
			}
		};
        // Unlike the sync task, this task is started through MiscMethods.executeTask rather than
        // execute.
        MiscMethods.executeTask(prog_login, (Void[]) null);
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void checkExpiredLogins() {
        // Scans the cached logins in the background and groups those close to expiration into
        // one-day, five-day, ten-day and fifteen-day bands; onPostExecute shows one dialog only if
        // at least one band is not empty.
        AsyncTask<Void, Void, Void> async_cient = new AsyncTask<Void, Void, Void>() {

            // Prefix of the per-login preference key check_expired_<id>, which stores the last
            // time the user acknowledged that login; a login is skipped for 24 hours after that.
            final String CHECK_EXPIRED = "check_expired";
            List<AccountLogin> expireList1day = new ArrayList<AccountLogin>();
            List<AccountLogin> expireList5days = new ArrayList<AccountLogin>();
            List<AccountLogin> expireList10days = new ArrayList<AccountLogin>();
            List<AccountLogin> expireList15days = new ArrayList<AccountLogin>();
            // Flat list that mirrors the dialog rows in order, with a null for each section title,
            // so onItemClick can index it directly by position.
            List<AccountLogin> expireListGlobal = new ArrayList<AccountLogin>();

            // Converts a count of days to milliseconds, for example daysLeft(5) = 5 * 86,400,000 =
            // 432,000,000.
            private long daysLeft(long count) {
                return (long) count * 1000 * 60 * 60 * 24;
            }

            @Override
            protected Void doInBackground(Void... params) {

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this);

                try {
                    CyvaTroApp spApp = (CyvaTroApp) getApplicationContext();
                    long now = Calendar.getInstance().getTime().getTime();
                    for (AccountLogin item : spApp.logins) {

                        if (WTimestamp.convertToWinValue(item.getExpiration()) == WTimestamp.WIN_ZERO_TIMESTAMP) {
                            continue;
                        }
                        // A missing key reads as 0, so a login that was never acknowledged always
                        // passes the 24-hour timeout check.
                        long LastUpdateTime = pref.getLong(CHECK_EXPIRED + "_" + item.getId(), 0);

                        long maxTime = 24 * 60 * 60 * 1000;

                        boolean timeout = (System.currentTimeMillis() - LastUpdateTime) >= maxTime;

                        if (timeout == false) {
                            continue;
                        }

                        // Both times are in milliseconds. A login with 3 days left gives diff
                        // 259,200,000, which is above daysLeft(1) and at most daysLeft(4), so it
                        // falls in no band and is not listed. Each band covers only the final day
                        // before its mark, for example more than 4 days and up to 5 days.
                        long diff = item.getExpiration() - now;

                        if (diff > 0 && diff <= daysLeft(1)) {
                            expireList1day.add(item);
                        } else if (diff > daysLeft(4) && diff <= daysLeft(5)) {
                            expireList5days.add(item);
                        } else if (diff > daysLeft(9) && diff <= daysLeft(10)) {
                            expireList10days.add(item);
                        } else if (diff > daysLeft(14) && diff <= daysLeft(15)) {
                            expireList15days.add(item);
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                return null;
            }

            // Must be called in the same order the sections are added to the adapter, because it
            // appends to expireListGlobal and the click handler relies on that order.
            private void addListToDialog(SeparatedListAdapter listAdapter, List<AccountLogin> expireList, String title) {
                int i = 0;
                // The usernames are copied into an array so the row adapter has a fixed list of
                // labels.
                final String[] items = new String[expireList.size()];


                // null marks the section header position
                expireListGlobal.add(null);
                for (AccountLogin item : expireList) {
                    expireListGlobal.add(item);
                    items[i++] = item.getUsername();
                }

                ArrayAdapter<String> entryAdapter = new ArrayAdapter<String>(MyDataActivity.this, R.layout.simple_list_item, items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        TextView txt = (TextView) v.findViewById(android.R.id.text1);
                        txt.setText(getItem(position));
                        txt.setTextColor(Color.parseColor("#0192d1"));
                        txt.setTextSize(23);
                        txt.setHighlightColor(Color.parseColor("#7f7f7f"));
                        return v;
                    }
                };
                listAdapter.addSection(title, entryAdapter);
            }


            @Override
            protected void onPostExecute(final Void result) {

                if (expireList1day.size() != 0 || expireList5days.size() != 0 || expireList10days.size() != 0 || expireList15days.size() != 0) {
                    try {
                        // A dialog left over from an earlier check is dismissed first, so only one
                        // expiration dialog is ever tracked.
                        if (expireddialog != null && expireddialog.isShowing()) {
                            expireddialog.dismiss();
                            expireddialog = null;
                        }
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                    } catch (Exception exx) {
                        exx.printStackTrace();
                    }
                    expireddialog = new SPDialog(MyDataActivity.this);
                    expireddialog.setStyle(3);
                    expireddialog.setTitle(getString(R.string.expiration));

                    SeparatedListAdapter a = new SeparatedListAdapter(MyDataActivity.this);

                    // Sections are added from the nearest expiration to the furthest, and each
                    // empty band is skipped so no title appears without rows.
                    if (!expireList1day.isEmpty()) {
                        addListToDialog(a, expireList1day, getString(R.string.expires_in_X_days, 1));
                    }

                    if (!expireList5days.isEmpty()) {
                        addListToDialog(a, expireList5days, getString(R.string.expires_in_X_days, 5));
                    }

                    if (!expireList10days.isEmpty()) {
                        addListToDialog(a, expireList10days, getString(R.string.expires_in_X_days, 10));
                    }

                    if (!expireList15days.isEmpty()) {
                        addListToDialog(a, expireList15days, getString(R.string.expires_in_X_days, 15));
                    }


                    expireddialog.setItems(a, new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1,
                                                int position, long arg3) {
                            expireddialog.dismiss();

                            // A click on a section title finds null and does nothing beyond
                            // closing the dialog.
                            if (expireListGlobal.get(position) != null) {

                                CyvaTroApp spApp = (CyvaTroApp) getApplicationContext();
                                // Acknowledges only the clicked login, which hides it from checks
                                // for the next 24 hours.
                                PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this).edit().putLong(CHECK_EXPIRED + "_" + expireListGlobal.get(position).getId(), System.currentTimeMillis()).commit();

                                // The login's account is looked up first as a web account and then
                                // as an app account, using a probe object that carries only the
                                // id; if neither is found, nothing opens.
                                AccountWeb webitem = new AccountWeb();
                                webitem.setId(expireListGlobal.get(position).getAccountID());
                                if (spApp.contains(webitem)) {
                                    updateWithSPItem(spApp.get(webitem));
                                } else {

                                    AccountApp appitem = new AccountApp();
                                    appitem.setId(expireListGlobal.get(position).getAccountID());

                                    if (spApp.contains(appitem)) {
                                        updateWithSPItem(spApp.get(appitem));
                                    }
                                }
                            }
                        }
                    });
                    expireddialog.setNegativeButton(getString(R.string.clear), new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            expireddialog.dismiss();

                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this).edit();
                            // Clear acknowledges every listed login at once, skipping the null
                            // title markers, and writes all keys in a single commit.
                            for (AccountLogin item : expireListGlobal) {
                                if (item != null) {
                                    edit = edit.putLong(CHECK_EXPIRED + "_" + item.getId(), System.currentTimeMillis());
                                }
                            }


                            edit.commit();

                        }
                    });
                    // OK only closes the dialog, so the same logins are shown again on the next
                    // check.
                    expireddialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            expireddialog.dismiss();
                        }
                    });
                    expireddialog.show();

                }

                super.onPostExecute(result);
            }


        };


        // From API 11 on, the task runs on the thread-pool executor so it can run alongside other
        // AsyncTasks instead of waiting in the default serial queue.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            async_cient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            async_cient.execute();
        }
    }

    /*
     * Keeps cached lists of installed launcher apps and URL-handling browsers, and finds launcher apps
     * that have no app account but match saved web accounts. updateAppsAndBrowsers registers two
     * receivers and starts the first loads. Package changes reload both lists and clear the whitelist,
     * and any change triggers a new account scan. Each preload builds its lists on a background
     * thread, swaps them into the public global fields in onPostExecute, and then raises its ready
     * flag. possibleAccounts polls that flag before reading the app globals.
     */

	/**
	 * Setup runs only while myReceiver is null, so repeat calls do not register duplicate
	 * receivers; later calls only reset the whitelist.
	 */
	private void updateAppsAndBrowsers() {

		if (myReceiver == null) {
			final String[] actions = { Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE, Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE};
			myReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					MiscMethods.log(intent.getAction());

					// Re-checks the action against the same array used to build the filter before
					// doing the reload work.
					if (Arrays.asList(actions).contains(intent.getAction())) {
						preloadBrowsersList();
						preloadAppsList();
						// Clearing forces isPackageInWhiteList to rebuild the list from
						// preferences on its next call.
						synchronized (whiteList) {
							whiteList.clear();
						}
						possibleAccounts(false);
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			// Package broadcasts carry a package: data URI, so without this scheme the filter
			// would not match them.
			filter.addDataScheme("package");
			for (String action : actions) {
				filter.addAction(action);
			}
			registerReceiver(myReceiver, filter);

			// A database change calls possibleAccounts(true), which first sleeps for the last
			// measured scan time so bursts of events are spread out.
			spdbReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					MiscMethods.log(intent.getAction());
					possibleAccounts(true);
				}
			};

			IntentFilter myfilter = new IntentFilter();
			myfilter.addAction("SPDB_CHANGED_EVENT");
			registerReceiver(spdbReceiver, myfilter);

			preloadBrowsersList();
			preloadAppsList();
			possibleAccounts(false);
		}

		// Runs on every call, so preference changes reach the whitelist even when the receivers
		// already exist.
		synchronized (whiteList) {
			whiteList.clear();
		}

	}

	private void preloadAppsList() {
		// Lowered before the task is queued, so a scan starting now waits for the fresh list and
		// never reads the old one.
		ispreloadAppsList.set(false);
		AsyncTask<Void, Void, List<String>> launchTask = new AsyncTask<Void, Void, List<String>>() {

			public HashMap<String, String> namesmapapps = new HashMap<String, String>();
			public HashMap<String, ResolveInfo> pkgsmapapps = new HashMap<String, ResolveInfo>();

			@Override
			protected List<String> doInBackground(Void... params) {
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);

				List<ResolveInfo> list = new ArrayList<ResolveInfo>();
				List<String> validationList = new ArrayList<String>();

				if (pkgAppsList != null) {
					for (ResolveInfo info : pkgAppsList) {
						if (info != null) {
							// Keeps the first activity returned for each package, so an app with
							// several launcher icons appears once.
							if (!validationList.contains(info.activityInfo.applicationInfo.packageName)) {
								validationList.add(info.activityInfo.applicationInfo.packageName);
								list.add(info);
								namesmapapps.put(info.activityInfo.applicationInfo.packageName, MiscMethods.trimString(info.loadLabel(getPackageManager()).toString()));
							}
						}
					}
				}

				List<String> finallist = new ArrayList<String>();
				for (int i = 0; i < list.size(); i++) {
					ResolveInfo ri = list.get(i);
					String pkg = ri.activityInfo.applicationInfo.packageName;
					finallist.add(pkg);
					pkgsmapapps.put(pkg, ri);
				}

				return finallist;
			}

			@Override
			protected void onPostExecute(List<String> list) {
				// Runs on the main thread; each global is cleared and refilled in place, so
				// references held elsewhere stay valid.
				globalMainListApps.clear();
				globalMainListApps.addAll(list);
				globalNamesMapApps.clear();
				globalNamesMapApps.putAll(namesmapapps);
				globalPkgsMapApps.clear();
				globalPkgsMapApps.putAll(pkgsmapapps);
				ispreloadAppsList.set(true);
			}
		};
		MiscMethods.executeTask(launchTask, new Void[0]);
	}

	private void possibleAccounts(final boolean forced) {

		// The check and the set are separate steps, so they are not atomic against each other;
		// callers here run on the main thread.
		if (possibleAccount.get() == false) {
			possibleAccount.set(true);

			AsyncTask<Void, Void, Void> launchTask = new AsyncTask<Void, Void, Void>() {

				HashMap<ResolveInfo, List<AccountWeb>> possibleaccounts = new HashMap<ResolveInfo, List<AccountWeb>>();
				List<String> globalMainListAppsCopy = new ArrayList<String>();
				HashMap<String, ResolveInfo> globalPkgsMapAppsCopy = new HashMap<String, ResolveInfo>();

				long time = 0L;

				@Override
				protected Void doInBackground(Void... params) {
					// A forced run first waits sleep ms (2 s) before it scans.
					if (forced) {
						try {
							Thread.sleep(sleep);
						}
						catch (Exception e) {
						}
					}

					time = System.currentTimeMillis();

					CyvaTroApp app = (CyvaTroApp) getApplicationContext();

					// wait until the apps list is loaded and the accounts are cached
					if (ispreloadAppsList.get() == false || app.isCached == false) {
						while (ispreloadAppsList.get() == false || app.isCached == false) {
							try {
								Thread.sleep(50);
							}
							catch (Exception e) {
							}
						}
					}

					// Snapshots of the app's account collections, so the loops below iterate over
					// copies rather than the live sets.
					Set<AccountApp> appAccounts = new HashSet<AccountApp>();
					appAccounts.addAll(app.appAccounts);

					Set<AccountWeb> webAccounts = new HashSet<AccountWeb>();
					webAccounts.addAll(app.webAccounts);

					// The globals are copied once the ready flag is true; a reload started later
					// does not affect this scan.
					globalMainListAppsCopy.addAll(globalMainListApps);
					globalPkgsMapAppsCopy.putAll(globalPkgsMapApps);

					for (final String pkg : globalMainListAppsCopy) {
						final ResolveInfo info = globalPkgsMapAppsCopy.get(pkg);
						final String urlFromPkg = packageToLink(info.activityInfo.applicationInfo.packageName);
						final ArrayList<AccountWeb> matches = new ArrayList<AccountWeb>();
				
						boolean isExists = false;
						// An app account whose link equals the APK source path means the app is
						// already covered, so its web matches are skipped.
						for (AccountApp aa : appAccounts) {
							if (aa.getLink().equals(info.activityInfo.applicationInfo.sourceDir)) {
								isExists = true;
								break;
							}
						}

						if (!isExists) {
							for (AccountWeb acc : webAccounts) {
								if (prematch(urlFromPkg, acc)) {
									matches.add(acc);
								}
							}
						}

						// Only packages with at least one candidate web account are stored, so an
						// empty map means nothing to offer.
						if (!matches.isEmpty()) {
							possibleaccounts.put(info, matches);
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void list) {

					possibleAccounts.clear();
					possibleAccounts.putAll(possibleaccounts);

					// The snackbar is built once and reused; it is shown again only when it is not
					// already on screen.
					if (!possibleAccounts.isEmpty() && (snackbar == null || !snackbar.isShowing())) {
						
						if (snackbar == null) {
							snackbar = Snackbar.with(MyDataActivity.this)
							.text(getString(R.string.compatible_apps_info))
							.duration(Snackbar.SnackbarDuration.LENGTH_LONG)
							.type(SnackbarType.MULTI_LINE)
							.actionLabel(getString(R.string.launch))
							.actionListener(new ActionClickListener() {
								@Override
								public void onActionClicked(Snackbar snackbar) {
									autoCreateAppAccountsDialog();
								}
							});
						}

						snackbar.show(MyDataActivity.this);
					}

					supportInvalidateOptionsMenu();

					// Cleared only after the results are published, so a new scan cannot start
					// while this one is updating the UI.
					possibleAccount.set(false);

					// delay for forced runs: the last run time, at least 2 seconds
					if (System.currentTimeMillis() - time >= 2000) {
						// Example: a scan lasting 3500 ms sets sleep to 3500; one lasting 800 ms
						// sets it to 2000.
						sleep = System.currentTimeMillis() - time;
					} else {
						sleep = 2000L;
					}
				}
			};
			MiscMethods.executeTask(launchTask, new Void[0]);
		}
	}

	private void preloadBrowsersList() {
		// Same publish-then-flag pattern as preloadAppsList, but for activities that open a web
		// URL.
		ispreloadBrowsersList.set(false);
		AsyncTask<Void, Void, List<String>> launchTask = new AsyncTask<Void, Void, List<String>>() {

			private HashMap<String, String> namesmap = new HashMap<String, String>();
			private HashMap<String, ResolveInfo> pkgsmap = new HashMap<String, ResolveInfo>();

			@Override
			protected List<String> doInBackground(Void... params) {

				String url = "http://www.example.com";
				Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				urlIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				List<ResolveInfo> otherApps = getPackageManager().queryIntentActivities(urlIntent, 0);
				
				List<ResolveInfo> list = new ArrayList<ResolveInfo>();
				List<String> validationList = new ArrayList<String>();

				if (otherApps != null) {
					for (ResolveInfo otherApp : otherApps) {
						if (otherApp != null) {
							// skip activities that only match by host or path
							int mask = otherApp.match & IntentFilter.MATCH_CATEGORY_MASK;
							if (mask != IntentFilter.MATCH_CATEGORY_HOST && mask != IntentFilter.MATCH_CATEGORY_PATH) {
								// Keeps the first matching activity per package, the same dedup
								// rule used for launcher apps.
								if (!validationList.contains(otherApp.activityInfo.applicationInfo.packageName)) {
									validationList.add(otherApp.activityInfo.applicationInfo.packageName);
									list.add(otherApp);
									namesmap.put(otherApp.activityInfo.applicationInfo.packageName, MiscMethods.trimString(otherApp.loadLabel(getPackageManager()).toString()));
								}
							}
						}
					}
				}

				List<String> finallist = new ArrayList<String>();
				for (int i = 0; i < list.size(); i++) {
					ResolveInfo ri = list.get(i);
					String pkg = ri.activityInfo.applicationInfo.packageName;
					finallist.add(pkg);
					pkgsmap.put(pkg, ri);
				}

				return finallist;
			}

			@Override
			protected void onPostExecute(List<String> list) {
				globalMainListBrowsers.clear();
				globalMainListBrowsers.addAll(list);
				globalNamesMapBrowsers.clear();
				globalNamesMapBrowsers.putAll(namesmap);
				globalPkgsMapBrowsers.clear();
				globalPkgsMapBrowsers.putAll(pkgsmap);
				ispreloadBrowsersList.set(true);
			}
		};
		MiscMethods.executeTask(launchTask, new Void[0]);
	}

	/**
	 * Returns true when pkg matches an entry; null or empty pkg returns false without building the
	 * list.
	 */
	public boolean isPackageInWhiteList(String pkg) {
		boolean found = false;

		if (!TextUtils.isEmpty(pkg)) {

			// An empty list means it was cleared, so it is rebuilt lazily: own package,
			// preference-enabled browsers, then enabled apps each stored as a ".*" prefix entry.
			ArrayList<String> mywhiteList = new ArrayList<String>();
			synchronized (whiteList) {
			if (whiteList.isEmpty()) {

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

				whiteList.add(this.getPackageName());

				if (pref.getBoolean("enable_ucweb", false)) {
					whiteList.add("com.UCMobile.*");
					whiteList.add("com.uc.browser.*");
				}
				if (pref.getBoolean("enable_dolphin", false)) {
					whiteList.add("mobi.mgeek.TunnyBrowser");
					whiteList.add("com.dolphin.browser.*");
				}

				FFUtils.updateFirefoxEnabledApps(this);
				String[] ff = FFUtils.loadArray("enabled_ff_apps", this);

				if (ff.length > 0) {
					for (String s : ff) {
						whiteList.add(s.concat(".*"));
					}
				}
			}
			
			// Iterates over a copy so that a clear or rebuild of whiteList during the loop cannot
			// disturb it.
			mywhiteList.addAll(whiteList);
			}

			// entries ending in ".*" match the prefix package and any package below it
			for (String minipat : mywhiteList) {
				if (!TextUtils.isEmpty(minipat)) {
					if (minipat.endsWith(".*")) {
						minipat = minipat.substring(0, minipat.length() - 2);
						// Example: entry "a.b.*" matches "a.b" and "a.b.c" but not "a.bc", because
						// the prefix must be followed by a dot.
						if (pkg.equals(minipat) || pkg.startsWith(minipat.concat("."))) {
							return true;
						}
					} else if (pkg.equals(minipat)) {
						return true;
					}
				}
			}
		}

		return found;
	}

    /*
     * Works out, on a background task, the ordered list of package names that an account can be opened
     * with, and warms up a custom tab for web accounts. preloadFilteredList waits until the browser or
     * app lists are marked loaded through the ispreload flags. It then sorts the ResolveInfo entries
     * and honours a choice remembered in default shared preferences; without one, it filters the
     * candidates and orders them by display name. fixDrawableSize supplies an icon for each candidate,
     * scaled to the launcher icon size and cached as a PNG. onPostExecute publishes the package list
     * and icons into globalFilteredList and globalIconsMap before ispreloadFilteredList turns true.
     */

	/**
	 * Starts the filtering task and returns at once; callers learn that the result is ready when
	 * ispreloadFilteredList turns true.
	 */
	public void preloadFilteredList(final SPItem spitem){
		// Cleared first, so readers wait for this run's result and not the previous one.
		ispreloadFilteredList.set(false);
		AsyncTask<Void,Void,List<String>> launchTask =new AsyncTask<Void, Void, List<String>>() {
			SharedPreferences pref;
			 final Collator collator;
			 private HashMap<ResolveInfo,Drawable> iconsmap;
			 {
				  pref=PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this);
				  collator = Collator.getInstance(Locale.US);
				  iconsmap= new HashMap<ResolveInfo, Drawable>();
			 }
			@Override
			protected List<String> doInBackground(Void... params) {
				List<String> list=null;
				if(spitem instanceof AccountWeb){
					// Polls with no time limit; an interrupted sleep is swallowed and polling goes
					// on.
					if(ispreloadBrowsersList.get()==false){
						while(ispreloadBrowsersList.get()==false){
							try{
								Thread.sleep(50);
							}catch(Exception ex){
							}
						}
					}
					 List<ResolveInfo> otherApps= new ArrayList<ResolveInfo>();
						
						for(String name:globalMainListBrowsers){
							otherApps.add(globalPkgsMapBrowsers.get(name));
						}
						
					
						
							// Ordered by package name so that BinarySearchByPkg can find the
							// remembered browser.
							Collections.sort(otherApps, new Comparator<ResolveInfo>() {

								@Override
								public int compare(ResolveInfo lhs, ResolveInfo rhs) {
										
									return collator.compare(lhs.activityInfo.applicationInfo.packageName, rhs.activityInfo.applicationInfo.packageName);
									
								}
							});
							// A remembered browser that is still installed gives a one-entry list.
							// An empty or unknown remembered value clears both preferences, and
							// the code falls through to the full list.
							if(pref.getBoolean("remember_my_choice",false) == true){
											
								
								list=new ArrayList<String>();
								
								String defBrowserPkg=pref.getString("remember_my_choice_browser",null);
								
								if(!TextUtils.isEmpty(defBrowserPkg)){
								if(defBrowserPkg.equals(floatingWindowTag)){
										list.add(defBrowserPkg);
										return list;
									 }else{
								// The key is lowercased because the search lowercases each package
								// name before comparing.
								int position=BinarySearchByPkg(otherApps.toArray(new ResolveInfo[otherApps.size()]), 0, otherApps.size() - 1, defBrowserPkg.toLowerCase(Locale.getDefault()));
								
								if(position!=-1){ ResolveInfo otherApp=otherApps.get(position);
								
								list.add(otherApp.activityInfo.applicationInfo.packageName);
								
								 return list;
								}
								
								 }
								}
								// commit writes synchronously, which is acceptable here because
								// this runs on the background thread.
								pref.edit().putBoolean("remember_my_choice", false).
								putString("remember_my_choice_browser", "")
								.commit();
							
							
							}
							
							List<ResolveInfo> supportedlist=new ArrayList<ResolveInfo>();
							
							List<ResolveInfo> list1=new ArrayList<ResolveInfo>();
														
							// Null entries, from names with no ResolveInfo in the map, are
							// skipped.
							for(ResolveInfo otherApp:otherApps){
								
								if(otherApp!=null){
									
									// skip handlers that match only by host or by path
									if((otherApp.match&0x0FFF0000)==0x00300000||(otherApp.match&0x0FFF0000)==0x00500000) continue;
									
									// Icons are loaded only for listed browsers, and this is where
									// iconsmap gets its browser entries.
									iconsmap.put(otherApp, fixDrawableSize(otherApp,getPackageManager()));
									
									if(isPackageInWhiteList(otherApp.activityInfo.applicationInfo.packageName)){
										supportedlist.add(otherApp);	
									}else{
										list1.add(otherApp);
									}
									
								
								}
								
							}
							
							
							// Orders by display name looked up by package name; both lists use
							// this ordering.
							Comparator<ResolveInfo> comparator=new Comparator<ResolveInfo>() {

								@Override
								public int compare(ResolveInfo lhs, ResolveInfo rhs) {
									return collator.compare(globalNamesMapBrowsers.get(lhs.activityInfo.applicationInfo.packageName), globalNamesMapBrowsers.get(rhs.activityInfo.applicationInfo.packageName));
									
								}
							};
								
							Collections.sort(supportedlist, comparator);	
							
								Collections.sort(list1, comparator);	
							
								
							
								// Whitelisted browsers come first, then the rest, each
								// alphabetical; whitelist {B} and others {C, A} give B, A, C.
								List<ResolveInfo> fulllist=new ArrayList<ResolveInfo>();
								
								for(int i=0;i<supportedlist.size();i++){
									
									ResolveInfo ri=supportedlist.get(i);
									
									fulllist.add(ri);
								}
								
								for(int i=0;i<list1.size();i++){
									
									ResolveInfo ri=list1.get(i);
									
									fulllist.add(ri);
									
								}
								
								List<String> finallist=new ArrayList<String>();
								
								for(int i=0;i<fulllist.size();i++){
									
									ResolveInfo ri=fulllist.get(i);
									
									String pkg=ri.activityInfo.applicationInfo.packageName;
									
									finallist.add(pkg);
								}
								
								list=finallist;
						
					
				}else if(spitem instanceof AccountApp){
					
					AccountApp item=(AccountApp)spitem;
					
					if(ispreloadAppsList.get()==false){
						
						while(ispreloadAppsList.get()==false){
							
							try{
								Thread.sleep(50);
							}catch(Exception ex){
								
							}
						}
						
					}
					
					// Both lists hold the same entries in different orders: by package name for
					// the remembered-choice search, and by sourceDir for the link search.
					List<ResolveInfo> pkgAppsList = new ArrayList<ResolveInfo>();
					List<ResolveInfo> pkgAppsListUrls = new ArrayList<ResolveInfo>();
					
				    for(String name:globalMainListApps){
				    	
				    	pkgAppsList.add(globalPkgsMapApps.get(name)); 
						pkgAppsListUrls.add(globalPkgsMapApps.get(name));
				    
						
				    }
				    
				    Collections.sort(pkgAppsList, new Comparator<ResolveInfo>() {
				    	 
	        			
	                        @Override
	                        public int compare(ResolveInfo lhs, ResolveInfo rhs) {
	                        	int i=collator.compare(lhs.activityInfo.applicationInfo.packageName, rhs.activityInfo.applicationInfo.packageName);
	                                    
	                            return i;
	                        }

	                    });
				    
				    
				    Collections.sort(pkgAppsListUrls, new Comparator<ResolveInfo>() {
			    	 
	        			
                         @Override
                         public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                         	int i=collator.compare(lhs.activityInfo.applicationInfo.sourceDir, rhs.activityInfo.applicationInfo.sourceDir);
                                     
                             return i;
                         }

                     });
				    
				    
					
					// Per-account keys built from item.getId(), so each app account remembers its
					// own choice.
					if(pref.getBoolean("remember_my_choice_app-"+item.getId(),false) == true){
						
						
						list=new ArrayList<String>();
						
						String defBrowserPkg=pref.getString("remember_my_choice_apppackage-"+item.getId(),null);
						
						if(!TextUtils.isEmpty(defBrowserPkg)){
						if(defBrowserPkg.equals(floatingWindowTag)){
								list.add(defBrowserPkg);
								return list;
							 }else{
						int position=BinarySearchByPkg(pkgAppsList.toArray(new ResolveInfo[pkgAppsList.size()]), 0, pkgAppsList.size() - 1, defBrowserPkg.toLowerCase(Locale.getDefault()));
						
						if(position!=-1){ ResolveInfo otherApp=pkgAppsList.get(position);
						
						list.add(otherApp.activityInfo.applicationInfo.packageName);
						
						 return list;
						}
						
						 }
						}
						pref.edit()
						.putBoolean("remember_my_choice_app-"+item.getId(), false)
						.putString("remember_my_choice_apppackage-"+item.getId(), "")
						.commit();
					
					
					}
					
					// getLink must be non-null; the lowercased link serves both as the
					// binary-search key and for the package-name containment test below.
					String url=item.getLink();
				    
				    url=url.toLowerCase(Locale.getDefault());
					
				    MiscMethods.log(url);
					
					// An exact match against a lowercased sourceDir gives a one-entry result; in
					// that case no icon is added to iconsmap.
					int position=BinarySearchByUrl(pkgAppsListUrls.toArray(new ResolveInfo[pkgAppsListUrls.size()]), 0, pkgAppsListUrls.size() - 1, url);
					
					if(position!=-1){
						
						
						list=new ArrayList<String>();
						
						
						ResolveInfo otherApp=pkgAppsListUrls.get(position);
						
						list.add(otherApp.activityInfo.applicationInfo.packageName);
						
						MiscMethods.log("App find "+otherApp.activityInfo.applicationInfo.packageName);
						
						
					}else{
					    
					    // An app matches when either name is a prefix of the other, or the link
					    // contains its package name. Account "mail" matches app "Mail Pro", and
					    // account "mail pro" matches app "Mail".
					    String accName = item.getName().toString().toLowerCase(Locale.getDefault()); 
						   
						  
						
					   List<ResolveInfo> list1=new ArrayList<ResolveInfo>();		
					
					boolean find=false;
					
					
					for(ResolveInfo info:pkgAppsList){
						
						
						
						// The contains check keeps a ResolveInfo listed twice in the source list
						// from appearing twice in the result.
						if(info!=null&&!list1.contains(info)){
							
							// Every package must have a display name in globalNamesMapApps, or the
							// lowercase call below throws.
							String appName=globalNamesMapApps.get(info.activityInfo.applicationInfo.packageName);
							
							String appname=appName.toLowerCase(Locale.getDefault());
							
							find=false;
							
							if(appname.startsWith(accName)){		
							find=true;
							}else if(accName.startsWith(appname)){
							find=true;
							}else if(url.contains(info.activityInfo.applicationInfo.packageName.toLowerCase(Locale.getDefault()))){
								find=true;
							}
							
							if(find){
								
								iconsmap.put(info, fixDrawableSize(info,getPackageManager()));
								list1.add(info);
								
							}
							
							
						}
					}
					
					
					
					
					Comparator<ResolveInfo> comparator=new Comparator<ResolveInfo>() {

						@Override
						public int compare(ResolveInfo lhs, ResolveInfo rhs) {
							return collator.compare(globalNamesMapApps.get(lhs.activityInfo.applicationInfo.packageName), globalNamesMapApps.get(rhs.activityInfo.applicationInfo.packageName));
							
						}
					};
						Collections.sort(list1, comparator);	
					
						
					
						List<String> finallist=new ArrayList<String>();
						
						for(int i=0;i<list1.size();i++){
							
							ResolveInfo ri=list1.get(i);
							
							String pkg=ri.activityInfo.applicationInfo.packageName;
							
							finallist.add(pkg);
						}
						
						list=finallist;
						
						
					}
				}
				
				// list stays null when spitem is neither AccountWeb nor AccountApp.
				return list;
				
			
				
				
			};

			// Recursive binary search over the inclusive range start..end, returning the matching
			// index or -1. Example: with 5 entries, 0..4 checks index 2; a smaller key recurses
			// into 0..1, a larger one into 3..4.
			private int BinarySearchByPkg(ResolveInfo[] list,int start,int end,String key){
			    
				int Median;
				if(start<0){
					MiscMethods.log("start < 0"); 
					    return -1;  //uřel nad hranicemi pole
					}else if(start > end){
					MiscMethods.log("start > end"); 
					    return -1;  //spektrum je prázdné
					}else
					{
					    Median = (start + end)/2;
					    
					    // Lowercased before comparing, so the array order and the key must both
					    // follow the collator on lowercased package names.
					    String temp=list[Median].activityInfo.applicationInfo.packageName.toLowerCase(Locale.getDefault());
					    
					    int compared=collator.compare(key, temp);
					    
					   if(compared < 0){
					        Median = BinarySearchByPkg(list, start, Median - 1, key);

					        
					    }else if(compared == 0){
					        
					    	
					    	  return Median;
					    	
					    }else if(compared>0){
					        Median = BinarySearchByPkg(list, Median + 1, end, key);

					        
					    }else {
					        MiscMethods.log("Unexpected behavior");
					        return -1;
					    }
					    
					    return Median;
					    
					}

			  };	
			 
			  // Same search as BinarySearchByPkg, but it compares the key with the lowercased
			  // sourceDir of each entry.
			  private int BinarySearchByUrl(ResolveInfo[] list,int start,int end,String key){
				    
					int Median;
					if(start<0){
						MiscMethods.log("start < 0"); 
						    return -1;  //uřel nad hranicemi pole
						}else if(start > end){
						MiscMethods.log("start > end"); 
						    return -1;  //spektrum je prázdné
						}else
						{
						    Median = (start + end)/2;
						    
						    String temp=list[Median].activityInfo.applicationInfo.sourceDir.toLowerCase(Locale.getDefault());
						    
						    int compared=collator.compare(key, temp);
						    
						   if(compared < 0){
						        Median = BinarySearchByUrl(list, start, Median - 1, key);

						        
						    }else if(compared == 0){
						        
						    	
						    	  return Median;
						    	
						    }else if(compared>0){
						        Median = BinarySearchByUrl(list, Median + 1, end, key);

						        
						    }else {
						        MiscMethods.log("Unexpected behavior");
						        return -1;
						    }
						    
						    return Median;
						    
						}

				  };	
			
			
			// Runs on the UI thread. The flag is set only after both collections are refilled, so
			// a reader that sees true finds them complete.
			@Override
			protected void onPostExecute(List<String> list) {
				
				globalFilteredList.clear();
				globalFilteredList.addAll(list);
				globalIconsMap.clear();
				globalIconsMap.putAll(iconsmap);
				ispreloadFilteredList.set(true);
				
			}

			
		
		};
		
		// The custom-tab warm-up below runs straight away on the calling thread, in parallel with
		// the task.
		MiscMethods.executeTask(launchTask, new Void[0]);
		
		
	    // Tabs are warmed when there is no remembered browser, or when the remembered one is among
	    // the packages known to CustomTabsHelper.
	    if(spitem instanceof AccountWeb){
	    	boolean useTabs=false;
	    	SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(this);
	    	if(pref.getBoolean("remember_my_choice",false) == true){
				
	    		 String defBrowserPkg=pref.getString("remember_my_choice_browser",null);
	    		 
	    		 if(Arrays.asList(CustomTabsHelper.getPackages()).contains(defBrowserPkg)){
	    			
	    			
	    			 useTabs=true;
	    		 }
	    		 
				
	    	}else{
	    		
	    		useTabs=true;
	    	}
	    	
	    	if(useTabs){
			
	    	String u=((AccountWeb)spitem).getUrl();
	    	
	    	if(!u.startsWith("http://")&&!u.startsWith("https://"))u="http://"+u;
	    	final String url=u;
	    	
	    	MiscMethods.log("Try preload page, state is "+customTabsSupported);
	    	
	        // Warm-up needs a connected helper; a false result from mayLaunchUrl starts the retry
	        // thread below.
	        if(customTabsSupported&&customTabActivityHelper!=null){
	        	boolean isPreLoaded=customTabActivityHelper.mayLaunchUrl(Uri.parse(url),null,null);
	            
	            MiscMethods.log("#1 Page "+url+" preloading "+" "+isPreLoaded); 
	            if(isPreLoaded==false){
	            new Thread(new Runnable(){

					@Override
					public void run() {
						// Up to ten more attempts 100 ms apart, about one second in all, stopping
						// at the first success.
						for(int i=0;i<10;i++){
						try {
							Thread.sleep(100);
						} catch (Exception e) {
							
							e.printStackTrace();
						}
						boolean isPreLoaded=customTabActivityHelper.mayLaunchUrl(Uri.parse(url),null,null);
			            
			            MiscMethods.log("#2 Page "+url+" preloading "+" "+isPreLoaded);
						
			            if(isPreLoaded){
			            	break;
			            }
			            
			            
				        }
						
					}
	            
	            
	            
	            }).start();
	            
	            }
	       }
	     }
	        
	 }
		
	}

	/**
	 * Cache files are named package-lastUpdateTime.png in the cache directory, so an app update
	 * changes the name and forces a new file. A cache hit is decoded straight from the file. On a
	 * miss, that package's old PNGs are deleted and the icon is loaded, scaled and written out.
	 */
	public Drawable fixDrawableSize(ResolveInfo ri, PackageManager pm) {
		File file=null;
		try {
            PackageInfo pi = pm.getPackageInfo(ri.activityInfo.applicationInfo.packageName, 0);
            String fileName = ri.activityInfo.applicationInfo.packageName + "-" + pi.lastUpdateTime + ".png";
            file = new File(getCacheDir(), fileName);
            
            if(file.exists()) {
                FileInputStream inStream = new FileInputStream(file);
                FileChannel inChannel = inStream.getChannel();
                // The whole file is read into one buffer sized from the channel, with the size
                // cast to int.
                ByteBuffer buffer = ByteBuffer.allocate((int)inChannel.size());
                inChannel.read(buffer);
                buffer.rewind();
                inChannel.close();
                inStream.close();
                byte[] data=buffer.array();
				Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
				return new BitmapDrawable(getResources(), bitmap);
            }else{
            	//delete old pngs on update of version
            	for (File f:getCacheDir().listFiles()) {
					// The "-" in the prefix keeps files of package "com.ab" from being deleted
					// when "com.a" is refreshed.
					if (f.getName().startsWith(ri.activityInfo.applicationInfo.packageName + "-") && f.getName().endsWith(".png")) {
                        f.delete();
                    }
				}
            }
        }catch(Exception e){
        	// Any failure, including an unknown package, falls through to loading the icon
        	// directly, with no cached file.
        	e.printStackTrace();
        }
		
		// Icons that are not BitmapDrawable are returned unscaled and never cached.
		Drawable image=ri.loadIcon(pm);
		if(image != null && image instanceof BitmapDrawable){
            Drawable d = getResources().getDrawable(R.drawable.ic_launcher);

			// The larger of the two ratios is used, so the result covers the launcher icon size in
			// both directions. A 72px launcher icon and a 48x48 icon give 1.5, that is 72x72; a
			// 96x48 icon gives max(0.75, 1.5) = 1.5, that is 144x72.
			float sf = 1.0f;
			int iconSize = Math.max(d.getIntrinsicWidth(), d.getIntrinsicHeight());
			sf = Math.max((float)iconSize /image.getIntrinsicWidth(),
					(float)iconSize / image.getIntrinsicHeight());

        	Bitmap bitmapResized;
        	
            // At scale 1 the original bitmap is cached as-is, and the original drawable is
            // returned.
            if(sf == 1.0f) {
            	try {
                    if(file != null) {
                    	if(file.exists())
                    		file.delete();
						file.createNewFile();
						FileOutputStream outStream = new FileOutputStream(file);
						((BitmapDrawable)image).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, outStream);
						outStream.close();
                        if(file.length() == 0) // an empty file is no usable cache entry
                        	file.delete();
                    }
				} catch (Exception e) {
					e.printStackTrace();
	            }
            } else {
            	// Rounding keeps the scaled size as close as possible to the computed target.
            	int sizeX = Math.round(image.getIntrinsicWidth() * sf);
    			int sizeY = Math.round(image.getIntrinsicHeight() * sf);
    			Bitmap b = ((BitmapDrawable)image).getBitmap();
    			bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, true);
    			
    			try {

                    if(file != null) {
                    	if(file.exists())
                    		file.delete();
						file.createNewFile();
						FileOutputStream outStream = new FileOutputStream(file);
						bitmapResized.compress(Bitmap.CompressFormat.PNG, 100, outStream);
						outStream.close();
                        if(file.length() == 0) // an empty file is no usable cache entry
                        	file.delete();
                    }
				} catch (Exception e) {
					e.printStackTrace();
	            }				
       			// The caller gets the resized bitmap, the same one just written to the cache file.
       			image = new BitmapDrawable(getResources(),bitmapResized);
        			
            }
        }
		return image;
	}

     String packageToLink(String pkg){
		
		// Pattern.quote is needed because split takes a regular expression, in which an unquoted
		// "." matches any character.
		String[] parts=pkg.split(Pattern.quote("."));
		
		StringBuilder sb=new StringBuilder();
		
		for(int i=parts.length-1;i>=0;i--){
			
			sb.append(parts[i]);
			
			if(i>0)sb.append(".");
			
			
		}
		
		String link="http://"+sb.toString();
		return link;
	}

	/**
	 * Returns true when both hosts end in the same two labels.
	 */
	private boolean prematch(String url1,AccountWeb acc){
		boolean result=false;
		
		try{
		// compare only the last two labels of both hosts
		String roothost1=new URL(url1).getHost().replaceAll(".*\\.(?=.*\\.)", "");
		String roothost2=new URL(acc.getUrl()).getHost().replaceAll(".*\\.(?=.*\\.)", "");
		
		if(roothost2.equals(roothost1)){
			result=true;
		}
		}catch(Exception ex){
		}
		
		return result;
}

    /*
     * Opens a saved app or web account in a target the user picks: an installed app, a browser, the
     * in-app web view or a floating window. Each entry point runs an AsyncTask that waits for the
     * shared preload flag, copies the shared package, name and icon maps and the candidate list into
     * task-local copies, then on the UI thread either follows a remembered choice from the default
     * SharedPreferences or shows an "open with" list. That list always ends with a floating-window
     * entry and comes with a checkbox that saves the remember flag. The tasks only read the shared
     * fields, so these must be filled before ispreloadFilteredList turns true.
     */

	/**
	 * The item is always cast to AccountApp for its link, and the given login is handed to every
	 * startFloatWindow call unchanged.
	 */
	public void openAppForItem(final SPItem item, final AccountLogin login)
	{
		AsyncTask<Void, Void, List<String>> launchTask = new AsyncTask<Void, Void, List<String>>()
		{
			SPDialog dialog = new SPDialog(MyDataActivity.this);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this);
			public HashMap<String, String> namesmapapps = new HashMap<String, String>();
			public HashMap<String, ResolveInfo> pkgsmapapps = new HashMap<String, ResolveInfo>();
			private HashMap<ResolveInfo, Drawable> iconsmap = new HashMap<ResolveInfo, Drawable>();
			
			@Override
			protected void onPreExecute()
			{
				// The progress dialog is shown only when the data is not ready yet; otherwise it
				// never appears and the isShowing check in onPostExecute skips the dismiss.
				if(!ispreloadFilteredList.get())
	        	{
	        		dialog.setStyle(SPDialog.STYLE_INFO);
	        		dialog.setTitle(getResources().getString(R.string.search));
	        		dialog.setMessage(getResources().getString(R.string.wait_please));
	        		dialog.setIndeterminate(true);
	        		dialog.setCancelable(false);
	        		dialog.show();
	        	}
			}
			
			@Override
			protected List<String> doInBackground(Void... params)
			{
				// wait until the preloaded list is ready
				if(!ispreloadFilteredList.get()) {
					// Polls every 50 ms with no time limit, so the task finishes only once the
					// flag becomes true; interrupts are swallowed and the loop keeps going.
					while(true) {
						if(ispreloadFilteredList.get()) break;
						try { Thread.sleep(50); } catch (Exception e) {}
					}
				}
				// Snapshots the shared maps so the adapter and click listeners created later keep
				// using the values taken here.
				pkgsmapapps.putAll(globalPkgsMapApps);
				namesmapapps.putAll(globalNamesMapApps);
				iconsmap.putAll(globalIconsMap);
				List<String> list = new ArrayList<String>();
				// Copied because onPostExecute appends floatingWindowTag; adding to the shared
				// list directly would add another tag row on every call.
				list.addAll(globalFilteredList);
				return list;
			}
			
			@Override
			protected void onPostExecute(List<String> list)
			{
				// Dismissing a dialog whose window has already gone, such as after the activity
				// was recreated, throws; the error is only logged so the launch flow still goes
				// on.
				try
				{
					if(dialog != null && dialog.isShowing())
			        	dialog.dismiss();
				} catch(IllegalArgumentException e) {
					e.printStackTrace();
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				// Fast path: a single real candidate whose APK sourceDir matches the account link,
				// ignoring case, is launched without asking; for example, link "/A/b.apk" and
				// sourceDir "/a/B.apk" match. The app starts only if startFloatWindow returns
				// true, and the return skips the remember and chooser logic. If the paths differ,
				// control falls through.
				if(list.size() == 1 && !list.get(0).equals(floatingWindowTag)) {
					String url = ((AccountApp) item).getLink().toLowerCase(Locale.getDefault());
					ResolveInfo info = pkgsmapapps.get(list.get(0));
					if(url.equals(info.activityInfo.applicationInfo.sourceDir.toLowerCase(Locale.getDefault()))) {
						if(startFloatWindow(item.getName(), login , info, ((AccountApp) item).getLink())) {
							startActivity(getPackageManager().getLaunchIntentForPackage(info.activityInfo.applicationInfo.packageName));
						}
						return;
					}
				}
				
				// The remember flag is stored per account under a key made from the item id; when
				// it is set, the first list entry is used directly rather than the stored
				// apppackage value.
				boolean remember = pref.getBoolean("remember_my_choice_app-"+item.getId(), false);
				if(remember) {
					if(list.get(0).equals(floatingWindowTag)) {
						startFloatWindow(item.getName(), login , null, ((AccountApp) item).getLink());
					} else {
						ResolveInfo rI = pkgsmapapps.get(list.get(0));
						// A remembered entry that points to this app's own package does nothing.
						if(!rI.activityInfo.applicationInfo.packageName.equals(getPackageName())) {
							if(startFloatWindow(item.getName(), login , rI, ((AccountApp) item).getLink()))
								startActivity(getPackageManager().getLaunchIntentForPackage(rI.activityInfo.applicationInfo.packageName));
						}
					}
				} else {
					// With no candidates there is nothing to choose from, so the user gets a toast
					// and the floating window opens instead.
					if(list.size() == 0) {
						MiscMethods.showToast(MyDataActivity.this, getString(R.string.no_results_found), false);
						startFloatWindow(item.getName(), login , null, ((AccountApp) item).getLink());
					} else {
						// Appended last, so the floating-window option is always the bottom row;
						// for example ["a","b"] becomes ["a","b",tag].
						list.add(floatingWindowTag);
						// Shadows the task's progress dialog field; this one is the chooser.
						final SPDialog dialog = new SPDialog(MyDataActivity.this);
						dialog.setTitle(R.string.open_with);
						final ArrayAdapter<String> othersAdapter = new ArrayAdapter<String>(MyDataActivity.this, R.layout.simple_list_item, list)
						{   
							 @Override
				             public View getView(int position, View convertView, ViewGroup parent)
							 {
				                 // Keeps the default row view, then replaces its icon and text;
				                 // the leading spaces add a gap after the icon.
				                 View v = super.getView(position, convertView, parent);
				                 TextView text = (TextView) v.findViewById(android.R.id.text1);
				                 if(!getItem(position).equals(floatingWindowTag)) {
					                 ResolveInfo rI = pkgsmapapps.get(getItem(position));
					            	 text.setCompoundDrawablesWithIntrinsicBounds(iconsmap.get(rI), null, null, null);
					            	 text.setText("  "+namesmapapps.get(rI.activityInfo.applicationInfo.packageName));
				                 } else {
				                	 text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_launcher), null, null, null);
				                	 text.setText("  "+getString(R.string.open_float_window));
				                 }
				                 return v;
				             }
						};
						// The picked package is saved only while the remember flag is on, so the
						// box must be ticked before a row is clicked for the choice to be stored.
						dialog.setItems(othersAdapter, new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3)
							{
								if(!othersAdapter.getItem(which).equals(floatingWindowTag)) {
									ResolveInfo rI = pkgsmapapps.get(othersAdapter.getItem(which));
									if(pref.getBoolean("remember_my_choice_app-"+item.getId(), false)) {
										pref.edit().putString("remember_my_choice_apppackage-"+item.getId(),rI.activityInfo.applicationInfo.packageName).commit();
									}
					            	if(startFloatWindow(item.getName(), login , rI, ((AccountApp) item).getLink()))
										startActivity(getPackageManager().getLaunchIntentForPackage(rI.activityInfo.applicationInfo.packageName));
								} else {
									if(pref.getBoolean("remember_my_choice_app-"+item.getId(), false)) {
										pref.edit().putString("remember_my_choice_apppackage-"+item.getId(),floatingWindowTag).commit();
									}
									startFloatWindow(item.getName(), login , null, ((AccountApp) item).getLink());
								}
							}
						});
						AssetsFontCheckBox check = new AssetsFontCheckBox(MyDataActivity.this);
						check.setText(R.string.make_it_default);
						check.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sticky_checkbox_selector, 0, 0, 0);
						// Converts 10 dp to pixels for the current density and truncates the
						// result; at density 2.0 this gives 20 px.
						int dp10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
						check.setCompoundDrawablePadding(dp10);
						// Removing the background and making the button transparent leaves the
						// compound selector drawable as the only visible box.
						check.setBackgroundDrawable(null);
						check.setButtonDrawable(android.R.color.transparent);
						check.setPadding(0, 0, 0, 0);
						// This branch runs only when remember is false, so the box always starts
						// unticked.
						check.setChecked(remember);
						check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
							@Override
							public void onCheckedChanged(CompoundButton arg0,boolean arg1)
							{
								// Each toggle writes the per-item flag at once with commit, which
								// blocks until saved; later clicks on a row read this value.
								pref.edit().putBoolean("remember_my_choice_app-"+item.getId(), arg1).commit();
							}
						});
						dialog.addWidgetView(check);
						dialog.show();
					}
				}
			}
		};
		MiscMethods.executeTask(launchTask);
	}

	/**
	 * The same flow as openAppForItem, but the item is cast to AccountWeb, one global remember key
	 * covers every item, and the login comes from getLogins instead of a parameter.
	 */
	public void openBrowserChooser(final SPItem item)
	{
		AsyncTask<Void, Void, List<String>> launchTask = new AsyncTask<Void, Void, List<String>>()
		{
			SPDialog dialog = new SPDialog(MyDataActivity.this);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this);
			public HashMap<String, String> namesmapbrowsers = new HashMap<String, String>();
			public HashMap<String, ResolveInfo> pkgsmapbrowsers = new HashMap<String, ResolveInfo>();
			private HashMap<ResolveInfo, Drawable> iconsmap = new HashMap<ResolveInfo, Drawable>();
			
			@Override
			protected void onPreExecute()
			{
				if(!ispreloadFilteredList.get())
	        	{
	        		dialog.setStyle(SPDialog.STYLE_INFO);
	        		dialog.setTitle(getResources().getString(R.string.search));
	        		dialog.setMessage(getResources().getString(R.string.wait_please));
	        		dialog.setIndeterminate(true);
	        		dialog.setCancelable(false);
	        		dialog.show();
	        	}
			}
			
			@Override
			protected List<String> doInBackground(Void... params)
			{
				// wait until the preloaded list is ready
				if(!ispreloadFilteredList.get()) {
					while(true) {
						if(ispreloadFilteredList.get()) break;
						try { Thread.sleep(50); } catch (Exception e) {}
					}
				}
				namesmapbrowsers.putAll(globalNamesMapBrowsers);
				pkgsmapbrowsers.putAll(globalPkgsMapBrowsers);
				iconsmap.putAll(globalIconsMap);
				List<String> list = new ArrayList<String>();
				list.addAll(globalFilteredList);
				return list;
			}
			
			@Override
			protected void onPostExecute(List<String> list)
			{
				try
				{
					if(dialog != null && dialog.isShowing())
			        	dialog.dismiss();
				} catch(IllegalArgumentException e) {
					e.printStackTrace();
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				// The number of logins decides the path: with exactly one it is used directly,
				// otherwise selectLogin asks the user, and the picked row's adapter item is cast
				// to AccountLogin.
				final List<AccountLogin> logins = getLogins(item);
				// Unlike the per-item app key, this flag applies to every web account at once.
				boolean remember = pref.getBoolean("remember_my_choice", false);
				if(remember) {
					if(list.get(0).equals(floatingWindowTag)) {
						if(logins.size() == 1) {
							AccountLogin login = logins.get(0);
							startFloatWindow(item.getName(), login , null, ((AccountWeb) item).getUrl());
						} else {
							selectLogin(item, new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3)
								{
									AccountLogin login = (AccountLogin) arg0.getAdapter().getItem(which);
									startFloatWindow(item.getName(), login , null, ((AccountWeb) item).getUrl());
								}
							});
						}
					} else {
						// When the remembered browser is this app itself, the URL opens in
						// WebActivity and no login is needed.
						final ResolveInfo rI = pkgsmapbrowsers.get(list.get(0));
						if(rI.activityInfo.applicationInfo.packageName.equals(getPackageName()))
							startActivity(new Intent(MyDataActivity.this, WebActivity.class).putExtra(WebActivity.URL_KEY, ((AccountWeb)item).getUrl()));
						else {
							if(logins.size() == 1) {
								AccountLogin login = logins.get(0);
								// The whitelist result is passed on to launch as its last
								// argument.
								launch(item, rI, login, isPackageInWhiteList(rI.activityInfo.applicationInfo.packageName));
							} else {
								// With several logins, a whitelisted browser is launched with a
								// null login and true, so no login picker is shown.
								if(isPackageInWhiteList(rI.activityInfo.applicationInfo.packageName)) {
									launch(item, rI, null, true);
								} else {
									selectLogin(item, new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3)
										{
											AccountLogin login = (AccountLogin) arg0.getAdapter().getItem(which);
											launch(item, rI, login, false);
										}
									});
								}
							}
						}
					}
				} else {
					// The tag is appended as the last row, the same as in the app chooser.
					list.add(floatingWindowTag);
					final SPDialog dialog = new SPDialog(MyDataActivity.this);
					dialog.setTitle(R.string.open_with);
					final ArrayAdapter<String> othersAdapter = new ArrayAdapter<String>(MyDataActivity.this, R.layout.simple_list_item, list)
					{   
						 @Override
			             public View getView(int position, View convertView, ViewGroup parent)
						 {
			                 View v = super.getView(position, convertView, parent);
			                 TextView text = (TextView) v.findViewById(android.R.id.text1);
			                 if(!getItem(position).equals(floatingWindowTag)) {
				                 ResolveInfo rI = pkgsmapbrowsers.get(getItem(position));
				            	 text.setCompoundDrawablesWithIntrinsicBounds(iconsmap.get(rI), null, null, null);
				            	 text.setText("  "+namesmapbrowsers.get(rI.activityInfo.applicationInfo.packageName));
			                 } else {
			                	 text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_launcher), null, null, null);
			                	 text.setText("  "+getString(R.string.open_float_window));
			                 }
			                 return v;
			             }
					};
					dialog.setItems(othersAdapter, new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3)
						{
							if(!othersAdapter.getItem(which).equals(floatingWindowTag)) {
								final ResolveInfo rI = pkgsmapbrowsers.get(othersAdapter.getItem(which));
								if(pref.getBoolean("remember_my_choice", false)) {
									// Saved under one global browser key only while the remember
									// flag is on.
									pref.edit().putString("remember_my_choice_browser",rI.activityInfo.applicationInfo.packageName).commit();
								}
								// Follows the same three cases as the remembered path: this app's
								// own web view, a single login, or a whitelisted browser versus
								// the login picker.
								if(rI.activityInfo.applicationInfo.packageName.equals(getPackageName()))
									startActivity(new Intent(MyDataActivity.this, WebActivity.class).putExtra(WebActivity.URL_KEY, ((AccountWeb)item).getUrl()));
								else {
									if(logins.size() == 1) {
										AccountLogin login = logins.get(0);
										launch(item, rI, login, isPackageInWhiteList(rI.activityInfo.applicationInfo.packageName));
									} else {
										if(isPackageInWhiteList(rI.activityInfo.applicationInfo.packageName)) {
											launch(item, rI, null, true);
										} else {
											selectLogin(item, new AdapterView.OnItemClickListener() {
												@Override
												public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3)
												{
													AccountLogin login = (AccountLogin) arg0.getAdapter().getItem(which);
													launch(item, rI, login, false);
												}
											});
										}
									}
								}
							} else {
								// The floating-window choice is stored with the same key as a
								// browser package, using the sentinel value.
								if(pref.getBoolean("remember_my_choice", false)) {
									pref.edit().putString("remember_my_choice_browser",floatingWindowTag).commit();
								}
								// The floating window needs one login too, so with several logins
								// the user picks one first.
								if(logins.size() == 1) {
									AccountLogin login = logins.get(0);
									startFloatWindow(item.getName(), login , null, ((AccountWeb) item).getUrl());
								} else {
									selectLogin(item, new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3)
										{
											AccountLogin login = (AccountLogin) arg0.getAdapter().getItem(which);
											startFloatWindow(item.getName(), login , null, ((AccountWeb) item).getUrl());
										}
									});
								}
							}
						}
					});
					AssetsFontCheckBox check = new AssetsFontCheckBox(MyDataActivity.this);
					check.setText(R.string.make_it_default);
					check.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sticky_checkbox_selector, 0, 0, 0);
					int dp10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
					check.setCompoundDrawablePadding(dp10);
					check.setBackgroundDrawable(null);
					check.setButtonDrawable(android.R.color.transparent);
					check.setPadding(0, 0, 0, 0);
					// Only the else branch reaches here, so remember is false and the box starts
					// unticked.
					check.setChecked(remember);
					check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton arg0,boolean arg1)
						{
							// Writes the global flag that both the remembered path and the save
							// step in the click listener read.
							pref.edit().putBoolean("remember_my_choice", arg1).commit();
						}
					});
					dialog.addWidgetView(check);
					dialog.show();
				}
			}
		};
		MiscMethods.executeTask(launchTask);
	}

    /*
     * Opens saved web accounts and offers installed apps that can be linked to existing web accounts.
     * `launch` opens a URL either in a Custom Tab, when the chosen browser package supports one, or
     * through `MiscMethods.openUrl`. Before that it may show the quick-access floating button with the
     * chosen login, if the needed permissions are granted. `selectLogin` and `getLogins` build a pick
     * list of an item's logins from the application-wide login list. `autoCreateAppAccountsDialog`
     * runs a background search that first waits for the `possibleAccount` flag to clear, then shows a
     * multi-select dialog whose checked apps go to `createLinkedAppAccounts`.
     */

  /**
   * `item` must be an `AccountWeb`, or the casts below throw. When `appfromWL` is true, the
   * floating window is skipped and access is granted through `PINProtection` instead.
   */
  public void launch(final SPItem item, final ResolveInfo rI, final AccountLogin login, boolean appfromWL)
  {
    final String app = rI.activityInfo.applicationInfo.packageName;
    String url = ((AccountWeb) item).getUrl();
    if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;

    // The Custom Tab path is used only when the resolved package appears in
    // `CustomTabsHelper.getPackages()`.
    if (customTabsSupported && Arrays.asList(CustomTabsHelper.getPackages()).contains(app))
    {
      // If a permission is missing, `startFloatWindow` has already started the request flow and
      // returns false, so nothing is opened. Here it gets a null `ResolveInfo` and the stored URL
      // without the added scheme.
      if (!appfromWL && login != null && !startFloatWindow(item.getName(), login, null, ((AccountWeb) item).getUrl()))
      {
        return;
      }

      CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(customTabActivityHelper.getSession());
      builder.setShowTitle(false);
      // from right to left
      builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
      builder.setExitAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
      CustomTabsIntent customTabsIntent = builder.build();
      CustomTabsHelper.addKeepAliveExtra(this, customTabsIntent.intent);
      // The fallback runs when no Custom Tab can be shown and opens the same URI through
      // `MiscMethods.openUrl` with the original `ResolveInfo`.
      CustomTabActivityHelper.openCustomTab(this, customTabsIntent, Uri.parse(url), new CustomTabActivityHelper.CustomTabFallback()
      {
        @Override
        public void openUri(Activity activity, Uri uri)
        {
          MiscMethods.openUrl(MyDataActivity.this, rI, uri.toString());
        }
      });
      return;
    }

    if (appfromWL)
    {
      // Access is granted for this package and the normalized URL before the URL is opened below.
      PINProtection.allowAccess(rI.activityInfo.applicationInfo.packageName, url);
    }

    // Short-circuit order matters: `startFloatWindow` is called only when `appfromWL` is false and
    // a login exists. A false result means a permission request was started, so the URL is not
    // opened.
    if (appfromWL || login == null || startFloatWindow(item.getName(), login, rI, ((AccountWeb) item).getUrl()))
    {
      MiscMethods.openUrl(this, rI, url);
    }
  }

  /**
   * Shows a dialog listing the item's logins; `itemClickListener` receives positions in the
   * reversed order built below.
   */
  public void selectLogin(SPItem item, final AdapterView.OnItemClickListener itemClickListener)
  {
    SPDialog dialog = new SPDialog(this);
    dialog.setTitle(R.string.select_login);

    List<AccountLogin> logins = getLogins(item);

    AccountLogin[] loginItems = new AccountLogin[logins.size()];
    // Reverses the list, so logins [a, b, c] appear as [c, b, a].
    for (int i = 0; i < loginItems.length; i++)
      loginItems[i] = logins.get(logins.size() - i - 1);

    ArrayAdapter<AccountLogin> adapter = new ArrayAdapter<AccountLogin>(this, R.layout.simple_list_item, loginItems)
    {
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        View v = super.getView(position, convertView, parent);

        // Falls back to the description when the username is null or empty.
        String t = getItem(position).getUsername();
        if (t == null || t.equals(""))
          t = getItem(position).getDescription();
        ((TextView) v.findViewById(android.R.id.text1)).setText(t);
        return v;
      }
    };

    dialog.setItems(adapter, itemClickListener);
    dialog.show();
  }

  /**
   * Checks usage-stats access first and overlay permission second. The first missing one triggers
   * its handler and the method returns false. Only when both pass is the button shown with the
   * login's credentials, plus the package name if `info` is non-null.
   */
  public boolean startFloatWindow(String title, AccountLogin login, ResolveInfo info, String url)
  {
    if (QuickAccessService.needPermissionForUsageStat(this))
    {
      QuickAccessService.handleUsageStatPermission(this);
      return false;
    }
    if (!QuickAccessService.allowedOverlayPermission(this))
    {
      QuickAccessService.handleOverlayPermission(this);
      return false;
    }

    QuickAccessService.showQuickAccessButton(this, title, login.getUsername(), login.getPassword(), info != null ? info.activityInfo.applicationInfo.packageName : null, url);
    return true;
  }

  /**
   * An item with id -1 gets a single placeholder login, also with id -1. Otherwise every login
   * whose account ID matches is added through `cloneLogin` instead of the shared instance.
   */
  public List<AccountLogin> getLogins(SPItem acc)
  {
    List<AccountLogin> logins = new ArrayList<AccountLogin>();
    if (acc.getId() == -1)
    {
      AccountLogin defL = new AccountLogin();
      defL.setId(-1);
      logins.add(defL);
    } else
    {
      CyvaTroApp app = (CyvaTroApp) getApplicationContext();
      for (AccountLogin l : app.logins)
        if (l.getAccountID() == acc.getId())
          logins.add(l.cloneLogin());
    }
    return logins;
  }

  public void autoCreateAppAccountsDialog()
  {
    // A second call while a search is running returns at once.
    if (autoCreateAppAccounts.get() == true)
    {
      return;
    }
    if (snackbar != null && snackbar.isShowing())
    {
      snackbar.dismiss();
    }
    // Set before the task starts and cleared in `onPostExecute`.
    autoCreateAppAccounts.set(true);

    AsyncTask<Void, Void, List<String>> launchTask = new AsyncTask<Void, Void, List<String>>()
    {
      SPDialog dialog = new SPDialog(MyDataActivity.this);
      // Task-local copies of the global maps plus an icon cache, so the adapter works from a
      // snapshot taken during the search.
      public HashMap<String, String> namesmapapps = new HashMap<String, String>();
      public HashMap<String, ResolveInfo> pkgsmapapps = new HashMap<String, ResolveInfo>();
      private HashMap<ResolveInfo, Drawable> iconsmap = new HashMap<ResolveInfo, Drawable>();
      HashMap<ResolveInfo, AccountWeb> tmpfiltered = null;

      // A US-locale `Collator` gives locale-aware ordering of app names instead of raw string
      // comparison.
      final Collator collator = Collator.getInstance(Locale.US);

      @Override
      protected void onPreExecute()
      {
        dialog.setStyle(SPDialog.STYLE_INFO);
        dialog.setTitle(getResources().getString(R.string.search));
        dialog.setMessage(getResources().getString(R.string.wait_please));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
      }

      @Override
      protected List<String> doInBackground(Void... params)
      {
        // wait until check possible accounts is complete
        if (possibleAccount.get() == true)
        {
          // Polls every 50 ms on the background thread; interruptions are swallowed and the loop
          // keeps waiting.
          while (possibleAccount.get() == true)
          {
            try
            {
              Thread.sleep(50);
            } catch (Exception e)
            {
            }
          }
        }

        // `tmpfiltered` pairs each app with a web account; it later supplies the row text and the
        // input for linking.
        tmpfiltered = matchesUrl(possibleAccounts);

        List<ResolveInfo> list = new ArrayList<ResolveInfo>();
        CyvaTroApp app = (CyvaTroApp) getApplicationContext();
        for (final ResolveInfo info : tmpfiltered.keySet())
        {
          if (info != null)
          {
            // skip apps that already have an app account
            boolean isExists = false;
            // An app counts as already linked when some `AccountApp` link equals its APK source
            // directory.
            for (AccountApp aa : app.appAccounts)
            {
              if (aa.getLink().equals(info.activityInfo.applicationInfo.sourceDir))
              {
                isExists = true;
                break;
              }
            }

            if (!isExists)
            {
              list.add(info);
              iconsmap.put(info, fixDrawableSize(info, getPackageManager()));
            }
          }
        }
        pkgsmapapps.putAll(globalPkgsMapApps);
        namesmapapps.putAll(globalNamesMapApps);

        Comparator<ResolveInfo> comparator = new Comparator<ResolveInfo>()
        {
          @Override
          public int compare(ResolveInfo lhs, ResolveInfo rhs)
          {
            // Orders the candidates by their display names from `globalNamesMapApps`.
            return collator.compare(globalNamesMapApps.get(lhs.activityInfo.applicationInfo.packageName),
                globalNamesMapApps.get(rhs.activityInfo.applicationInfo.packageName));
          }
        };
        Collections.sort(list, comparator);

        // Only package names go to the adapter; rows map them back to `ResolveInfo` through
        // `pkgsmapapps`.
        List<String> finallist = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++)
        {
          ResolveInfo ri = list.get(i);
          final String pkg = ri.activityInfo.applicationInfo.packageName;
          finallist.add(pkg);
        }

        return finallist;
      }

      @Override
      protected void onPostExecute(final List<String> list)
      {
        try
        {
          try
          {
            // Dismissal errors are only printed, so the flag reset and the result dialog below
            // still run.
            if (dialog != null && dialog.isShowing())
            {
              dialog.dismiss();
            }
          } catch (IllegalArgumentException e)
          {
            e.printStackTrace();
          } catch (Exception e)
          {
            e.printStackTrace();
          }
        } finally
        {
        }

        // Cleared here, so a later call can start a new search.
        autoCreateAppAccounts.set(false);

        if (list.isEmpty())
        {
          // An empty result shows a toast instead of the selection dialog.
          MiscMethods.showToast(MyDataActivity.this, getString(R.string.no_results_found), true);
        } else
        {
          final SPDialog dialog = new SPDialog(MyDataActivity.this);
          dialog.setTitle(getResources().getString(R.string.apps_for_linking));

          ArrayAdapter<String> othersAdapter = new ArrayAdapter<String>(MyDataActivity.this, R.layout.checkbox_list_item, R.id.text, list)
          {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
              View v = super.getView(position, convertView, parent);
              CheckedTextView text = (CheckedTextView) v.findViewById(R.id.text);
              TextView text1 = (TextView) v.findViewById(R.id.text1);
              ImageView iv = (ImageView) v.findViewById(R.id.imageView);
              ResolveInfo rI = pkgsmapapps.get(getItem(position));
              iv.setImageDrawable(iconsmap.get(rI));
              text.setText(namesmapapps.get(rI.activityInfo.applicationInfo.packageName));

              // Finds the account name inside the formatted message so it can be drawn in medium
              // weight. For example, in "Will be linked with Mail", `titleStart` is 20 and
              // `titleEnd` is 24.
              String title = tmpfiltered.get(rI).getName();
              String str = getString(R.string.appacc_will_be_linked_with_X, title);

              // spannable string default
              SpannableString sH = new SpannableString(str);

              // position of the account name within the text
              int titleStart = str.indexOf(title);
              int titleEnd = titleStart + title.length();

              // set fonts for the whole text and the account name
              sH.setSpan(new AssetsFontSpan(MyDataActivity.this, "roboto_light.ttf"), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              sH.setSpan(new AssetsFontSpan(MyDataActivity.this, "roboto_medium.ttf"), titleStart, titleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

              text1.setText(sH);

              return v;
            }
          };
          final ListView listView = new ListView(MyDataActivity.this);
          // Multiple choice lets the user link several apps at once; `getCheckedItemPositions` is
          // read on save.
          listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
          listView.setAdapter(othersAdapter);
          dialog.addWidgetView(listView);

          dialog.setPositiveButton(getString(R.string.save), new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              final SparseBooleanArray sp = listView.getCheckedItemPositions();
              List<ResolveInfo> outlist = new ArrayList<ResolveInfo>();
              for (int i = 0; i < sp.size(); i++)
              {
                // positions that were checked and then unchecked stay in the array with false
                if (!sp.valueAt(i))
                  continue;
                // `keyAt` is a list position, which maps to a package name and then to its
                // `ResolveInfo`.
                String s = list.get(sp.keyAt(i));
                ResolveInfo rI = pkgsmapapps.get(s);
                MiscMethods.log(namesmapapps.get(rI.activityInfo.applicationInfo.packageName));
                outlist.add(rI);
              }
              // Linking runs only when at least one app is checked; the dialog is dismissed either
              // way.
              if (!outlist.isEmpty())
              {
                createLinkedAppAccounts(outlist, tmpfiltered);
              }
              dialog.dismiss();
            }
          });

          dialog.show();
        }
      }
    };
    // The task is started through `MiscMethods.executeTask` with no parameters.
    MiscMethods.executeTask(launchTask, new Void[]{});
  }

    /*
     * Turns installed Android apps that were matched to saved web accounts into app-type accounts in
     * the password database, doing the database work off the UI thread. createLinkedAppAccounts starts
     * an AsyncTask. onPreExecute shows a blocking wait dialog. doInBackground opens an SPDBManager
     * and, for each ResolveInfo in outlist, builds an account from globalNamesMapApps, the device
     * name, the APK path, an icon and the matched web account's comment and logins. onPostExecute
     * dismisses the dialog, shows a toast, re-runs matchesUrl over possibleAccounts and calls
     * onResumeInner. The in-memory lists in CyvaTroApp (appAccounts, appGroups, logins) are
     * updated alongside each database write so they stay in step with the stored data.
     */

    /**
     * Every ResolveInfo in outlist must be a key of tmpfiltered, because doInBackground calls
     * tmpfiltered.get(ri) and dereferences the result for the comment and the logins. This method
     * returns at once, and the accounts are created later on the task's background thread.
     */
    public void createLinkedAppAccounts(final List<ResolveInfo> outlist, final HashMap<ResolveInfo, AccountWeb> tmpfiltered) {

            AsyncTask<Void, Void, Integer> launchTask = new AsyncTask<Void, Void, Integer>() {
                // Built with the task, on the calling thread, so the same dialog instance is shown
                // in onPreExecute and dismissed in onPostExecute.
                SPDialog dialog = new SPDialog(MyDataActivity.this);
                // Result codes of doInBackground; in onPostExecute only successfully (0) gives the
                // success toast, and any other value gives the failure toast.
                final int                               cannt_open_db = 1;
                final int                               cannt_create_acc = 2;
                final int                               successfully = 0;


                @Override
                protected void onPreExecute()
                {
                    // Indeterminate and not cancelable, so the user waits until onPostExecute
                    // dismisses it.
                    dialog.setStyle(SPDialog.STYLE_INFO);
                    dialog.setTitle(getResources().getString(R.string.apps_for_linking));
                    dialog.setMessage(getResources().getString(R.string.wait_please));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.show();
                }

                // Upper-cases only the first character and keeps the rest unchanged, e.g. "acme"
                // becomes "Acme" while "Acme" is returned as is; null or empty input gives "" and
                // not null.
                private String capitalize(String s)
                {
                    if ((s != null) && s.length() != 0)
                    {
                        char first = s.charAt(0);
                        if (Character.isUpperCase(first))
                        {
                            return s;
                        }
                        else
                        {
                            return Character.toUpperCase(first) + s.substring(1);
                        }
                    }
                    else
                    {
                        return "";
                    }
                }

                @Override
                protected Integer doInBackground(Void... params)
                {
                    // A fresh manager per run; a nonzero open result ends the whole batch with
                    // cannt_open_db before any app is handled.
                    final SPDBManager spdbManager = new SPDBManager(MyDataActivity.this);
                    final int res = spdbManager.open();
                    if (res != 0)
                    {
                        return cannt_open_db;
                    }
                    else
                    {
                        // Apps are handled one by one, and any failure for an app logs a message
                        // and moves to the next, so the task still returns successfully even when
                        // no account was created.
                        for (ResolveInfo ri : outlist)
                        {
                            String name = globalNamesMapApps.get(ri.activityInfo.applicationInfo.packageName);
                            final AccountApp newAcc = new AccountApp();
                            String manufacturer = Build.MANUFACTURER;
                            String model = Build.MODEL;
                            String deviceName;
                            // When the model already begins with the manufacturer, only the model
                            // is used, to avoid repeating it: manufacturer "acme" with model "acme
                            // X1" gives "Acme X1", while model "X1" gives "Acme X1" as well.
                            if (model.startsWith(manufacturer))
                            {
                                deviceName = capitalize(model);
                            }
                            else
                            {
                                deviceName = capitalize(manufacturer) + " " + model;
                            }
                            // With name "Maps" and device "Acme X1" the account is named "Maps -
                            // Acme X1".
                            newAcc.setName(name + " - " + deviceName);
                            // The stored URL is derived from the APK path (sourceDir);
                            // onPostExecute later compares each account's getLink() with the raw
                            // sourceDir to find apps already linked.
                            newAcc.setUrl(newAcc.convertToSPBDUrl(ri.activityInfo.applicationInfo.sourceDir));
                            newAcc.setComment(tmpfiltered.get(ri).getComment());
                            // Name, link and logins are checked in that order before anything is
                            // written, so an app skipped here leaves no record in the database.
                            if (newAcc.getName() == null || TextUtils.isEmpty(newAcc.getName().trim()))
                            {
                                MiscMethods.log(getResources().getString(R.string.cannot_save_account)+" "+getResources().getString(R.string.provide_name_for_account));
                                continue;
                            }
                            String link = newAcc.getLink();
                            if (link == null || TextUtils.isEmpty(link.trim()))
                            {
                                MiscMethods.log(getResources().getString(R.string.cannot_save_account)+" "+getResources().getString(R.string.provide_url_for_account));
                                continue;
                            }
                            // The logins of the matched web account become this account's logins;
                            // with none, the app is skipped.
                            List<AccountLogin> loginListItems = getLogins(tmpfiltered.get(ri));
                            if (loginListItems.size() == 0)
                            {
                                MiscMethods.log(getResources().getString(R.string.cannot_save_account)+" "+getResources().getString(R.string.provide_login_for_account));
                                continue;
                            }
                            // aID receives the new account's id from AccApp_CreateAccount; iconID
                            // starts at 0 and stays 0 when there is no launcher icon or
                            // Icon_Create fails, so the account is then created without an icon
                            // instead of failing.
                            WLong aID = new WLong();
                            WLong iconID = new WLong();
                            iconID.setValue(0L);
                            final byte[] baIcon = MiscMethods.GetSmallestLaunсherIcon(MyDataActivity.this, ri);
                            if (baIcon != null)
                            {
                                int canCreateIcon = spdbManager.spdb.Icon_Create(spdbManager.dbHandle,
                                        new WData(baIcon),
                                        baIcon.length,
                                        iconID);
                                // Resetting to 0 means a failed create always passes 0 as the icon
                                // id, whatever was written into iconID.
                                if (canCreateIcon != 0) iconID.setValue(0L);
                            }
                            // Returns 0 on success; the last out-parameter is not read.
                            int canCreateApp = spdbManager.spdb.AccApp_CreateAccount(spdbManager.dbHandle,
                                    newAcc.getName(),
                                    newAcc.getUrl(),
                                    3L,
                                    iconID.getValue(),
                                    newAcc.getComment(),
                                    newAcc.getGroupID(),
                                    aID,
                                    new WLong());
                            if (canCreateApp != 0)
                            {

                                MiscMethods.log(getResources().getString(R.string.could_not_create_account));
                                continue;

                            }
                            // The id must be set before saveLogins, which uses newAcc.getId() for
                            // every field lookup, field write and login link.
                            newAcc.setId(aID.getValue());
                            final String loginsError = saveLogins(spdbManager, newAcc, loginListItems);
                            if (loginsError != null)
                            {
                                MiscMethods.log(getResources().getString(R.string.error_while_saving));
                                continue;
                            }
                            // Only an account that reloads from the database is added to
                            // app.appAccounts and counted in its groups; the account_created log
                            // below is written whether or not the reload succeeded.
                            if (newAcc.load(spdbManager, aID.getValue()) == 0)
                            {
                                CyvaTroApp app = (CyvaTroApp) getApplicationContext();
                                app.appAccounts.add(newAcc);
                                // Increase the item count of the account's group and all its parent groups
                                long groupID = newAcc.getGroupID();
                                final Set <SPItemsGroup> groups = app.appGroups;
                                // Walks up the group chain until id 0: for an account in group 7
                                // whose parent is 3, whose parent is 0, groups 7 and 3 each gain
                                // one item. Every id on the chain must be present in appGroups,
                                // because groupID only advances when a matching group is found.
                                while (groupID != 0)
                                {
                                    for (SPItemsGroup g : groups)
                                    {
                                        if (g.getId() == groupID)
                                        {
                                            g.setItemsCount(g.getItemsCount() + 1);
                                            groupID = g.getParentGroupID();
                                            break;
                                        }
                                    }
                                }
                            }
                            MiscMethods.log(getResources().getString(R.string.account_created));
                        }
                        // Closed only on this path, which is the only one where open succeeded.
                        spdbManager.close();
                    }
                    return successfully;
                }

                // Links the given logins to newAcc and sets the account's auto-submit fields. It
                // returns null when every link worked, otherwise one error line per failed login.
                // Steps: find existing auto-submit fields, link logins from last to first, point
                // auto-submit at the first login that links, then switch auto-submit off unless
                // exactly one login was saved.
                private String saveLogins(final SPDBManager spdbManager,
                                  final SPItem newAcc,
                                  final List<AccountLogin> loginListItems)
                {
                    String result = "";
                    final CyvaTroApp app = (CyvaTroApp) getApplicationContext();
                    boolean autoLoginSet = false;
                    WLong submitFieldID = null, loginIDFieldID = null;
                    WLong fCount = new WLong();

                    // Look up existing auto-submit (1879048194) and auto-submit login ID (1879048195) fields
                    int retVal = spdbManager.spdb.Acc_GetAccountFieldCount(spdbManager.dbHandle, newAcc.getId(), fCount);
                    // If the field count cannot be read, both field ids stay null and the fields
                    // are created later instead of modified.
                    if (retVal == 0)
                    {
                        for (int i = 0; i < fCount.getValue(); i++)
                        {
                            WLong fid = new WLong();
                            WLong fType = new WLong();
                            WString fName = new WString();
                            WString fValue = new WString();
                            if (spdbManager.spdb.Acc_GetAccountField(
                                                spdbManager.dbHandle,
                                                newAcc.getId(),
                                                i,
                                                fid,
                                                fType,
                                                fName,
                                                fValue,
                                                new WTimestamp(),
                                                new WTimestamp())
                                            == 0)
                            {
                                // The same two type codes are used below when the fields are
                                // created or modified, so a field found here is updated in place
                                // rather than duplicated.
                                if (fType.getValue() == 1879048194L)
                                {
                                    submitFieldID = fid;
                                }
                                else if (fType.getValue() == 1879048195L)
                                {
                                    loginIDFieldID = fid;
                                }
                            }
                        }
                    }
                    // loginsSavedNumber counts successful links; i numbers the logins with empty
                    // usernames so each gets its own label, e.g. "1 - Maps - Acme X1", then "2 -
                    // Maps - Acme X1".
                    int loginsSavedNumber = 0;
                    int i = 0;
                    // Runs from the end of the list, so the auto-submit login is the last list
                    // entry that links successfully.
                    for (int ii = loginListItems.size() - 1; ii >= 0; ii--)
                    {
                        final AccountLogin currentLogin = loginListItems.get(ii).cloneLogin();
                        String username = currentLogin.getUsername();
                        final String password = currentLogin.getPassword();
                        if (username == null)
                        {
                            // A null username is treated as empty, which makes it counted by i and
                            // labelled by number below.
                            username = "";
                        }

                        if (username != null)
                        {
                            long  lID = currentLogin.getId();
                            final String description = currentLogin.getDescription();
                            final WLong lid = new WLong();

                            String defaultDescription;
                            if (!username.equals(""))
                            {
                                defaultDescription = null;
                            }
                            else
                            {
                                i++;
                                defaultDescription = i + " - " + newAcc.getName();
                            }

                            // Links the existing login with id lID to the new account; 0 means
                            // success.
                            retVal = spdbManager.spdb.Acc_CreateLoginLink(
                                    spdbManager.dbHandle,
                                    lID,
                                    newAcc.getId()
                            );
                            if (retVal == 0)
                            {
                                // On success the login carries the new account id and is added to
                                // app.logins, keeping the in-memory list in step with the
                                // database.
                                currentLogin.setAccountID(newAcc.getId());
                                app.logins.add(currentLogin);
                                MiscMethods.log("Linked login created");
                            }
                            else
                            {
                                if (retVal != 0)
                                {
                                    MiscMethods.log("Cannt create linked login");
                                }
                                else
                                {
                                    MiscMethods.log("Cannt load Linked login");
                                }
                            }

                            if (retVal != 0)
                            {
                                // The message names the login by its username, or by the
                                // normalised username (the empty string) when it has none, e.g.
                                // "... alice.\n".
                                result += getResources().getString(R.string.could_not_save_login)+" " +
                                        (currentLogin.getUsername() == null || currentLogin.getUsername().equals("")
                                                ? username
                                                : currentLogin.getUsername()
                                        ) + ".\n";
                            }
                            else
                            {
                                //Spružiť 'AutoSubmit' (ak sa to ešte nepodarilo) - ak sa to nepodarí,
                                //pokračovať ďalej - nie je to kritická chyba
                                loginsSavedNumber++;
                                // Auto-submit is written only once; after autoLoginSet is true,
                                // later successes only raise loginsSavedNumber.
                                if (!autoLoginSet)
                                {
                                    //AUTOSUBMIT - START
                                    if (submitFieldID != null)
                                    {
                                        retVal = spdbManager.spdb.Acc_ModifyAccountField(spdbManager.dbHandle,
                                                                                         submitFieldID.getValue(),
                                                                                         1879048194L,
                                                                                         "SPDB_ACCFLD_AutoSubmit",
                                                                                         "1");
                                    }
                                    else
                                    {
                                        WLong sfid = new WLong();

                                        retVal = spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle,
                                                                                         newAcc.getId(),
                                                                                         1879048194L,
                                                                                         "SPDB_ACCFLD_AutoSubmit",
                                                                                         "1",
                                                                                         sfid);
                                        if (retVal == 0)
                                        {
                                            // Keeping the new id makes a later attempt in this
                                            // call modify the field instead of creating a second
                                            // one.
                                            submitFieldID = sfid;
                                        }
                                    }
                                    if (retVal == 0)
                                    {
                                        //AUTOSUBMIT_LOGINID -- START
                                        String autoSubmitLoginID;
                                        // An empty-username login is identified by its numbered
                                        // label with the current i; any other login by its id as
                                        // decimal text.
                                        if (username.equals(""))
                                        {
                                            autoSubmitLoginID = i + " - " + newAcc.getName();
                                        }
                                        else
                                        {
                                            autoSubmitLoginID = "" + lID;
                                        }
                                        if (loginIDFieldID != null)
                                        {
                                            retVal = spdbManager.spdb.Acc_ModifyAccountField(spdbManager.dbHandle,
                                                                                             loginIDFieldID.getValue(),
                                                                                             1879048195L,
                                                                                             "SPDB_ACCFLD_AutoSubmitLoginID",
                                                                                             autoSubmitLoginID);
                                        }
                                        else
                                        {
                                            WLong lidfid = new WLong();
                                            retVal = spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle,
                                                                                             newAcc.getId(),
                                                                                             1879048195L,
                                                                                             "SPDB_ACCFLD_AutoSubmitLoginID",
                                                                                             autoSubmitLoginID,
                                                                                             lidfid);
                                            if (retVal == 0) loginIDFieldID = lidfid;
                                        }
                                        // autoLoginSet becomes true only when both fields were
                                        // written; if the login-id write fails, the next linked
                                        // login tries both again.
                                        if (retVal == 0)
                                        {
                                            autoLoginSet = true;
                                        }
                                        //AUTOSUBMIT_LOGINID - END
                                    }

                                    //AUTOSUBMIT - END
                                }
                            }
                        }
                        else
                        {
                            result += getResources().getString(R.string.could_not_save_login_empty_username) + "\n";
                        }
                    }
                    // Since autoLoginSet implies at least one saved login, auto-submit is set to
                    // "0" unless exactly one login was saved: with two linked logins it ends as
                    // "0", with one it stays "1". Errors from these calls are not checked and do
                    // not add to the result.
                    if (!autoLoginSet || (autoLoginSet && loginsSavedNumber > 1))
                    {
                        //AUTOSUBMIT --- VYPNÚŤ
                        if (submitFieldID != null)
                        {
                            spdbManager.spdb.Acc_ModifyAccountField(spdbManager.dbHandle,
                                                                    submitFieldID.getValue(),
                                                                    1879048194L,
                                                                    "SPDB_ACCFLD_AutoSubmit",
                                                                    "0");
                        }
                        else
                        {
                            spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle,
                                                                    newAcc.getId(),
                                                                    1879048194L,
                                                                    "SPDB_ACCFLD_AutoSubmit",
                                                                    "0",
                                                                    new WLong());
                        }
                    }
                    // Returning null instead of "" lets doInBackground treat any non-null result
                    // as a failure and skip adding the account to the in-memory list.
                    if (result.equals(""))
                    {
                        result = null;
                    }
                    return result;
                }

                // Runs on the UI thread after doInBackground; exceptions from dismissing the
                // dialog are printed and swallowed so the toast and refresh still happen.
                @Override
                protected void onPostExecute(Integer i)
                {
                    try
                    {
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                    }
                    catch (final IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (final Exception e)
                    {
                        e.printStackTrace();
                    }
                    // successfully can serve as a case label only because it is a final int
                    // initialised with a constant; without final this would not compile.
                    switch(i)
                    {
                        case successfully:
                            MiscMethods.showToast(MyDataActivity.this,
                                    getResources().getString(R.string.account_created),
                                    false);
                            break;
                        default:
                            MiscMethods.showToast(MyDataActivity.this,
                                    getResources().getString(R.string.could_not_create_account),
                                    false);
                    }

                    // Matches apps to web accounts again and collects those whose sourceDir equals
                    // no app account's getLink(), using app.appAccounts as updated by
                    // doInBackground.
                    HashMap<ResolveInfo, AccountWeb> tmpfiltered =  matchesUrl(possibleAccounts);
                    List<ResolveInfo> l = new ArrayList<ResolveInfo>();

                    CyvaTroApp app = (CyvaTroApp) getApplicationContext();

                    //porovnám podľa url aplikáciu na zmluchacovanie udajov, ktoré sú už uložené nižšie v db
                    Set<ResolveInfo> set = tmpfiltered.keySet();
                    for (ResolveInfo ri: set)
                    {
                        boolean isExists = false;
                        for (AccountApp aa : app.appAccounts)
                        {
                            if (aa.getLink().equals(ri.activityInfo.applicationInfo.sourceDir))
                            {
                                isExists = true;
                                break;
                            }
                        }
                        if (!isExists)
                        {
                            l.add(ri);
                        }
                    }

                    // Called last, after the in-memory account and group lists have been changed
                    // in the background.
                    onResumeInner();
                }
            };
            MiscMethods.executeTask(launchTask, new Void[0]);
    }

    private String getScheme(String url) throws Exception{
        if(!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()) {
            return new URI(url).getScheme();
        }
        return null;
    }

    /**
     * Pairs each app with at most one web account: the URL built from its package name is compared
     * with each candidate's URL, and the first one the database engine reports equal wins. Apps
     * with no equal URL are absent from the result. Each non-null key must map to a non-null list,
     * since the list is iterated without a check.
     */
    private HashMap<ResolveInfo, AccountWeb> matchesUrl(HashMap<ResolveInfo, List<AccountWeb>> filtered)
    {
        final SPDBManager spdbManager = new SPDBManager(MyDataActivity.this);

        HashMap<ResolveInfo, AccountWeb> tmpfiltered = new HashMap<ResolveInfo, AccountWeb>();
        Set<ResolveInfo> set = filtered.keySet();
        //použi brutal-force algoritmus momentálne
        for (ResolveInfo ri: set)
        {
            // Null keys are skipped, so they never appear in the result.
            if (ri == null) continue;
            List<AccountWeb> accounts = filtered.get(ri);
            for (AccountWeb account: accounts)
            {
                String url = packageToLink(ri.activityInfo.applicationInfo.packageName);
                String url1 = account.getUrl();
                String url2 = url;
                try {
                    String schm = getScheme(url2);
                    if(TextUtils.isEmpty(schm)) {
                        if (url2.contains("://")) {
                            url2 = "http" + url2.substring(url2.indexOf("://"), url2.length());
                        } else {
                            url2 = "http://" + url2;
                        }
                    }
                    schm = getScheme(url1);
                    if(TextUtils.isEmpty(schm)) {
                        if (url1.contains("://")) {
                            url1 = "http" + url1.substring(url1.indexOf("://"), url1.length());
                        } else {
                            url1 = "http://" + url1;
                        }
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
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The candidate account's type is passed along with both URLs; a result of 0
                // counts as a match, and break keeps the first match for this app.
                int ret = spdbManager.spdb.AccWeb_CompareUrls(url1, url2, account.getType());
                if (ret == 0)
                {
                    tmpfiltered.put(ri, account);
                    break;
                }
            }
        }
        return tmpfiltered;
    }
}
