package com.cyvatro.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.app.usage.UsageStatsManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.CustomTabsSessionToken;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.json.JSONArray;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.melritix.viprepasswordvault.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: plays Android's part for the app under Robolectric. It builds the launcher activity
 * named in the manifest and each activity the app starts, prints what the screen shows, and takes
 * the user's input as lines (see README.md, "Start"). Not a test: its name keeps surefire off it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp", shadows = AppDriver.PageView.class)
public class AppDriver {

    public static void main(String[] args) {
        for (Failure f : JUnitCore.runClasses(AppDriver.class).getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(0);
    }

    /**
     * With -Dstart.data=folder the app's files and settings, and the device's shared storage (folder/sdcard:
     * Download, the app's external files), live in that folder from one run to the next, as a device keeps them:
     * Robolectric's temporary folder only links to the app's files, so they stay at every end of a run, and its
     * clean-up removes the link alone. The shared storage is one folder, its Download folder among the others.
     */
    @Test
    public void drive() throws Exception {
        String kept = System.getProperty("start.data");
        if (kept != null) {
            link(R.class.getPackage().getName() + "-dataDir", new File(kept));
        }
        Path sdcard = kept != null ? new File(kept, "sdcard").getAbsoluteFile().toPath() : RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard");
        Files.createDirectories(sdcard);
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (out != null && !ended) {
                out.println("(the app has ended its process)");
            }
        }));
        try {
            run(new InputStreamReader(System.in), System.out);
        } finally {
            ended = true;
        }
    }

    private static void link(String name, File folder) throws IOException {
        folder.mkdirs();
        Files.createSymbolicLink(RuntimeEnvironment.getTempDirectory().getBasePath().resolve(name), folder.getAbsoluteFile().toPath());
    }

    /** One open activity, with the request that started it when it was started for a result. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode = -1;
        Screen caller;
        /** Started in a task of its own while the user was away (home): where the user is back when it ends. */
        String awayBefore;
    }

    private final List<Screen> stack = new ArrayList<Screen>();
    private PrintStream out;
    private int toasts;
    private String clipboard = "";
    private final Map<Integer, String> notifications = new HashMap<Integer, String>();
    private Dialog shownDialog;
    private PopupWindow shownPopup;
    /** The shown popup is a field's suggestion list (an AutoCompleteTextView's drop-down): the screen stays reachable. */
    private boolean suggestions;
    private Activity first;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private int startIds;
    private volatile boolean ended;
    private boolean stopped;
    /** Why the app is out of sight (home, screen off), or null. */
    private String away;
    /** The app's timers (java.util.Timer threads) there before this line. */
    private List<Thread> timers = new ArrayList<Thread>();
    /** The thread a device's WebView calls the app's JavaScript interfaces on. */
    private HandlerThread javaBridge;

    /** The device lines that need no app: they take effect before the app is created. */
    private static final String BEFORE_THE_APP = "(allow|install|put)\\b.*";

    public void run(Reader in, PrintStream out) throws Exception {
        this.out = out;
        BufferedReader lines = new BufferedReader(in);
        String line = lines.readLine();
        // device settings given before any other line are the device's as the app starts: its apps, files and
        // settings are there before the app is created; Wi-Fi and the sensor, set through the app's context, follow
        List<String> created = new ArrayList<String>();
        for (; line != null && line.trim().matches("(allow|wifi|fingerprint|finger|install|put)\\b.*"); line = lines.readLine()) {
            out.println("> " + line.trim());
            if (line.trim().matches(BEFORE_THE_APP)) {
                device(line.trim());
            } else {
                created.add(line.trim());
            }
        }
        for (String l : created) {
            device(l);
        }
        launch(out);
        for (; line != null && !line.trim().equals("quit") && !stopped; line = lines.readLine()) {
            line(line);
        }
        if (!stopped) {
            // at quit or the end of the input, the app's background work still ends (an upload, a save)
            settle();
        }
    }

    /** Starts the launcher activity, printing to out. */
    public void launch(PrintStream out) throws Exception {
        this.out = out;
        // bindService binds the app's own services (Robolectric creates them and hands over their binder)
        System.setProperty("robolectric.bindRealServices", "true");
        Context app = RuntimeEnvironment.getApplication();
        timers = timers();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1, null);
        settle();
    }

    /** One line of input; what the screen shows then is printed. */
    public void line(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        timers = timers();
        try {
            command(line);
        } catch (RuntimeException e) {
            out.println("! " + e);
        }
        try {
            settle();
        } catch (RuntimeException e) {
            // escaped the main looper: to the main thread's uncaught-exception handler, then Android ends the app
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            e.printStackTrace();
            out.println("(the app has stopped: " + e + ")");
            stopped = true;
        }
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        String arg = w.length > 1 ? line.substring(line.indexOf(' ') + 1).trim() : "";
        View window = overlay();
        if (window != null && window.getHandler() != null && window.getHandler().getLooper() != Looper.myLooper() && w[0].matches("tap|hold|type|clear|enter|back")) {
            // a window opened on another thread (by a page's call, on the WebView's JavaBridge thread) takes its input there
            onThread(window.getHandler(), () -> { command(line); return null; });
            return;
        }
        switch (w[0]) {
            case "show":
                break;
            case "tap":
                // spaces after the first are the text's own (a row whose text begins with spaces)
                tap(find(line.substring(4)));
                break;
            case "hold":
                hold(find(arg));
                break;
            case "draw":
                if (w.length < 3) {
                    throw new IllegalArgumentException("draw <id> <dots>");
                }
                draw(find(w[1]), w[2].replaceAll("\\s+", ""));
                break;
            case "type":
                if (w.length < 3) {
                    throw new IllegalArgumentException("type <id> <text>");
                }
                View v = find(w[1]);
                ((TextView) v).setText(w[2]);
                break;
            case "enter":
                // the keyboard's action key (Go, Done, Next) on a field
                TextView field = (TextView) find(arg);
                field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                break;
            case "clear":
                ((TextView) find(arg)).setText("");
                break;
            case "menu":
                menu(arg);
                break;
            case "back":
                // to the top window: a dialog or popup shown over other apps, then the screen's dialog or popup
                Dialog over = null;
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    over = d.isShowing() && activity(d.getContext()) == null ? d : over;
                }
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                if (over != null) {
                    over.onBackPressed();
                } else if (popup != null && popup.isShowing() && activity(popup.getContentView().getContext()) == null) {
                    popup.dismiss();
                } else if (shownDialog != null) {
                    shownDialog.onBackPressed();
                } else if (shownPopup != null) {
                    shownPopup.dismiss();
                } else {
                    top().onBackPressed();
                }
                break;
            case "wait":
                // the app's own timers and threads run on the real clock, the looper on Robolectric's
                // (on a busy machine the looper still gets the whole time)
                long ms = (long) (Double.parseDouble(arg) * 1000), done = 0;
                for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end || done < ms; done += 100) {
                    if (System.currentTimeMillis() < end) Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    alarms();
                }
                break;
            case "restart":
                for (Screen s : stack) {
                    s.controller.get().finish();
                }
                settle();
                Context app = RuntimeEnvironment.getApplication();
                open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1, null);
                break;
            case "home":
            case "screen":
                away(line);
                break;
            case "return":
                back(null);
                break;
            case "service":
                service(w[1], w.length > 2 ? w[2] : null);
                break;
            case "crash":
                // a fault in the app: an exception thrown on the main looper
                new Handler(Looper.getMainLooper()).post(() -> {
                    throw new IllegalStateException("a fault in the app");
                });
                break;
            case "broadcast":
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(arg));
                break;
            case "notification":
                notification(arg).contentIntent.send();
                break;
            case "copy":
                // the user copies text in another app
                ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("", arg));
                break;
            case "page":
            case "script":
                page(line);
                break;
            case "allow":
            case "wifi":
            case "fingerprint":
            case "finger":
            case "install":
            case "put":
                device(line);
                break;
            default:
                out.println("? commands: show, tap <id|text>, hold <id|text>, draw <id> <dots>, type <id> <text>, enter <id>, clear <id>, menu <id|title>, "
                        + "back, wait <seconds>, home, return, screen off|on, restart, crash, service <class> [action], broadcast <action>, notification <text>, copy <text>, allow overlay, "
                        + "wifi <network>|off, fingerprint, finger match|other, install <package> [browser|tabs|mail], put <file> [folder], page <url> <title>, script <object>.<method>(<args>), quit");
        }
    }

    /**
     * Home: the app's screen goes behind the launcher (paused, stopped, its state saved). Screen off:
     * the system's SCREEN_OFF, and the screen is stopped the same way; screen on: SCREEN_ON, the
     * device is unlocked (USER_PRESENT) and the app's screen comes back.
     */
    private void away(String line) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (line.equals("screen on")) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            back(Intent.ACTION_USER_PRESENT);
            return;
        }
        if (!line.equals("home") && !line.equals("screen off")) {
            throw new IllegalArgumentException("home, screen off, screen on");
        }
        if (away == null && !stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause().saveInstanceState(new Bundle()).stop();
        }
        away = line;
        if (line.equals("screen off")) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        }
    }

    /** The app's task comes to the front again (its icon, or the recent apps): its top screen is restarted and resumed. */
    private void back(String broadcast) throws Exception {
        if (broadcast != null) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(broadcast));
        }
        if (away != null && !stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.restart().resume();
        } else if (stack.isEmpty()) {
            Context app = RuntimeEnvironment.getApplication();
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1, null);
        }
        away = null;
    }

    private Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    /** The started-activity record is the host's, shared by all activities: any one reads it. */
    private ShadowActivity instrumentation() {
        return shadowOf(first);
    }

    /** CLEAR_TASK finishes every open screen; CLEAR_TOP those from the target's class up. */
    private void clearFor(Intent intent) {
        int from = -1;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            from = 0;
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    from = i;
                    break;
                }
            }
        }
        for (int i = stack.size() - 1; from >= 0 && i >= from; i--) {
            stack.get(i).controller.get().finish();
        }
    }

    private void open(Intent intent, int requestCode, Screen caller) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Screen s = new Screen();
        s.intent = intent;
        s.requestCode = requestCode;
        s.caller = caller;
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1).controller;
            if (!below.get().isFinishing()) {
                below.pause();
            }
        }
        out.println("-> " + cls.getSimpleName());
        // a screen started while the user is on the home screen (or in another app) brings the app's task to the front
        if ("home".equals(away)) {
            s.awayBefore = (intent.getFlags() & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) != 0 ? away : null;
            away = null;
        }
        s.controller = Robolectric.buildActivity(cls, intent);
        if (caller != null) {
            // started for a result: getCallingActivity() names the caller, as on a device
            shadowOf(s.controller.get()).setCallingActivity(caller.controller.get().getComponentName());
        }
        stack.add(s);
        if (first == null) {
            first = s.controller.get();
        }
        s.controller.setup();
        // the device counts the app as the one in use while its screen is in front
        foreground(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Runs what is due now, then follows started and finished activities until nothing moves, and prints the screen. */
    protected void settle() throws Exception {
        settle(true);
    }

    protected void settle(boolean print) throws Exception {
        boolean moved = true;
        for (int round = 0; moved && round < 50; round++) {
            moved = false;
            // a screen uncovered by one that finished is resumed; a screen just opened already is
            boolean uncovered = false;
            task();
            // the main looper, and the app's background tasks until they end (a timer set in this line, 2 s at most);
            // after 2 s a task that waits for the user (a dialog that asks or tells, not a progress one; a screen it starts) holds the line no
            // longer, nor one that waits a minute
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // (quiet 100 ms in a row: a task just handed to a pool thread shows as neither queued nor active)
            for (int i = 0, calm = 0; i < 3000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                calm = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && (i >= 100 || !timerSet()) && !filtering() ? calm + 1 : 0;
                if (calm >= 5 || i >= 100 && asks()) {
                    break;
                }
                Thread.sleep(20);
            }
            if (!stack.isEmpty()) {
                settlePagers(top().getWindow().getDecorView());
            }
            ShadowActivity.IntentForResult next;
            while ((next = instrumentation().getNextStartedActivityForResult()) != null) {
                Intent intent = next.intent;
                if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                    // the device's chooser, with one app that answers, starts it
                    intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
                    if (info == null || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                        out.println("(intent to another app: " + intent + (intent.getData() != null ? " " + intent.getData() : "")
                                + (intent.hasExtra(Intent.EXTRA_STREAM) ? " attached " + intent.getParcelableExtra(Intent.EXTRA_STREAM) : "")
                                + (intent.hasExtra(CustomTabsIntent.EXTRA_SESSION) ? ", as a Custom Tab" : "") + ")");
                        if (info != null) {
                            foreground(info.activityInfo.packageName);
                        }
                        continue;
                    }
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                }
                clearFor(intent);
                Screen caller = stack.isEmpty() || next.requestCode < 0 ? null : stack.get(stack.size() - 1);
                open(intent, next.requestCode, caller);
                moved = true;
            }
            moved |= services();
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen s = stack.get(i);
                if (s.controller.get().isFinishing()) {
                    uncovered |= i == stack.size() - 1 && s.awayBefore == null;
                    if (s.awayBefore != null) {
                        away = s.awayBefore;
                    }
                    stack.remove(i);
                    ShadowActivity sa = shadowOf(s.controller.get());
                    s.controller.pause().stop().destroy();
                    if (s.caller != null && stack.contains(s.caller)) {
                        // with the request code this start was made with (one class may be started for two requests)
                        shadowOf(s.caller.controller.get()).internalCallDispatchActivityResult(null, s.requestCode, sa.getResultCode(), sa.getResultIntent());
                    }
                    moved = true;
                }
            }
            if (uncovered && !stack.isEmpty()) {
                ActivityController<? extends Activity> c = stack.get(stack.size() - 1).controller;
                if (!c.get().isFinishing()) {
                    c.resume();
                }
            }
        }
        if (!stack.isEmpty()) {
            shown(top());
        }
        if (print) {
            print();
        }
    }

    /**
     * The screen's window is seen and has the focus, as on a device, so a field's suggestion list opens as the
     * user types. (Robolectric's window stays unseen; a seen one would draw frames, which move the clock on.)
     */
    private static void shown(Activity a) {
        View decor = a.getWindow().peekDecorView();
        if (decor != null && decor.getViewRootImpl() != null) {
            Object window = ReflectionHelpers.getField(decor.getViewRootImpl(), "mAttachInfo");
            ReflectionHelpers.setField(window, "mWindowVisibility", View.VISIBLE);
            ReflectionHelpers.setField(window, "mHasWindowFocus", true);
        }
    }

    private static List<Thread> timers() {
        List<Thread> timers = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-")) {
                timers.add(t);
            }
        }
        return timers;
    }

    /** A timer the app set in this line that has not gone off yet. */
    private boolean timerSet() {
        for (Thread t : timers()) {
            if (!timers.contains(t) && t.getState() == Thread.State.TIMED_WAITING) {
                return true;
            }
        }
        return false;
    }

    /** A field's suggestions are being looked up (on the Filter thread), to show as the user types. */
    private static boolean filtering() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Filter") && t.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** The app waits for the user: a dialog shows with a field or a button, or one that is no progress bar (a PIN to read), or a screen is started. */
    private boolean asks() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View window = d.getWindow().getDecorView();
            if (d.isShowing() && (asks(window, false) || !asks(window, true))) {
                return true;
            }
        }
        return first != null && instrumentation().peekNextStartedActivityForResult() != null;
    }

    /** A visible field or button in v; with progress, a visible progress bar. */
    private static boolean asks(View v, boolean progress) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (progress ? v instanceof ProgressBar : v instanceof EditText || (v instanceof TextView && v.isClickable())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (asks(((ViewGroup) v).getChildAt(i), progress)) {
                return true;
            }
        }
        return false;
    }

    /** The app's task, as the device lists it (getRunningTasks): its open screens, even behind another app. */
    private void task() {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        if (!stack.isEmpty()) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.baseActivity = stack.get(0).controller.get().getComponentName();
            task.topActivity = top().getComponentName();
            tasks.add(task);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /**
     * A pager turns its page while its window draws frames, which Robolectric does not draw: a page
     * turn that has not come to rest gets its frames here (the animation's time passes).
     */
    private void settlePagers(View v) {
        if (v instanceof ViewPager) {
            ViewPager p = (ViewPager) v;
            if (p.getWidth() > 0 && p.getScrollX() != p.getCurrentItem() * (p.getWidth() + p.getPageMargin())) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                p.computeScroll();
                p.computeScroll();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                settlePagers(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    protected void print() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.println("(toast: " + ShadowToast.getTextOfLatestToast() + ")");
        }
        status();
        if (stack.isEmpty()) {
            out.println("== no activity (the app has closed)");
            return;
        }
        Activity a = top();
        if (away != null) {
            out.println("== " + (away.equals("home") ? "the home screen" : "the screen is off") + " (the app: " + a.getClass().getSimpleName() + ")");
            if (!away.equals("home")) {
                return;
            }
            // on the home screen (or in another app) what the app shows over other apps is seen: no screen of its own
            a = null;
        } else {
            // a secure window (FLAG_SECURE) can't be captured in a screenshot
            boolean secure = (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
            out.println("== " + a.getClass().getSimpleName() + ": " + a.getTitle() + (secure ? " (secure: no screenshots)" : ""));
        }
        for (View w : floating()) {
            out.println("  -- over other apps --");
            printView(w, "  ");
        }
        shownDialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // a dialog shows over its own activity; Android drops it with that activity's windows
            if (d.isShowing() && a != null && activity(d.getContext()) == a) {
                shownDialog = d;
            }
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        shownPopup = shownDialog == null && a != null && popup != null && popup.isShowing() && activity(popup.getContentView().getContext()) == a ? popup : null;
        suggestions = shownPopup != null && suggesting(a.getWindow().getDecorView());
        if (shownDialog != null || shownPopup != null && !suggestions) {
            out.println(shownDialog != null ? "  -- dialog --" : "  -- popup --");
            printView(overlay(), "  ");
            return;
        }
        if (a == null) {
            return;
        }
        printView(a.getWindow().getDecorView(), "  ");
        Menu menu = shadowOf(a).getOptionsMenu();
        if (menu != null) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    b.append(" [").append(idName(item.getItemId())).append("] ").append(item.getTitle());
                }
            }
            if (b.length() > 0) {
                out.println("  menu:" + b);
            }
        }
        if (suggestions && ((AdapterView<?>) shownPopup.getContentView()).getCount() > 0) {
            out.println("  -- list --");
            printView(shownPopup.getContentView(), "  ");
        }
    }

    /** A field of the screen whose suggestion list is open. */
    private static boolean suggesting(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (suggesting(((ViewGroup) v).getChildAt(i))) {
                return true;
            }
        }
        return v instanceof AutoCompleteTextView && ((AutoCompleteTextView) v).isPopupShowing();
    }

    private void printView(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() != View.NO_ID ? "[" + idName(v.getId()) + "] " : v instanceof EditText ? "[field] " : "";
        if (v instanceof EditText) {
            TextView t = (TextView) v;
            boolean secret = t.getTransformationMethod() instanceof PasswordTransformationMethod;
            String text = t.getText().toString();
            out.println(indent + id + "field: \"" + (secret ? text.replaceAll(".", "*") : text) + "\""
                    + (t.getHint() != null ? " (" + t.getHint() + ")" : ""));
        } else if (v instanceof CompoundButton) {
            out.println(indent + id + (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + ((TextView) v).getText());
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text.length() > 0 || !id.isEmpty()) {
                out.println(indent + id + (v.isClickable() ? "button: " : "") + text);
            }
        } else if (v instanceof ImageView && v.isClickable() && !id.isEmpty()) {
            out.println(indent + id + "image button");
        } else if (id.isEmpty() && !imageName(v).isEmpty() && v.getParent() instanceof View && ((View) v.getParent()).isClickable()) {
            out.println(indent + "[" + imageName(v) + "] image button");
        } else if (v instanceof WebView && (shadowOf((WebView) v).getLastLoadData() != null || shadowOf((WebView) v).getLastLoadedUrl() != null)) {
            // the page's data the app gave (loadData), else the address it loaded (loadUrl)
            ShadowWebView.LoadData data = shadowOf((WebView) v).getLastLoadData();
            out.println(indent + id + "page: " + (data != null ? data.data.replace("\n", " ") : shadowOf((WebView) v).getLastLoadedUrl()));
        } else if (v instanceof Spinner) {
            View shown = ((Spinner) v).getSelectedView();
            out.println(indent + id + "choice: " + (shown instanceof TextView ? ((TextView) shown).getText() : ((Spinner) v).getSelectedItem()));
            return;
        } else if (!id.isEmpty() && ownTouch(v)) {
            out.println(indent + id + "drawing area");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            if (v instanceof AdapterView && !id.isEmpty()) {
                out.println(indent + id + "list of " + ((AdapterView<?>) v).getCount());
            }
            for (int i = 0; i < g.getChildCount(); i++) {
                printView(g.getChildAt(i), indent);
            }
        }
    }

    private String idName(int id) {
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }

    /** The open dialog's or popup's views, or null. */
    private View overlay() {
        return shownDialog != null ? shownDialog.getWindow().getDecorView()
                : shownPopup != null && !suggestions ? shownPopup.getContentView() : null;
    }

    /**
     * A view by id name or by its text: of a window over other apps (they are on top), else of the
     * screen's dialog or popup, or else of the top activity (a field's open suggestion list first); a list's
     * row off the screen is scrolled to.
     */
    private View find(String key) {
        List<View> roots = floating();
        if (suggestions) {
            roots.add(shownPopup.getContentView());
        }
        roots.add(overlay() != null ? overlay() : top().getWindow().getDecorView());
        View v = null;
        for (int i = 0; v == null && i < roots.size() * 2; i++) {
            v = find(roots.get(i / 2), key, i % 2 == 0);
        }
        for (int i = roots.size() - 1; v == null && i >= 0; i--) {
            v = scrollTo(roots.get(i), key);
        }
        if (v == null && !key.equals(key.trim())) {
            return find(key.trim());
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + key);
        }
        return v;
    }

    /** By id, by text or by description: first among clickable views (a button before a title of the same words). */
    private View find(View v, String key, boolean clickable) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((v.getId() != View.NO_ID && idName(v.getId()).equals(key))
                || (v instanceof TextView && key.equalsIgnoreCase(((TextView) v).getText().toString().trim())
                        && (v.isClickable() || !clickable))
                || (v.isClickable() && key.equalsIgnoreCase(String.valueOf(v.getContentDescription())))
                || (v.getId() == View.NO_ID && key.equals(v instanceof EditText ? "field" : imageName(v)))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (besidePage(g, c)) {
                    continue;
                }
                View found = find(c, key, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A row of a list that is off the screen: the user scrolls the list until the row shows. */
    private View scrollTo(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
            AbsListView list = (AbsListView) v;
            for (int i = 0; i < list.getCount(); i++) {
                if (find(list.getAdapter().getView(i, null, list), key, false) != null) {
                    list.setSelection(i);
                    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                    return find(list, key, false);
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = scrollTo(((ViewGroup) v).getChildAt(i), key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A click; a row of a list is clicked through its list, as a finger would. */
    private void tap(View v) {
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                // a row with its own click listener takes the touch itself, as on a device
                if (child.hasOnClickListeners()) {
                    child.performClick();
                    return;
                }
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // an inner text's touch reaches the first of its parents that takes clicks
        for (View p = v; !p.performClick() && p.getParent() instanceof View; p = (View) p.getParent()) {
        }
    }

    /** A long press; on a row of a list, through its list. */
    private void hold(View v) {
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView && ((AdapterView<?>) child.getParent()).getOnItemLongClickListener() != null) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.getOnItemLongClickListener().onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        v.performLongClick();
    }

    /** A view of the app's own that takes touches itself (a drawing area). */
    private static boolean ownTouch(View v) {
        try {
            return v.getClass().getMethod("onTouchEvent", MotionEvent.class).getDeclaringClass().getName()
                    .startsWith(AppDriver.class.getPackage().getName() + ".");
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * A finger put on the first dot of a 3 x 3 grid of dots (1 to 9, row by row), dragged in straight
     * lines across the others in turn, and lifted.
     */
    private void draw(View v, String dots) {
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < dots.length(); i++) {
            int dot = dots.charAt(i) - '1';
            float toX = v.getWidth() * (dot % 3 * 2 + 1) / 6f, toY = v.getHeight() * (dot / 3 * 2 + 1) / 6f;
            for (int step = i == 0 ? 10 : 1; step <= 10; step++) {
                touch(v, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x + (toX - x) * step / 10, y + (toY - y) * step / 10);
            }
            x = toX;
            y = toY;
        }
        touch(v, t, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View v, long downTime, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void menu(String key) {
        Activity a = top();
        Menu menu = shadowOf(a).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (idName(item.getItemId()).equals(key) || key.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                shadowOf(a).clickMenuItem(item.getItemId());
                return;
            }
        }
        // ActionBarSherlock draws its menu in the action bar: an item there, or a row of its overflow list
        View v = find(a.getWindow().getDecorView(), key, true);
        if (v == null) {
            // the app's own overflow item, or else the action bar's overflow button
            View overflow = find(a.getWindow().getDecorView(), "menu_overflow", true);
            overflow = overflow != null ? overflow : find(a.getWindow().getDecorView(), "More options", true);
            if (overflow == null) {
                throw new IllegalArgumentException("no menu item " + key);
            }
            tap(overflow);
            shadowOf(Looper.getMainLooper()).idle();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            v = popup != null && popup.isShowing() ? find(popup.getContentView(), key, false) : null;
        }
        if (v == null) {
            throw new IllegalArgumentException("no menu item " + key);
        }
        tap(v);
    }

    /** The AlarmManager's alarms that have fallen due go off (an RTC alarm by the wall clock), as on a device. */
    private void alarms() throws Exception {
        ShadowAlarmManager am = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
            if (a.triggerAtTime <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                out.println("(alarm: " + (a.operation != null ? shadowOf(a.operation).getSavedIntent() : a.onAlarmListener) + ")");
                am.fireAlarm(a);
            }
        }
    }

    private void service(String name, String action) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        RuntimeEnvironment.getApplication().startService(action != null ? intent.setAction(action) : intent);
    }

    /**
     * A WebView runs no page here: the page of the web view on the screen (the app's own browser's tab, a
     * nag screen; a dialog's before the screen's) starts and finishes loading with its title, through the
     * app's web clients (page <url> <title>); or the page's script calls a method of a JavaScript interface the app added
     * (script <object>.<method>(<args>)), on the WebView's JavaBridge thread, as on a device.
     */
    private void page(String line) throws Exception {
        // a dialog's or popup's page is on top of the screen's
        WebView view = overlay() != null ? webView(overlay()) : null;
        view = view != null ? view : webView(top().getWindow().getDecorView());
        if (view == null) {
            throw new IllegalArgumentException("no web page on the screen");
        }
        PageView page = Shadow.extract(view);
        page.out = out;
        String[] w = line.split("\\s+", 3);
        if (w[0].equals("page")) {
            if (w.length < 2) {
                throw new IllegalArgumentException("page <url> <title>");
            }
            page.pushEntryToHistory(w[1]);
            page.title = null;
            // each client the app set (a WebView may have neither)
            if (page.getWebViewClient() != null) {
                page.getWebViewClient().onPageStarted(view, w[1], null);
            }
            page.title = w.length > 2 ? w[2] : "";
            if (page.getWebChromeClient() != null) {
                page.getWebChromeClient().onReceivedTitle(view, page.title);
            }
            if (page.getWebViewClient() != null) {
                page.getWebViewClient().onPageFinished(view, w[1]);
            }
            return;
        }
        Matcher call = Pattern.compile("script\\s+(\\w+)\\.(\\w+)\\((.*)\\)").matcher(line);
        Object object = call.matches() ? page.getJavascriptInterface(call.group(1)) : null;
        if (object == null) {
            throw new IllegalArgumentException("script <object>.<method>(<args>), with an object the app added to the page");
        }
        JSONArray args = new JSONArray("[" + call.group(3) + "]");
        for (Method m : object.getClass().getMethods()) {
            // the page reaches only the methods the app marks for it; a JavaScript value comes as a string
            if (m.getName().equals(call.group(2)) && m.getParameterCount() == args.length() && m.isAnnotationPresent(JavascriptInterface.class)) {
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.isNull(i) ? null : args.get(i).toString();
                }
                if (javaBridge == null) {
                    javaBridge = new HandlerThread("JavaBridge");
                    javaBridge.start();
                }
                onThread(new Handler(javaBridge.getLooper()), () -> m.invoke(object, values));
                return;
            }
        }
        throw new IllegalArgumentException(call.group(1) + "." + call.group(2) + " with " + args.length() + " arguments is not a function of the page");
    }

    /** Runs a call on another thread's looper while the main thread runs on (10 s at most); what it throws comes back here. */
    private void onThread(Handler thread, Callable<?> call) throws Exception {
        FutureTask<?> task = new FutureTask<>(call);
        thread.post(task);
        for (int i = 0; i < 1000 && !task.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!task.isDone()) {
            throw new IllegalStateException("the call on " + thread.getLooper().getThread().getName() + " has not returned");
        }
        try {
            task.get();
        } catch (ExecutionException e) {
            Throwable t = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
            throw t instanceof Exception ? (Exception) t : e;
        }
    }

    /** A page of a pager beside the one on the screen. */
    private static boolean besidePage(ViewGroup g, View c) {
        return g instanceof ViewPager && (c.getRight() <= g.getScrollX() || c.getLeft() >= g.getScrollX() + g.getWidth());
    }

    /** The web view on the screen (of a pager's pages, the current one). */
    private static WebView webView(View v) {
        if (v instanceof WebView && v.isShown()) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i);
            WebView found = besidePage((ViewGroup) v, child) ? null : webView(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The app's services as Android runs them: created at the first start, onStartCommand for each
     * start, destroyed by stopService or stopSelf. A service of another app is only printed.
     */
    private boolean services() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        boolean moved = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            out.println("(service started: " + intent + ")");
            String name = intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())
                    ? intent.getComponent().getClassName() : null;
            if (name != null) {
                ServiceController<? extends Service> s = services.get(name);
                if (s == null) {
                    s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, s);
                }
                s.withIntent(intent).startCommand(0, ++startIds);
                moved = true;
            }
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> s = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
            if (s != null) {
                s.destroy();
                moved = true;
            }
        }
        for (String name : new ArrayList<String>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Device settings the user changes outside the app: "draw over other apps", a Wi-Fi network, a
     * fingerprint sensor with one enrolled finger and a touch on it, another app installed, a file copied on.
     */
    private void device(String line) {
        Context app = line.matches(BEFORE_THE_APP) ? null : RuntimeEnvironment.getApplication();
        String[] w = line.split("\\s+");
        String arg = w.length > 1 ? w[1] : "";
        switch (line.startsWith("allow") || line.startsWith("finger ") ? line : w[0]) {
            case "allow overlay":
                ShadowSettings.setCanDrawOverlays(true);
                break;
            case "wifi":
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                boolean on = !arg.equals("off");
                WifiInfo info = ShadowWifiInfo.newInstance();
                if (on) {
                    shadowOf(info).setSSID(line.substring(5).trim());
                    shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
                }
                shadowOf(wm).setConnectionInfo(info);
                wm.setWifiEnabled(on);
                NetworkInfo joined = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
                // as on a device, a Wi-Fi network's info names the network (a receiver comparing infos sees the switch)
                shadowOf(joined).setExtraInfo("\"" + line.substring(5).trim() + "\"");
                shadowOf(cm).setActiveNetworkInfo(on ? joined : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
                NetworkInfo active = cm.getActiveNetworkInfo();
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, active).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, active.getType()));
                break;
            case "fingerprint":
                shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
                sensor().setIsHardwareDetected(true);
                sensor().setHasEnrolledFingerprints(true);
                break;
            case "finger match":
                sensor().authenticationSucceeds();
                break;
            case "finger other":
                sensor().authenticationFails();
                break;
            case "install":
                install(arg, line.contains(" browser") || line.contains(" tabs"), line.contains(" tabs"), line.contains(" mail"));
                break;
            case "put":
                // the user copies a file of this machine onto the device's shared storage (into Download unless a folder is named)
                File to = new File(Environment.getExternalStorageDirectory(), w.length > 2 ? w[2] : Environment.DIRECTORY_DOWNLOADS);
                to.mkdirs();
                try {
                    Files.copy(new File(arg).toPath(), new File(to, new File(arg).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new IllegalArgumentException(e.toString());
                }
                out.println("(on the device: " + new File(to, new File(arg).getName()) + ")");
                break;
            default:
                throw new IllegalArgumentException(line);
        }
    }

    private static ShadowFingerprintManager sensor() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    /** Another app: a launcher activity; a browser also opens http and https pages; tabs: with a Custom Tabs service; mail: writes mailto: mail. */
    private void install(String pkg, boolean browser, boolean tabs, boolean mail) {
        // before the app is created, through the system's context: the device's packages are one list
        Context app = RuntimeEnvironment.application != null ? RuntimeEnvironment.application : ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        String name = pkg.substring(pkg.lastIndexOf('.') + 1);
        pi.applicationInfo.nonLocalizedLabel = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        pm.installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        if (browser) {
            IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
            view.addCategory(Intent.CATEGORY_DEFAULT);
            view.addCategory(Intent.CATEGORY_BROWSABLE);
            view.addDataScheme("http");
            view.addDataScheme("https");
            pm.addIntentFilterForActivity(main, view);
        }
        if (mail) {
            IntentFilter sendto = new IntentFilter(Intent.ACTION_SENDTO);
            sendto.addCategory(Intent.CATEGORY_DEFAULT);
            sendto.addDataScheme("mailto");
            pm.addIntentFilterForActivity(main, sendto);
        }
        if (tabs) {
            ComponentName service = new ComponentName(pkg, pkg + ".CustomTabsService");
            pm.addServiceIfNotPresent(service);
            pm.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
            // the browser's service answers a bind with its binder; it accepts what a client asks
            ReflectionHelpers.callInstanceMethod(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "setComponentNameAndServiceForBindServiceForIntent",
                    ClassParameter.from(Intent.class, new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(pkg)),
                    ClassParameter.from(ComponentName.class, service), ClassParameter.from(IBinder.class, new BrowserTabs().onBind(null)));
        }
        if (RuntimeEnvironment.application != null) {
            // an app installed before the app started sends it nothing
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        }
    }

    /** Another browser's Custom Tabs service (its part of the connection only). */
    private static class BrowserTabs extends CustomTabsService {
        protected boolean warmup(long flags) { return true; }
        protected boolean newSession(CustomTabsSessionToken session) { return true; }
        protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> others) { return true; }
        protected Bundle extraCommand(String name, Bundle args) { return null; }
        protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) { return true; }
        protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri origin) { return false; }
        protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) { return CustomTabsService.RESULT_FAILURE_DISALLOWED; }
    }

    /**
     * A WebView as a device's keeps its page (Robolectric's gives its address for its title, and takes a
     * script run in it for its address): the page's title; a script the app runs in the page is printed
     * and leaves the page as it is.
     */
    @Implements(WebView.class)
    public static class PageView extends ShadowWebView {
        private String title;
        private PrintStream out;

        @Implementation
        protected void loadUrl(String url) {
            if (url.startsWith("javascript:")) {
                runs(url);
            } else {
                title = null;
                super.loadUrl(url);
            }
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            runs(script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected String getTitle() {
            return title != null ? title : super.getTitle();
        }

        private void runs(String script) {
            if (out != null) {
                out.println("(page runs " + script.length() + " chars, ending: " + script.substring(script.lastIndexOf('\n') + 1).trim() + ")");
            }
        }
    }

    /**
     * Windows the app adds over other apps: through the WindowManager (a floating button), and the dialogs
     * and popups it shows from a service (the floating login window), not from one of its screens.
     */
    private static List<View> floating() {
        List<View> views = new ArrayList<View>();
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            int type = ((WindowManager.LayoutParams) v.getLayoutParams()).type;
            if (type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY || type == WindowManager.LayoutParams.TYPE_PHONE) {
                views.add(v);
            }
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && activity(d.getContext()) == null && !views.contains(d.getWindow().getDecorView())) {
                views.add(d.getWindow().getDecorView());
            }
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && activity(popup.getContentView().getContext()) == null) {
            views.add(popup.getContentView());
        }
        return views;
    }

    /** The activity a window's context belongs to, or null for a service's or the application's. */
    private static Activity activity(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The name of the image an image view shows (how the user tells icon buttons apart), or "". */
    private String imageName(View v) {
        Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
        int res = d != null ? shadowOf(d).getCreatedFromResId() : 0;
        return res > 0 ? idName(res) : "";
    }

    /** What the status bar tells: the clipboard's text when it changes, notifications posted and gone. */
    private void status() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence clip = cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText() : null;
        String text = clip == null ? "" : clip.toString().replaceAll("\\p{Cf}", "");
        if (!text.equals(clipboard)) {
            clipboard = text;
            out.println("(clipboard: " + text + ")");
        }
        Map<Integer, String> now = new HashMap<Integer, String>();
        for (StatusBarNotification n : notificationManager().getActiveNotifications()) {
            Bundle e = n.getNotification().extras;
            now.put(n.getId(), e.getCharSequence(Notification.EXTRA_TITLE) + ": " + e.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Map.Entry<Integer, String> n : now.entrySet()) {
            if (!n.getValue().equals(notifications.get(n.getKey()))) {
                out.println("(notification: " + n.getValue() + ")");
            }
        }
        for (Map.Entry<Integer, String> n : notifications.entrySet()) {
            if (!now.containsKey(n.getKey())) {
                out.println("(notification gone: " + n.getValue() + ")");
            }
        }
        notifications.clear();
        notifications.putAll(now);
    }

    /** A notification in the status bar, by the start of its title or text. */
    private static Notification notification(String key) {
        for (StatusBarNotification n : notificationManager().getActiveNotifications()) {
            Bundle e = n.getNotification().extras;
            if (String.valueOf(e.getCharSequence(Notification.EXTRA_TITLE)).startsWith(key)
                    || String.valueOf(e.getCharSequence(Notification.EXTRA_TEXT)).startsWith(key)) {
                return n.getNotification();
            }
        }
        throw new IllegalArgumentException("no notification " + key);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The app the device reports in the foreground (usage stats): the other app just opened. */
    private void foreground(String pkg) {
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }
}
