/*
 * Keeps the app's locked or unlocked state and drives the unlock flow. Flags such as LOCKED are
 * stored as hex text of an encoded stream in a private preference file, keyed by a device-derived
 * string, and mirrored in a static in-memory cache so that later reads skip decoding. Each
 * activity owns an instance whose activityOnPause and activityOnResume calls schedule and cancel a
 * lock (a 750 ms timer or an AlarmManager broadcast to LockReceiver) and open the configured
 * unlock screen. startLockScreen sets LOCKED, launches a PIN, pattern, fingerprint or
 * master-password screen and reopens the vault in the background. A static map also records which
 * extension class may serve which host once a package has been granted access, and every write of
 * LOCKED notifies the single registered UnlockListener.
 */
package com.cyvatro.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.IntentCompat;
import android.text.TextUtils;
import android.view.WindowManager;

import com.cyvatro.android.activity.FingerprintActivity;
import com.cyvatro.android.activity.LockPatternActivity;
import com.cyvatro.android.activity.MasterPasswordActivity;
import com.cyvatro.android.activity.PinActivity;
import com.cyvatro.android.extensions.dolphinbrowser.DolphinAddonService;
import com.cyvatro.android.extensions.ff.FFServerService;
import com.cyvatro.android.extensions.ff.FFUtils;
import com.cyvatro.android.extensions.ff.WSServer;
import com.cyvatro.android.extensions.ucweb.JavascriptHandler;
import com.cyvatro.android.misc.LockReceiver;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.melritix.viprepasswordvault.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ontopia.utils.spfork.HashMap;

/**
 * Tracks the app's lock state and schedules auto-logoff when activities are paused and resumed.
 */
public class PINProtection implements CyvaTroConstants {

    /**
     * Application context held statically so the static helpers work without an activity. It must
     * stay declared above the three name constants, because their initializers call getKeyNew,
     * which reads it during class loading.
     */
    private final static Context context = CyvaTroApp.getAppContext();
    /**
     * Preference names are derived from the device key at class load, so the same flag is stored
     * under a different name on each device.
     */
    public final static String LAST_ACTIVITY_FINISH_ON_PAUSE = MiscMethods.bytesToHex(MiscMethods.getXoredBytes("lastActivityFinishedOnPause_" + getKeyNew()));
    public final static String LOCKED = MiscMethods.bytesToHex(MiscMethods.getXoredBytes("locked_" + getKeyNew()));
    public final static String MP_STORED = MiscMethods.bytesToHex(MiscMethods.getXoredBytes("mp_stored_" + getKeyNew()));
    static UnlockListener locklistener = null;

    AtomicBoolean paused = new AtomicBoolean(false);

    /**
     * Callback for the result of an unlock: writeBoolean(LOCKED, false) calls unlocked() and
     * writeBoolean(LOCKED, true) calls failed().
     */
    public static interface UnlockListener {
        public void unlocked();

        public void failed();
    }

    /**
     * Maps a preference name to the XOR-ed bytes of its string value. Once an entry is present,
     * reads return it without going back to storage, so every write must update it as well as the
     * stored copy.
     */
    private static HashMap<String, byte[]> runtimeCache = new HashMap<String, byte[]>();

    /**
     * Private preference file that holds the encoded values written by setSecureValueStatic.
     */
    static final String APP_STATE_PREF = "APP_STATE_VALUES";
    private Activity activity;
    /**
     * True until the first resume that finds a cached session, so the lock check is skipped on
     * that first resume.
     */
    private boolean firstRun;

    /**
     * Extension class name to host, filled by allowAccess. Each class holds one host, and a later
     * grant replaces the earlier one.
     */
    static HashMap<String, String> allowed = new HashMap<String, String>();

    /**
     * Reduces the URL to its normalized host; if parsing throws, the raw url string is stored
     * instead. The package is then checked against each enabled group in turn, and the first match
     * grants its class and returns, so one call adds at most one entry.
     */
    public static void allowAccess(String pkg, String url) {
        try {
            URL u_i = new URL(MiscMethods.getIDNUrl(url));
            URI u_i_n = u_i.toURI().normalize();
            URL u = u_i_n.toURL();
            url = u.getHost();

        } catch (Exception e) {
        }

        SharedPreferences settings = context.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
        ArrayList<String> whiteList = new ArrayList<String>();
        if (settings.getBoolean("enable_ucweb", false)) {
            whiteList.add("com.UCMobile.*");
            whiteList.add("com.uc.browser.*");
            if(check(whiteList, pkg)) {
                allowed.put(JavascriptHandler.class.getName(), url);
                return;
            }
        }
        // The list is reused across groups, so it is cleared to keep one group's patterns from
        // matching for the next group's class.
        whiteList.clear();
        if (settings.getBoolean("enable_dolphin", false)) {
            whiteList.add("mobi.mgeek.TunnyBrowser");
            whiteList.add("com.dolphin.browser.*");

            if(check(whiteList, pkg)) {
                allowed.put(DolphinAddonService.class.getName(), url);
                return;
            }

        }
        whiteList.clear();

        // Refreshes the stored list of enabled apps before loading it, so a grant reflects the
        // current set.
        FFUtils.updateFirefoxEnabledApps(context);
        String[] ff = FFUtils.loadArray("enabled_ff_apps", context);
        if (ff.length > 0) {
            for (String s : ff) {
                // Each enabled package becomes a prefix pattern that also covers its sub-packages.
                whiteList.add(s.concat(".*"));
            }
            if(check(whiteList, pkg)) {
                allowed.put(WSServer.class.getName(), url);
                return;
            }
        }
    }

    /**
     * A pattern ending in ".*" matches its prefix exactly or any package below it at a dot
     * boundary: "com.a.*" matches "com.a" and "com.a.b" but not "com.ab". Other patterns must
     * match exactly. A null pkg throws NullPointerException on the first comparison.
     */
    private static boolean check(ArrayList<String> whiteList, String pkg) {
        for (String s : whiteList) {
            if (s.endsWith(".*")) {
                s = s.replace(".*","");
                if (pkg.equals(s) || pkg.startsWith(s + ".")) return true;
                continue;
            }
            if (pkg.equals(s)) return true;
        }
        return false;
    }

    /**
     * Only tells whether the class holds a grant, for any host.
     */
    public static boolean isAllowAccess(String cls) {
        return allowed.containsKey(cls);
    }

    public static boolean isAllowForUrl(String cls, String url) {
        boolean result = false;
        try {
            URL u_i = new URL(MiscMethods.getIDNUrl(url));
            URI u_i_n = u_i.toURI().normalize();
            URL u = u_i_n.toURL();
            // the grant holds for the host it was given for
            String h = u.getHost();

            result = !TextUtils.isEmpty(h) && !TextUtils.isEmpty(allowed.get(cls))
                    ? h.equals(allowed.get(cls)) : false;

        } catch (Exception e) {
        }
        return result;

    }

    /**
     * Removes whatever entry is stored under the given key.
     */
    public static void disallowAccess(String pkg) {
        allowed.remove(pkg);
    }

    /**
     * Build fingerprint, used only as the fallback decoding key when a value cannot be read with
     * the current key.
     */
    private final static String getKeyOld() {
        return Build.FINGERPRINT;
    }

    /**
     * Uses the secure ANDROID_ID. When that is empty, it builds a UUID from a digit string and the
     * serial's hash; if the serial lookup throws, the empty or null id is returned unchanged.
     */
    private final static String getKeyNew() {
        String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (TextUtils.isEmpty(ANDROID_ID)) {
            // Each added term is a single digit (length mod 10), so the string is "35" followed by
            // seven digits; for example, a board name of 12 characters contributes 2.
            String m_szDevIDShort = "35"
                    + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                    + (Build.CPU_ABI.length() % 10) + (
                    Build.DEVICE.length() % 10)
                    + (Build.MANUFACTURER.length() % 10) + (
                    Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

            String serial;
            try {
                // The field is looked up by reflection; any exception leaves ANDROID_ID as it was.
                Field f = Build.class.getField("SERIAL");

                serial = f.get(null).toString();
                ANDROID_ID = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
            } catch (Exception e) {
                //Serial not available
            }
        }

        return ANDROID_ID;
    }

    /**
     * Passing null clears the listener. A non-null listener registered while the app is unlocked
     * and no protection is enabled is told unlocked() at once, since no unlock screen will ever
     * report back.
     */
    public static void setUnlockListener(UnlockListener listener) {
        locklistener = listener;
        if (locklistener != null && isUnLocked()) {
            SharedPreferences settings = context.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
            boolean pin = settings.getBoolean("pin_protection", false);
            boolean lockpattern = settings.getBoolean("lockpattern_protection", false);
            // Master-password protection defaults to on, unlike the PIN and pattern flags; this
            // default recurs wherever the three flags are read.
            boolean mpprotection = settings.getBoolean("app_protection", true);

            if (!mpprotection && !pin && !lockpattern) locklistener.unlocked();
        }
    }

    public static UnlockListener getUnlockListener() {
        return locklistener;
    }

    /**
     * Writes a length prefix and the value's bytes into a stream encoded with key, pads it,
     * hex-encodes the result and commits it under name. A null or empty value removes the entry
     * instead. It returns false only when an exception was thrown.
     */
    private static boolean setSecureValueStatic(String name, String value, String key, Context context) {
        boolean success = false;
        try {
            if (!TextUtils.isEmpty(value)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = MiscMethods.getEncodedOutputStream(baos, key);
                dos.writeInt(value.getBytes().length);
                dos.write(value.getBytes());
                // Padding follows the payload; the reader takes only the prefixed length, so the
                // padding is ignored on the way back.
                MiscMethods.alignDataOutputStream(dos);
                String hex = MiscMethods.bytesToHex(baos.toByteArray());
                baos.close();
                dos.close();
                // commit() writes synchronously, so the value is on disk before paths that end the
                // process right after a write.
                context.getSharedPreferences(APP_STATE_PREF, Context.MODE_PRIVATE).edit().putString(name, hex).commit();
            } else {
                context.getSharedPreferences(APP_STATE_PREF, Context.MODE_PRIVATE).edit().remove(name).commit();
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns null when there is no entry, the key is empty, or decoding throws. Otherwise it
     * reads the length prefix and exactly that many bytes, undoing setSecureValueStatic.
     */
    private static String getSecureValueStatic(String name, String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_STATE_PREF, Context.MODE_PRIVATE);
        String hexVal = prefs.getString(name, null);

        if (hexVal != null && !TextUtils.isEmpty(key)) {
            try {

                byte[] valBytes = MiscMethods.hexStringToByteArray(hexVal);

                ByteArrayInputStream bais = new ByteArrayInputStream(valBytes);

                DataInputStream dis = null;
                dis = MiscMethods.getDecodedStreamForStream(bais, key);

                int length = dis.readInt();
                byte[] valBytesDecoded = new byte[length];

                // readFully throws EOFException when fewer bytes remain than the prefix claims,
                // which ends up as a null result.
                dis.readFully(valBytesDecoded);
                bais.close();
                dis.close();

                String s = new String(valBytesDecoded);
                return s;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;

    }

    /**
     * The cache is updated first, then any listener is told the outcome for LOCKED, and only then
     * is the value persisted. Listeners therefore run while the class lock is held and before the
     * stored copy changes.
     */
    public static synchronized void writeBoolean(String key, boolean flag) {

        if (runtimeCache.containsKey(key)) runtimeCache.remove(key);
        runtimeCache.put(key, MiscMethods.getXoredBytes(String.valueOf(flag)));
        if (key.equals(LOCKED)) {
            if (!flag) {
                if (locklistener != null) {
                    locklistener.unlocked();
                }
            } else {
                if (locklistener != null) locklistener.failed();
            }
        }
        setSecureValueStatic(key, String.valueOf(flag), getKeyNew(), context);
    }

    /**
     * A cache hit returns at once. Otherwise the value is decoded with the current key, then with
     * the old key. Only a value that is found is cached, so a missing flag is looked up in storage
     * again on every call and yields defaultFlag; for example, a stored "true" is cached and
     * returned, while nothing stored returns the default each time.
     */
    public static synchronized boolean readBoolean(String key, boolean defaultFlag) {
        boolean val = defaultFlag;

        String str = null;
        if (runtimeCache.containsKey(key))
            return Boolean.parseBoolean(MiscMethods.getUnxoredString(runtimeCache.get(key)));
        else str = getSecureValueStatic(key, getKeyNew(), context);

        // Falls back to the fingerprint key when the current key gives nothing.
        if (TextUtils.isEmpty(str)) {
            str = getSecureValueStatic(key, getKeyOld(), context);
            if (!TextUtils.isEmpty(str)) {
                setSecureValueStatic(key, str, getKeyNew(), context);
                setSecureValueStatic(key, null, getKeyOld(), context);
            }
        }

        if (str != null) {
            if (runtimeCache.containsKey(key)) runtimeCache.remove(key);
            runtimeCache.put(key, MiscMethods.getXoredBytes(str));
            val = Boolean.parseBoolean(str);
        }


        return val;
    }

    /**
     * Cache first, then storage; a null or empty value removes the stored entry.
     */
    public static synchronized void writeString(String key, String value) {

        if (runtimeCache.containsKey(key)) runtimeCache.remove(key);
        runtimeCache.put(key, MiscMethods.getXoredBytes(value));
        setSecureValueStatic(key, value, getKeyNew(), context);
    }

    /**
     * Same lookup order as readBoolean, except that the result is cached even when nothing was
     * found, so later calls are answered from the cache without touching storage.
     */
    public static synchronized String readString(String key) {
        String str = null;
        if (runtimeCache.containsKey(key)) {
            return MiscMethods.getUnxoredString(runtimeCache.get(key));
        } else {
            str = getSecureValueStatic(key, getKeyNew(), context);
        }


        if (TextUtils.isEmpty(str)) {
            str = getSecureValueStatic(key, getKeyOld(), context);
            if (!TextUtils.isEmpty(str)) {
                setSecureValueStatic(key, str, getKeyNew(), context);
                setSecureValueStatic(key, null, getKeyOld(), context);
            }
        }
        if (runtimeCache.containsKey(key)) runtimeCache.remove(key);
        runtimeCache.put(key, MiscMethods.getXoredBytes(str));
        return str;
    }

    /**
     * @return whether the app is unlocked, with regards to the activity state
     */
    public static boolean isUnLocked() {
        // Returns false whenever the app holds no cached vault. With an activity running, the
        // result is simply !LOCKED. With none running, not locked, and the last pause not from a
        // finishing activity, the process lost its activities without a logoff, so both flags are
        // set and false is returned; in every other case it is !LOCKED.
        boolean ret = false;

        CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();

        if (app.isCached) {

            boolean locked = readBoolean(LOCKED, false);

            //If current activity is running...
            if (isRunningActivity()) {
                return locked ? false : true;
            }
            //The app was killed by OS, but wasn't properly logged off by the user
            else if (!locked && !isRunningActivity() && !readBoolean(LAST_ACTIVITY_FINISH_ON_PAUSE, true)) {
                writeBoolean(PINProtection.LAST_ACTIVITY_FINISH_ON_PAUSE, true);
                writeBoolean(PINProtection.LOCKED, true);
            } else {
                return locked ? false : true;
            }

        }

        return ret;
    }

    /**
     * Locks the app and shows the configured unlock screen, restarting the app if its state was lost.
     *
     * @param context
     */
    public static void startLockScreen(final Context context) {
        // Restarts the process when state was lost; otherwise it locks, opens the right unlock
        // screen and reopens the vault.
        MiscMethods.log("startLockScreen from " + context.toString());

        final CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
        if (context instanceof Activity) {
            // && binds tighter than ||, so this reads as (cached session with password and
            // username) or (last activity finished on pause), and the empty branch continues to
            // the normal lock flow.
            if (app.isCached && !TextUtils.isEmpty(SPDBManager.getMasterPassword()) && !TextUtils.isEmpty(SPDBManager.getUsername()) || readBoolean(LAST_ACTIVITY_FINISH_ON_PAUSE, false)) {

            } else {
                MiscMethods.log("app crashed or OS killed task");

                // Both flags are committed before the exit, so the restarted process starts
                // locked.
                writeBoolean(PINProtection.LAST_ACTIVITY_FINISH_ON_PAUSE, true);
                writeBoolean(PINProtection.LOCKED, true);
                Intent intentToBeNewRoot = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                Intent restartIntent = IntentCompat.makeRestartActivityTask(intentToBeNewRoot.getComponent());
                PendingIntent intent = PendingIntent.getActivity(context, 0,
                        restartIntent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The restart alarm fires 150 ms later and relaunches the launcher activity as a
                // new task root, after System.exit(2) has ended this process.
                manager.set(AlarmManager.RTC, System.currentTimeMillis() + 150, intent);
                ((Activity) context).finish();
                System.exit(2);
                return;
            }
        }


        // Built here but started only at the end, after a master password has been found.
        AsyncTask<Void, Void, Integer> loginTask = new AsyncTask<Void, Void, Integer>() {

            SPDialog dialog = new SPDialog(context);
            int activity_flag;

            @Override
            protected void onPreExecute() {

                // Cancels any pending auto-logoff alarm, since the app is being locked now.
                PINProtection.preventPINLogOff(context);
                // A non-activity context can only start activities with NEW_TASK; an activity
                // instead reuses an existing screen through CLEAR_TOP.
                if (context instanceof Activity)
                    activity_flag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
                else
                    activity_flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;

                // Clears any earlier listener so it is not told about this unlock.
                PINProtection.setUnlockListener(null);

                SharedPreferences settings = context.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
                // Priority is PIN, then pattern, then fingerprint (which needs master-password
                // protection as well), then master password. With none enabled, no screen is
                // shown.
                if (settings.getBoolean("pin_protection", false)) {
                    Intent masterIntent = new Intent(context, PinActivity.class);
                    masterIntent.setFlags(activity_flag);
                    context.startActivity(masterIntent);
                } else if (settings.getBoolean("lockpattern_protection", false)) {
                    Intent masterIntent = new Intent(context, LockPatternActivity.class);
                    masterIntent.setFlags(activity_flag);
                    context.startActivity(masterIntent);
                } else if (settings.getBoolean("app_protection", true) && settings.getBoolean("fingerprint_protection", false)) {
                    Intent masterIntent = new Intent(context, FingerprintActivity.class);
                    masterIntent.setFlags(activity_flag);
                    context.startActivity(masterIntent);
                } else if (settings.getBoolean("app_protection", true)) {
                    Intent masterIntent = new Intent(context, MasterPasswordActivity.class);
                    masterIntent.setFlags(activity_flag);
                    masterIntent.putExtra("calledFromPINProtection", true);
                    context.startActivity(masterIntent);
                }

                // The progress dialog appears only while the vault still has to be loaded into the
                // cache. Its system-alert window type lets it show over non-activity contexts.
                if (!app.isCached) {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.setStyle(SPDialog.STYLE_INFO);
                    dialog.setTitle(context.getResources().getString(R.string.logging_in));
                    dialog.setMessage(context.getResources().getString(R.string.wait_please));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.show();
                }


            }

            @Override
            protected Integer doInBackground(Void... params) {
                // open() returns 0 on success. When a vault is already cached it closes and
                // returns 0 without recaching; otherwise it caches the opened manager. Any other
                // code is passed on to onPostExecute.
                SPDBManager spdbManager = new SPDBManager(context, SPDBManager.getPath(context));
                int ret = spdbManager.open();
                if (ret == 0) {
                    if (app.isCached) {
                        spdbManager.close();
                        return 0;
                    }
                    app.cache(spdbManager);
                }
                spdbManager.close();
                return ret;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // On success with no protection enabled, no unlock screen is waiting, so it
                // schedules the next logoff, welcomes the user and unlocks, which notifies the
                // listener. With protection enabled, the screen opened in onPreExecute handles the
                // unlock.
                if (dialog.isShowing()) dialog.dismiss();

                if (result == 0) {
                    SharedPreferences settings = context.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
                    boolean pin = settings.getBoolean("pin_protection", false);
                    boolean lockpattern = settings.getBoolean("lockpattern_protection", false);
                    boolean mpprotection = settings.getBoolean("app_protection", true);
                    if (!mpprotection && !pin && !lockpattern) {
                        updateState();
                        MiscMethods.showToast(context, context.getResources().getString(R.string.welcome_back), true);
                        writeBoolean(PINProtection.LOCKED, false);
                    }
                } else if (result != 0) {
                    // a wrong stored password (7) or a vault that does not open: the master password screen
                    SPDBManager.setUsernamePassword(null, null);
                    app.clearCache();
                    writeString(MP_STORED, null);
                    Intent masterIntent = new Intent(context, MasterPasswordActivity.class);
                    masterIntent.setFlags(activity_flag);
                    context.startActivity(masterIntent);
                }

            }

        };
        // LOCKED is set before anything else, which tells any registered listener failed().
        writeBoolean(LOCKED, true);
        // With no password in memory, it restores the stored one under the default username.
        if (TextUtils.isEmpty(SPDBManager.getMasterPassword())) {
            SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, readString(MP_STORED));
        }

        // Still no password means none was stored, so it goes straight to the master password
        // screen and never runs the task.
        if (TextUtils.isEmpty(SPDBManager.getMasterPassword())) {
            SPDBManager.setUsernamePassword(null, null);
            int activity_flag;
            if (context instanceof Activity)
                activity_flag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
            else
                activity_flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
            Intent masterIntent = new Intent(context, MasterPasswordActivity.class);
            masterIntent.setFlags(activity_flag);
            masterIntent.putExtra("calledFromPINProtection", true);
            context.startActivity(masterIntent);
        } else {
            MiscMethods.executeTask(loginTask, (Void[]) null);
        }

    }

    /**
     * True when the app reports a subscribed activity, or when any running task's base activity
     * belongs to this package. Any exception yields false.
     */
    private static boolean isRunningActivity() {
        try {
            CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
            if (app.subscribedActivity() != null)
                return true;

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            String pkg = context.getPackageName();
            List<ActivityManager.RunningTaskInfo> infos = am.getRunningTasks(Integer.MAX_VALUE);
            for (ActivityManager.RunningTaskInfo runinfo : infos) {
                if (runinfo.baseActivity.getPackageName().equals(pkg)) {
                    return true;
                }
            }
        } catch (Throwable th) {
        }
        return false;
    }

    /**
     * Logs off by setting the LOCKED flag, which denies access to the app, and hides the browser extension
     * notification.
     *
     * @param context
     */
    public static void logOff(Context context) {
        // With no protection enabled, an activity context is finished, since there is no screen to
        // lock behind. The app is then locked and the service is asked to hide its notification.
        SharedPreferences settings = context.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
        boolean pin = settings.getBoolean("pin_protection", false);
        boolean lockpattern = settings.getBoolean("lockpattern_protection", false);
        boolean mpprotection = settings.getBoolean("app_protection", true);
        if (!mpprotection && !pin && !lockpattern && context instanceof Activity) {
            ((Activity) context).finish();
        }
        writeBoolean(LOCKED, true);
        context.startService(new Intent(context, FFServerService.class).setAction("updateNotification").putExtra("show", false));
        final Timer preloader = new Timer();
        preloader.schedule(new TimerTask() {

            @Override
            public void run() {
                preloader.cancel();
            }
        }, 10000);

    }

    /**
     * Schedules the auto-logoff alarm, or locks right away when protection is on and no delay is set.
     */
    public static void updateState() {
        // Cancels the previous alarm, then applies the auto-logoff delay in minutes. With 0, it
        // locks at once; with any other value except 525600, it sets an alarm; 525600 schedules
        // nothing. With no protection enabled, nothing is scheduled.
        synchronized (PINProtection.class) {
            SharedPreferences settings = context.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
            preventPINLogOff(context);

            boolean pin = settings.getBoolean("pin_protection", false);
            boolean lockpattern = settings.getBoolean("lockpattern_protection", false);
            boolean mpprotection = settings.getBoolean("app_protection", true);
            int autologoffdelay = settings.getInt("autologoff_delay", 0);

            if ((mpprotection || pin || lockpattern) && autologoffdelay == 0) {
                // lock_hint is set to 1 only when it has never been stored.
                if (settings.getInt("lock_hint", -1) == -1) {
                    settings.edit().putInt("lock_hint", 1).commit();
                }
                // The cache and storage are written directly instead of through writeBoolean, so
                // no listener is notified by this lock.
                if (runtimeCache.containsKey(LOCKED)) runtimeCache.remove(LOCKED);
                runtimeCache.put(LOCKED, MiscMethods.getXoredBytes(String.valueOf(true)));
                setSecureValueStatic(LOCKED, String.valueOf(true), getKeyNew(), context);

            } else if ((mpprotection || pin || lockpattern) && autologoffdelay != 525600) {

                // Minutes to milliseconds: a delay of 5 gives 300000 ms after the current time.
                long delay = 60000 * settings.getInt("autologoff_delay", 0);
                long when = System.currentTimeMillis() + delay;
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                Intent intent = new Intent(context, LockReceiver.class);
                // The same component and request code 0, with FLAG_CANCEL_CURRENT, replace any
                // previously scheduled lock alarm, so at most one is pending.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                am.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
            }
        }
    }

    /**
     * Rebuilds the same PendingIntent used for scheduling (same receiver, request code 0), so
     * cancel removes the pending lock alarm.
     */
    public static void preventPINLogOff(Context context) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, LockReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);


        am.cancel(pendingIntent);
    }

    /**
     * One instance is made per activity, which must call activityOnResume and activityOnPause from
     * its own lifecycle. FLAG_SECURE, when enabled, keeps the window out of screenshots and the
     * recents thumbnail.
     */
    public PINProtection(Activity ctx) {
        activity = ctx;
        firstRun = true;
        CyvaTroApp app = (CyvaTroApp) activity.getApplicationContext();

        app.subscribeToNagScreen(activity);

        SharedPreferences settings = ctx.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
        if (settings.getBoolean("secure_screen", false)) {
            ctx.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Ignores finishing activities. Clearing paused stops a pending 750 ms timer from locking.
     * With a cached session, resumes after the first open the unlock screen when the app is
     * locked; without one, the process is restarted.
     */
    public void activityOnResume() {
        synchronized (PINProtection.class) {

            if (activity.isFinishing()) {
                MiscMethods.log("Activity finished");
                return;
            }

            paused.set(false);
            preventPINLogOff(activity);
            CyvaTroApp app = (CyvaTroApp) activity.getApplicationContext();

            if (app.isCached && !TextUtils.isEmpty(SPDBManager.getMasterPassword()) && !TextUtils.isEmpty(SPDBManager.getUsername())) {

                if (!firstRun) {
                    SharedPreferences settings = activity.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);

                    // A true LAST_ACTIVITY_FINISH_ON_PAUSE means the last pause came from a
                    // finishing activity, so no unlock screen is opened here.
                    if (readBoolean(LOCKED, false) && !readBoolean(LAST_ACTIVITY_FINISH_ON_PAUSE, false)) {
                        MiscMethods.log("Unlock dialog from activityOnResume()");

                        setUnlockListener(null);
                        if (settings.getBoolean("pin_protection", false)) {
                            createPINDialog();
                        } else if (settings.getBoolean("lockpattern_protection", false)) {
                            createLockPatternDialog();
                        } else if (settings.getBoolean("app_protection", true) && settings.getBoolean("fingerprint_protection", false)) {
                            createFingerprintUnlockDialog();
                        } else if (settings.getBoolean("app_protection", true)) {
                            createMasterPasswordDialog("");
                        }
                        app.subscribeToNagScreen(activity);
                        // Returning here leaves firstRun unchanged.
                        return;
                    }
                }

                firstRun = false;

                app.subscribeToNagScreen(activity);
            } else {
                // The message is only logged; the restart below happens either way.
                if (!readBoolean(LAST_ACTIVITY_FINISH_ON_PAUSE, false)) {
                    MiscMethods.log("app crashed or OS killed task");
                }
                writeBoolean(PINProtection.LAST_ACTIVITY_FINISH_ON_PAUSE, true);
                writeBoolean(PINProtection.LOCKED, true);
                Intent intentToBeNewRoot = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                Intent restartIntent = IntentCompat.makeRestartActivityTask(intentToBeNewRoot.getComponent());
                PendingIntent intent = PendingIntent.getActivity(activity, 0,
                        restartIntent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                manager.set(AlarmManager.RTC, System.currentTimeMillis() + 150, intent);
                activity.finish();
                System.exit(2);
            }
        }
    }

    /**
     * A finishing activity schedules nothing. Otherwise the old alarm is cancelled and a new lock
     * is scheduled: a 750 ms timer when the delay is 0, or an alarm for the set minutes. The
     * finishing state is then recorded for the next resume.
     */
    public void activityOnPause(final boolean isFinishing) {
        synchronized (PINProtection.class) {
            paused.set(true);
            final SharedPreferences settings = activity.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
            if (!isFinishing) {
                preventPINLogOff(activity);

                boolean pin = settings.getBoolean("pin_protection", false);
                boolean lockpattern = settings.getBoolean("lockpattern_protection", false);
                boolean mpprotection = settings.getBoolean("app_protection", true);
                int autologoffdelay = settings.getInt("autologoff_delay", 0);

                if ((mpprotection || pin || lockpattern) && autologoffdelay == 0) {
                    // Each pause starts its own Timer thread, which cancel() in run() ends after
                    // its single run.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            // Holds the same lock as activityOnResume, so a resume that clears
                            // paused cannot interleave with this check.
                            synchronized (PINProtection.class) {
                                // lock only if the activity is still paused after the delay
                                if (paused.get()) {
                                    if (settings.getInt("lock_hint", -1) == -1) {
                                        settings.edit().putInt("lock_hint", 1).commit();
                                    }
                                    if (runtimeCache.containsKey(LOCKED))
                                        runtimeCache.remove(LOCKED);
                                    runtimeCache.put(LOCKED, MiscMethods.getXoredBytes(String.valueOf(true)));
                                    setSecureValueStatic(LOCKED, String.valueOf(true), getKeyNew(), activity);
                                }
                            }
                            timer.cancel();
                        }
                    }, 750);
                } else if ((mpprotection || pin || lockpattern) && autologoffdelay != 525600) {
                    long delay = 60000 * settings.getInt("autologoff_delay", 0);
                    long when = System.currentTimeMillis() + delay;
                    AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

                    Intent intent = new Intent(activity, LockReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    am.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);

                }
            }
            // Read on the next resume and by isUnLocked and startLockScreen to tell a finishing
            // activity apart from a lost process.
            writeBoolean(PINProtection.LAST_ACTIVITY_FINISH_ON_PAUSE, isFinishing);
            ((CyvaTroApp) activity.getApplicationContext()).unsubscribeFromNagScreen();
        }
    }

    /**
     * CLEAR_TOP closes the activities above an existing instance of the screen instead of stacking
     * a new copy on them.
     */
    private void createMasterPasswordDialog(String pin) {
        synchronized (PINProtection.class) {
            Intent masterIntent = new Intent(activity, MasterPasswordActivity.class);
            masterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            masterIntent.putExtra("calledFromPINProtection", true);
            activity.startActivity(masterIntent);
        }
    }

    /**
     * Same launch pattern as the master-password screen, for PIN entry.
     */
    private void createPINDialog() {
        synchronized (PINProtection.class) {
            Intent masterIntent = new Intent(activity, PinActivity.class);
            masterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(masterIntent);
        }
    }

    /**
     * Same launch pattern, for the lock pattern screen.
     */
    private void createLockPatternDialog() {
        synchronized (PINProtection.class) {
            Intent masterIntent = new Intent(activity, LockPatternActivity.class);
            masterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(masterIntent);
        }
    }

    /**
     * Same launch pattern, for the fingerprint screen.
     */
    private void createFingerprintUnlockDialog() {
        synchronized (PINProtection.class) {
            Intent masterIntent = new Intent(activity, FingerprintActivity.class);
            masterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(masterIntent);
        }
    }
}
