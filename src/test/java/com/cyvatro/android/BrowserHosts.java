package com.cyvatro.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.dolphin.browser.addons.AddonBarAction;
import com.dolphin.browser.addons.AddonService;
import com.dolphin.browser.addons.IJavascriptInterface;
import com.dolphin.browser.addons.IWebSettings;
import com.dolphin.browser.addons.IWebView;
import com.dolphin.browser.addons.OnClickListener;
import com.dolphin.browser.addons.WebViews;
import com.uc.addon.sdk.remote.AbstractEventReceiver;
import com.uc.addon.sdk.remote.AbstractJSExtension;
import com.uc.addon.sdk.remote.EventPageFinished;
import com.uc.addon.sdk.remote.Tabs;
import com.uc.addon.sdk.remote.protocol.JSParam;
import com.uc.addon.sdk.remote.protocol.TabProperties;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.runner.JUnitCore;
import org.junit.runner.notification.Failure;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.PrintStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The start with the browsers' part of the add-ons played by short examples (README, "Browser
 * add-ons"): the driver's lines, and these.
 * <ul>
 * <li>{@code firefox <type> [params]}: the Firefox add-on's call to the app's WebSocket server;
 * {@code firefox reconnect}: its connection closes and opens again; {@code firefox page <url>}, {@code firefox submit
 * <username> <password>}, {@code firefox generate}: the add-on's own scripts in Firefox, a page with a login form, its
 * submit, the add-on's button.</li>
 * <li>{@code dolphin page <url>}: Dolphin binds the add-on's service (the first time) and opens the
 * page; {@code dolphin <method> <args>}: the page's script calls the add-on's invoke; {@code dolphin about}:
 * Dolphin's add-on list opens the add-on's about screen.</li>
 * <li>{@code uc page <url>}: UC finds the add-on (the first time) and sends it event 2101;
 * {@code uc <method> <args>}: the page's script calls the add-on's onInvoke.</li>
 * </ul>
 * What a browser receives is printed as {@code (firefox <- message)}, {@code (dolphin page runs ...)}.
 */
@LazyApplication(LazyLoad.ON)
public class BrowserHosts extends AppDriver {

    public static void main(String[] args) {
        for (Failure f : JUnitCore.runClasses(BrowserHosts.class).getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(0);
    }

    private PrintStream out;
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private WebSocketClient firefox;
    private int msgID;
    private String url;
    private IJavascriptInterface dolphinPage;
    private WebViews.PageListener dolphinListener;
    private AbstractJSExtension ucExtension;
    private AbstractEventReceiver ucReceiver;

    /** The app's Firefox server takes port 10011 of this machine: one start or test with the add-ons at a time (5 min at most). */
    private static FileLock port;

    @Override
    public void launch(PrintStream out) throws Exception {
        this.out = out;
        FileChannel lock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "browser-hosts-10011.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        for (int i = 0; i < 1500 && (port = lock.tryLock()) == null; i++) {
            Thread.sleep(200);
        }
        super.launch(out);
    }

    @Override
    public void line(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 3);
        if (w[0].equals("firefox") || w[0].equals("dolphin") || w[0].equals("uc")) {
            out.println("> " + line.trim());
            try {
                String arg = w.length > 2 ? w[2] : "";
                if (w[0].equals("firefox")) {
                    firefox(w[1], arg);
                } else if (w[0].equals("dolphin")) {
                    dolphin(w[1], arg);
                } else {
                    uc(w[1], arg);
                }
            } catch (RuntimeException e) {
                out.println("! " + e);
            }
            answers();
            settle();
        } else {
            super.line(line);
            // the add-on's scripts answer what reached them meanwhile (an unlock), and the app what they sent
            if (answers()) {
                print();
            }
        }
        for (String m; (m = received.poll()) != null; ) {
            out.println("(firefox <- " + m + ")");
        }
    }

    /**
     * The line waits while the app and the Firefox clients answer each other, a minute at most: each round, a ping
     * to the app's server comes back after all that the app has sent them (the server reads and answers in its own
     * threads, in order), the add-on's scripts run what reached them, and the app settles on what the server handed it
     * (true: it did, and its screen is not printed yet).
     */
    private boolean answers() throws Exception {
        boolean settled = false;
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; settled = true) {
            int heard = received.size();
            boolean ran = addon != null && addon.run(end);
            if (pong(firefox, pongs, end) && !ran && received.size() == heard && shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
            settle(false);
        }
        return settled;
    }

    /** Sends a ping and waits for its pong (true at once when nothing is connected; false: no pong in time). */
    private static boolean pong(WebSocketClient socket, Semaphore pongs, long end) throws Exception {
        if (socket == null || !socket.isOpen()) {
            return true;
        }
        pongs.drainPermits();
        socket.sendPing();
        return pongs.tryAcquire(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    private final Semaphore pongs = new Semaphore(0);
    /** What Firefox sends as the origin of the add-on's background script's socket. */
    private static final Map<String, String> ADDON_ORIGIN = Collections.singletonMap("Origin", "moz-extension://2b5e7f7c-4c1a-4d8e-9a57-1f0c3e6d8b21");

    private void firefox(String type, String params) throws Exception {
        if (ADDON_LINES.contains(type)) {
            if (addon == null) {
                // Firefox starts with the add-on installed: its background script connects and registers
                addon = new FirefoxAddon();
            }
            addon.line(type, params);
            return;
        }
        if (type.equals("reconnect") && firefox != null) {
            firefox.closeBlocking();
            firefox = null;
            Thread.sleep(200);
        }
        // like the add-on, it tries again for a while when nothing answers yet (the server starts in its own thread)
        for (int tries = 10; firefox == null && tries > 0; tries--) {
            firefox = new WebSocketClient(new URI("ws://127.0.0.1:10011"), ADDON_ORIGIN) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                }

                @Override
                public void onMessage(String message) {
                    received.add(message);
                }

                @Override
                public void onWebsocketPong(WebSocket conn, Framedata f) {
                    pongs.release();
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                }

                @Override
                public void onError(Exception ex) {
                    if (isOpen()) {
                        received.add("error " + ex);
                    }
                }
            };
            firefox.setConnectionLostTimeout(0);
            if (!firefox.connectBlocking(5, TimeUnit.SECONDS)) {
                firefox = null;
                Thread.sleep(300);
            }
        }
        if (firefox == null) {
            throw new IllegalStateException("nothing listens on ws://127.0.0.1:10011");
        }
        if (!type.equals("reconnect")) {
            firefox.send("{\"type\": \"" + type + "\", \"appkey\": \"firefox-example\", \"msgID\": \"" + ++msgID
                    + "\", \"version\": \"1\", \"params\": " + (params.isEmpty() ? "{}" : params) + "}");
        }
    }

    /** Lines played through the Firefox add-on's own scripts. */
    private static final List<String> ADDON_LINES = Arrays.asList("page", "submit", "generate");

    private FirefoxAddon addon;

    /**
     * The Firefox add-on the app installs (ff_android.xpi) as Firefox runs it: its background script,
     * and its content script in the one tab's page, with the parts of Firefox they use.
     */
    public class FirefoxAddon {
        private final org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        private final Scriptable background;
        private Scriptable page;
        private final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<Runnable>();
        private final List<Object[]> timers = new ArrayList<Object[]>();
        private WebSocketClient socket;
        private final Semaphore pongs = new Semaphore(0);
    /** What Firefox sends as the origin of the add-on's background script's socket. */
    private static final Map<String, String> ADDON_ORIGIN = Collections.singletonMap("Origin", "moz-extension://2b5e7f7c-4c1a-4d8e-9a57-1f0c3e6d8b21");
        private String fields = "";

        FirefoxAddon() throws Exception {
            cx.setOptimizationLevel(-1);
            background = scope();
            eval(background, "function WebSocket(url) { this.readyState = 0; host.connect(this, url); }\n"
                    + "WebSocket.OPEN = 1;\n"
                    + "WebSocket.prototype.send = function (text) { host.send(text); };\n"
                    + "function setTimeout(f, ms) { host.later(f, ms); }\n"
                    + "var onPageMessage, onClicked, browser = {\n"
                    + "  runtime: { onMessage: { addListener: function (f) { onPageMessage = f; } } },\n"
                    + "  tabs: { sendMessage: function (tab, m) { host.toPage(JSON.stringify(m)); } },\n"
                    + "  browserAction: { onClicked: { addListener: function (f) { onClicked = f; } } } };\n");
            eval(background, script("background.js"));
        }

        private Scriptable scope() {
            Scriptable scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "host", org.mozilla.javascript.Context.javaToJS(this, scope));
            return scope;
        }

        private Object eval(Scriptable scope, String source) {
            return cx.evaluateString(scope, source, "firefox", 1, null);
        }

        /** One of the add-on's files, from the xpi the app installs. */
        private String script(String name) throws Exception {
            ZipInputStream xpi = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("ff_android.xpi"));
            for (ZipEntry e; (e = xpi.getNextEntry()) != null; ) {
                if (e.getName().equals(name)) {
                    return new String(xpi.readAllBytes(), "UTF-8");
                }
            }
            throw new IllegalStateException(name + " is not in ff_android.xpi");
        }

        void line(String what, String arg) throws Exception {
            if (what.equals("page")) {
                // the tab opens a page with a login form (a text and a password field); the content script runs in it
                open(arg);
                page = scope();
                ScriptableObject.putProperty(page, "pageUrl", url);
                ScriptableObject.putProperty(page, "pageTitle", title());
                eval(page, "var form = { login: { type: 'text', value: '' }, password: { type: 'password', value: '' }, submits: [],\n"
                        + "  addEventListener: function (type, f) { this.submits.push(f); }, querySelector: function () { return this.login; } };\n"
                        + "form.login.form = form.password.form = form;\n"
                        + "var document = { title: pageTitle, querySelector: function () { return form.password; } }, location = { href: pageUrl };\n"
                        + "var onBackgroundMessage, browser = { runtime: { sendMessage: function (m) { host.toBackground(JSON.stringify(m)); },\n"
                        + "  onMessage: { addListener: function (f) { onBackgroundMessage = f; } } } };\n");
                eval(page, script("content.js"));
                fields = "login \"\", password \"\"";
            } else if (what.equals("submit")) {
                // the user types a login into the page's form and submits it
                String[] login = arg.split("\\s+", 2);
                if (page == null || login.length < 2) {
                    throw new IllegalArgumentException("firefox page <url> first, then firefox submit <username> <password>");
                }
                ScriptableObject.putProperty(page, "typed", org.mozilla.javascript.Context.javaToJS(login, page));
                eval(page, "form.login.value = String(typed[0]); form.password.value = String(typed[1]);\n"
                        + "form.submits.forEach(function (f) { f({ type: 'submit' }); });");
            } else {
                // the user taps the add-on's button on Firefox's toolbar
                eval(background, "onClicked({ id: 1 });");
            }
        }

        public void connect(Scriptable ws, String address) throws Exception {
            socket = new WebSocketClient(new URI(address), ADDON_ORIGIN) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    events.add(() -> {
                        ws.put("readyState", ws, 1);
                        call(ws, "onopen");
                    });
                }

                @Override
                public void onMessage(String message) {
                    events.add(() -> {
                        out.println("(firefox add-on <- " + message + ")");
                        Scriptable e = cx.newObject(background);
                        e.put("data", e, message);
                        call(ws, "onmessage", e);
                    });
                }

                @Override
                public void onWebsocketPong(WebSocket conn, Framedata f) {
                    pongs.release();
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    events.add(() -> {
                        ws.put("readyState", ws, 3);
                        call(ws, "onclose");
                    });
                }

                @Override
                public void onError(Exception ex) {
                }
            };
            // its own pings only (a pong tells that all the app sent before it has arrived); open before the script goes on
            socket.setConnectionLostTimeout(0);
            socket.connectBlocking(5, TimeUnit.SECONDS);
        }

        private void call(Scriptable object, String name, Object... args) {
            Object f = ScriptableObject.getProperty(object, name);
            if (f instanceof Function) {
                ((Function) f).call(cx, background, object, args);
            }
        }

        public void send(String text) {
            out.println("(firefox add-on -> " + text + ")");
            socket.send(text);
        }

        public void later(Function f, double ms) {
            timers.add(new Object[] { System.currentTimeMillis() + (long) ms, f });
        }

        public void toPage(String json) {
            events.add(() -> {
                if (page != null) {
                    eval(page, "if (onBackgroundMessage) onBackgroundMessage(" + json + ");");
                }
            });
        }

        public void toBackground(String json) {
            events.add(() -> eval(background, "onPageMessage(" + json + ", { tab: { id: 1 } });"));
        }

        /** Once all that the app has sent has arrived (a ping's pong comes after it), runs what reached the scripts: the socket's events, messages between them, timers due. */
        boolean run(long end) throws Exception {
            for (Iterator<Object[]> t = timers.iterator(); t.hasNext(); ) {
                Object[] timer = t.next();
                if ((Long) timer[0] <= System.currentTimeMillis()) {
                    t.remove();
                    events.add(() -> ((Function) timer[1]).call(cx, background, background, new Object[0]));
                }
            }
            boolean ran = !pong(socket, pongs, end);
            for (Runnable r; (r = events.poll()) != null; ran = true) {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    out.println("! firefox add-on: " + e);
                }
            }
            if (page != null) {
                Scriptable form = (Scriptable) page.get("form", page);
                String now = "login \"" + ((Scriptable) form.get("login", form)).get("value", null)
                        + "\", password \"" + ((Scriptable) form.get("password", form)).get("value", null) + "\"";
                if (!now.equals(fields)) {
                    out.println("(firefox page fields: " + now + ")");
                    fields = now;
                }
            }
            return ran;
        }
    }

    /** The one tab's page, as both browsers show it. */
    private void open(String page) {
        url = page;
    }

    private String title() {
        return Uri.parse(url).getHost();
    }

    private void runs(String who, String script) {
        String last = script.substring(script.lastIndexOf('\n') + 1);
        out.println("(" + who + " page runs " + script.length() + " chars, ending: " + last + ")");
    }

    private void dolphin(String what, String arg) throws Exception {
        if (what.equals("about")) {
            // the add-on list's about: Dolphin starts the add-on's screen of its SDK's AboutActivity, from its own app
            Context app = RuntimeEnvironment.getApplication();
            for (ActivityInfo a : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (com.dolphin.browser.addons.AboutActivity.class.isAssignableFrom(Class.forName(a.name))) {
                    if (!a.exported) {
                        throw new SecurityException("Permission Denial: " + a.name + " not exported from the app");
                    }
                    app.startActivity(new Intent().setClassName(a.packageName, a.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
            return;
        }
        if (!what.equals("page")) {
            out.println("(dolphin: invoke answers " + dolphinPage.invoke(what, arg) + ")");
            return;
        }
        open(arg);
        if (dolphinListener == null) {
            // Dolphin binds the add-on services that take its action and hands its Browser to the binder
            Context app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent("com.dolphin.browser.action.addonservice").setPackage(app.getPackageName());
            app.bindService(intent, new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    ((AddonService.AddonBinder) binder).connect(new com.dolphin.browser.addons.Browser(
                            () -> () -> dolphinView, addonBar, listener -> dolphinListener = listener));
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            shadowOf(Looper.getMainLooper()).idle();
        }
        dolphinListener.onPageStarted(dolphinView, url);
        dolphinListener.onPageFinished(dolphinView, url);
    }

    private final AddonBarAction addonBar = new AddonBarAction() {
        public void setIcon(Bitmap icon) {
        }

        public void setTitle(String title) {
            out.println("(dolphin add-on bar: " + title + ")");
        }

        public void setOnClickListener(OnClickListener listener) {
        }

        public void show() {
        }
    };

    private final IWebView dolphinView = new IWebView() {
        public void loadUrl(String script) {
            runs("dolphin", script);
        }

        public String getUrl() {
            return url;
        }

        public String getTitle() {
            return title();
        }

        public Bitmap getFavicon() {
            return null;
        }

        public IWebSettings getWebSettings() {
            return flag -> { };
        }

        public void addJavascriptInterface(IJavascriptInterface object, String name) {
            dolphinPage = object;
        }
    };

    private void uc(String what, String arg) throws Exception {
        if (ucReceiver == null) {
            // UC creates the classes the add-on's manifest names, with its context and Browser
            Context app = RuntimeEnvironment.getApplication();
            android.os.Bundle names = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            com.uc.addon.sdk.remote.Browser browser = new com.uc.addon.sdk.remote.Browser(new Tabs() {
                public TabProperties getCurrentTab() {
                    TabProperties tab = new TabProperties();
                    tab.id = 1;
                    tab.url = url;
                    tab.title = title();
                    return tab;
                }

                public void loadJavascript(int tabId, JSParam param, AbstractJSExtension extension) {
                    runs("uc", param.javascript);
                }
            }, pageUrl -> null);
            ucReceiver = (AbstractEventReceiver) Class.forName(names.getString(AbstractEventReceiver.class.getName())).newInstance();
            ucReceiver.attach(app, browser);
            ucExtension = (AbstractJSExtension) Class.forName(names.getString(AbstractJSExtension.class.getName())).newInstance();
            ucExtension.attach(app, browser);
        }
        if (what.equals("page")) {
            open(arg);
            EventPageFinished finished = new EventPageFinished();
            finished.id = 1;
            finished.url = url;
            ucReceiver.onEvent(2101, finished);
        } else {
            out.println("(uc: onInvoke answers " + ucExtension.onInvoke(1, what, arg) + ")");
        }
    }
}
