/*
 * Caches website icons as PNG files in the app's cache directory and hands their bytes to SPItem
 * objects. Each file is named from the URL's host and path, and a zero-length file marks a site
 * whose icon could not be obtained. getIcon reports that marker as an empty array rather than
 * null, so callers treat the site as already handled and don't retry it. On a cache miss the code
 * fetches the page, follows a redirect or proxy hint, then tries the site's /favicon.ico and two
 * public favicon services in turn. The bytes are decoded, resized to a square and written through
 * setIcon. Below Android M, loading also starts a once-a-day import of favicons from browser
 * bookmark providers. loadFaviconInQuery runs its downloads one at a time on a single thread and
 * groups callers waiting for the same URL in a shared map.
 */
package com.cyvatro.android.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;

import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.model.SPItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.chromium.customtabsclient.shared.CustomTabsHelper;

/**
 * Lazily created singleton; both loading methods share the cache directory as the only store, so
 * results from one are visible to the other and to getIconFromCache.
 */
@SuppressLint("NewApi")
public class FaviconLoader implements CyvaTroConstants {
    /**
     * Set on the first getInstance call and returned unchanged afterwards.
     */
    static FaviconLoader loader = null;

    /**
     * Used only by loadFaviconInQuery, so its downloads run strictly one after another in
     * submission order, while loadFavicon uses the AsyncTask pool instead.
     */
    Executor singleThread = Executors.newSingleThreadExecutor();

    public static FaviconLoader getInstance(){
        if (loader==null){
            loader = new FaviconLoader();
        }
        return loader;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private FaviconLoader(){
        super();
    }

    /**
     * Does nothing on Android M and later. On older versions it runs at most once per day, tracked
     * by a timestamp in the default shared preferences. It deletes zero-length files from the
     * cache directory so sites marked as failed get another chance. It then starts a low-priority
     * thread that copies favicons from browser bookmark providers into the cache. Both loadFavicon
     * and loadFaviconInQuery call it on every request, so the daily check must stay cheap.
     */
    public void preloadFromLocaleStorage(final Context context){
        if (android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final long lastUpdateTime = prefs.getLong("preloadFromLocaleStorage", 0);
            // With the default of 0 the first run always qualifies. Example: a last run at time T
            // and a call at T plus 23 hours gives false and skips everything; a call at T plus 24
            // hours proceeds.
            final boolean timeout = System.currentTimeMillis()-lastUpdateTime >= DateUtils.DAY_IN_MILLIS*1;
            if (timeout) {
                // The timestamp is stored before the work starts, so an import that fails is not
                // retried until the next day. commit writes synchronously, which makes a second
                // call right after this one see the new value.
                prefs.edit().putLong("preloadFromLocaleStorage", System.currentTimeMillis()).commit();
                try{
                    // listFiles returns null if the directory cannot be listed; the loop then
                    // throws, the catch below prints it, and the import thread still starts.
                    final File [] list = context.getCacheDir().listFiles();
                    for (File f:list){
                        if (!f.isDirectory()){
                            // Only empty regular files are removed, which includes every marker
                            // written by setEmptyIcon; real icons and subdirectories are kept.
                            if (f.length()==0){
                                f.delete();
                            }
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                // url and icon hold the values of the current cursor row while the thread walks
                // each provider.
                Thread t = new Thread(){
                    String url = "";
                    byte[] icon = null;
                    @Override
                    public void run() {
                        // Builds the list of providers to read: the generic browser bookmarks URI,
                        // a second fixed provider, and one URI for each package returned by
                        // CustomTabsHelper.getPackages with ".browser/bookmarks" appended.
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        uris.add(Uri.parse("content://browser/bookmarks"));
                        uris.add(Uri.parse("content://com.sec.android.app.sbrowser.browser/bookmarks"));
                        for (String pkg:CustomTabsHelper.getPackages()){
                            uris.add(Uri.parse("content://"+pkg+".browser/bookmarks"));
                        }
                        for (Uri uri:uris) {
                            // Each provider has its own try, so a provider that is missing,
                            // refuses access or lacks a column is skipped without stopping the
                            // ones after it.
                            try{
                                String[] proj = {"title", "url", "favicon"};
                                // Only rows whose bookmark column equals 0 are read; the title
                                // column is requested but never used.
                                Cursor mCur = context.getContentResolver().query(uri, proj, "bookmark = 0", null, null);
                                if (mCur != null) {
                                    mCur.moveToFirst();
                                    // The row loop runs only when the cursor has at least one row;
                                    // an empty result just closes the cursor.
                                    if (mCur.moveToFirst() && mCur.getCount() > 0) {
                                        while (!mCur.isAfterLast()) {
                                            url = mCur.getString(mCur.getColumnIndex("url"));
                                            icon = mCur.getBlob(mCur.getColumnIndex("favicon"));
                                            // Rows need a non-empty URL and a favicon blob.
                                            // saveIcon writes only when no non-empty file exists
                                            // for the name, so an icon already downloaded is never
                                            // replaced by the bookmark copy, but an empty marker
                                            // is.
                                            if (!TextUtils.isEmpty(url) && icon != null) {
                                                // The trimmed URL is used, and the icon is resized
                                                // to the size given by MiscMethods.iconSize() rather
                                                // than a size from the caller.
                                                saveIcon(context, new String(url.trim().getBytes(), "UTF-8"), icon, MiscMethods.iconSize());
                                            }
                                            mCur.moveToNext();
                                        }
                                    }
                                    if (mCur != null) {
                                        mCur.close();
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                // Lowest priority, so the bulk import competes as little as possible with other
                // work.
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
        }
    }

    /**
     * Returns null when the URL is empty, fails the web-URL check, yields no file name, or has no
     * cache file yet. It returns an empty array for a failure marker and the PNG bytes otherwise.
     * It never touches the network.
     */
    public byte[] getIconFromCache(final Context context, final String url){
        byte[] data = null;
        String u = url;
        if (!TextUtils.isEmpty(u)) {
            if (!u.matches("\\w*://.*")) {
                u = "http://" + u;
            }
            if (Patterns.WEB_URL.matcher(u).matches()) {
                final String fileName = getName(url);
                if (!TextUtils.isEmpty(fileName)) {
                    data = getIcon(context, fileName);
                }
            }
        }
        return data;
    }

    /**
     * Bitmap overload: the bitmap is written only when the target file is missing or is an empty
     * marker, so an existing icon wins. The declared exception never comes from setIcon, which
     * catches its own errors.
     */
    public void saveIcon(final Context context, final String url, final Bitmap data, final int size) throws Exception {
        String u = url;
        if (!TextUtils.isEmpty(u)) {
            if (!u.matches("\\w*://.*")) {
                u = "http://" + u;
            }
            if (Patterns.WEB_URL.matcher(u).matches()) {
                final String fileName = getName(url);
                if (!TextUtils.isEmpty(fileName)) {
                    final File dst = new File(context.getCacheDir(), fileName);
                    if (!dst.exists() || dst.length() == 0) {
                        setIcon(context, fileName, data, size);
                    }
                }
            }
        }
    }

    /**
     * Byte-array overload with the same skip rule. The bytes go through setIcon's decode step, so
     * data that is not a decodable image is silently dropped and nothing is written.
     */
    public void saveIcon(final Context context, final String url, final byte[] data, final int size) throws Exception {
        String u = url;
        if (!TextUtils.isEmpty(u)) {
            if (!u.matches("\\w*://.*")) {
                u = "http://" + u;
            }
            if (Patterns.WEB_URL.matcher(u).matches()) {
                final String fileName = getName(url);
                if (!TextUtils.isEmpty(fileName)) {
                    final File dst = new File(context.getCacheDir(), fileName);
                    if (!dst.exists() || dst.length() == 0) {
                        setIcon(context, fileName, data, size);
                    }
                }
            }
        }
    }

    /**
     * Fetches one site's icon on an AsyncTask and reports the result to item, which may be null.
     * With an item, a cache hit (including an empty marker) is delivered and nothing else happens;
     * a miss first sets the item's data to null. With a null item the cache is not consulted here,
     * and a download starts whenever the network is allowed. Exceptions thrown while setting up
     * are printed and swallowed.
     */
    public void loadFavicon(final Context context, final String url, final int sz, final SPItem item){
        try {
            preloadFromLocaleStorage(context);
            String u = url;
            if (!TextUtils.isEmpty(u)) {
                if (!u.matches("\\w*://.*")) {
                    u = "http://" + u;
                }
                if (Patterns.WEB_URL.matcher(u).matches()) {
                    final String fileName = getName(url);
                    if (!TextUtils.isEmpty(fileName)) {

                        if (item != null) {
                            final byte[] data = getIcon(context, fileName);
                            item.setIconData(data);
                            if (data != null) return;
                        }
                        // The network is used only when MiscMethods.isConnection reports a
                        // connection. The "wifi_only" flag, read from a named private preferences
                        // file, additionally requires Wi-Fi. When the network is not allowed the
                        // item keeps the null set above and no marker is written.
                        boolean sWIFIOnly = false;
                        boolean useNetworkDownloading = MiscMethods.isConnection(context);
                        SharedPreferences prefs = context.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
                        sWIFIOnly = prefs.getBoolean("wifi_only", false);
                        if (sWIFIOnly && !MiscMethods.isWiFi(context)) {
                            useNetworkDownloading = false;
                        }
                        if (useNetworkDownloading) {
                            AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(final Void... params) {
                                    if (item != null) {
                                        final byte[] data = getIcon(context, fileName);
                                        item.setIconData(data);
                                        if (data != null) return null;
                                    }
                                    try {
                                        // The first attempt uses the system's default proxy
                                        // settings. Any response other than 200 writes an empty
                                        // marker and ends the task.
                                        HttpURLConnection request = createConnection(url);
                                        try {
                                            request.connect();
                                            if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                                setEmptyIcon(context, fileName);
                                                if (item != null) {
                                                    item.setIconData(getIcon(context, fileName));
                                                }
                                                return null;
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            //retry without proxy
                                            try {
                                                request.disconnect();
                                                request = createProxyConnection(url, Proxy.NO_PROXY);
                                                request.connect();
                                                boolean redirectRequred = false;
                                                // Codes 301, 302, 303 and 307 set the redirect flag.
                                                // Code 305 reads the Location header, reconnects
                                                // through the proxy it names, and then falls through
                                                // into default. default marks a redirect whenever
                                                // the connection's final URL differs from the
                                                // requested one.
                                                switch (request.getResponseCode()) {
                                                    case HttpURLConnection.HTTP_MOVED_PERM:
                                                    case HttpURLConnection.HTTP_MOVED_TEMP:
                                                    case HttpURLConnection.HTTP_SEE_OTHER:
                                                    case 307://temporary redirect
                                                        redirectRequred = true;
                                                        break;
                                                    case HttpURLConnection.HTTP_USE_PROXY://proxy
                                                        String location = request.getHeaderField("Location");
                                                        if (!isAbsolute(location)) {
                                                            URI absolute = new URI(url);
                                                            URI relative = new URI(location);
                                                            location = absolute.resolve(relative).toString();
                                                        }
                                                        URL prx = new URL(location);
                                                        MiscMethods.log("Proxy " + url + " >> " + location);
                                                        // The proxy host and port come from the Location
                                                        // URL. A Location with no explicit port gives -1,
                                                        // which InetSocketAddress rejects with an exception;
                                                        // the catch below then writes the empty marker.
                                                        Proxy p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(prx.getHost(), prx.getPort()));
                                                        request.disconnect();
                                                        request = createProxyConnection(url, p);
                                                        request.connect();
                                                    default:
                                                        redirectRequred = !request.getURL().toExternalForm().equals(url);
                                                        break;
                                                }
                                                if (redirectRequred) {
                                                    MiscMethods.log("Redirect catched ");
                                                    //redirect
                                                    String location = request.getHeaderField("Location");
                                                    if (TextUtils.isEmpty(location) && !request.getURL().toExternalForm().equals(url)) {
                                                        location = request.getURL().toExternalForm();
                                                    }
                                                    if (!TextUtils.isEmpty(location)) {
                                                        if (!isAbsolute(location)) {
                                                            URI absolute = new URI(url);
                                                            URI relative = new URI(location);
                                                            location = absolute.resolve(relative).toString();
                                                        }
                                                        MiscMethods.log("Redirect " + url + " >> " + location);
                                                        request.disconnect();
                                                        // Only one redirect hop is followed by hand, and the
                                                        // new connection goes back to the default proxy
                                                        // settings.
                                                        request = createConnection(location);
                                                        request.connect();
                                                    }
                                                }
                                                // After the retry, anything other than 200 is
                                                // treated like a missing site: an empty marker is
                                                // written and the item gets an empty array.
                                                if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                                    setEmptyIcon(context, fileName);
                                                    if (item != null) {
                                                        item.setIconData(getIcon(context, fileName));
                                                    }
                                                    return null;
                                                }
                                            } catch (Exception e) {
                                                // Any failure during the retry, including URI
                                                // parsing of a bad Location, ends in the same empty
                                                // marker and the item receives the empty array.
                                                e.printStackTrace();
                                                setEmptyIcon(context, fileName);
                                                if (item != null) {
                                                    item.setIconData(getIcon(context, fileName));
                                                }
                                                return null;
                                            }
                                        }
                                        URL uri = request.getURL();
                                        final String favicon = uri.getProtocol() + "://" + uri.getHost() + "/favicon.ico";
                                        String webPath = uri.getPath();
                                        if (TextUtils.isEmpty(webPath)) {
                                            webPath = "";
                                        }
                                        final String page = uri.getHost() + webPath;
                                        request.disconnect();
                                        request = createConnection(favicon);
                                        request.connect();
                                        // If the site's own icon does not answer 200, the first
                                        // external service is asked with host plus path, and if
                                        // that fails too the second one is asked. Only the status
                                        // code is checked here, so a 200 reply that is not an
                                        // image does not lead to the next source.
                                        if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                            request.disconnect();
                                            request = createConnection("http://favicon.yandex.net/favicon/" + page);
                                            request.connect();
                                        }
                                        if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                            request.disconnect();
                                            request = createConnection("http://www.google.com/s2/favicons?domain=" + page);
                                            request.connect();
                                        }
                                        if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                            final InputStream in = request.getInputStream();
                                            final ByteArrayOutputStream out = new ByteArrayOutputStream();
                                            final ReadableByteChannel source = Channels.newChannel(in);
                                            final WritableByteChannel target = Channels.newChannel(out);
                                            // On a fast connection the buffer is 500 KiB, capped
                                            // at Content-Length when the server sends one.
                                            // Otherwise it is 8 KiB. Example: fast with a length
                                            // of 1150 gives 1150 bytes; a slow connection gets
                                            // 8192 bytes whatever the length.
                                            int size = (MiscMethods.isConnectedFast(context) ? 500 : 8) * 1024;
                                            if (request.getContentLength() > 0) {
                                                size = MiscMethods.isConnectedFast(context) ? Math.min(request.getContentLength(), size) : (8 * 1024);
                                            }
                                            final ByteBuffer buffer = ByteBuffer.allocate(size);
                                            // Standard channel copy: read fills the buffer, flip
                                            // prepares it for writing, the inner loop drains it
                                            // because a single write may not take everything, and
                                            // clear makes it ready for the next read.
                                            while (source.read(buffer) != -1) {
                                                buffer.flip();
                                                while (buffer.hasRemaining()) {
                                                    target.write(buffer);
                                                }
                                                buffer.clear();
                                            }
                                            source.close();
                                            target.close();
                                            in.close();
                                            out.close();

                                            final byte[] data = out.toByteArray();
                                            // Decodes and resizes to sz. If the bytes are not an
                                            // image nothing is written, so the getIcon call below
                                            // returns null when no file existed before, and the
                                            // marker is written further down.
                                            setIcon(context, fileName, data, sz);
                                        } else {
                                            setEmptyIcon(context, fileName);
                                        }
                                        // The result is read back from the cache rather than taken
                                        // from the downloaded bytes, so the item always receives
                                        // the resized PNG or the marker, never the raw response.
                                        final byte[] data = getIcon(context, fileName);
                                        if (item != null) {
                                            item.setIconData(data);
                                        }
                                        if (data != null) return null;
                                        // Reached when no file exists after the download, such as
                                        // bytes that would not decode. The marker stops the site
                                        // from being fetched again.
                                        setEmptyIcon(context, fileName);
                                        if (item != null) {
                                            item.setIconData(getIcon(context, fileName));
                                        }
                                    } catch (Exception e) {
                                        // An unexpected failure writes the marker but does not
                                        // notify the item, which keeps the null set before the
                                        // download.
                                        e.printStackTrace();
                                        setEmptyIcon(context, fileName);
                                    }
                                    return null;
                                }
                            };
                            // From API 11 the task runs on the shared thread pool, so several
                            // loadFavicon calls can download in parallel; older versions use
                            // execute.
                            if (android.os.Build.VERSION.SDK_INT >= 11) {
                                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                            } else {
                                loadTask.execute((Void[]) null);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception oom) {
            oom.printStackTrace();
        }
    }

    /**
     * True only when the string parses as a URI and has a scheme. A null or unparsable string
     * gives false, so callers then try to resolve it against the page URL.
     */
    private boolean isAbsolute(final String url) {
        try {
            URI link = new URI(url);
            return link.isAbsolute();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Does not connect; callers call connect and read the status. The link goes through
     * MiscMethods.getIDNUrl and URI normalisation, which folds "." and "x/.." segments, and is
     * opened through the given proxy. Every request is a GET with a 2.5 second connect timeout;
     * the read timeout is left at its default. From API 14 it also sends an Accept header that
     * prefers WebP but allows any type.
     */
    private HttpURLConnection createProxyConnection(final String link, final Proxy proxy) throws Exception{
        URL url = new URL(MiscMethods.getIDNUrl(link));
        url = url.toURI().normalize().toURL();
        HttpURLConnection conn;
        // The https and http branches differ only in the cast; the connection is configured the
        // same way below either way.
        if (url.getProtocol().equalsIgnoreCase("https")) {
            conn = (HttpsURLConnection) url.openConnection(proxy);
        }
        else{
            conn = (HttpURLConnection) url.openConnection(proxy);
        }
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            conn.setRequestProperty("Accept", "image/webp,*/*;q=0.8");
        }
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(2500);
        return conn;
    }
    /**
     * Same setup as createProxyConnection except that the system's proxy settings decide the
     * route.
     */
    private HttpURLConnection createConnection(final String link) throws Exception{
        URL url = new URL(MiscMethods.getIDNUrl(link));
        url = url.toURI().normalize().toURL();
        HttpURLConnection conn;
        if (url.getProtocol().equalsIgnoreCase("https")) {
            conn = (HttpsURLConnection) url.openConnection();
        }
        else{
            conn = (HttpURLConnection) url.openConnection();
        }
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            conn.setRequestProperty("Accept", "image/webp,*/*;q=0.8");
        }
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(2500);
        return conn;
    }

    /**
     * Maps a raw URL string to the items waiting for its icon, guarded by synchronizing on the map
     * itself. A key is present while a download for that URL is queued or running, and each exit
     * path of the runnable removes it.
     */
    final HashMap<String,ArrayList<SPItem>> query = new HashMap<String, ArrayList<SPItem>>();
    public void loadFaviconInQuery(final Context context, final String url, final int sz, final SPItem item){
        preloadFromLocaleStorage(context);
        String u = url;
        try {
            if (!TextUtils.isEmpty(u)) {
                if (!u.matches("\\w*://.*")) {
                    u = "http://" + u;
                }
                if (Patterns.WEB_URL.matcher(u).matches()) {
                    final String fileName = getName(url);
                    if (!TextUtils.isEmpty(fileName)) {
                        if (item != null) {
                            final byte[] data = getIcon(context, fileName);
                            item.setIconData(data);
                            if (data != null) return;
                        }
                        boolean sWIFIOnly = false;
                        boolean useNetworkDownloading = MiscMethods.isConnection(context);
                        SharedPreferences prefs = context.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
                        sWIFIOnly = prefs.getBoolean("wifi_only", false);
                        if (sWIFIOnly && !MiscMethods.isWiFi(context)) {
                            useNetworkDownloading = false;
                        }
                        if (useNetworkDownloading) {
                            // Checking the key and inserting it under one lock ensures that at
                            // most one runnable is queued per URL at a time.
                            synchronized (query) {
                            if (query.containsKey(url)) {
                                final ArrayList<SPItem> q = query.get(url);
                                if (item != null) q.add(item);
                                // The list is already stored under this key, so put only stores
                                // the same object again.
                                query.put(url, q);
                            }
                            else{
                                ArrayList<SPItem> q = new ArrayList<SPItem>();
                                if (item != null) q.add(item);
                                query.put(url, q);

                                Runnable r = new Runnable() {
                                    // Copies the waiting list under the lock and notifies items
                                    // outside it, so no SPItem callback runs while the map is
                                    // locked. An empty or missing list falls back to the item
                                    // captured from the first call, if it is not null.
                                    private void setIconData(byte[] data){
                                        ArrayList<SPItem> q;
                                        synchronized (query) {
                                            q = query.get(url);
                                            if (q != null) q = new ArrayList<SPItem>(q);
                                        }
                                        if (q!=null && !q.isEmpty()){
                                            for (SPItem i:q){
                                                i.setIconData(data);
                                            }
                                        }
                                        else{
                                            if (item!=null){
                                                item.setIconData(data);
                                            }
                                        }
                                    }
                                    @Override
                                    public void run() {
                                        // Checked again when the task runs because an earlier task
                                        // may have cached this site while this one waited in the
                                        // queue. A hit, including an empty marker, is delivered
                                        // and the key is released.
                                        byte[] data = getIcon(context, fileName);
                                        setIconData(data);
                                        if (data != null){
                                            synchronized (query) { query.remove(url); }
                                            return;
                                        }
                                        try {
                                            HttpURLConnection request = createConnection(url);
                                            try {
                                                request.connect();
                                                // The first attempt uses the system proxy settings,
                                                // and any status other than 200 ends with an empty
                                                // marker for every waiting item.
                                                boolean c = request.getResponseCode()==HttpURLConnection.HTTP_OK;
                                                if (!c) {
                                                    setEmptyIcon(context, fileName);
                                                    setIconData(getIcon(context, fileName));
                                                    synchronized (query) { query.remove(url); }
                                                    return;
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                //retry without proxy
                                                try {
                                                    request.disconnect();
                                                    request = createProxyConnection(url, Proxy.NO_PROXY);
                                                    request.connect();
                                                    boolean redirectRequred = false;
                                                    switch (request.getResponseCode()) {
                                                        case HttpURLConnection.HTTP_MOVED_PERM:
                                                        case HttpURLConnection.HTTP_MOVED_TEMP:
                                                        case HttpURLConnection.HTTP_SEE_OTHER:
                                                        case 307://temporary redirect
                                                            redirectRequred = true;
                                                            break;
                                                        case HttpURLConnection.HTTP_USE_PROXY://proxy
                                                            String location = request.getHeaderField("Location");
                                                            if (!isAbsolute(location)) {
                                                                URI absolute = new URI(url);
                                                                URI relative = new URI(location);
                                                                location = absolute.resolve(relative).toString();
                                                            }
                                                            URL prx = new URL(location);
                                                            MiscMethods.log("Proxy " + url + " >> " + location);
                                                            Proxy p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(prx.getHost(), prx.getPort()));
                                                            request.disconnect();
                                                            request = createProxyConnection(url, p);
                                                            request.connect();
                                                        default:
                                                            redirectRequred = !request.getURL().toExternalForm().equals(url);
                                                            break;
                                                    }
                                                    if (redirectRequred) {
                                                        MiscMethods.log("Redirect catched ");
                                                        //redirect
                                                        String location = request.getHeaderField("Location");
                                                        if (TextUtils.isEmpty(location) && !request.getURL().toExternalForm().equals(url)) {
                                                            location = request.getURL().toExternalForm();
                                                        }
                                                        if (!TextUtils.isEmpty(location)) {
                                                            if (!isAbsolute(location)) {
                                                                URI absolute = new URI(url);
                                                                URI relative = new URI(location);
                                                                location = absolute.resolve(relative).toString();
                                                            }
                                                            MiscMethods.log("Redirect " + url + " >> " + location);
                                                            request.disconnect();
                                                            request = createConnection(location);
                                                            request.connect();
                                                        }
                                                    }
                                                    if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                                        setEmptyIcon(context, fileName);
                                                        setIconData(getIcon(context, fileName));
                                                        synchronized (query) { query.remove(url); }
                                                        return;
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    setEmptyIcon(context, fileName);
                                                    setIconData(getIcon(context, fileName));
                                                    synchronized (query) { query.remove(url); }
                                                    return;
                                                }
                                            }
                                            URL uri = request.getURL();
                                            final String favicon = uri.getProtocol() + "://" + uri.getHost() + "/favicon.ico";
                                            String webPath = uri.getPath();
                                            if (TextUtils.isEmpty(webPath)) {
                                                webPath = "";
                                            }
                                            final String page = uri.getHost() + webPath;
                                            request.disconnect();
                                            request = createConnection(favicon);
                                            request.connect();
                                            // decoded records whether some source produced an
                                            // image that decoded. Each fallback is tried when the
                                            // previous source either did not answer 200 or
                                            // returned bytes that would not decode, which is
                                            // stricter than loadFavicon's status-only check.
                                            boolean decoded = false;
                                            if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                                final InputStream in = request.getInputStream();
                                                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                                                final ReadableByteChannel source = Channels.newChannel(in);
                                                final WritableByteChannel target = Channels.newChannel(out);
                                                // Same buffer sizing as in loadFavicon: up to 500
                                                // KiB on a fast connection, capped at
                                                // Content-Length, else 8 KiB.
                                                int size = (MiscMethods.isConnectedFast(context) ? 500 : 8) * 1024;
                                                if (request.getContentLength() > 0) {
                                                    size = MiscMethods.isConnectedFast(context) ? Math.min(request.getContentLength(), size) : (8 * 1024);
                                                }
                                                final ByteBuffer buffer = ByteBuffer.allocate(size);
                                                while (source.read(buffer) != -1) {
                                                    buffer.flip();
                                                    while (buffer.hasRemaining()) {
                                                        target.write(buffer);
                                                    }
                                                    buffer.clear();
                                                }
                                                source.close();
                                                target.close();
                                                in.close();
                                                out.close();

                                                data = out.toByteArray();
                                                // setIcon returns true once the bytes decode, even
                                                // if resizing or writing the file fails afterwards;
                                                // that case is caught by the read-back further down.
                                                decoded = setIcon(context, fileName, data, sz);
                                                if (!decoded) {
                                                    MiscMethods.log("Cannt decoded icon " + request.getURL());
                                                }
                                            }
                                            if (!decoded || request.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                                request.disconnect();
                                                // The first external service is queried with host
                                                // plus path from the final page URL.
                                                request = createConnection("http://favicon.yandex.net/favicon/" + page);
                                                request.connect();
                                                if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                                    final InputStream in = request.getInputStream();
                                                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                                                    final ReadableByteChannel source = Channels.newChannel(in);
                                                    final WritableByteChannel target = Channels.newChannel(out);
                                                    int size = (MiscMethods.isConnectedFast(context) ? 500 : 8) * 1024;
                                                    if (request.getContentLength() > 0) {
                                                        size = MiscMethods.isConnectedFast(context) ? Math.min(request.getContentLength(), size) : (8 * 1024);
                                                    }
                                                    final ByteBuffer buffer = ByteBuffer.allocate(size);
                                                    while (source.read(buffer) != -1) {
                                                        buffer.flip();
                                                        while (buffer.hasRemaining()) {
                                                            target.write(buffer);
                                                        }
                                                        buffer.clear();
                                                    }
                                                    source.close();
                                                    target.close();
                                                    in.close();
                                                    out.close();

                                                    data = out.toByteArray();
                                                    decoded = setIcon(context, fileName, data, sz);
                                                    if (!decoded) {
                                                        MiscMethods.log("Cannt decoded icon " + request.getURL());
                                                    }
                                                }
                                            }
                                            if (!decoded || request.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                                request.disconnect();
                                                // Last resort: the second service, given the same
                                                // host plus path as its domain parameter.
                                                request = createConnection("http://www.google.com/s2/favicons?domain=" + page);
                                                request.connect();
                                                if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                                    final InputStream in = request.getInputStream();
                                                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                                                    final ReadableByteChannel source = Channels.newChannel(in);
                                                    final WritableByteChannel target = Channels.newChannel(out);
                                                    int size = (MiscMethods.isConnectedFast(context) ? 500 : 8) * 1024;
                                                    if (request.getContentLength() > 0) {
                                                        size = MiscMethods.isConnectedFast(context) ? Math.min(request.getContentLength(), size) : (8 * 1024);
                                                    }
                                                    final ByteBuffer buffer = ByteBuffer.allocate(size);
                                                    while (source.read(buffer) != -1) {
                                                        buffer.flip();
                                                        while (buffer.hasRemaining()) {
                                                            target.write(buffer);
                                                        }
                                                        buffer.clear();
                                                    }
                                                    source.close();
                                                    target.close();
                                                    in.close();
                                                    out.close();

                                                    data = out.toByteArray();
                                                    decoded = setIcon(context, fileName, data, sz);
                                                    if (!decoded) {
                                                        MiscMethods.log("Cannt decoded icon " + request.getURL());
                                                    }
                                                }
                                            }
                                            // When no source decoded, the empty marker is written.
                                            // Below Android M the daily preload removes such
                                            // markers; on newer versions only a later saveIcon
                                            // call replaces them.
                                            if (!decoded){
                                                setEmptyIcon(context, fileName);
                                            }
                                            // Read back from disk so waiting items get the stored
                                            // PNG rather than the raw download.
                                            data = getIcon(context, fileName);
                                            setIconData(data);
                                            if (data != null){
                                                synchronized (query) { query.remove(url); }
                                                return;
                                            }
                                            // Reached when decoding succeeded but no file exists,
                                            // such as when resizing returned null or writing
                                            // failed; the marker is written and delivered.
                                            setEmptyIcon(context, fileName);
                                            setIconData(getIcon(context, fileName));
                                        } catch (Exception e) {
                                            // An unexpected failure logs the URL and writes the
                                            // marker but notifies no item; the key is still
                                            // released below, so a later call can queue a new
                                            // task.
                                            MiscMethods.log(url);
                                            e.printStackTrace();
                                            setEmptyIcon(context, fileName);
                                        }
                                        synchronized (query) { query.remove(url); }
                                    }
                                };
                                // Queued while the map lock is held; the task itself takes the
                                // lock only in short blocks, so it cannot deadlock with this call.
                                singleThread.execute(r);
                            }
                            }
                        }
                    }
                }
            }
        }catch (Exception oom){
            oom.printStackTrace();
        }
    }

    /**
     * Builds the cache file name from the host and the normalised path; the port, query and
     * fragment are left out, so URLs that differ only in those share one file. A path longer than
     * 32 characters is replaced by the decimal form of its hashCode, which may start with "-". "/"
     * becomes "_" and ":" becomes ".", and ".png" is appended. Example: host h with path /p/q
     * gives "h_p_q.png", and host h alone gives "h.png" while "h/" gives "h_.png". Returns null
     * when the URL cannot be parsed.
     */
    private String getName(final String u){
        String s = null;
        try {
            URL url = new URL(MiscMethods.getIDNUrl(u));
            url = url.toURI().normalize().toURL();
            String webPath = url.getPath();
            if (TextUtils.isEmpty(webPath)) {
                webPath = "";
            }
            if (webPath.length() > 32)
                webPath = String.valueOf(webPath.hashCode());
            s = (url.getHost() + webPath).replace(File.separator, "_").replace(File.pathSeparator, ".") + ".png";
        }
        catch(Exception ex){}
        return s;
    }

    /**
     * Replaces whatever file exists, including a real icon, with an empty file. getIcon reports
     * that file as a zero-length array, which callers treat as a finished lookup.
     */
    private void setEmptyIcon(final Context context, final String fileName){
        try {
            final File dst = new File(context.getCacheDir(), fileName);
            if (dst.exists()){
                dst.delete();
            }
            dst.createNewFile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false for null or empty data, a size of zero or less, or bytes BitmapFactory cannot
     * decode, and writes nothing in those cases. Otherwise it hands the decoded bitmap to the
     * Bitmap overload, then recycles it and requests garbage collection to free the decoded pixels
     * quickly.
     */
    private boolean setIcon(final Context context, final String fileName, final byte[] data, final int size){
        if (data == null || data.length==0 || size<=0) return false;
        boolean decoded = false;
        try{
            final Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
            if (bm!=null){
                setIcon(context, fileName, bm, size);
                if (bm != null){
                    bm.recycle();
                    System.gc();
                }
                decoded = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return decoded;
    }

    /**
     * Scales the bitmap to size by size with MiscMethods.getResizedBitmap, deletes any old file,
     * and writes the result as PNG; the quality value is ignored for PNG. The resized copy is
     * recycled once written, and a null resize result leaves the cache unchanged.
     */
    private void setIcon(final Context context, final String fileName, final Bitmap bm, final int size){
        if (size <= 0 ) return;
        try{
            final Bitmap resizedBitmap = MiscMethods.getResizedBitmap(bm, size, size);
            if (resizedBitmap==null) return;
            final File dst = new File(context.getCacheDir(), fileName);
            if (dst.exists()) {
                dst.delete();
            }
            final FileOutputStream outStream = new FileOutputStream(dst);
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
            resizedBitmap.recycle();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
    }

    /**
     * Returns null when the file does not exist or cannot be read, a new empty array for a
     * zero-length marker, and otherwise the whole file. The buffer is sized to the file length,
     * and a single channel read fills it.
     */
    private byte[] getIcon(final Context context, final String fileName){
        byte[] data = null;
        try{
            final File dst = new File(context.getCacheDir(), fileName);
            if (dst.exists()) {
                if (dst.length() == 0) {
                    data = new byte[0];
                } else {
                    final FileInputStream inStream = new FileInputStream(dst);
                    final FileChannel inChannel = inStream.getChannel();
                    final ByteBuffer buffer = ByteBuffer.allocate((int) inChannel.size());
                    inChannel.read(buffer);
                    buffer.rewind();
                    inChannel.close();
                    inStream.close();
                    data = buffer.array();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

}
