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

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.runner.JUnitCore;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.PrintStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start with the browsers' part of the add-ons played by short examples (README, "Browser
 * add-ons"): the driver's lines, and these.
 * <ul>
 * <li>{@code firefox <type> [params]}: the Firefox add-on's call to the app's WebSocket server;
 * {@code firefox reconnect}: its connection closes and opens again.</li>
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
            // the server reads the add-on's message in its own threads: the app works on until the add-on hears back (2 s at most)
            for (int i = 0; i < 20 && received.isEmpty() && w[0].equals("firefox"); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            settle();
        } else {
            super.line(line);
        }
        // what reached the Firefox add-on meanwhile
        Thread.sleep(received.isEmpty() && firefox != null ? 300 : 0);
        for (String m; (m = received.poll()) != null; ) {
            out.println("(firefox <- " + m + ")");
        }
    }

    private void firefox(String type, String params) throws Exception {
        if (type.equals("reconnect") && firefox != null) {
            firefox.closeBlocking();
            firefox = null;
            Thread.sleep(200);
        }
        // like the add-on, it tries again for a while when nothing answers yet (the server starts in its own thread)
        for (int tries = 10; firefox == null && tries > 0; tries--) {
            firefox = new WebSocketClient(new URI("ws://127.0.0.1:10011")) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                }

                @Override
                public void onMessage(String message) {
                    received.add(message);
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
