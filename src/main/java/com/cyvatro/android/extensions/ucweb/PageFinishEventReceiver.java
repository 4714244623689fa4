/*
 * Injects the autofill script bundle into the current browser tab after a page-finished event,
 * while the enable preference is set. Each event cancels any pending injection and posts a new one
 * 300 ms later on the handler owned by its JavascriptHandler instance, so a burst of events leads
 * to one load. The posted task waits for LIB_UCWEB_JS, picks the most specific domain script for
 * the tab URL with the same ordering JavascriptHandler uses, and loads the bundle with that
 * JavascriptHandler passed to loadJavascript.
 */
package com.cyvatro.android.extensions.ucweb;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.WebActivity;
import com.cyvatro.android.misc.MiscMethods;
import com.uc.addon.sdk.remote.AbstractEventReceiver;
import com.uc.addon.sdk.remote.EventBase;
import com.uc.addon.sdk.remote.EventPageFinished;
import com.uc.addon.sdk.remote.protocol.JSParam;
import com.uc.addon.sdk.remote.protocol.TabProperties;

import java.net.URL;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeMap;

public class PageFinishEventReceiver extends AbstractEventReceiver implements CyvaTroConstants {

    /**
     * Pending injection task; it is kept so the next event can remove it from the handler before
     * posting a replacement, and it is reset to null after a successful load.
     */
    private Runnable stickyStartCallback = null;

    /**
     * Reused for every load; its javascript field is overwritten each time.
     */
    JSParam jsParam = new JSParam();

    /**
     * Creating this instance initializes JavascriptHandler, whose static block starts loading
     * LIB_UCWEB_JS; its main-looper handler schedules the injections posted here.
     */
    public JavascriptHandler jshandler = new JavascriptHandler();

    final TreeMap<String, String> matchingScripts = new TreeMap<String, String>(new Comparator<String>() {
        Collator collator = Collator.getInstance(Locale.US);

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

    SharedPreferences pref = null;

    @Override
    public void onEvent(int type, EventBase data) {
        // Only the page-finished type is handled; the event's fields are never read, because the
        // URL comes from the tab that is current when the task runs.
        switch (type) {
            // page finished event
            case 2101: {
                EventPageFinished event = (EventPageFinished) data;
                if (event != null) {
                    if (pref == null) {
                        pref = getApplicationContext().getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
                    }
                    // Same preference key and default as JavascriptHandler, so nothing is injected
                    // until the flag is set.
                    if (pref.getBoolean("enable_ucweb", false)) {
                        try {
                            // Removing the queued task first means only the last of several quick
                            // events leads to an injection.
                            if (stickyStartCallback != null) {
                                jshandler.handler.removeCallbacks(stickyStartCallback);
                            }
                            stickyStartCallback = new Runnable() {
                                @Override
                                public void run() {
                                    // Until the static loader has set LIB_UCWEB_JS, this runs
                                    // again 100 ms later on the handler's thread.
                                    if (JavascriptHandler.LIB_UCWEB_JS == null) {
                                        jshandler.handler.postDelayed(this, 100L);
                                        return;
                                    }
                                    try {
                                        // Emptied on each run, because the map outlives the task
                                        // and stale matches would compete for firstKey.
                                        matchingScripts.clear();
                                        // Read when the task runs, so a tab switch during the
                                        // delay sends the script to the newly current tab.
                                        TabProperties tabProperties = getBrowser().tabs.getCurrentTab();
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
                                        // Generic script when no domain entry matches, otherwise
                                        // the most specific match.
                                        String mainJs = "lib_generic.js";
                                        if (!matchingScripts.isEmpty()) {
                                            mainJs = matchingScripts.get(matchingScripts.firstKey());
                                        }

                                        final String ucweb_js = JavascriptHandler.LIB_UCWEB_JS;
                                        final String callback_js = WebActivity.LIB_CALLBACK_JS;
                                        final String logo_url = jshandler.getLogo();
                                        final String autofill_js = WebActivity.getAutoFillFileAsText(CyvaTroApp.getAppContext().getApplicationContext(), mainJs);
                                        final String lib_js = WebActivity.LIB_JS;

                                        // Same order as JavascriptHandler.inject but with no
                                        // caller-supplied script; the stickyStart call ends the
                                        // bundle.
                                        jsParam.javascript =
                                                ucweb_js + "\n" +
                                                        callback_js + "\n" +
                                                        "var logo=\"" + logo_url + "\";\n" +
                                                        autofill_js + "\n" +
                                                        lib_js + "\n" +
                                                        "stickyStart(\"\", \"\", \"false\");";

                                        // The JavascriptHandler instance is passed to the load;
                                        // the pending task is cleared only after this call returns
                                        // without throwing.
                                        getBrowser().tabs.loadJavascript(tabProperties.id, jsParam, jshandler);
                                        stickyStartCallback = null;
                                    } catch(Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            };
                            // The 300 ms delay lets the page settle before injection; a later
                            // event cancels a pending callback and replaces it.
                            jshandler.handler.postDelayed(stickyStartCallback, 300);
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
            }
        }
    }
}
