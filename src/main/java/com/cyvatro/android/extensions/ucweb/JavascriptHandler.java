/*
 * Receives method calls from scripts injected into browser pages, and builds and loads the
 * autofill script bundle into a tab. onInvoke queues each call at the front of the main-thread
 * handler and checks it in turn: the overlay permission, a whitelist of method names, the enable
 * preference and the PINProtection state. It then hands the JSON arguments to a lazily created
 * JSInterface. That JSInterface is given jshandler, whose inject methods pick the most specific
 * domain script for the tab URL, join it with the shared libraries and load the result into the
 * tab. A call that arrives while access is closed is kept in lastmsg, and the unlock listener
 * replays it after success.
 */
package com.cyvatro.android.extensions.ucweb;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;

import com.cyvatro.android.JSInterface;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.WebActivity;
import com.cyvatro.android.extensions.dolphinbrowser.DolphinAddonService;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.QuickAccessService;
import com.melritix.viprepasswordvault.R;
import com.uc.addon.sdk.remote.AbstractJSExtension;
import com.uc.addon.sdk.remote.protocol.JSParam;
import com.uc.addon.sdk.remote.protocol.TabProperties;

import java.net.URL;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;

public class JavascriptHandler extends AbstractJSExtension implements CyvaTroConstants {

    private static final String GET_PASSWORD = "getPwd";
    private static final String METHOD_SAVE_DATA = "saveData";
    private static final String ALERT = "alert";
    private static final String LOG = "log";
    private static final String METHOD_GET_NAME = "getValue";
    private static final String SAVE_REGISTRATION = "saveRegistration";
    private static final String HAS_STARTED = "hasStarted";
    /**
     * Whitelist checked in onInvoke with a case-insensitive match; a name outside it is dropped
     * without effect, and the caller still gets OK.
     */
    final String[] allmethods = {METHOD_GET_NAME, METHOD_SAVE_DATA, SAVE_REGISTRATION,
            GET_PASSWORD, HAS_STARTED, LOG, ALERT};
    /**
     * Null until the background thread in the static block sets it once; volatile, so the
     * main-thread readers here and in PageFinishEventReceiver see that write, and the receiver
     * polls until it is non-null.
     */
    public static volatile String LIB_UCWEB_JS;
    /**
     * Bound to the main looper, so the delayed inject, the queued work of onInvoke and the unlock
     * replay all run on the main thread in post order; PageFinishEventReceiver schedules its
     * injections on this same handler.
     */
    public Handler handler = new Handler(CyvaTroApp.getAppContext().getMainLooper());
    /**
     * Callback object handed to JSInterface: its inject methods build and load the bundle, and its
     * getters ask the browser for the current tab on each call, so they reflect whichever tab is
     * active at that moment.
     */
    JSInterface.JSResponseHandler jshandler = new JSInterface.JSResponseHandler() {

        // Tab captured by the last inject(js) call and reused by the delayed inject; until
        // inject(js) has run once, the delayed variant finds no URL and loads nothing.
        TabProperties tabProperties;
        // Domain-script entries that match the tab URL, ordered so that firstKey is the most
        // specific. The comparator returns 0 for equal strings, for a key that is not a valid URL,
        // and for hosts and paths where neither is a suffix or prefix of the other, so the map
        // treats such keys as one and a later put replaces the value.
        final TreeMap<String, String> matchingScripts = new TreeMap<String, String>(new Comparator<String>() {
            Collator collator = Collator.getInstance(Locale.US);

            // A host that ends with the other sorts first: mail.example.com against example.com
            // gives -1, so the subdomain entry becomes firstKey; the test is a plain string
            // suffix.
            private int compareHosts(URL u1, URL u2) {
                // compare hosts
                String h1 = u1.getHost();
                String h2 = u2.getHost();
                if (collator.compare(h1, h2) != 0) {
                    // compare host addresses
                    if (h1.endsWith(h2)) {
                        return -1;
                    }
                    if (h2.endsWith(h1)) {
                        return 1;
                    }
                }
                return 0;
            }

            // A path that starts with the other sorts first: /a/b against /a gives -1, so the
            // deeper path wins when the hosts give no order.
            private int comparePaths(URL u1, URL u2) {
                // compare paths
                String p1 = u1.getPath();
                String p2 = u2.getPath();
                if (collator.compare(p1, p2) != 0) {
                    if (p1.startsWith(p2)) {
                        return -1;
                    }
                    if (p2.startsWith(p1)) {
                        return 1;
                    }
                }
                return 0;
            }

            @Override
            public int compare(String o1, String o2) {
                try {
                    URL u1 = new URL(o1);
                    URL u2 = new URL(o2);
                    if (collator.compare(o1, o2) != 0) {
                        int r;
                        // compare hosts
                        r = compareHosts(u1, u2);
                        if (r != 0) {
                            return r;
                        }
                        // compare paths
                        r = comparePaths(u1, u2);
                        if (r != 0) {
                            return r;
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
                return 0;
            }
        });

        // Reused for every load; its javascript field is overwritten before each loadJavascript
        // call.
        JSParam jsParam = new JSParam();
        // Kept between runs: if the stored tab has no URL, the URL from the previous run is used
        // again.
        URL actualUrl = null;

        @Override
        public void inject(final String js, long delay) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The map is shared across runs, so it is emptied first; stale entries
                        // would otherwise compete for firstKey.
                        matchingScripts.clear();
                        if (tabProperties != null) {
                            if (tabProperties.url != null) {
                                actualUrl = new URL(tabProperties.url);
                            }
                        }
                        if (actualUrl != null) {
                            for (String domain : WebActivity.DOMAIN_SCRIPTS.keySet()) {
                                String scriptUrl = domain;
                                if (!(scriptUrl.startsWith("http://") || scriptUrl.startsWith("https://"))) {
                                    scriptUrl = "http://" + scriptUrl;
                                }
                                final URL origin = new URL(scriptUrl);
                                // The host must equal the domain or be one of its subdomains.
                                if (MiscMethods.isDomainOrSubdomain(actualUrl.getHost(), origin.getHost()) && actualUrl.getPath().startsWith(origin.getPath())) {
                                    final String script = WebActivity.DOMAIN_SCRIPTS.get(domain);
                                    matchingScripts.put(scriptUrl, script);
                                }
                            }
                            // Uses the generic autofill script when no domain entry matches, and
                            // otherwise the most specific match chosen by the comparator.
                            String mainJs = "lib_generic.js";
                            if (!matchingScripts.isEmpty()) {
                                mainJs = matchingScripts.get(matchingScripts.firstKey());
                            }
                            StringBuilder s = new StringBuilder();
                            // Joined in a fixed order, one part per line: add-on library, callback
                            // library, logo variable, chosen autofill script, main library, the
                            // stickyStart call, then the caller's JS with every occurrence of
                            // javascript: removed, not only a leading one.
                            s.append(LIB_UCWEB_JS)
                                    .append("\n")
                                    .append(WebActivity.LIB_CALLBACK_JS)
                                    .append("\n")
                                    .append("var logo=\"")
                                    .append(getLogo())
                                    .append("\";")
                                    .append("\n")
                                    .append(WebActivity.getAutoFillFileAsText(
                                            CyvaTroApp.getAppContext().getApplicationContext(),
                                            mainJs))
                                    .append("\n")
                                    .append(WebActivity.LIB_JS)
                                    .append("\n")
                                    .append("stickyStart(\"\", \"\", \"false\");")
                                    .append("\n")
                                    .append(js.replace("javascript:", ""));
                            jsParam.javascript = s.toString();
                            // Logs both length in chars and length in bytes of the default
                            // charset; the two differ once the bundle holds non-ASCII text.
                            MiscMethods.log("JS size: " + s.toString().length() + " chars, " + s.toString().getBytes().length + " bytes");
                            // Passes the enclosing JavascriptHandler, not this callback object, to
                            // loadJavascript.
                            getBrowser().tabs.loadJavascript(tabProperties.id, jsParam, JavascriptHandler.this);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, delay);
        }

        // Runs at once on the caller's thread and refreshes tabProperties, which the delayed
        // variant then reuses; a tab with no URL makes new URL throw, and the exception is only
        // printed.
        @Override
        public void inject(String js) {
            try {
                tabProperties = getBrowser().tabs.getCurrentTab();

                matchingScripts.clear();
                final URL url = new URL(tabProperties.url);
                for (String domain : WebActivity.DOMAIN_SCRIPTS.keySet()) {
                    String scriptUrl = domain;
                    if (!(scriptUrl.startsWith("http://") || scriptUrl.startsWith("https://"))) {
                        scriptUrl = "http://" + scriptUrl;
                    }
                    final URL origin = new URL(scriptUrl);
                    if (MiscMethods.isDomainOrSubdomain(url.getHost(), origin.getHost()) && url.getPath().startsWith(origin.getPath())) {
                        final String script = WebActivity.DOMAIN_SCRIPTS.get(domain);
                        matchingScripts.put(scriptUrl, script);
                    }
                }
                String mainJs = "lib_generic.js";
                if (!matchingScripts.isEmpty()) {
                    mainJs = matchingScripts.get(matchingScripts.firstKey());
                }
                StringBuilder s = new StringBuilder();
                s.append(LIB_UCWEB_JS)
                        .append("\n")
                        .append(WebActivity.LIB_CALLBACK_JS)
                        .append("\n")
                        .append("var logo=\"")
                        .append(getLogo())
                        .append("\";")
                        .append("\n")
                        .append(WebActivity.getAutoFillFileAsText(
                                CyvaTroApp.getAppContext().getApplicationContext(),
                                mainJs))
                        .append("\n")
                        .append(WebActivity.LIB_JS)
                        .append("\n")
                        .append("stickyStart(\"\", \"\", \"false\");")
                        .append("\n")
                        .append(js.replace("javascript:", ""));
                jsParam.javascript = s.toString();
                MiscMethods.log("JS size: " + s.toString().length() + " chars, " + s.toString().getBytes().length + " bytes");
                getBrowser().tabs.loadJavascript(tabProperties.id, jsParam, JavascriptHandler.this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // onInvoke passes this URL to PINProtection.isAllowForUrl, so the check uses the tab that
        // is current when the call is handled.
        @Override
        public String getUrl() {
            return getBrowser().tabs.getCurrentTab().url;
        }

        @Override
        public String getTitle() {
            return getBrowser().tabs.getCurrentTab().title;
        }

        @Override
        public Bitmap getFavicon() {
            return getBrowser().util.getFavicon(getBrowser().tabs.getCurrentTab().url);
        }
    };
    /**
     * Created on the first whitelisted call with jshandler and kept for every later call.
     */
    JSInterface js;
    /**
     * Loaded once, on first use; the enable flag is read again on every call, so a change to it
     * applies from the next call.
     */
    SharedPreferences pref = null;
    static {
        // Runs once, when the class is initialized; loading happens on a new thread, so
        // LIB_UCWEB_JS can still be null right after the first instance exists, and the shared
        // WebActivity scripts are preloaded first if LIB_JS is unset.
        if (LIB_UCWEB_JS == null) {
            new Thread(){
                @Override
                public void run() {
                    if (WebActivity.LIB_JS == null) {
                        WebActivity.preLoadJS(CyvaTroApp.getAppContext());
                    }
                    LIB_UCWEB_JS = WebActivity.getAutoFillFileAsText(CyvaTroApp.getAppContext(), "lib_ucweb.js");
                }
            }.start();
        }
    }


    /**
     * Value both injectors write into the var logo statement of the bundle.
     */
    public String getLogo() {
        return "http://www.product.example/favicon.ico";
    }


    /**
     * Pending call as {tabId, method, json}; each call that finds access closed overwrites it, so
     * only the latest one waits for replay.
     */
    public Object[] lastmsg = null;
    /**
     * Calls startLockScreen and registers a listener that is cleared on both outcomes. On success
     * the saved call goes back through onInvoke, which queues it again and rechecks permission,
     * preference and access; its json is already unwrapped, and unwrapping it again changes
     * nothing.
     */
    private void unlock(){
        PINProtection.startLockScreen(getApplicationContext());
        PINProtection.setUnlockListener(new PINProtection.UnlockListener() {
            @Override
            public void unlocked() {
             try {
                 if (lastmsg != null) {
                     onInvoke((Integer)lastmsg[0], (String)lastmsg[1], (String)lastmsg[2]);
                 }
                 lastmsg = null;
             } catch (Exception x) {
                 x.printStackTrace();
             }
                PINProtection.setUnlockListener(null);
            }

            @Override
            public void failed() {
                PINProtection.setUnlockListener(null);
            }
        });
    }

    /**
     * Name of the last method that passed the access check; only that path sets it, and the
     * closed-access path reads it.
     */
    String lastMethod = "";
    /**
     * Unwraps an array that arrived as a quoted string: the text "[\"a\",\"b\"]" with its outer
     * quotes becomes ["a","b"]. Other input is returned unchanged, so a second pass does nothing.
     */
    private String fixJsonArrayAsString(String jsonString) {
        if (jsonString.startsWith("\"[") && jsonString.endsWith("]\"")) {
            jsonString = jsonString.replace("\"[","[").replace("]\"", "]").replace("\\\"","\"");
        }
        return jsonString;
    }

    @Override
    public String onInvoke(final int tabId, final String method, final String jsonString) {
        MiscMethods.log(method);
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                // When allowedOverlayPermission is false, the call only invokes
                // handleOverlayPermission and is then dropped, without being saved for replay.
                if (!QuickAccessService.allowedOverlayPermission(getApplicationContext())) {
                    try {
                        QuickAccessService.handleOverlayPermission(getApplicationContext());
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        MiscMethods.showToast(getApplicationContext(), ex.getMessage(), true);
                    }
                } else {

                    try {
                        boolean isCorrectMethod = false;
                        for (String m : allmethods) {
                            if (m.equalsIgnoreCase(method)) {
                                isCorrectMethod = true;
                                break;
                            }
                        }
                        if (isCorrectMethod) {
                            final String json = fixJsonArrayAsString(jsonString);
                            if (js == null) {
                                js = new JSInterface(getApplicationContext(), jshandler, true);
                            }
                            // alert, log and hasStarted skip both the enable flag and the access
                            // check; alert and log only write their argument text to the log.
                            if (ALERT.equals(method) || LOG.equals(method)) {
                                MiscMethods.log(json);
                            } else if (method.equals(HAS_STARTED)) {
                                js.hasStarted();
                            } else {
                                if (pref == null) {
                                    pref = getApplicationContext().getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
                                }
                                // The default is false, so until the flag is set every data call
                                // shows the toast and stops here.
                                if (!pref.getBoolean("enable_ucweb", false)) {
                                    MiscMethods.showToast(getApplicationContext(), getApplicationContext()
                                            .getString(R.string.enable_addon_msg, getApplicationContext()
                                                    .getString(R.string.app_name)),
                                            false);
                                    return;
                                }
                                // Access counts as open when isUnLocked is true or isAllowAccess
                                // holds for this class name.
                                boolean isUnLocked = PINProtection.isUnLocked() || PINProtection.isAllowAccess(JavascriptHandler.class.getName());
                                if (isUnLocked) {
                                    lastMethod = method;
                                    final JSONArray args = new JSONArray(json);
                                    // When only the allowance opened access, it must also match
                                    // the current tab URL; otherwise it is revoked and the call
                                    // dropped.
                                    if (!PINProtection.isUnLocked() && PINProtection.isAllowAccess(JavascriptHandler.class.getName())) {
                                        if (PINProtection.isAllowForUrl(JavascriptHandler.class.getName(), jshandler.getUrl())) {

                                        } else {
                                            PINProtection.disallowAccess(JavascriptHandler.class.getName());
                                            return;
                                        }
                                    }
                                    // An allowance that matches the URL is revoked after this
                                    // single use, so the next call needs isUnLocked again or a
                                    // fresh allowance.
                                    if (PINProtection.isAllowForUrl(JavascriptHandler.class.getName(), jshandler.getUrl())) {
                                        PINProtection.disallowAccess(JavascriptHandler.class.getName());
                                    }
                                    // updateState runs before each forwarded call. Each method
                                    // reads a fixed number of string arguments by index; a shorter
                                    // array throws JSONException, which is caught and printed
                                    // below.
                                    if (method.equals(GET_PASSWORD)) {
                                        PINProtection.updateState();
                                        js.getPwd(args.getString(0));
                                    }
                                    if (method.equals(SAVE_REGISTRATION)) {
                                        PINProtection.updateState();
                                        js.saveRegistration(args.getString(0), args.getString(1));
                                    } else if (method.equals(METHOD_GET_NAME)) {
                                        PINProtection.updateState();
                                        js.getValue(args.getString(0), args.getString(1), args.getString(2), args.getString(3));
                                    } else if (method.equals(METHOD_SAVE_DATA)) {
                                        PINProtection.updateState();
                                        js.saveData(args.getString(0), args.getString(1), args.getString(2));
                                    }
                                } else {  // while locked, a saveData directly following getValue is skipped
                                    if (method.equals(METHOD_SAVE_DATA) && lastMethod.equals(METHOD_GET_NAME)) {
                                        return;
                                    }
                                    // Saved before unlock so the listener can replay the call with
                                    // the same tab, method and arguments.
                                    lastmsg = new Object[] {tabId, method, json};
                                    unlock();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        return "OK";
    }
}
