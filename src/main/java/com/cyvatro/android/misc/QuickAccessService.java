/*
 * Runs a floating quick-access button and popups over other apps so credentials can be copied into
 * whatever app or browser is in front. Intents sent to the service pass through handleIntent,
 * which checks for the database file and for the overlay and usage-stats permissions before it
 * shows or hides the button, generates a password or fetches values. Values are requested through
 * JSInterface, and its response handler calls setLoginPass, which binds them to the foreground
 * package and URL. retriveCredentials later compares that binding with the current foreground app
 * and drops the credentials when they differ. Below API 23, content observers cache the last
 * history entry of known browsers for URL, title and favicon lookups.
 */
package com.cyvatro.android.misc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.nineoldandroids.view.ViewHelper;
import com.cyvatro.android.JSInterface;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.SplashActivity;
import com.cyvatro.android.extensions.ff.FFServerService;
import com.cyvatro.android.extensions.ff.FFUtils;
import com.cyvatro.android.model.acc.AccountLogin;
import com.melritix.viprepasswordvault.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.co.recruit_lifestyle.android.floatingview.FloatingViewListener;
import jp.co.recruit_lifestyle.android.floatingview.FloatingViewManager;

import org.chromium.customtabsclient.shared.CustomTabsHelper;
import org.json.JSONObject;

/**
 * The service does not bind; all work arrives through startService intents and runs on the main
 * thread, except the history query inside MyObserver. Credentials, target and popup state are
 * plain instance fields shared by those callbacks.
 */
public class QuickAccessService extends Service implements CyvaTroConstants, FloatingViewListener {

      /**
       * Intent actions understood by handleIntent. PING only records the intent; every other
       * action first closes system dialogs and needs the database file to exist.
       */
      public static final String PASS_GEN = "PASS_GEN";
      public static final String SHOWBUTTON_ACTION = "SHOWBUTTON_ACTION";
      public static final String GET_VALUE = "GET_VALUE";
      public static final String EXPAND_NOTIFICATION = "EXPAND_NOTIFICATION";
      public static final String CLEAR = "CLEAR";
      public static final String PING = "PING";
      public static final String SHOW_SEARCH = "SHOW_SEARCH";
      public static final String HANDLE_SEARCH = "HANDLE_SEARCH";

      /**
       * Credentials currently offered for copying; null means none are stored. setLoginPass
       * creates it, and clearLoginPass, hideFab and the CLEAR action reset it.
       */
      AccountLogin acclogin = null;

      /**
       * Created in onCreate with jshandler as its response handler. Field initialisers run before
       * onCreate, so jshandler is already set when it is passed in.
       */
      JSInterface js;

      /**
       * Static, so it outlives the instance; handleIntent overwrites it with every non-null
       * intent, PING included.
       */
      static Intent lastIntent = null;

      /**
       * Logs the user off when the screen turns off, but only if some protection (master password,
       * PIN or pattern) is enabled and the auto-logoff delay is 0. The master-password flag
       * defaults to true, so with no saved settings the log-off happens.
       */
      BroadcastReceiver mReceiver = new BroadcastReceiver() {

          @Override
          public void onReceive(Context context, Intent intent) {
              if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                  SharedPreferences settings = context.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
                  boolean pin = settings.getBoolean("pin_protection", false);
                  boolean lockpattern = settings.getBoolean("lockpattern_protection", false); 
                  boolean mpprotection = settings.getBoolean("app_protection", true);
                  int autologoffdelay = settings.getInt("autologoff_delay", 0);

                  if ((mpprotection || pin || lockpattern) && (autologoffdelay == 0)) {
                      PINProtection.logOff(context);
                  }
              } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
              }
          }

      };

      private FloatingViewManager mFloatingViewManager;

      /**
       * One-shot action, set by retriveCredentials, that runs once credentials are available. It
       * runs either at once in retriveCredentials or later inside setLoginPass, and is nulled
       * after it runs so it fires at most once.
       */
      private Runnable callback = null;

      // package the stored credentials belong to; they are cleared when the foreground app changes
      String targetPkg;
      // URL the stored credentials belong to
      String targetUrl;

      /**
       * Single-entry cache for isBrowser, holding the last package checked and its result. It
       * starts empty and is seeded with this app's own package name on first use.
       */
      String lastCheckedPkg = null;
      boolean lastReturnedValuePkg = true;

      /**
       * The browser observers are registered only below API 23, which matches isAcceptedBrowsers
       * returning false from API 23 on. Only ACTION_SCREEN_OFF is in the filter, so mReceiver
       * never sees a screen-on intent.
       */
      @Override
      public void onCreate() {
          super.onCreate();
          if (js == null) {
              js = new JSInterface(this, jshandler, true);
          }
          if (Build.VERSION.SDK_INT < 23) {
              regiterChromeContentObserver();
          }
          registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
      }

      /**
       * Entry point for other components. It first asks FFServerService to show its notification,
       * then sends GET_VALUE with the account name, login, password, package and URL as extras.
       * handleIntent uses those extras directly only when account, login and password are all
       * non-empty.
       */
      public static void showQuickAccessButton(Context ctx, String accName, String login, String pass, String pkg, String url) {
		  ctx.startService(new Intent(ctx, FFServerService.class).setAction("updateNotification").putExtra("show", true).putExtra("justUpdateNotification", true));
		  ctx.startService(new Intent(ctx, QuickAccessService.class).setAction(GET_VALUE).putExtra("account", accName).putExtra("login", login).putExtra("password", pass).putExtra("pkgName", pkg).putExtra("url", url));

		  MiscMethods.log("Target1: " + pkg + "," + url);
		}

      /**
       * A null intent cannot be dispatched, so it falls back to the default Service result. Every
       * other start goes through handleIntent, which always returns START_NOT_STICKY.
       */
      @Override
      public int onStartCommand(Intent intent, int flags, int startId) {
          if (intent == null) {
              return super.onStartCommand(intent, flags, startId);
          } else {
              return handleIntent(intent);
          }
      }

      /**
       * Central dispatcher for all actions; the fab click and the search buttons also call it
       * directly. The order is: record the intent, close system dialogs, check that the database
       * file exists, check permissions for the actions that need them, then dispatch on the
       * action.
       */
      @SuppressLint("InlinedApi")
	private int handleIntent(Intent intent) {
          if (intent != null) {
              lastIntent = intent;
              MiscMethods.log("Handle intent: " + intent);

              // PING leaves only the lastIntent side effect; no UI or state changes.
              if (intent.getAction().equals(PING)) {
                  // Do nothing
              } else {
                  // Closes the notification shade and other system dialogs so the overlay is not
                  // drawn behind them.
                  sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                  // With no database file there is nothing to read credentials from. The splash
                  // activity is launched instead, and no action is dispatched.
                  File spdbFile = new File(SPDBManager.getPath(this));
                  if (!spdbFile.exists()) {
                      Intent launchintent = new Intent(QuickAccessService.this, SplashActivity.class);
                      launchintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      startActivity(launchintent);
                      FFUtils.updateServiceState(this);
                  } else {

                      // Because && binds tighter than ||, this reads as (SHOWBUTTON_ACTION with
                      // show=true) or PASS_GEN, GET_VALUE, SHOW_SEARCH or HANDLE_SEARCH. Hiding
                      // the button, CLEAR and PING skip the permission checks.
                      if (intent.getAction().equals(SHOWBUTTON_ACTION) && intent.getBooleanExtra("show", false) || intent.getAction().equals(PASS_GEN) || intent.getAction().equals(GET_VALUE) || intent.getAction().equals(SHOW_SEARCH) || intent.getAction().equals(HANDLE_SEARCH)) {
                          // Without overlay permission, the settings screen is opened and the
                          // notification is switched to its hidden state. The action is then
                          // dropped, not queued, so the user has to trigger it again after
                          // granting.
                          if (!allowedOverlayPermission(this)) {
                              try {
                                  handleOverlayPermission(this);
                                  startService(new Intent(this, FFServerService.class).setAction("updateNotification").putExtra("show", false).putExtra("justUpdateNotification", true));
                                  FFUtils.updateServiceState(this);
                              } catch (Throwable e) {
                                  e.printStackTrace();
                                  MiscMethods.showToast(this, e.getMessage(), true);
                              }
                              return START_NOT_STICKY;
                          }

                          // Same pattern for usage-access permission, which
                          // getActivePackagesPostSDK21 needs to see the foreground app. The check
                          // always passes below API 21.
                          if (QuickAccessService.needPermissionForUsageStat(this)) {
                              try {
                                  QuickAccessService.handleUsageStatPermission(this);
                                  startService(new Intent(this, FFServerService.class).setAction("updateNotification").putExtra("show", false).putExtra("justUpdateNotification", true));
                                  FFUtils.updateServiceState(this);
                              } catch (Throwable e) {
                                  e.printStackTrace();
                                  MiscMethods.showToast(this, e.getMessage(), true);
                              }
                              return START_NOT_STICKY;
                          }
                      }
                      
                      // CLEAR matches hideFab's clipboard check: if the clipboard still holds the
                      // stored login or password, ClipboardReceiver gets an explicit broadcast
                      // with checkClipboard=false. The credentials are then cleared and any popup
                      // is dismissed, but the floating button stays.
                      if (intent.getAction().equals(CLEAR)) {
                          if (acclogin != null) {
                              String clip = MiscMethods.getTextFromClipboard();
                              if (!TextUtils.isEmpty(clip) && (clip.equals(acclogin.getPassword()) || clip.equals(acclogin.getUsername()))) {
                                  Intent clickIntent = new Intent(this, ClipboardReceiver.class);
                                  clickIntent.putExtra("checkClipboard", false);
                                  clickIntent.setAction(Intent.ACTION_MAIN);
                                  sendBroadcast(clickIntent);
                              }
                          }
                          clearLoginPass();
                          if (popupWindow != null) {
                              popupWindow.dismiss();
                              popupWindow = null;
                          }
                      } else if (intent.getAction().equals(SHOWBUTTON_ACTION)) {
                          if (intent.getBooleanExtra("show", false)) {
                              // The button appears only when PINProtection reports unlocked;
                              // otherwise the lock screen is started, and unlock shows the button
                              // after success.
                              final boolean isUnLocked = PINProtection.isUnLocked();
                              if (isUnLocked) {
                                  showFab();
                              } else {
                                  unlock();
                              }
                          } else {
                              hideFab();
                          }
                      } else if (intent.getAction().equals(PASS_GEN)) {
                          // Password generation goes through JSInterface; the result comes back to
                          // jshandler.inject as a "generate" object and is copied to the clipboard
                          // there.
                          js.getPwd("");
                      } else if (intent.getAction().equals(GET_VALUE)) {
                          // If any of account, login or password is missing, which includes the
                          // fab's own bare GET_VALUE intent, the stored credentials are
                          // revalidated or fetched again through retriveCredentials. Otherwise the
                          // extras replace whatever was stored.
                          if (TextUtils.isEmpty(intent.getStringExtra("account")) || TextUtils.isEmpty(intent.getStringExtra("login")) || TextUtils.isEmpty(intent.getStringExtra("password"))) {
                              retriveCredentials(null);
                          } else {
                              MiscMethods.log("clearLoginPass1()");
                              // Clearing first means a failed setLoginPass (empty login or
                              // password) leaves nothing stored instead of old credentials.
                              clearLoginPass();
                              setLoginPass(intent.getStringExtra("account"), intent.getStringExtra("login"), intent.getStringExtra("password"), intent.getStringExtra("pkgName"), intent.getStringExtra("url"));

                              showFab();
                              // showFab has only just added the button, so the login popup
                              // anchored to fab is posted 350 ms later instead of being shown at
                              // once.
                              handler.postDelayed(new Runnable() {

                                  @Override
                                  public void run() {
                                      showLoginPopup(fab);
                                  }
                              }, 350);

                              // This branch returns early, so it repeats the
                              // PINProtection.updateState call that the other branches reach at
                              // the bottom.
                              PINProtection.updateState();
                              return START_NOT_STICKY;
                          }
                      } else if (intent.getAction().equals(SHOW_SEARCH)) {
                          showFab();
                          handler.postDelayed(new Runnable() {
                              @Override
                              public void run() {
                                  showSearchPopup(fab);
                              }
                          }, 350);
                      } else if (intent.getAction().equals(HANDLE_SEARCH)) {
                          // Search in browsers cached by the observers goes through
                          // getUrlFromChrome, which refreshes lastUrl, lastTitle and lastFavicon
                          // first. Other apps query all accounts directly; the last flag tells
                          // JSInterface whether the app is any kind of browser.
                          String pkg = getAppFromTop();
                          if (isAcceptedBrowsers(pkg)) {
                              getUrlFromChrome("allaccs", pkg);
                          } else {
                              js.getAllValues("allaccs", pkg, true, isBrowser(pkg));
                          }
                      }
                      PINProtection.updateState();
                  }
              }
          }
          // START_NOT_STICKY everywhere: if the process is killed, the service is not recreated
          // just to redeliver an intent.
          return START_NOT_STICKY;
      }

      /**
       * Makes sure the stored credentials still belong to the foreground app, then shows them or
       * fetches them. With a callback (a copy button press), the permission checks are repeated
       * and the call returns silently if one fails. The callback field is cleared before those
       * checks, so an earlier pending action never runs after a failed check.
       */
      private void retriveCredentials(Runnable callback) {
          this.callback = null;

          if (callback != null) {
              if (!allowedOverlayPermission(this)) {
                  try {
                      handleOverlayPermission(this);
                      startService(new Intent(this, FFServerService.class).setAction("updateNotification").putExtra("show", false).putExtra("justUpdateNotification", true));
                      FFUtils.updateServiceState(this);
                  } catch (Throwable e) {
                      e.printStackTrace();
                      MiscMethods.showToast(this, e.getMessage(), true);
                  }
                  return;
              }
              if (QuickAccessService.needPermissionForUsageStat(this)) {
                  try {
                      QuickAccessService.handleUsageStatPermission(this);
                      startService(new Intent(this, FFServerService.class).setAction("updateNotification").putExtra("show", false).putExtra("justUpdateNotification", true));
                      FFUtils.updateServiceState(this);
                  } catch (Throwable e) {
                      e.printStackTrace();
                      MiscMethods.showToast(this, e.getMessage(), true);
                  }
                  return;
              }
          }

          // Both sides are compared in the same form: for ordinary apps getUrlForApp returns the
          // APK path, and setLoginPass rewrites targetUrl to the same path.
          String currentApp = getAppFromTop();
          String currentUrl = getUrlForApp(currentApp);

          MiscMethods.log(currentUrl + ", " + targetUrl);
          MiscMethods.log(currentApp + ", " + targetPkg);
          // A side counts as changed only when both its stored and its current value are non-empty
          // and differ. For example, targetPkg "a.b" with foreground "c.d" clears the credentials,
          // while an empty current URL never causes a clear on its own.
          boolean isLinkChanged = false;
          if (!TextUtils.isEmpty(targetUrl) && !TextUtils.isEmpty(currentUrl)) {
              isLinkChanged = !(currentUrl.equals(targetUrl));
          }

          boolean isPkgChanged = false;
          if (!TextUtils.isEmpty(targetPkg) && !TextUtils.isEmpty(currentApp)) {
              isPkgChanged = !(currentApp.equals(targetPkg));
          }

          // With no target recorded at all, nothing is cleared; the reassignment just sets both
          // flags to false.
          if (TextUtils.isEmpty(targetUrl) && TextUtils.isEmpty(targetPkg)) {
              isLinkChanged = false;
              isPkgChanged = isLinkChanged;
          }

          if (isPkgChanged || isLinkChanged) {
              MiscMethods.log("clearLoginPass2()");
              clearLoginPass();
          }

          // Set only after a possible clear, so setLoginPass, reached asynchronously from
          // getValue, runs this action once new credentials arrive.
          this.callback = callback;

          // Still-valid credentials are reused without another fetch; the popup is posted after
          // 350 ms as in handleIntent and the pending action runs at once. Otherwise getValue asks
          // JSInterface for values and the action waits in the field.
          if (!TextUtils.isEmpty(getLogin()) || !TextUtils.isEmpty(getPass())) {
              // spit out data
              showFab();
              handler.postDelayed(new Runnable() {

                  @Override
                  public void run() {
                      showLoginPopup(fab);
                  }
              }, 350);

              if (this.callback != null) {
                  this.callback.run();
                  this.callback = null;
              }
          } else {
              getValue();
          }
      }

      /**
       * For a non-browser the answer is the APK path from ApplicationInfo.sourceDir, or null if
       * the package lookup fails. For cached browsers it is the URL refreshUrl finds, and
       * otherwise null. Unlike jshandler.getUrl, there is no fallback to packageToLink here.
       */
      private String getUrlForApp(String pkg) {
          String url = null;
          if (!TextUtils.isEmpty(pkg)) {
              // If getApplicationInfo throws, the code falls through to the browser check, which
              // then only succeeds for accepted browsers.
              if (!isBrowser(pkg)) {
                  try {
                      return getPackageManager().getApplicationInfo(pkg, 0).sourceDir;
                  } catch (Exception ex) {
                      ex.printStackTrace();
                  }
              }

              if (isAcceptedBrowsers(pkg)) {
                  refreshUrl();
                  if (!TextUtils.isEmpty(lastUrl)) {
                      url = lastUrl;
                  }
              }
          }
          return url;
      }

    /**
     * From API 23 (M) the platform check is used; below that, isFloatWindowAllowed inspects the
     * app op or the manifest permission.
     */
    @SuppressLint("NewApi")
    public static boolean allowedOverlayPermission(Context ctx) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              return Settings.canDrawOverlays(ctx);
          } else {
              return isFloatWindowAllowed(ctx);
          }
    }

    /**
     * Shows a toast naming the app and then opens the screen where overlay drawing can be allowed.
     * From API 23 that is the overlay settings for this package; below it, the app details screen.
     * The activity is started with FLAG_ACTIVITY_NEW_TASK because the context may be a service.
     */
    @SuppressLint("InlinedApi")
	public static void handleOverlayPermission(Context ctx) {
          MiscMethods.showToast(ctx, ctx.getString(R.string.allow_overlaywindow, ctx.getString(R.string.app_name)), true);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              ctx.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          } else {
              Intent launchintent = new Intent();
              // From API 9 the app details screen is reached by its public action and a package:
              // URI. Earlier releases need the settings component named directly, with an extra
              // key that differs on API 8.
              if (Build.VERSION.SDK_INT >= 9) {
                  launchintent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                  Uri uri = Uri.fromParts("package", ctx.getPackageName(), null);
                  launchintent.setData(uri);
              } else {
                  final String appPkgName = (Build.VERSION.SDK_INT == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
                  launchintent.setAction(Intent.ACTION_VIEW);
                  launchintent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                  launchintent.putExtra(appPkgName, ctx.getPackageName());
              }
              launchintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              ctx.startActivity(launchintent);
          }
    }

    /**
     * From API 19 the app op is checked through checkOp. Below that only the manifest permission
     * can be tested, which reflects what was declared rather than a user toggle.
     */
    @TargetApi(19)
    public static boolean isFloatWindowAllowed(final Context context) {
        if (Build.VERSION.SDK_INT >= 19) {
            // 24 is the app op code for drawing system alert windows
            return checkOp(context, 24);
        } else {
            // checkCallingOrSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED; only
            // the former counts as allowed.
            final String permission = "android.permission.SYSTEM_ALERT_WINDOW";
            final int res = context.checkCallingOrSelfPermission(permission);
            return res == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Returns true only when the op mode is MODE_ALLOWED; any other mode or a failure of both
     * paths gives false. Below API 19 it always returns false.
     */
    @SuppressLint("InlinedApi")
	@TargetApi(19)
    public static boolean checkOp(final Context context, final int op) {
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                final AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                // AppOpsManager.checkOp(int, int, String) is looked up by reflection so it can be
                // called with a numeric op code. Binder.getCallingUid outside an incoming IPC is
                // this process's own uid.
                final Method dispatchMethod =
                    AppOpsManager.class.getMethod("checkOp", new Class[]{
                                                      int.class, int.class, String.class
                                                  });
                // The reflective result is a boxed Integer; unboxing a null here would throw and
                // fall into the catch.
                final int mode = (Integer) dispatchMethod.invoke(
                                     manager, new Object[]{
                                         op, Binder.getCallingUid(),
                                         context.getApplicationContext().getPackageName()
                                     });
                return mode == AppOpsManager.MODE_ALLOWED ? true : false;
            } catch (final Exception e) {
                e.printStackTrace();
                // Fallback: checkOpNoThrow with the string op name, using this package's uid from
                // PackageManager. Any failure there reports the permission as not allowed.
                try {
                    final PackageManager packageManager = context.getPackageManager();
                    final ApplicationInfo applicationInfo =
                        packageManager.getApplicationInfo(context.getPackageName(), 0);

                    final AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                    final int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, applicationInfo.uid, applicationInfo.packageName);
                    return (mode == AppOpsManager.MODE_ALLOWED);
                } catch (final Exception e1) {
                    return false;
                }
            }
        } else {
            MiscMethods.log("Below API 19 cannot invoke!");
            return false;
        }
    }

      /**
       * Asks PackageManager which activities handle a BROWSABLE VIEW intent for a plain http URL;
       * the package is a browser if one of them belongs to it. Empty or null input returns false
       * and leaves the cache untouched.
       */
      private boolean isBrowser(String pkg) {
          if (!TextUtils.isEmpty(pkg)) {
              // The first call seeds the key with this app's own package, so before any query that
              // package gets the initial cached value, true.
              if (TextUtils.isEmpty(lastCheckedPkg)) {
                  lastCheckedPkg = getPackageName();
              }

              // The cache is read by key. A new package triggers the PackageManager query and
              // becomes the new key.
              if (pkg.equals(lastCheckedPkg)) {
                  return lastReturnedValuePkg;
              } else {
                  lastCheckedPkg = pkg;

                  PackageManager pm = getPackageManager();
                  String url = "http://www.example.com";
                  // Flag 0 means no filtering beyond intent matching, so every installed handler
                  // of http links is listed, not only the default one.
                  List<ResolveInfo> browsers = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE), 0);
                  if (browsers != null) {
                      for (ResolveInfo browser : browsers) {
                          if (browser != null && browser.activityInfo.applicationInfo.packageName.equals(pkg)) {
                              lastReturnedValuePkg = true;
                              return true;
                          }
                      }
                  }
                  // Only the negative result for a new key is cached here; the positive one is
                  // cached just before the early return above.
                  lastReturnedValuePkg = false;

              }
          }
          return false;

      }

      /**
       * Looks a key up as given, then in upper case, then in lower case, using the default locale.
       * Each miss throws from JSONObject.getString and is swallowed, so the result is null when
       * all three fail. For key "login" the tries are "login", "LOGIN" and "login" again.
       */
      private String getString(JSONObject response, String key) {
          String result = null;
          try {
              result = response.getString(key);
          } catch (Exception ex) {

          }
          // Case conversion follows the device locale; under a Turkish locale, for example, "i"
          // upper-cases to a dotted capital, so the upper-case try can miss.
          Locale locale = Locale.getDefault();

          if (result == null) {
              try {
                  result = response.getString(key.toUpperCase(locale));
              } catch (Exception ex) {

              }
          }

          if (result == null) {
              try {
                  result = response.getString(key.toLowerCase(locale));
              } catch (Exception ex) {

              }
          }

          return result;
      }

      /**
       * Same three-step lookup as getString, for nested objects. A null response makes every try
       * throw inside its catch, so nested calls such as getJSONObject(getJSONObject(x, "info"),
       * "values") simply return null.
       */
      private JSONObject getJSONObject(JSONObject response, String key) {
          JSONObject result = null;
          try {
              result = response.getJSONObject(key);
          } catch (Exception ex) {

          }
          Locale locale = Locale.getDefault();

          if (result == null) {
              try {
                  result = response.getJSONObject(key.toUpperCase(locale));
              } catch (Exception ex) {

              }
          }

          if (result == null) {
              try {
                  result = response.getJSONObject(key.toLowerCase(locale));
              } catch (Exception ex) {

              }
          }

          return result;
      }

      /**
       * Stores credentials only when login and password are both non-empty; otherwise nothing
       * changes and the pending callback keeps waiting. accName is dereferenced for the toast, so
       * it must be non-null whenever l and p are set.
       */
      private void setLoginPass(String accName, String l, String p, String targetPkg, String targetUrl) {
          if (!TextUtils.isEmpty(l) && !TextUtils.isEmpty(p)) {
              acclogin = new AccountLogin();
              acclogin.setUsername(l);
              acclogin.setPassword(p);
              
              this.targetPkg = targetPkg;
              this.targetUrl = targetUrl;
              
              // For an ordinary app the target URL is replaced by the APK path, so it matches what
              // getUrlForApp returns later. Browsers keep the page URL they were given.
              if (!TextUtils.isEmpty(this.targetPkg) && !TextUtils.isEmpty(this.targetUrl) && !isBrowser(this.targetPkg)) {
                  try {
                      String reallTarget = getPackageManager().getApplicationInfo(this.targetPkg, 0).sourceDir;
                      if (!this.targetUrl.equals(reallTarget)) {
                          this.targetUrl = reallTarget;
                      }
                  } catch (Exception ex) {
                      ex.printStackTrace();
                  }
              }
              
              MiscMethods.log("Target2: " + this.targetPkg + "," + this.targetUrl);

              // The toast shows the account name and login, each cut to 20 characters plus "..."
              // when longer. A 25-character name shows its first 20 characters followed by "...".
              String str = ((accName.length() > 20 ? (accName.substring(0, 20) + "...") : accName) + "\n" + (l.length() > 20 ? (l.substring(0, 20) + "...") : l));
              MiscMethods.showToast(this, str, false);

              // Completes the action queued by retriveCredentials (copy login or copy password)
              // now that values exist.
              if (callback != null) {
                  callback.run();
                  callback = null;
              }
          }
      }

      /**
       * Drops the credentials and their package/URL binding together, so retriveCredentials never
       * compares against a target left over from older credentials.
       */
      private void clearLoginPass() {
          acclogin = null;
          targetPkg = null;
          targetUrl = null;
      }

      private String getLogin() {
          if (acclogin != null) {
              return acclogin.getUsername();
          }
          return null;
      }

      private String getPass() {
          if (acclogin != null) {
              return acclogin.getPassword();
          }
          return null;
      }

      /**
       * Unwraps a JSON array that arrived quoted as a string: the outer quote-bracket pairs become
       * plain brackets and every escaped quote \" becomes ". The text "[1,2]" with its surrounding
       * quotes becomes [1,2]. Anything not both starting with "[ and ending with ]" is returned
       * unchanged.
       */
      private String fixJsonArrayAsString(String json) {
          if (json.startsWith("\"[") && json.endsWith("]\"")) {
              return json.replace("\"[", "[").replace("]\"", "]").replace("\\\"", "\"");
          } else {
              return json;
          }
      }

      /**
       * On the home screen (or when no foreground app is known, reported as "android") there is
       * nothing to fill, so the search popup is offered instead of a fetch. Clearing callback
       * there drops any copy action waiting for values.
       */
      private void getValue() {
          String pkg = getAppFromTop();
          if (isLauncher(pkg)) {
              showFab();
              handler.postDelayed(new Runnable() {

                  @Override
                  public void run() {
                      showSearchPopup(fab);
                      // This runs inside the posted Runnable, 350 ms later, so a callback set in
                      // between is also dropped.
                      callback = null;
                  }
              }, 350);
          } else {
              if (isAcceptedBrowsers(pkg)) {
                  getUrlFromChrome("", pkg);
              } else {
                  // For browsers the "allaccs" pattern is passed; for other apps an empty pattern
                  // is used. The last argument flags browser context in both cases.
                  js.getAllValues(isBrowser(pkg) ? "allaccs" : "", pkg, false, isBrowser(pkg));
              }
          }
      }

      /**
       * Hides the notification button, starts the lock screen and registers a one-shot listener.
       * On success the notification is shown again and the floating button is added; on failure
       * only the listener is removed. Clearing the listener in both callbacks stops a later unlock
       * from reaching this service.
       */
      private void unlock() {
          try {
              startService(new Intent(getApplicationContext(), FFServerService.class).setAction("updateNotification").putExtra("show", false).putExtra("justUpdateNotification", true));
              PINProtection.startLockScreen(getApplicationContext());
              PINProtection.setUnlockListener(new PINProtection.UnlockListener() {

                  @Override
                  public void unlocked() {
                      startService(new Intent(getApplicationContext(), FFServerService.class).setAction("updateNotification").putExtra("show", true).putExtra("justUpdateNotification", true));
                      showFab();
                      PINProtection.setUnlockListener(null);
                  }

                @Override
                public void failed() {
                      PINProtection.setUnlockListener(null);
                }

            });
          } catch (Exception ex) {
              ex.printStackTrace();
          }
      }

      /**
       * hideFab first so the overlay and popup are removed and the credentials are cleared. Every
       * observer in chromeObservers was registered, so each can be unregistered. The receiver was
       * registered in onCreate without a condition.
       */
      @Override
      public void onDestroy() {
          hideFab();
          for (MyObserver observer : chromeObservers) {
              getContentResolver().unregisterContentObserver(observer);
          }
          unregisterReceiver(mReceiver);
          super.onDestroy();
      }

      @Override
      public IBinder onBind(Intent intent) {
          return null;
      }

      /**
       * Static so other components can ask for the foreground package. A null or empty answer
       * becomes "android", which isLauncher treats as a home screen, so callers always receive a
       * non-empty string.
       */
      public static String getAppFromTop() {

          String topApp = null;

          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
              topApp = getActivePackagesPostSDK21();
          } else {
              topApp = getActivePackagesPreSDK21();
          }

          if (TextUtils.isEmpty(topApp)) {
              topApp = "android";
          }

          MiscMethods.log(topApp);
          return topApp;

      }

      public static String packageToLink(String pkg) {
          String[] parts = pkg.split(Pattern.quote("."));
          StringBuilder sb = new StringBuilder();
          for (int i = parts.length - 1; i >= 0; i--) {
              sb.append(parts[i]);
              if (i > 0) {
                  sb.append(".");
              }
          }
          final String link = "http://" + sb.toString();
          return link;
      }

      /**
       * Before API 21, getRunningTasks(1) returns the top task, and its base activity's package is
       * taken as the foreground app. An empty list gives null.
       */
      static String getActivePackagesPreSDK21() {
          final ActivityManager activityManager = (ActivityManager) CyvaTroApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
          final List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
          String packageName = null;
          if (taskInfo != null && taskInfo.size() > 0) {
              final ComponentName componentName = taskInfo.get(0).baseActivity;
              packageName = componentName.getPackageName();
          }
          return packageName;
      }

      /**
       * Usage stats do not exist below API 21, so no permission is needed there. On 21 and up, any
       * mode other than MODE_ALLOWED, or any exception while checking, counts as needing
       * permission.
       */
      @SuppressLint("NewApi")
	public static boolean needPermissionForUsageStat(Context context) {
          if (Build.VERSION.SDK_INT < 21) {
              return false;
          }
          try {
              PackageManager packageManager = context.getPackageManager();
              ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
              AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
              int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
              return (mode != AppOpsManager.MODE_ALLOWED);
          } catch (Exception e) {
              return true;
          }
      }

      /**
       * Toasts the reason with the app name and opens the usage access settings list; the user
       * picks this app there.
       */
      @SuppressLint("InlinedApi")
	public static void handleUsageStatPermission(Context context) {
          MiscMethods.showToast(context, context.getString(R.string.allow_usagestat, context.getString(R.string.app_name)), true);
          final Intent launchintent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
          launchintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(launchintent);
      }

      /**
       * Picks the package with the latest lastTimeUsed among usage stats from the past hour. With
       * entries used at 10:00 and 10:05, the 10:05 package wins; on an equal time the later entry
       * in the list wins because of <=. With no stats, or no permission, it returns null.
       */
      @SuppressLint("NewApi")
	static String getActivePackagesPostSDK21() {
          final UsageStatsManager usm = (UsageStatsManager) CyvaTroApp.getAppContext().getSystemService("usagestats");
          Calendar calendar = Calendar.getInstance();
          long endTime = calendar.getTimeInMillis();
          // The window is the hour ending now; an app last used before that is not in the list.
          calendar.add(Calendar.HOUR_OF_DAY, -1);
          long startTime = calendar.getTimeInMillis();
          List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, startTime, endTime);
          if (appList != null && appList.size() > 0) {
              UsageStats lastUsage = null;
              for (UsageStats currentUsage : appList) {
                  if (lastUsage == null || lastUsage.getLastTimeUsed() <= currentUsage.getLastTimeUsed()) {
                      lastUsage = currentUsage;
                  }
              }
              if (lastUsage != null) {
                  return lastUsage.getPackageName();
              }
          }

          return null;
      }

      /**
       * Finds the first running process at IMPORTANCE_FOREGROUND and returns the first package
       * listed for it, or null if none qualify.
       */
      @SuppressLint("NewApi")
	static String getActivePackagesSDK21() {
          final ActivityManager mActivityManager = (ActivityManager) CyvaTroApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
          final List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager.getRunningAppProcesses();
          String packageName = null;
          if (processInfos != null && processInfos.size() > 0) {
              for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                  if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                      packageName = processInfo.pkgList[0];
                      break;
                  }
              }
          }
          return packageName;
      }

      // Handle chrome

      private boolean isAcceptedBrowsers(String pkg) {
          // Only browsers in getBrowserPackages count, and only below API 23, where the history
          // observers exist. From API 23 every package is handled as a plain app or generic
          // browser.
          if (Build.VERSION.SDK_INT < 23) {
              return !TextUtils.isEmpty(pkg) && getBrowserPackages().contains(pkg);
          } else {
              return false;
          }
      }

      /**
       * True for the "android" placeholder and for any package that has a HOME activity. Empty
       * input returns false.
       */
      public boolean isLauncher(String pkg) {
          if (!TextUtils.isEmpty(pkg)) {

              if (pkg.equals("android")) {
                  return true;
              }

              // MAIN plus HOME plus DEFAULT matches launcher activities; queryIntentActivities
              // lists every installed launcher, not only the current default.
              Intent intent = new Intent(Intent.ACTION_MAIN);
              intent.addCategory(Intent.CATEGORY_HOME);
              intent.addCategory(Intent.CATEGORY_DEFAULT);

              final PackageManager pm = getPackageManager();
              List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
              if (apps != null) {
                  for (ResolveInfo app : apps) {
                      if (app != null && app.activityInfo.applicationInfo.packageName.equals(pkg)) {
                          return true;
                      }
                  }
              }
          }

          return false;
      }

      // HANDLE URL
      public Handler handler = new Handler(CyvaTroApp.getAppContext().getMainLooper());
      /**
       * Receives JSInterface callbacks. inject parses responses and stores credentials, while
       * getUrl, getTitle and getFavicon describe the foreground app or page. Each getter first
       * reads the foreground app again, so results follow whatever is in front when called.
       */
      JSInterface.JSResponseHandler jshandler = new JSInterface.JSResponseHandler() {

          @Override
          public void inject(String js, long delay) {
              handler.postDelayed(new Runnable() {

                  @Override
                  public void run() {
                  }
              }, delay);
          }

          // Two response shapes are handled: a "generate" object, whose password is copied, or
          // "info" with a nested "values" object holding account, login and password. Any parse or
          // lookup exception is only logged, so a bad response changes no state.
          @Override
          public void inject(String js) {
              try {
                  // The JSON argument is taken from between the first "('" (or "(\"") and the last
                  // "')" (or "\")"). For example, f('{"a":1}') yields {"a":1}. A match at index 0
                  // is not treated as a wrapper. Inside '...' it comes escaped for a JavaScript
                  // string, so \' and \\ are undone.
                  if (js.indexOf("('") > 0 && js.lastIndexOf("')") > 0) {
                      js = JSInterface.jsUnescape(js.substring(js.indexOf("('") + 2, js.lastIndexOf("')")));
                  } else if (js.indexOf("(\"") > 0 && js.lastIndexOf("\")") > 0) {
                      js = js.substring(js.indexOf("(\"") + 2, js.lastIndexOf("\")"));
                  }
                  if (CyvaTroApp.DEBUG) {
                      MiscMethods.log(js);
                  }

                  // fixJsonArrayAsString runs after unwrapping, so a quoted array payload still
                  // parses.
                  JSONObject request = new JSONObject(fixJsonArrayAsString(js));
                  
                  JSONObject passGen = getJSONObject(request, "generate");
                  if (passGen != null) {
                      String pass = getString(passGen, "password");
                      MiscMethods.copy(pass, QuickAccessService.this);
                  } else {
          				// A missing "info" or "values" yields null here; getString then returns
          				// null for every key, and setLoginPass ignores the empty login and
          				// password.
          				JSONObject requestparams =  getJSONObject(getJSONObject(request, "info"), "values");
                      setLoginPass(getString(requestparams, "account"), getString(requestparams, "login"), getString(requestparams, "password"), getAppFromTop(), getUrl());
                      showLoginPopup(fab);
                  }
              } catch (Exception ex) {
                  ex.printStackTrace();
              }
          }

          // For non-browsers the APK path is returned, the same form setLoginPass stores. For
          // accepted browsers the cached or history URL is used when there is one; otherwise a URL
          // derived from the package name stands in.
          @Override
          public String getUrl() {
              final String topApp = getAppFromTop();

              // If the package lookup fails for a non-browser, control falls through to the
              // browser and packageToLink fallbacks below.
              if (!isBrowser(topApp)) {
                  try {
                      return getPackageManager().getApplicationInfo(topApp, 0).sourceDir;
                  } catch (Exception ex) {
                      ex.printStackTrace();
                  }
              }

              String url = null;
              if (topApp != null) {
                  if (isAcceptedBrowsers(topApp)) {
                      refreshUrl();
                      if (!TextUtils.isEmpty(lastUrl)) {
                              return lastUrl;
                          }
                  }
                  url = packageToLink(topApp);
              }
              return url;
          }

          // Page title from refreshUrl for accepted browsers when it is non-empty; otherwise the
          // app label from PackageManager. It is null if the lookup throws.
          @Override
          public String getTitle() {
              String title = null;
              final String topApp = getAppFromTop();
              if (topApp != null) {

                  if (isAcceptedBrowsers(topApp)) {
                      refreshUrl();
                      if (!TextUtils.isEmpty(lastTitle)) {
                              return lastTitle;
                          }
                  }

                  try {
                      title = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(topApp, 0)).toString();
                      return title;
                  } catch (Exception ex) {

                  }
              }
              return title;
          }

          // The favicon bytes cached or read from history are decoded for accepted browsers;
          // otherwise the app icon is used.
          @Override
          public Bitmap getFavicon() {
              Bitmap btm = null;
              final String topApp = getAppFromTop();
              if (topApp != null) {
                      
                  if (isAcceptedBrowsers(topApp)) {
                      refreshUrl();
                      if (lastFavicon != null) {
                              // decodeStream returns null for bytes it cannot decode, and that
                              // null is returned without trying the app icon.
                              btm = BitmapFactory.decodeStream(new ByteArrayInputStream(lastFavicon));
                              return btm;
                          }
                  }

                  Drawable submit = null;
                  try {
                      submit = getPackageManager().getApplicationIcon(topApp);
                      // The cast works only when the icon is a BitmapDrawable; other drawable
                      // types throw ClassCastException, which is caught and yields null.
                      btm = ((BitmapDrawable) submit).getBitmap();
                      return btm;
                  } catch (Exception ex) {

                  }
              }

              return btm;
          }
      };

      /**
       * Filled lazily by getBrowserPackages and never cleared, so it is computed once per service
       * instance.
       */
      List<String> pkgs = new ArrayList<String>();

      /**
       * Builds the list once from CustomTabsHelper.getPackages, skipping empty names, and then
       * appends two fixed browser packages. Because those are always added, the list is non-empty
       * after the first call, and the isEmpty guard keeps later calls from repeating the work.
       */
      private List<String> getBrowserPackages() {
          if (pkgs.isEmpty()) {
              for (final String pkg : CustomTabsHelper.getPackages()) {
                  if (!TextUtils.isEmpty(pkg)) {
                      pkgs.add(pkg);
                  }
              }
              pkgs.add("com.android.browser");
              pkgs.add("com.sec.android.app.sbrowser");
          }

          return pkgs;
      }

      /**
       * Page data for the foreground browser, written by refreshUrl and getUrlFromChrome and read
       * by the jshandler getters. All three are reset together so they always describe one page.
       */
      String lastUrl;
      String lastTitle;
      byte[] lastFavicon;
      /**
       * The default browser exposes its data under a shorter authority than other browsers; the
       * queries below switch on this constant.
       */
      final String DEFAULT_BROWSER = "com.android.browser";
      final String SAMSUNG_BROWSER = "com.sec.android.app.sbrowser";

      /**
       * Resolves the foreground browser's current page, first from observer cache and then from
       * the browser history provider. It does nothing when no foreground package is known, which
       * getAppFromTop's "android" placeholder prevents.
       */
      private void refreshUrl() {
          String pkg = getAppFromTop();

          if (!TextUtils.isEmpty(pkg)) {
              lastUrl = null;
              lastTitle = null;
              lastFavicon = null;
              for (final ChromeContentHolder callback : chromeContentCallbacks) {
                  // Cached observer data is preferred. The history query below runs only if
                  // the cache has no URL for this package. The page data is reset first, so a
                  // value from an earlier call cannot stand.
                  if (callback.pkg.equals(pkg) && !TextUtils.isEmpty(callback.url)) {
                      lastUrl = callback.url;
                      lastTitle = callback.title;
                      lastFavicon = callback.favicon;
                      break;
                  }
              }

              // Falls back to reading the provider directly when no observer has recorded a URL
              // yet.
              if (TextUtils.isEmpty(lastUrl)) {
                  try {
                      final String HISTORY_PROJECTION[] = new String[]{
                          BookmarkColumns._ID,
                          BookmarkColumns.URL,
                          BookmarkColumns.VISITS,
                          BookmarkColumns.DATE,
                          BookmarkColumns.BOOKMARK,
                          BookmarkColumns.TITLE,
                          BookmarkColumns.FAVICON,
                          BookmarkColumns.THUMBNAIL,
                          BookmarkColumns.TOUCH_ICON,
                          BookmarkColumns.USER_ENTERED
                      };

                      Uri uri;
                      // The default browser's history is read from its bookmarks table, where the
                      // BOOKMARK column tells history rows from bookmarks. Other browsers expose a
                      // "<package>.browser/history" table.
                      if (pkg.equals(DEFAULT_BROWSER)) {
                          uri = Uri.parse("content://browser/bookmarks");
                      } else {
                          uri = Uri.parse("content://" + pkg + ".browser/history");
                      }

                      // Rows come newest first by DATE, so the first row that passes the filter is
                      // the most recent visit. A missing provider gives a null cursor or an
                      // exception; both leave the page data null.
                      final Cursor mCur = getContentResolver().query(uri, HISTORY_PROJECTION, null, null, BookmarkColumns.DATE + " DESC");
                      if (mCur != null) {
                          int row_count = mCur.getCount();
                          int title_column_index = mCur.getColumnIndexOrThrow(BookmarkColumns.TITLE);
                          int url_column_index = mCur.getColumnIndexOrThrow(BookmarkColumns.URL);
                          int favicon_column_index = mCur.getColumnIndexOrThrow(BookmarkColumns.FAVICON);

                          // Column 4 read below is BOOKMARK, by its position in
                          // HISTORY_PROJECTION; reordering the projection changes what that check
                          // reads.
                          if (title_column_index > -1 && url_column_index > -1 && row_count > 0) {
                              mCur.moveToFirst();
                              while (!mCur.isAfterLast()) {
                                  // skip bookmark rows, take the most recent history entry with a URL
                                  if (mCur.getInt(4) != 1 && !mCur.isNull(url_column_index)) {
                                          lastUrl = mCur.getString(url_column_index);
                                          lastTitle = mCur.getString(title_column_index);
                                          lastFavicon = mCur.getBlob(favicon_column_index);
                                          MiscMethods.log("Last URL for " + lastUrl);
                                          break;
                                      }
                                  mCur.moveToNext();
                              }
                          }
                      }
                      if (mCur != null) {
                          mCur.close();
                      }
                  } catch (final Exception e) {
                      MiscMethods.log(e.toString());
                      e.printStackTrace();
                  }
              }
          }
      }

      /**
       * Resolves the page data like refreshUrl, but for a given package, and then always asks
       * JSInterface for values when pkg is non-empty. The third argument is true only for the
       * "allaccs" pattern.
       */
      private void getUrlFromChrome(final String searchPattern, final String pkg) {
          if (!TextUtils.isEmpty(pkg)) {
              // A cached observer entry short-circuits the provider query; getAllValues runs at
              // once and the method returns.
              for (final ChromeContentHolder callback : chromeContentCallbacks) {
                  if (callback.pkg.equals(pkg) && !TextUtils.isEmpty(callback.url)) {
                      lastUrl = callback.url;
                      lastTitle = callback.title;
                      lastFavicon = callback.favicon;
                      js.getAllValues(searchPattern, pkg, searchPattern.equals("allaccs"), true);
                      return;
                  }
              }

              // As in refreshUrl, the cached page data is reset before the query. If the query
              // finds nothing, getAllValues still runs, with null URL, title and favicon.
              lastUrl = null;
              lastTitle = null;
              lastFavicon = null;
              try {
                  final String HISTORY_PROJECTION[] = new String[]{
                      BookmarkColumns._ID,
                      BookmarkColumns.URL,
                      BookmarkColumns.VISITS,
                      BookmarkColumns.DATE,
                      BookmarkColumns.BOOKMARK,
                      BookmarkColumns.TITLE,
                      BookmarkColumns.FAVICON,
                      BookmarkColumns.THUMBNAIL,
                      BookmarkColumns.TOUCH_ICON,
                      BookmarkColumns.USER_ENTERED
                  };

                  Uri uri;
                  if (pkg.equals(DEFAULT_BROWSER)) {
                      uri = Uri.parse("content://browser/bookmarks");
                  } else {
                      uri = Uri.parse("content://" + pkg + ".browser/history");
                  }

                  final Cursor mCur = getContentResolver().query(uri, HISTORY_PROJECTION, null, null, BookmarkColumns.DATE + " DESC");
                  if (mCur != null) {
                      int row_count = mCur.getCount();
                      int title_column_index = mCur.getColumnIndexOrThrow(BookmarkColumns.TITLE);
                      int url_column_index = mCur.getColumnIndexOrThrow(BookmarkColumns.URL);
                      int favicon_column_index = mCur.getColumnIndexOrThrow(BookmarkColumns.FAVICON);

                      if (title_column_index > -1 && url_column_index > -1 && row_count > 0) {
                          mCur.moveToFirst();
                          while (!mCur.isAfterLast()) {
                              if (mCur.getInt(4) != 1 && !mCur.isNull(url_column_index)) {
                                      lastUrl = mCur.getString(url_column_index);
                                      lastTitle = mCur.getString(title_column_index);
                                      lastFavicon = mCur.getBlob(favicon_column_index);
                                      MiscMethods.log("Last URL for " + lastUrl);
                                      break;
                                  }

                              mCur.moveToNext();
                          }
                      }
                  }
                  if (mCur != null) {
                      mCur.close();
                  }
              } catch (final Exception e) {
                  MiscMethods.log(e.toString());
                  e.printStackTrace();
              }
              // Runs whether or not the query found a page, so the search still starts with
              // whatever page data is available.
              js.getAllValues(searchPattern, pkg, searchPattern.equals("allaccs"), true);
          }
      }

      /**
      * History/bookmark columns.
      */
      private static class BookmarkColumns implements BaseColumns {

          /**
           * The URL of the visited page.
           * <P>Type: TEXT</P>
           */
          public static final String URL = "url";

          /**
           * The number of time the URL has been visited.
           * <P>Type: INTEGER (long)</P>
           */
          public static final String VISITS = "visits";

          /**
           * The creation date of the bookmark.
           * <P>Type: INTEGER (long)</P>
           */
          public static final String DATE = "date";

          /**
           * Whether or not this is a bookmark.
           * <P>Type: INTEGER (boolean)</P>
           */
          public static final String BOOKMARK = "bookmark";

          /**
           * The favicon of the page.
           * <P>Type: BLOB</P>
           */
          public static final String FAVICON = "favicon";

          /**
           * The title of the page.
           * <P>Type: TEXT</P>
           */
          public static final String TITLE = "title";

          /**
           * 1 if user typed in URL manually
           * <P>Type: BOOLEAN</P>
           */
          public static final String USER_ENTERED = "user_entered";

          /**
           * The last created time of this bookmark item.
           * <P>Type: INT</P>
           */
          public static final String CREATED = "created";

          /**
           * The thumbnail of the page.
           * <P>Type: BLOB</P>
           */
          public static final String THUMBNAIL = "thumbnail";

          /**
           * The touch icon url of the page.
           * <P>Type: TEXT</P>
           */
          public static final String TOUCH_ICON = "touch_icon";
      }

      // Chrome content observer
      ArrayList<ChromeContentHolder> chromeContentCallbacks = new ArrayList<ChromeContentHolder>();
      /**
       * Observers registered in regiterChromeContentObserver; onDestroy unregisters every one of
       * them.
       */
      ArrayList<MyObserver> chromeObservers = new ArrayList<MyObserver>();

      /**
       * For each known browser package, registers one observer on its history URI and one on its
       * bookmarks URI. Each registration also adds a holder for that package, so a package gets
       * two holders. Readers and the observer update all stop at the first holder whose pkg
       * matches, so only that one ever carries data.
       */
      private void regiterChromeContentObserver() {
          for (final String pkg : getBrowserPackages()) {
              if (!TextUtils.isEmpty(pkg)) {
                  Uri uris[];

                  // The default browser uses the short authority for both URIs; other browsers use
                  // "<package>.browser".
                  if (pkg.equals(DEFAULT_BROWSER)) {
                      uris = new Uri[]{Uri.parse("content://browser/history"), Uri.parse("content://browser/bookmarks")};
                  } else {
                      uris = new Uri[]{Uri.parse("content://" + pkg + ".browser/history"), Uri.parse("content://" + pkg + ".browser/bookmarks")};
                  }

                  for (Uri uri : uris) {
                      try {
                          MyObserver observer = new MyObserver(handler, uri, pkg);
                          // notifyForDescendants is false, so only changes reported on exactly
                          // this URI trigger the observer. A failed registration skips both the
                          // observer and its holder.
                          getContentResolver().registerContentObserver(uri, false, observer);
                          chromeObservers.add(observer);
                          ChromeContentHolder callback = new ChromeContentHolder();
                          callback.pkg = pkg;
                          chromeContentCallbacks.add(callback);
                          MiscMethods.log("ContentObserver for " + uri + " registered");
                      } catch (Exception ex) {
                          ex.printStackTrace();
                      }
                  }
              }
          }
      }

      /**
       * Reacts to provider changes by re-reading the newest history row for its package and
       * storing it in that package's holder. Its handler is the main-looper handler, so onChange
       * runs on the main thread.
       */
      @SuppressLint("Override")
	class MyObserver extends ContentObserver {

          Uri uri;
          String pkg;

          public MyObserver(Handler handler, Uri uri, String pkg) {
              super(handler);
              this.uri = uri;
              this.pkg = pkg;
          }

          /**
           * Also delivers notifications marked as self-changes, so every change reported on the
           * URI is acted on.
           */
          @Override
          public boolean deliverSelfNotifications() {
              return true;
          }

          /**
           * The one-argument form forwards the URI this observer was registered for, so both
           * onChange forms share one code path.
           */
          @Override
          public void onChange(boolean selfChange) {
              onChange(selfChange, uri);
          }

          @Override
          public void onChange(boolean selfChange, final Uri uri) {
              MiscMethods.log("ContentObserver detect changes in " + uri);
              // Updates happen only while the floating button exists; changes while it is hidden
              // are ignored, and the holder keeps its older data.
              if (mFloatingViewManager != null) {
                  // The provider query runs off the main thread, because the observer is delivered
                  // on the main-looper handler. The holder fields are then written back on the
                  // main thread.
                  new Thread(new Runnable() {

                      @Override
                      public void run() {
                          try {
                              final String HISTORY_PROJECTION[] = new String[]{
                                  BookmarkColumns._ID,
                                  BookmarkColumns.URL,
                                  BookmarkColumns.VISITS,
                                  BookmarkColumns.DATE,
                                  BookmarkColumns.BOOKMARK,
                                  BookmarkColumns.TITLE,
                                  BookmarkColumns.FAVICON,
                                  BookmarkColumns.THUMBNAIL,
                                  BookmarkColumns.TOUCH_ICON,
                                  BookmarkColumns.USER_ENTERED
                              };
                              // History and bookmark observers of the same browser both query the
                              // changed URI. The default browser is redirected to its bookmarks
                              // table, which holds its history rows.
                              Uri queryUri = uri;
                              if (pkg.equals(DEFAULT_BROWSER)) {
                                  queryUri = Uri.parse("content://browser/bookmarks");
                              }
                              final Cursor mCur = CyvaTroApp.getAppContext().getContentResolver().query(queryUri, HISTORY_PROJECTION, null, null, BookmarkColumns.DATE + " DESC");
                              if (mCur != null) {
                                  int row_count = mCur.getCount();
                                  int title_column_index = mCur.getColumnIndexOrThrow(BookmarkColumns.TITLE);
                                  int url_column_index = mCur.getColumnIndexOrThrow(BookmarkColumns.URL);
                                  int favicon_column_index = mCur.getColumnIndexOrThrow(BookmarkColumns.FAVICON);

                                  if (title_column_index > -1 && url_column_index > -1 && row_count > 0) {
                                      mCur.moveToFirst();
                                      while (!mCur.isAfterLast()) {
                                          // skip bookmark rows, take the most recent history entry with a URL
                                          if (mCur.getInt(4) != 1 && !mCur.isNull(url_column_index)) {
                                                  final String newUrl = mCur.getString(url_column_index);
                                                  final String newTitle = mCur.getString(title_column_index);
                                                  final byte[] newFavicon = mCur.getBlob(favicon_column_index);
                                                  // The cursor values are captured in final locals and
                                                  // handed to the main thread, where refreshUrl and
                                                  // getUrlFromChrome read the holders.
                                                  handler.post(new Runnable() {

                                                      @Override
                                                      public void run() {
                                                          for (ChromeContentHolder callback : chromeContentCallbacks) {
                                                              if (callback.pkg.equals(MyObserver.this.pkg)) {
                                                                  callback.url = newUrl;
                                                                  callback.title = newTitle;
                                                                  callback.favicon = newFavicon;
                                                                  System.out.println("Last URL for " + callback.url);
                                                                  break;
                                                              }
                                                          }
                                                      }
                                                  });
                                                  break;
                                              }
                                          mCur.moveToNext();
                                      }
                                  }
                              }

                              if (mCur != null) {
                                  mCur.close();
                              }
                          } catch (final Exception e) {
                              MiscMethods.log(e.toString());
                              e.printStackTrace();
                          }

                      }
                  }).start();
              }
          }

      }

      /**
       * Latest page seen by an observer for one browser package. url stays null until the first
       * change is processed, and readers skip holders with an empty url.
       */
      class ChromeContentHolder {

          public String url;
          public String title;
          public byte[] favicon;
          public String pkg;
      }

      /**
       * Called through FloatingViewListener when the floating view finishes. It uses the same
       * log-off rule as the screen-off receiver; when no immediate log-off applies, it only hides
       * the notification button and refreshes the lock state.
       */
      @Override
      public void onFinishFloatingView() {
          final SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
          boolean pin = settings.getBoolean("pin_protection", false);
          boolean lockpattern = settings.getBoolean("lockpattern_protection", false); 
          boolean mpprotection = settings.getBoolean("app_protection", true);
          int autologoffdelay = settings.getInt("autologoff_delay", 0);

          // The master-password flag defaults to true, so with no saved settings this logs off.
          if ((mpprotection || pin || lockpattern) && (autologoffdelay == 0)) {
              PINProtection.logOff(this);
          } else {
              startService(new Intent(this, FFServerService.class).setAction("updateNotification").putExtra("show", false));
              PINProtection.updateState();
          }
      }

      /**
       * Removes everything the service shows and forgets the credentials. The clipboard check runs
       * before clearLoginPass, because it needs acclogin to compare against.
       */
      private void hideFab() {
          // ClipboardReceiver is notified only when the clipboard text equals the stored password
          // or username exactly; other clipboard content is left to it unchanged.
          if (acclogin != null) {
              String clip = MiscMethods.getTextFromClipboard();
              if (!TextUtils.isEmpty(clip) && (clip.equals(acclogin.getPassword()) || clip.equals(acclogin.getUsername()))) {
                  Intent clickIntent = new Intent(this, ClipboardReceiver.class);
                  clickIntent.putExtra("checkClipboard", false);
                  clickIntent.setAction(Intent.ACTION_MAIN);
                  sendBroadcast(clickIntent);
              }
          }
          clearLoginPass();
          if (popupWindow != null) {
              popupWindow.dismiss();
              popupWindow = null;
          }
          // removeAllViewToWindow detaches the button from the window manager; nulling the manager
          // lets showFab build a fresh one and turns MyObserver updates off.
          if (mFloatingViewManager != null) {

              mFloatingViewManager.removeAllViewToWindow();
              mFloatingViewManager = null;
          }

          // Lets FFUtils refresh its view of the service state after the overlay is gone.
          FFUtils.updateServiceState(this);
      }

      /**
       * Anchor for both popups. It is replaced each time showFab builds a new manager and is not
       * nulled by hideFab, so a posted popup can still anchor to the old button.
       */
      FloatingActionButton fab = null;

      /**
       * Builds the floating button only when no manager exists, so repeated calls while it is
       * shown do nothing. Position and size come from the default display metrics; the manager
       * places the button and handles dragging to the trash icon.
       */
      private void showFab() {
          if (mFloatingViewManager == null) {
              DisplayMetrics metrics = new DisplayMetrics();
              WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
              windowManager.getDefaultDisplay().getMetrics(metrics);

              ImageView fabIcon = new ImageView(this);
              fabIcon.setImageResource(R.drawable.icon_sp_white);
              FloatingActionButton.Builder bldr = new FloatingActionButton.Builder(this);
              fab = bldr.setContentView(fabIcon).setBackgroundDrawable(R.drawable.button_action_blue_selector).build();
              ViewHelper.setAlpha(fab, 0.75f);

              fab.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      // A click toggles: an open popup is closed, otherwise a bare GET_VALUE
                      // intent is dispatched, which revalidates or fetches credentials and then
                      // shows the login popup.
                      if (popupWindow != null) {
                          popupWindow.dismiss();
                          popupWindow = null;
                      } else {
                          Intent intent = new Intent(GET_VALUE);
                          handleIntent(intent);
                      }
                  }
              });

              // The service is both the context and the FloatingViewListener, so
              // onFinishFloatingView receives the finish callback.
              mFloatingViewManager = new FloatingViewManager(this, this);
              mFloatingViewManager.setFixedTrashIconImage(R.drawable.ic_trash_fixed);
              mFloatingViewManager.setActionTrashIconImage(R.drawable.ic_trash_action);

              final FloatingViewManager.Options options = new FloatingViewManager.Options();
              options.shape = 1.0f;
              // 16 dp in pixels; at density 2.0 this is 32 px.
              options.overMargin = (int) (16 * metrics.density);
              // Horizontal start is the screen width minus the button's measured width; on a 1080
              // px wide screen with a 168 px button, x is 912.
              int x = metrics.widthPixels - fab.getMeasuredWidth();
              options.floatingViewX = x;

              int mStatusBarHeight = 0;
              Resources resources = getResources();
              int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
              if (resourceId > 0) {
                  mStatusBarHeight = resources.getDimensionPixelSize(resourceId);
              }

              // Vertical start is three quarters of the screen height, less the button height and
              // the status bar height. With 1920 px, a 168 px button and a 72 px status bar, y =
              // 1440 - 168 - 72 = 1200. A missing status_bar_height resource counts as 0.
              int y = 3 * (metrics.heightPixels) / 4 - fab.getMeasuredHeight() - mStatusBarHeight;
              options.floatingViewY = y;
              mFloatingViewManager.addViewToWindow(fab, options);
          }
      }

      /**
       * The one popup at a time, either the login or the search popup. Code that closes it
       * dismisses it and sets it to null, and the fab click uses that null check to decide between
       * closing and fetching.
       */
      PopupWindow popupWindow;

      /**
       * Opens a vertical strip of copy-login, copy-password and search buttons under the anchor.
       * Nothing happens if a popup is already open or the anchor is null.
       */
      private void showLoginPopup(View anchor) {

          if (popupWindow == null && anchor != null) {
              FrameLayout fl = new FrameLayout(this);

              LinearLayout toolbar = new LinearLayout(this);
              toolbar.setOrientation(LinearLayout.VERTICAL);
              toolbar.setLayoutParams(new LinearLayout.LayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT));
              toolbar.setGravity(Gravity.CENTER);

              ArrayList<FloatingActionButton> items = new ArrayList<FloatingActionButton>();

              // Copy Login
              ImageView fabI2 = new ImageView(this);
              fabI2.setImageResource(R.drawable.icon_person_white);
              FloatingActionButton copyLogin = new FloatingActionButton.Builder(this).setContentView(fabI2).setBackgroundDrawable(R.drawable.button_action_blue_selector).build();
              copyLogin.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      Runnable copyAction = new Runnable() {
                          @Override
                          public void run() {
                              MiscMethods.copy(getLogin(), QuickAccessService.this);
                          }
                      };
                      // Copying goes through retriveCredentials, so the values are rechecked
                      // against the foreground app and fetched if needed before getLogin reads
                      // them.
                      retriveCredentials(copyAction);
                  }
              });
              items.add(copyLogin);

              // Copy Pass
              ImageView fabI3 = new ImageView(this);
              fabI3.setImageResource(R.drawable.icon_key_white);
              FloatingActionButton copyPass = new FloatingActionButton.Builder(this).setContentView(fabI3).setBackgroundDrawable(R.drawable.button_action_blue_selector).build();
              copyPass.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                      Runnable copyAction = new Runnable() {
                          @Override
                          public void run() {
                              MiscMethods.copy(getPass(), QuickAccessService.this);
                          }
                      };
                      retriveCredentials(copyAction);
                  }
              });
              items.add(copyPass);

              // Search
              ImageView fabI4 = new ImageView(this);
              fabI4.setImageResource(R.drawable.icon_search);
              FloatingActionButton search = new FloatingActionButton.Builder(this).setContentView(fabI4).setBackgroundDrawable(R.drawable.button_action_blue_selector).build();
              search.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                      // The search action is dispatched before the popup is dismissed and nulled;
                      // the dispatch does not read popupWindow itself.
                      handleIntent(new Intent(HANDLE_SEARCH));
                      popupWindow.dismiss();
                      popupWindow = null;
                  }
              });
              items.add(search);

              for (FloatingActionButton v : items) {
                  ViewHelper.setAlpha(v, 0.75f);
                  toolbar.addView(v);
              }

              fl.addView(toolbar);

              // Wrap-content size on both axes; update then showAsDropDown places the popup below
              // the anchor.
              popupWindow = new PopupWindow(fl, MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
              popupWindow.update();
              popupWindow.showAsDropDown(anchor);
          }
      }

      /**
       * Unlike showLoginPopup, this replaces any open popup, so it can take over from the login
       * popup. It offers a single search button that dispatches HANDLE_SEARCH.
       */
      private void showSearchPopup(View anchor) {
          if (popupWindow != null) {
              popupWindow.dismiss();
              popupWindow = null;
          }
          if (anchor != null) {
              FrameLayout fl = new FrameLayout(this);
              LinearLayout toolbar = new LinearLayout(this);
              toolbar.setOrientation(LinearLayout.VERTICAL);
              toolbar.setLayoutParams(new LinearLayout.LayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT));
              toolbar.setGravity(Gravity.CENTER);
              ArrayList<FloatingActionButton> items = new ArrayList<FloatingActionButton>();
              ImageView fabI2 = new ImageView(this);
              fabI2.setImageResource(R.drawable.icon_search);
              FloatingActionButton search = new FloatingActionButton.Builder(this).setContentView(fabI2).setBackgroundDrawable(R.drawable.button_action_blue_selector).build();
              search.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      handleIntent(new Intent(HANDLE_SEARCH));
                      popupWindow.dismiss();
                      popupWindow = null;
                  }
              });
              items.add(search);
              for (FloatingActionButton v : items) {
                  ViewHelper.setAlpha(v, 0.75f);
                  toolbar.addView(v);
              }
              fl.addView(toolbar);
              popupWindow = new PopupWindow(fl, MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
              popupWindow.update();
              popupWindow.showAsDropDown(anchor);
          }
      }

      /**
       * Round action button: a FrameLayout with a background drawable and one centred child view.
       * It is clickable, and the child is made non-clickable so a tap on the icon reaches the
       * button's own listener.
       */
      private static class FloatingActionButton extends FrameLayout {

          /**
           * Collects layout params, background and content before building. Defaults set in the
           * constructor are a square of action_button_size with action_button_margin on every
           * side, anchored bottom-end.
           */
          public static class Builder {

              private Context context;
              private FloatingActionButton.LayoutParams layoutParams;
              private Drawable backgroundDrawable;
              private View contentView;
              private FloatingActionButton.LayoutParams contentParams;

              public Builder(Context context) {
                  this.context = context;

                  int size = context.getResources().getDimensionPixelSize(R.dimen.action_button_size);
                  int margin = context.getResources().getDimensionPixelSize(R.dimen.action_button_margin);

                  // This local shadows the field of the same name; setLayoutParams copies it into
                  // the field.
                  FloatingActionButton.LayoutParams layoutParams = new FloatingActionButton.LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
                  layoutParams.setMargins(margin, margin, margin, margin);
                  setLayoutParams(layoutParams);
              }

              public Builder setLayoutParams(FloatingActionButton.LayoutParams layoutParams) {
                  this.layoutParams = layoutParams;
                  return this;
              }

              public Builder setBackgroundDrawable(Drawable bgDrawable) {
                  this.backgroundDrawable = bgDrawable;
                  return this;
              }

              public Builder setBackgroundDrawable(int resId) {
                  return setBackgroundDrawable(context.getResources().getDrawable(resId));
              }

              public Builder setContentView(View view) {
                  return setContentView(view, null);
              }

              public Builder setContentView(View view, FloatingActionButton.LayoutParams params) {
                  this.contentView = view;
                  this.contentParams = params;
                  return this;
              }

              /**
               * A background left null becomes button_action_selector inside the constructor;
               * content params left null get the default centred margins there.
               */
              public FloatingActionButton build() {
                  return new FloatingActionButton(context, layoutParams, backgroundDrawable, contentView, contentParams);
              }

          }

          /**
           * Subclass of FrameLayout.LayoutParams whose constructors all pass straight to the
           * superclass.
           */
          private static class LayoutParams extends FrameLayout.LayoutParams {

              public LayoutParams(Context c, AttributeSet attrs) {
                  super(c, attrs);
              }

              public LayoutParams(int width, int height, int gravity) {
                  super(width, height, gravity);
              }

              public LayoutParams(int width, int height) {
                  super(width, height);
              }

              public LayoutParams(ViewGroup.LayoutParams source) {
                  super(source);
              }

              public LayoutParams(ViewGroup.MarginLayoutParams source) {
                  super(source);
              }
          }

          /**
           * Applies layout params and background, then adds the content when there is one. A null
           * background is replaced by the default selector drawable.
           */
          public FloatingActionButton(Context context, FloatingActionButton.LayoutParams layoutParams, Drawable backgroundDrawable, View contentView, FrameLayout.LayoutParams contentParams) {
              super(context);

              if (backgroundDrawable == null) {
                  backgroundDrawable = context.getResources().getDrawable(R.drawable.button_action_selector);
              }
              setLayoutParams(layoutParams);
              setBackgroundResource(backgroundDrawable);

              if (contentView != null) {
                  setContentView(contentView, contentParams);
              }

              setClickable(true);
          }

          /**
           * With no params given, the content is wrapped and centred with
           * action_button_content_margin on each side.
           */
          public void setContentView(View view, FrameLayout.LayoutParams params) {
              if (params == null) {
                  params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

                  int margin = getResources().getDimensionPixelSize(R.dimen.action_button_content_margin);
                  params.setMargins(margin, margin, margin, margin);
              }
              // Gravity is forced to CENTER even for params the caller supplied, so content always
              // sits in the middle.
              params.gravity = Gravity.CENTER;

              // The child is made non-clickable so it does not consume taps meant for this
              // FrameLayout's click listener.
              view.setClickable(false);
              addView(view, params);
          }

          /**
           * setBackground exists from API 16 (Jelly Bean); older releases use
           * setBackgroundDrawable, which later releases deprecate.
           */
          @SuppressLint("NewApi")
	private void setBackgroundResource(Drawable bg) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                  setBackground(bg);
              } else {
                  setBackgroundDrawable(bg);
              }
          }

      }

}
