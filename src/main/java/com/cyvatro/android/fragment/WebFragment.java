/*
 * Hosts one browser tab: a retained fragment whose onCreateView builds and configures a WebView
 * once, then hands the same view back on later calls. It wires a WebViewClient, a WebChromeClient,
 * a long-press menu, a download listener and a JavaScript bridge, and applies the user agent,
 * image and proxy preferences. After each page finishes, a delayed task picks the most specific
 * per-site script from WebActivity.DOMAIN_SCRIPTS and injects it together with shared library
 * scripts. Title and favicon are kept in fields so the activity's tab list can still show them
 * once the WebView is gone. setWebViewMessage must be called before onCreateView, and
 * destroyWebView leaves getWebView returning null.
 */
package com.cyvatro.android.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.cyvatro.android.JSInterface;
import com.cyvatro.android.activity.WebActivity;
import com.cyvatro.android.fontviews.AssetsFontEditText;
import com.cyvatro.android.misc.FaviconLoader;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.MyWebView;
import com.cyvatro.android.misc.ProxyAuthHelper;
import com.cyvatro.android.misc.SPDialog;
import com.melritix.viprepasswordvault.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * One browser tab. The fragment instance is retained, so its WebView and the cached root view
 * outlive activity recreation, and the two inner client classes report page state back to
 * WebActivity through notifyTabAdapter.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private ProgressBar progressBar;
    private MyWebView webView;
    private JSInterface jsInterface;
    /**
     * Popup-creation message from another page's window.open. onCreateView consumes it once, and
     * onDestroy recycles it if it was never sent.
     */
    private Message webViewMessage = null;
    /**
     * Read only by cacheFavicon as the key under which icons are saved. Navigation inside the
     * WebView never changes it.
     */
    private String url;
    /**
     * Cached root view. Because the instance is retained, the next onCreateView returns this view
     * instead of inflating a new WebView and reloading the page.
     */
    private View view = null;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public void setUrl(String url){
        this.url = url;
    }

    public void setWebViewMessage(Message msg){
        this.webViewMessage = msg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object, and with it the view and webView fields, across configuration
        // changes, which is what makes the reuse branch in onCreateView reachable.
        this.setRetainInstance(true);
    }

    @Override
    @SuppressLint("AddJavascriptInterface")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reuse path. The old parent still holds the cached view, and Android refuses to add a
        // view that already has a parent. removeAllViews clears every child of that old parent,
        // not only this view.
        if(view!=null){
            if(view.getParent()!=null && view.getParent() instanceof ViewGroup){
                ((ViewGroup)view.getParent()).removeAllViews();
            }
            return view;
        }else {
            // Inflated without a parent, so the caller that receives the returned view attaches
            // it.
            view = inflater.inflate(R.layout.fragment_web, null);

            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);

            webView = (MyWebView) view.findViewById(R.id.webView);

            // Neither passwords nor form data are stored by the WebView itself.
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setSaveFormData(false);

            //user navigation
            webView.getSettings().setJavaScriptEnabled(true);
            // Together with setSupportMultipleWindows(true) below, window.open calls reach
            // StickyChromeClient.onCreateWindow instead of loading in place.
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(false);
            // setDisplayZoomControls only exists from API 11 on, so it is guarded by the version
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.getSettings().setDisplayZoomControls(false);
            }
            //performance
            webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setDatabaseEnabled(false);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            webView.setDrawingCacheBackgroundColor(Color.parseColor("#919191"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.getSettings().setEnableSmoothTransition(true);
            }

            // feature
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            // Multiple-window support is what makes onCreateWindow fire, and that handler turns
            // popups into new tabs.
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setDomStorageEnabled(true);

            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.setWebChromeClient(new StickyChromeClient());
            webView.setWebViewClient(new StickyWebClient());
            // Long press uses the WebView's hit test on the last touched element. Links and images
            // get a dialog; any other element type returns false, so default handling proceeds.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    WebView.HitTestResult result = webView.getHitTestResult();
                    // For the link types this is the link target; for IMAGE_TYPE it is the image
                    // source, so "open in new tab" on a plain image opens the image URL.
                    final String url = result.getExtra();
                    switch (result.getType()) {
                        case WebView.HitTestResult.ANCHOR_TYPE:
                        case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                        case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                            // Handle  links
                            final SPDialog menu = new SPDialog(getActivity());
                            menu.setStyle(SPDialog.STYLE_SUCCESS);
                            // URLs longer than 30 characters are cut to their first 31 characters
                            // plus "...". For example, a 40-character URL shows characters 0 to 30
                            // followed by the dots, while a 30-character URL is shown whole.
                            menu.setTitle(url.length() > 30 ?
                                    url.substring(0, 31) + "..." :
                                    url);
                            // The order of these items fixes the position values in the switch
                            // below. Reordering the items means reordering the cases.
                            final CharSequence[] items = {
                                    getString(R.string.open_link_in_new_tab),
                                    getString(R.string.copy_link_url)};
                            menu.setItems(items, new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?>adapterView, View view,
                                                        int position, long id) {
                                    switch (position) {
                                        case 0:
                                            ((WebActivity) getActivity()).openNewTab(url);
                                            break;
                                        case 1:
                                            MiscMethods.copySimple(url, getActivity());
                                            break;
                                        }
                                }
                            });
                            menu.show();
                            // Returning true consumes the long press, so the WebView does not also
                            // start its own selection or context handling.
                            return true;

                        case WebView.HitTestResult.IMAGE_TYPE:
                            // Handle image
                            final SPDialog imgMenu = new SPDialog(getActivity());
                            imgMenu.setStyle(SPDialog.STYLE_SUCCESS);
                            // Same 30-character truncation rule as the link menu.
                            imgMenu.setTitle(url.length() > 30 ? url.substring(0, 31) + "..." : url);

                            // Positions 0, 1 and 2 map to download, new tab and copy in the switch
                            // below.
                            final CharSequence[] imgItems = {
                                    getString(R.string.download_image),
                                    getString(R.string.open_link_in_new_tab),
                                    getString(R.string.copy_link_url)};
                            imgMenu.setItems(imgItems, new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?>adapterView,
                                                        View view, int position, long id) {
                                    switch (position) {
                                        case 0:
                                            download(url);
                                            break;
                                        case 1:
                                            ((WebActivity) getActivity()).openNewTab(url);
                                            break;
                                        case 2:
                                            MiscMethods.copySimple(url, getActivity());
                                            break;
                                        }
                                }
                            });
                            imgMenu.show();
                            return true;
                        }
                    // Text, editable and unknown hit types are left to the default behaviour.
                    return false;
                    }
                });
            ((WebActivity) getActivity()).setSwipeListener(webView);
            // Server-triggered downloads take the same path as "download image". The user agent,
            // content disposition, MIME type and length are ignored; the file name comes from the
            // URL alone.
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                            String mimetype, long contentLength) {
                    download(url);
                }
            });

            // Set when this tab was created to host a window opened by another page. Placing this
            // WebView in the transport and sending the message connects the new window to it.
            // Clearing the field keeps onDestroy from recycling a message that has already gone to
            // its target.
            if (webViewMessage != null) {
                WebView.WebViewTransport transport =
                        (WebView.WebViewTransport) webViewMessage.obj;
                transport.setWebView(webView);
                webViewMessage.sendToTarget();
                webViewMessage = null;
            }
            // handler is a field initialised at construction, so it is already non-null here.
            jsInterface = new JSInterface(getActivity(), handler, false);
            // Page scripts reach the bridge under this global name. destroyWebView removes it by
            // the same name.
            webView.addJavascriptInterface(jsInterface, "StickyInterface");

            // Preferences are read only when the view is first created. Changing them later does
            // not affect a tab whose view already exists.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // set user agent
            if (pref.getBoolean("force_desktop_version", false)) {
                // The desktop option sends the bare "Mozilla/5.0" agent instead of
                // WebActivity.USER_AGENT_MOBILE.
                webView.getSettings().setUserAgentString("Mozilla/5.0");
            }else{
                webView.getSettings().setUserAgentString(WebActivity.USER_AGENT_MOBILE);
            }

            //loading images
            if(pref.getBoolean("reader_mode", false)) {
                // Reader mode both stops automatic image loading and blocks network images. The
                // else branch resets both, because the settings are independent.
                webView.getSettings().setLoadsImagesAutomatically(false);
                webView.getSettings().setBlockNetworkImage(true);
            }else{
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setBlockNetworkImage(false);
            }

            //proxy
            if(pref.getBoolean("proxy", false)){
                ((WebActivity) getActivity()).setProxy(webView, pref.getString("proxy_host",
                        "127.0.0.1"), pref.getInt("proxy_port", 8080));
            }

            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            // Colour int 0 is fully transparent ARGB, so whatever lies behind the WebView shows
            // through until the page paints.
            webView.setBackgroundColor(0);

            webView.requestFocus();
            return view;
        }
    }

    /**
     * The pull-to-refresh listener is attached separately from view creation. Before onCreateView
     * has run, mSwipeRefreshLayout is null and this does nothing.
     */
    public void setRefreshListener(){
        if(mSwipeRefreshLayout!=null){
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }
    }

    /**
     * Detaches pull-to-refresh from this fragment, and is likewise a no-op before the view exists.
     */
    public void removeRefreshListener(){
        if(mSwipeRefreshLayout!=null){
            mSwipeRefreshLayout.setOnRefreshListener(null);
        }
    }

    @Override
    public void onRefresh() {
        // Nothing happens on a tab that has no URL yet. When a reload starts, the spinner stays on
        // until onPageFinished turns it off.
        if(webView!=null && !TextUtils.isEmpty(webView.getUrl())){
            mSwipeRefreshLayout.setRefreshing(true);
            webView.reload();
        }
    }

    /**
     * Queues the URL with the system DownloadManager on Wi-Fi or mobile data and shows a
     * completion notification. Any failure, including a URL that Uri or the Request rejects, ends
     * in a toast naming the URL and the error message.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void download(String url){
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.setNotificationVisibility(DownloadManager.Request.
                        VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            try {
                String filename = url;
                int index = filename.lastIndexOf('/');
                if (index != -1) filename = filename.substring(index + 1);
                File path = Environment.
                        getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                path.mkdirs();
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        filename);
                request.setTitle(filename);
            }catch (Exception e) {
                // fall back to the default download location
            }

            DownloadManager downloadMgr = (DownloadManager) getActivity().
                    getSystemService(Context.DOWNLOAD_SERVICE);
            downloadMgr.enqueue(request);
            MiscMethods.showToast(getActivity(), getString(R.string.download_started), false);
            } catch (Exception e) {
            e.printStackTrace();
            MiscMethods.showToast(getActivity(), url + ": " + e.getLocalizedMessage(), false);
        }
    }

    /**
     * Returns null once destroyWebView has run. The bridge handler below calls this without
     * checking.
     */
    public MyWebView getWebView(){
        return webView;
    }

    /**
     * Decides which URLs the WebView loads itself, probes http(s) navigations for feed content in
     * the background, and schedules the script injection after every finished page.
     */
    private class StickyWebClient extends WebViewClient {
        /**
         * The default locale is captured once and used to lowercase URLs for the scheme checks.
         */
        Locale locale = Locale.getDefault();

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            boolean override = true;
            if (!url.toLowerCase(locale).startsWith("http://") &&
                    !url.toLowerCase(locale).startsWith("https://") &&
                    !url.toLowerCase(locale).startsWith("javascript:")) {
                if (!url.toLowerCase(locale).startsWith("about")){
                    // FLAG_ACTIVITY_NEW_TASK is set on both the target intent and the chooser, so
                    // either can start as a new task.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent i = Intent.createChooser(intent, getString(R.string.open_with));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    override = true;
                }else{
                    override = false;
                }
            }else{
                // The probe runs on its own thread, because network access is not allowed on the
                // main thread. It races the WebView's own load of the same URL.
                Thread t = new Thread(new Runnable() {
                    private HttpURLConnection createConnection(String link)
                            throws Exception {
                        // normalize() removes "." and ".." path segments. If the URL cannot be
                        // converted or parsed, the exception is caught in run() and no probe
                        // happens.
                        URL url = new URL(MiscMethods.getIDNUrl(link)).toURI().normalize()
                                .toURL();

                        HttpURLConnection conn;
                        // Both branches open the connection the same way; the https branch only
                        // checks that the connection is an HttpsURLConnection.
                        if (url.getProtocol().equalsIgnoreCase("https")) {
                            conn = (HttpsURLConnection) url.openConnection();
                        } else {
                            conn = (HttpURLConnection) url.openConnection();
                        }
                        // Only a 500 ms connect timeout is set, and the read timeout is left at
                        // its default.
                        conn.setConnectTimeout(500);
                        return conn;
                    }

                    @Override
                    public void run() {
                        HttpURLConnection request = null;
                        try {
                            request = createConnection(url);
                            request.connect();
                            // Only a 200 response is inspected; redirects and errors leave the
                            // page as the WebView loads it.
                            if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                Map<String, List<String>> headerMap = request.getHeaderFields();
                                for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
                                    // HttpURLConnection reports the status line under a null key,
                                    // and TextUtils.isEmpty skips it along with any empty key.
                                    if (TextUtils.isEmpty(entry.getKey())) {
                                        continue;
                                    }
                                    if (entry.getKey().equalsIgnoreCase("Content-Type")) {
                                        // Only the first Content-Type value is checked, lowercased
                                        // so that substring matching ignores case. For example,
                                        // "Application/RSS+XML; charset=utf-8" matches the first
                                        // entry, and plain "text/xml" pages count as feeds too.
                                        String value = entry.getValue().get(0).toLowerCase(Locale.
                                                getDefault());
                                        String[] mimes =
                                                {"application/rss+xml",
                                                        "application/rdf+xml",
                                                        "application/atom+xml",
                                                        "application/xml",
                                                        "text/rss+xml",
                                                        "text/rdf+xml",
                                                        "text/atom+xml",
                                                        "text/xml"};

                                        for (String mime : mimes) {
                                            if (value.contains(mime)) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                // Whichever MIME matched, the intent always uses
                                                // "application/rss+xml", so the chooser offers feed
                                                // readers.
                                                intent.setDataAndType(Uri.parse(url),
                                                        "application/rss+xml");
                                                // The chooser opens only if some app can take the
                                                // intent. Otherwise the page stays where it is.
                                                if (MiscMethods.intentCanBeResolved(intent,
                                                        getActivity())) {
                                                    Intent i = Intent.createChooser(intent,
                                                            getString(R.string.open_with));
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(i);
                                                    // goBack is posted because the WebView must be
                                                    // touched on its own thread. The null check covers
                                                    // destroyWebView having run in the meantime.
                                                    webView.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (webView != null) webView.goBack();
                                                        }
                                                    });
                                                }
                                                // Stops after the first feed match. The finally
                                                // block still disconnects.
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            if (request != null) request.disconnect();
                        }
                    }
                });
                t.start();
                // Returns false for http(s), so the WebView loads the page itself, and true for
                // javascript URLs.
                override = url.toLowerCase(locale).startsWith("javascript:");
            }
            return override;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            if (webView != null && webView.getFavicon() != null) {
                WebFragment.this.favicon = webView.getFavicon();
                cacheFavicon();
            }
            if(getActivity() != null) {
                ((WebActivity) getActivity()).notifyTabAdapter(url, WebFragment.this);
            }
        }

        /**
         * Pending injection task. At most one is queued per client, because each onPageFinished
         * cancels the previous task before posting a new one.
         */
        private Runnable stickyStartCallback = null;

        @Override
        public void onPageFinished(WebView view, String url){
            try {
                super.onPageFinished(view, url);
                //make sure the activity still exists
                if (getActivity() == null || TextUtils.isEmpty(webView.getUrl())) {
                    return;
                }
                MiscMethods.log("PAGE FINISHED: " + url);

                // A page that finishes within 300 ms of the previous one (redirects, quick
                // navigations) cancels the earlier injection, so only the last page gets the
                // scripts.
                if(stickyStartCallback!=null){
                    MiscMethods.log("STICKY START CANCELED");
                    webView.removeCallbacks(stickyStartCallback);
                    stickyStartCallback=null;
                }

                // Read here on the main thread and baked into the script as the data URI held in
                // the variable logo.
                final String iconBase64 = getString(R.string.autofill_icon_50x50_base64);
                stickyStartCallback = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TreeMap<String, String> matchingScripts;
                            // Orders matching keys so the most specific comes first. A host that
                            // ends with the other host sorts earlier, then a path that starts with
                            // the other path sorts earlier. Pairs that differ without such a
                            // relation, and unparseable keys, compare as 0, and TreeMap then keeps
                            // them as one key, where the later put replaces the value.
                            matchingScripts = new TreeMap<>(new Comparator<String>() {
                                Collator collator = Collator.getInstance(Locale.US);

                                private int compareHosts(URL u1, URL u2) {
                                    String h1 = u1.getHost();
                                    String h2 = u2.getHost();
                                    int hostCompare = collator.compare(h1, h2);
                                    if (hostCompare != 0) {
                                        // For example, h1 "login.example.com" against h2
                                        // "example.com": the collator result is nonzero and
                                        // h1.endsWith(h2), so -1 puts the subdomain first.
                                        if (h1.endsWith(h2)) {
                                            return -1;
                                        } else if (h2.endsWith(h1)) {
                                            return 1;
                                        } else {
                                            return 0;
                                        }
                                    }
                                    return 0;
                                }

                                private int comparePaths(URL u1, URL u2) {
                                    String p1 = u1.getPath();
                                    String p2 = u2.getPath();
                                    int pathCompare = collator.compare(p1, p2);
                                    if (pathCompare != 0) {
                                        // For example, "/account/login" against "/account" gives
                                        // -1, so the deeper path sorts before its prefix.
                                        if (p1.startsWith(p2)) {
                                            return -1;
                                        } else if (p2.startsWith(p1)) {
                                            return 1;
                                        } else {
                                            return 0;
                                        }
                                    }
                                    return 0;

                                }

                                @Override
                                public int compare(String o1, String o2) {
                                    try {
                                        URL u1 = new URL(o1);
                                        URL u2 = new URL(o2);
                                        // Identical strings return 0 at once; the host comparison
                                        // is tried before the path comparison.
                                        int result = collator.compare(o1, o2);
                                        if (result != 0) {
                                            int hostCompare = compareHosts(u1, u2);
                                            if (hostCompare != 0) {
                                                return hostCompare;
                                            }
                                            int pathCompare = comparePaths(u1, u2);
                                            if (pathCompare != 0) {
                                                return pathCompare;
                                            }
                                        }
                                    } catch (Exception ignored) {
                                        ignored.printStackTrace();
                                    }
                                    return 0;
                                }
                            });
                            // Uses the WebView's URL at the moment the task runs, not the url
                            // argument of onPageFinished.
                            final URL u = new URL(webView.getUrl());
                            for (String url : WebActivity.DOMAIN_SCRIPTS.keySet()) {
                                String u2 = url;
                                if (!u2.startsWith("http://") && !u2.startsWith("https://")) {
                                    u2 = "http://" + u2;
                                }
                                URL url2 = new URL(u2);

                                // A key matches when MiscMethods.isDomainOrSubdomain accepts the
                                // host pair and the current path begins with the key's path.
                                if (MiscMethods.isDomainOrSubdomain(u.getHost(), url2.getHost()) &&
                                        u.getPath().startsWith(url2.getPath())) {
                                    String script = WebActivity.DOMAIN_SCRIPTS.get(url);
                                    // Stored under the scheme-prefixed form, so the comparator
                                    // always receives parseable URLs.
                                    matchingScripts.put(u2, script);
                                }
                            }

                            // The generic script is used when no key matches. Otherwise firstKey
                            // is the most specific match under the comparator above.
                            String mainJs = "lib_generic.js";
                            if (!matchingScripts.isEmpty()) {
                                mainJs = matchingScripts.get(matchingScripts.firstKey());
                            }
                            // Everything is evaluated in the page as one javascript: URL. The
                            // library texts, the logo variable and the chosen site script come
                            // first, and the stickyStart call comes last, so it runs after all the
                            // preceding text has been evaluated.
                            webView.loadUrl("javascript:" + WebActivity.LIB_ANDROID_JS + "\n " +
                                    WebActivity.LIB_CALLBACK_JS + "\n " +
                                    "var logo=\"data:image/png;base64," + iconBase64 + "\";\n " +
                                    WebActivity.getAutoFillFileAsText(getActivity(), mainJs) + "\n " +
                                    WebActivity.LIB_JS + "\n " +
                                    "stickyStart(\"\", \"\", \"false\");");
                            // Marks no task pending once the injection has been issued.
                            stickyStartCallback=null;
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                };
                // The 300 ms delay is the window in which a following onPageFinished can cancel
                // this injection.
                webView.postDelayed(stickyStartCallback, 300);

                progressBar.setVisibility(View.GONE);

                if (webView.getFavicon() != null) {
                    WebFragment.this.favicon = webView.getFavicon();
                    cacheFavicon();
                }
                String t = webView.getTitle();
                // An empty or null title keeps the previous one.
                if (t != null && t.length() > 0) title = t;
                if(getActivity() != null) {
                    ((WebActivity) getActivity()).notifyTabAdapter(url, WebFragment.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stops the pull-to-refresh spinner even when the try block threw. It is not reached
            // when the early return above was taken.
            if(mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler,
                                              final String host, final String realm) {
            progressBar.setVisibility(View.GONE);
            String[] usernamePassword = handler.useHttpAuthUsernamePassword() ?
                    webView.getHttpAuthUsernamePassword(host, realm) : null;

            final ProxyAuthHelper proxyhelper = new ProxyAuthHelper(getActivity());
            // When http.proxyHost is unset, getProperty returns null, equalsIgnoreCase(null) is
            // false, and the request is treated as a server login.
            final boolean isProxy = host.equalsIgnoreCase(System.getProperty("http.proxyHost"));

            if(usernamePassword==null && isProxy && handler.useHttpAuthUsernamePassword()) {
                usernamePassword = proxyhelper.getCurrentProxyAuth();
            }

            if (usernamePassword != null) {
                // Stored credentials are sent without asking. Proxy credentials are written back
                // through ProxyAuthHelper.
                handler.proceed(usernamePassword[0], usernamePassword[1]);
                /* SAVE */ if (isProxy) proxyhelper.setCurrentProxyAuth(usernamePassword);
            } else {
                // The dialog proceeds with the typed values. Proxy credentials go to
                // ProxyAuthHelper; server credentials go into the WebView's store, so the lookup
                // at the top of this method finds them on the next request.
                View v = getActivity().getLayoutInflater().inflate(R.layout.login_dialog, null);
                final EditText usernameEdit = (EditText) v.findViewById(R.id.usernameEditText);
                final EditText passwoedEdit = (EditText) v.findViewById(R.id.passwordEditText);
                final SPDialog builder = new SPDialog(getActivity());
                builder.setTitle(getResources().getString(R.string.auth_required));
                builder.setPositiveButton(getResources().getString(R.string.login),
                            new View.OnClickListener() {
                                public void onClick(View which) {
                                    String username= usernameEdit.getText().toString();
                                    String password = passwoedEdit.getText().toString();
                                    handler.proceed(username, password);
                                    /* SAVE */ if (isProxy) proxyhelper.setCurrentProxyAuth(new String[] {username, password});
                                    else if (webView != null) webView.setHttpAuthUsernamePassword(host, realm, username, password);
                                }
                            });
                builder.setCancelable(true);
                // Cancelling the dialog cancels the auth request, so the handler is not left
                // waiting.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                });

                if(isProxy){
                    // Only proxy requests get the explanatory message naming the host.
                    builder.setMessage(getString(R.string.proxy_auth_required, host));
                }

                builder.addWidgetView(v);
                builder.show();
                }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            MiscMethods.showToast(getActivity(), failingUrl + ": " + description, false);
        }

    }



    /**
     * Tears the WebView down in order: remove the bridge, clear its callback, drop the listeners,
     * load a blank page, detach from the parent, then free and destroy. It expects the WebView to
     * still have a parent, since getParent is cast and used without a check. Afterwards getWebView
     * and the handler methods that call it see null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void destroyWebView() {
        if (webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // removeJavascriptInterface exists from API 11 on. On older versions only the
                // bridge's callback is cleared.
                webView.removeJavascriptInterface("StickyInterface");
            }
            jsInterface.nullCallback();

            // With false, only the in-memory cache is cleared; the disk cache files stay.
            webView.clearCache(false);
            webView.setDownloadListener(null);
            webView.setOnLongClickListener(null);

            // Loading a blank page first stops the current page and its scripts before the view is
            // destroyed.
            webView.loadUrl("about:blank");
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.removeAllViews();

            webView.freeMemory();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Turns page-level events (icon, title, popups, JS dialogs, file inputs, progress) into
     * updates of this tab and app dialogs.
     */
    private class StickyChromeClient extends WebChromeClient {
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            // A null icon keeps the previous favicon, but the tab list is still notified.
            if(icon != null) {
                WebFragment.this.favicon = icon;
                cacheFavicon();
            }
            if(getActivity() != null) {
                ((WebActivity) getActivity()).notifyTabAdapter(view.getUrl(), WebFragment.this);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String t) {
            super.onReceivedTitle(view, title);
            // An empty or null title keeps the previously stored one.
            if (t != null && t.length() > 0) title = t;
            if(getActivity() != null) {
                ((WebActivity) getActivity()).notifyTabAdapter(view.getUrl(), WebFragment.this);
            }
        }

        /**
         * Popups are not shown. A WebView that is never attached to a layout receives the new
         * window, and its first navigation is sent to WebActivity.openNewTab and blocked.
         * Returning true tells the WebView that the window was created.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
                                      Message resultMsg) {
            final WebActivity webActivity = ((WebActivity) getActivity());
            WebView popupView = new WebView(webActivity);
            popupView.getSettings().setJavaScriptEnabled(true);
            popupView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    webActivity.openNewTab(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            });

            // resultMsg must be sent with the transport filled in, or the opening page never gets
            // its window.
            WebView.WebViewTransport transport =
                    (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupView);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            final SPDialog dialog = new SPDialog(getActivity());
            dialog.setStyle(SPDialog.STYLE_INFO);
            dialog.setTitle(url);
            dialog.setMessage(message);
            dialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.confirm();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            final SPDialog dialog = new SPDialog(getActivity());
            dialog.setStyle(SPDialog.STYLE_WARNING);
            dialog.setTitle(url);
            dialog.setMessage(message);
            dialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.confirm();
                }
            });
            dialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.cancel();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            dialog.show();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, final JsPromptResult result) {
            final SPDialog dialog = new SPDialog(getActivity());
            dialog.setStyle(SPDialog.STYLE_SUCCESS);
            dialog.setTitle(url);
            dialog.setMessage(message);
            final AssetsFontEditText field = new AssetsFontEditText(getActivity());
            // Resource 0 removes the field's background drawable.
            field.setBackgroundResource(0);
            field.setHint(defaultValue);
            field.setText(defaultValue);
            dialog.addWidgetView(field);
            dialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.confirm(field.getText().toString());
                }
            });
            dialog.setNeutralButton(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.cancel();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            dialog.show();
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            ((WebActivity) getActivity()).setUploadMessage(uploadMsg);
            Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            WebFragment.this.startActivityForResult(Intent.createChooser(i,
                    getString(R.string.open_with)), 319);
        }

        /**
         * This overload takes a raw ValueCallback and ignores acceptType.
         */
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            openFileChooser(uploadMsg);
        }

        /**
         * acceptType and capture are ignored, so every file input opens the same any-type picker.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                    String capture) {
            openFileChooser(uploadMsg);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is hidden exactly at 100 and shown for every other value, so it reappears if
            // progress restarts.
            progressBar.setProgress(newProgress);
            if(newProgress == 100){
                progressBar.setVisibility(View.GONE);
            }else{
                progressBar.setVisibility(View.VISIBLE);
            }
            super.onProgressChanged(view, newProgress);
        }

    }

    /**
     * Last non-empty page title. getLastTitle falls back to it when the WebView has none or is
     * destroyed.
     */
    private String title = null;
    /**
     * Last non-null favicon. It is kept after destroyWebView so the tab list can still show an
     * icon.
     */
    private Bitmap favicon = null;
    /**
     * Callbacks used by JSInterface. Each one moves its WebView work onto the WebView's thread
     * through post, because the WebView may only be touched there.
     */
    JSInterface.JSResponseHandler handler = new JSInterface.JSResponseHandler() {
        @Override
        public void inject(final String js, long delay) {
            // Loads js after delay milliseconds. js is passed straight to loadUrl, so it needs the
            // javascript: prefix to run as script.
            getWebView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getWebView().loadUrl(js);
                }
            }, delay);
        }

        @Override
        public void inject(final String js) {
            getWebView().post(new Runnable() {
                @Override
                public void run() {
                    getWebView().loadUrl(js);
                }
            });
        }

        @Override
        public String getUrl() {
            // Blocks the caller, polling every 50 ms until the posted task has read the URL on the
            // WebView's thread. It must not be called on that thread, because the posted task
            // could then never run and the loop would not end. An interrupt is logged and the wait
            // continues.
            final MiscMethods.SimpleWrap<Boolean> mySet = new MiscMethods.SimpleWrap<>(false);
            final MiscMethods.SimpleWrap<String> result = new MiscMethods.SimpleWrap<>(null);
            getWebView().post(new Runnable() {
                @Override
                public void run() {
                    result.setValue(getWebView().getUrl());
                    mySet.setValue(true);
                }
            });
            while (!mySet.getValue()){
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return result.getValue();
        }

        @Override
        public String getTitle() {
            // Same blocking handoff as getUrl, for the page title.
            final MiscMethods.SimpleWrap<Boolean> mySet = new MiscMethods.SimpleWrap<>(false);
            final MiscMethods.SimpleWrap<String> result = new MiscMethods.SimpleWrap<>(null);
            getWebView().post(new Runnable() {
                @Override
                public void run() {
                    result.setValue(getWebView().getTitle());
                    mySet.setValue(true);
                }
            });
            while (!mySet.getValue()){
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return result.getValue();
        }


        @Override
        public Bitmap getFavicon() {
            // Same blocking handoff, returning getLastFavicon, so the cached icon is returned when
            // the WebView has none.
            final MiscMethods.SimpleWrap<Boolean> mySet = new MiscMethods.SimpleWrap<>(false);
            final MiscMethods.SimpleWrap<Bitmap> result = new MiscMethods.SimpleWrap<>(null);
            getWebView().post(new Runnable() {
                @Override
                public void run() {
                    result.setValue(getLastFavicon());
                    mySet.setValue(true);
                }
            });
            while (!mySet.getValue()){
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return result.getValue();
        }
    };

    @Override
    public void onDestroy() {
        // A popup message that onCreateView never consumed is recycled here, so it is not left
        // holding the transport.
        if (webViewMessage != null) {
            webViewMessage.recycle();
            webViewMessage = null;
        }

        if (webView != null) {
            try {
                // Calls WebView.onPause through reflection. Any failure is logged and destruction
                // continues. The WebView itself is not destroyed here; that is destroyWebView's
                // job.
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).
                        invoke(webView, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    public String getLastTitle() {
        // The live title wins when it is non-empty. For example, after destroyWebView, or on a
        // page with no title, the stored title field is returned.
        return webView != null && webView.getTitle() != null &&
                webView.getTitle().length() != 0 ? webView.getTitle() : title;
    }

    public Bitmap getLastFavicon() {
        // Each call that finds a live favicon also starts a new save thread through cacheFavicon.
        if (webView != null && webView.getFavicon() != null) {
            this.favicon = webView.getFavicon();
            cacheFavicon();
            return this.favicon;
        } else {
            return this.favicon;
        }
    }

    /**
     * Saves the favicon under the url field on a new thread for each call. The thread reads
     * favicon when it runs, so a later assignment may be what gets saved. Any exception, including
     * one from a detached activity, is only logged.
     */
    private void cacheFavicon() {
        if (this.favicon != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FaviconLoader.getInstance().saveIcon(getActivity(), url, favicon,
                                MiscMethods.iconSize());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    }

}
