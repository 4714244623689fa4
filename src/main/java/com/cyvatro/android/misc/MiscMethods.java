/*
 * Static helpers shared across the app: logging, screen-orientation locking, URL normalisation
 * with IDN host conversion, bitmap decoding and resizing, password-keyed AES stream wrappers,
 * clipboard copying with a clearing notification and alarm, network checks, alert and
 * master-password dialogs, and ready-made view animations. Most methods stand alone. The shared
 * state is the cached iconsize field, the EmailValidator instance, and default shared-preference
 * keys that pairs of methods read and write. Launcher-icon extraction runs from
 * GetSmallestLaunсherIcon into ManifestParser, which turns another package's compiled manifest
 * into text and parses it again to find the application icon path.
 */
package com.cyvatro.android.misc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.mivivio.CallbackResponse;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.fontviews.AssetsFontCheckBox;
import com.cyvatro.android.misc.clipboardcompat.ClipboardManagerCompat;
import com.cyvatro.android.misc.clipboardcompat.ClipboardManagerCompatFactory;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.SPItemsGroup;
import com.melritix.viprepasswordvault.R;

import dalvik.system.PathClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.Collator;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implementing CyvaTroConstants gives this class the unqualified WEB pattern and
 * NOTIFICATION_CLIPBOARD_ID used below without a prefix.
 */
public class MiscMethods implements CyvaTroConstants {

    /**
     * getXoredBytes and getUnxoredString both XOR each byte with this one value. XOR is its own
     * inverse, so the pair round-trips only while both use the same key.
     */
    private static final int XOR_KEY = 0xAA;
    /**
     * Cached icon edge length in pixels. The value -1 means "not yet computed"; iconSize() fills
     * it on first use and returns the cached value afterwards.
     */
    private static int iconsize = -1;

    /**
     * Writes at debug level under the fixed tag "LOG". A null message is logged as the literal
     * text "null" instead of throwing.
     */
    public static void log(Object msg) {
        if (msg != null) {
            Log.d("LOG", (msg instanceof String) ? (String) msg : msg.toString());
        } else {
            Log.d("LOG", "null");
        }
    }

    /**
     * Error-level twin of log(Object), using the same tag and the same null handling.
     */
    public static void logError(String msg) {
        if (msg != null) {
            Log.e("LOG", (msg instanceof String) ? msg : msg.toString());
        } else {
            Log.e("LOG", "null");
        }
    }

    /**
     * Returns the target app's launcher icon as PNG bytes, or null if anything fails. On API 14
     * and up it takes the icon path from the manifest, reads that entry out of the APK and shrinks
     * it to roughly 256 pixels of area. Older versions only accept a BitmapDrawable icon and
     * stretch it to 16x16.
     */
    @SuppressLint("NewApi")
    public static byte[] GetSmallestLaunсherIcon(Context ctx, ResolveInfo ri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // A class loader rooted at the package's sourceDir lets getResourceAsStream read
                // files inside that APK. The path string resolved by ManifestParser is looked up
                // as an entry there.
                PathClassLoader loader = new PathClassLoader(ri.activityInfo
                        .applicationInfo.sourceDir, null, PathClassLoader
                        .getSystemClassLoader());

                ManifestParser manParser = new ManifestParser(ctx);
                String iconpath = manParser.GetSmallestLaunсherIcon(ri);

                InputStream f = loader.getResourceAsStream(iconpath);

                // Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Decoding bounds only fills outWidth and outHeight without allocating pixels.
                // That first read consumes the stream, so it is closed and opened again before the
                // real decode.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(f, null, o);
                f.close();

                int scale = 1;
                // Finds the smallest integer scale at which width*height/scale² is at most 256.
                // Example: 48x48 has area 2304; scale 2 still gives 576, and scale 3 gives exactly
                // 256, so the loop stops at 3.
                while (o.outWidth * o.outHeight * (1 / Math.pow(scale, 2)) > 256) {
                    scale++;
                }
                log("scale = " + scale + ", orig-width: " + o.outWidth + ",orig-height: " + o.outHeight);

                f = loader.getResourceAsStream(iconpath);
                Bitmap b;
                if (scale > 1) {
                    // Stepping back one keeps the subsampled decode at or above the 256-pixel
                    // target, and the exact resize follows. In the 48x48 example inSampleSize
                    // becomes 2, which decodes to 24x24.
                    scale--;
                    // scale to max possible inSampleSize that still yields an image
                    // larger than target
                    BitmapFactory.Options o1 = new BitmapFactory.Options();
                    o1.inSampleSize = scale;
                    b = BitmapFactory.decodeStream(f, null, o1);

                    // resize to desired dimensions
                    int height = b.getHeight();
                    int width = b.getWidth();
                    log("1th scale operation dimenions - width: " + width + "," + "height: " + height);

                    // Chooses y = sqrt(256*height/width) and x = y*width/height, so x*y is 256 and
                    // the aspect ratio is kept. For 24x24 this gives 16x16. For width 32 and
                    // height 16, y is about 11.3 and x about 22.6, which truncate to 22x11.
                    double y = Math.sqrt(256 / ((double) width / height));
                    double x = (y / height) * width;

                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, (int) x, (int) y, true);
                    b.recycle();
                    b = scaledBitmap;

                    System.gc();
                } else {
                    // A scale of 1 means the icon already has at most 256 pixels of area, so it is
                    // decoded at full size.
                    b = BitmapFactory.decodeStream(f);
                }
                f.close();

                log("bitmap size - width: " + b.getWidth() + ", height: " + b.getHeight());
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                b.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                b.recycle();
                return outStream.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Only BitmapDrawable icons are handled here. Any other drawable type falls through to
            // the null return.
            if (ri.loadIcon(ctx.getPackageManager()) != null && ri.loadIcon(ctx.getPackageManager()) instanceof BitmapDrawable) {
                Bitmap bm = ((BitmapDrawable) ri.loadIcon(ctx.getPackageManager())).getBitmap();
                if (bm != null) {
                    int width = bm.getWidth();
                    int height = bm.getHeight();
                    // scale to 16x16
                    float scaleWidth = (float) 16 / width;
                    float scaleHeight = (float) 16 / height;

                    // createBitmap() scales the whole source bitmap according to the matrix
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleHeight);

                    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    resizedBitmap.recycle();
                    return outStream.toByteArray();
                }
            }
        }
        return null;
    }

    /**
     * Loads another installed package's resources and renders its binary AndroidManifest.xml as
     * indented XML text, resolving "@<id>" attribute values against that package. configForPackage
     * must run first, because the parsing methods read mCurAm and mCurResources, which it sets.
     */
    static class ManifestParser {
        String pkgName = null;
        String[] mPkgs = null;
        AssetManager mCurAm = null;
        Resources mCurResources = null;
        Context ctx;

        public ManifestParser(Context context) {
            super();
            ctx = context;
        }

        /**
         * Returns the value of the first attribute named "icon" (any case) on an element named
         * "application", or null if none is found or parsing fails. The value comes from
         * getAttribs, so a resource reference has already been turned into a string by
         * resolveValue; the caller opens that string as an APK entry.
         */
        protected String GetSmallestLaunсherIcon(ResolveInfo ri) {
            try {
                // Must run before openXmlResourceParser, because it replaces mCurAm with the
                // target package's asset manager.
                configForPackage(ri.activityInfo.applicationInfo.packageName);
                XmlResourceParser xml = mCurAm.openXmlResourceParser("AndroidManifest.xml");

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                // The binary parser's events are first written out as text by getXMLText, then
                // read again by a standard namespace-aware pull parser.
                xpp.setInput(new StringReader(getXMLText(xml, mCurResources).toString()));
                // The binary parser can be closed here because its whole content now lives in the
                // string.
                xml.close();

                // Returns the type of current event: START_TAG, END_TAG, etc..
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    switch (xpp.getEventType()) {
                        case XmlPullParser.START_TAG:
                            for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                if ((xpp.getName().equalsIgnoreCase("application")) && xpp.getAttributeName(i).equalsIgnoreCase("icon")) {
                                    return xpp.getAttributeValue(i);
                                }
                            }
                            break;
                    }
                    xpp.next(); // move to next element
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Points mCurAm and mCurResources at packageName's assets through createPackageContext and
         * returns true on success. If the package is missing, or a runtime error occurs, the
         * previous pair is restored and false is returned. A null name falls back to the "android"
         * package.
         */
        protected boolean configForPackage(String packageName) {
            boolean found = false;
            if (packageName == null || packageName == "")
                packageName = "android";

            AssetManager initAM = mCurAm;
            Resources initRes = mCurResources;
            try {
                mCurAm = ctx.createPackageContext(packageName, 0).getAssets();
                // The Resources object pairs the foreign assets with this app's display metrics
                // and a null configuration.
                mCurResources = new Resources(mCurAm, ctx.getResources().getDisplayMetrics(), null);
                found = true;
            } catch (PackageManager.NameNotFoundException name) {
                name.printStackTrace();
                mCurAm = initAM;
                mCurResources = initRes;
            } catch (RuntimeException e) {
                // most likely resource not found exception
                mCurAm = initAM;
                mCurResources = initRes;
            }
            return found;
        }

        /**
         * Appends num spaces. A null buffer and a count of zero or less add nothing.
         */
        protected void insertSpaces(StringBuffer sb, int num) {
            if (sb != null) {
                for (int i = 0; i < num; i++)
                    sb.append(" ");
            }
        }

        /**
         * Walks the parser with nextToken(), so comments, CDATA and processing instructions are
         * reported, and writes each event into a StringBuffer. indent goes up before an opening
         * tag is written and down before a closing tag. Example: the root opens at 1 space, a
         * child opens at 2, and the child's close is written at 1. Parse errors are printed and
         * whatever text was built so far is returned.
         */
        protected CharSequence getXMLText(XmlResourceParser xrp, Resources currentResources) {
            StringBuffer sb = new StringBuffer();
            try {
                int indent = 0;
                int eventType = xrp.getEventType();
                while (eventType != XmlResourceParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlResourceParser.START_TAG:
                            indent++;
                            sb.append("\n");
                            insertSpaces(sb, indent);
                            sb.append("<" + xrp.getName());
                            sb.append(getAttribs(xrp, currentResources));
                            sb.append(">");
                            break;

                        case XmlResourceParser.END_TAG:

                            indent--;
                            sb.append("\n");
                            insertSpaces(sb, indent);

                            sb.append("</" + xrp.getName() + ">");
                            break;

                        case XmlResourceParser.TEXT:
                            sb.append("" + xrp.getText());
                            break;
                        case XmlResourceParser.CDSECT:
                            sb.append("<!CDATA[" + xrp.getText() + "]]>");
                            break;
                        case XmlResourceParser.PROCESSING_INSTRUCTION:
                            sb.append("<?" + xrp.getText() + "?>");
                            break;
                        case XmlResourceParser.COMMENT:
                            sb.append("<!--" + xrp.getText() + "-->");
                            break;
                        default:
                            break;
                    }
                    // nextToken() rather than next(), so the non-element cases in the switch above
                    // can actually be reached.
                    eventType = xrp.nextToken();
                }

            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (XmlPullParserException xppe) {
                xppe.printStackTrace();
            }
            return sb;
        }

        private String resolveValue(String in, Resources r) {
            if (in == null)
                return in;
            if (in.startsWith("@") && r != null) {
                try {
                    int num = Integer.parseInt(in.substring(1));
                    return r.getString(num);
                } catch (NumberFormatException nfe) {
                    // just return in
                } catch (RuntimeException re) {
                    return in;
                }
            }
            return in;
        }

        /**
         * Writes each attribute on its own line as name="value", after passing the value through
         * resolveValue. Attribute names come without namespace prefixes, which is why the icon
         * lookup above matches the plain name "icon".
         */
        private CharSequence getAttribs(XmlResourceParser xrp, Resources currentResources) {
            StringBuffer sb = new StringBuffer();
            String val = null;
            for (int i = 0; i < xrp.getAttributeCount(); i++) {
                val = resolveValue(xrp.getAttributeValue(i), currentResources);
                sb.append("\n" + xrp.getAttributeName(i) + "=\"" + val + "\"");
            }
            return sb;
        }
    }

    /**
     * True when at least one activity can handle the intent. Flags 0 means no extra match
     * filtering is requested.
     */
    public static boolean intentCanBeResolved(Intent intent, Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(intent, 0);
        return (pkgAppsList != null && pkgAppsList.size() > 0);
    }

    public static String trimString(String target) {
        return target.trim().replaceAll("[\t\u00A0\u1680\u180E\u2000-\u200A\u202F\u205F\u3000]", "");
    }

    public static String getIDNUrl(String candidat) {
        URL url = null;
        try {
            if (WEB.matcher(candidat).matches())
                url = new URL(candidat);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //if url not valid try to init with http:// prefix
        if (url == null) {
            try {
                if ((WEB.matcher(candidat).matches() == true)) {
                    url = new URL("http://" + candidat);
                } else
                    return candidat;
            } catch (Exception e) {
                e.printStackTrace();
                return candidat;
            }
        }

        //url created
        try {
            String newHost = IDN.toASCII(url.getHost());
            if (!newHost.equals(url.getHost())) {
                //need convert
                url = new URL(url.getProtocol(), newHost, url.getPort(), url.getFile());
                return url.toString();
            } else {
                //no change
                return url.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return candidat;
    }

    /**
     * Same parsing and fallback steps as getIDNUrl, but the host goes through IDN.toUnicode,
     * turning ASCII-compatible labels back into Unicode for display.
     */
    public static String getValidUrl(String candidat) {
        URL url = null;
        try {
            if (WEB.matcher(candidat).matches())
                url = new URL(candidat);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //if url not valid try to init with http:// prefix
        if (url == null) {
            try {
                if ((WEB.matcher(candidat).matches() == true)) {
                    url = new URL("http://" + candidat);
                } else
                    return candidat;
            } catch (Exception e) {
                e.printStackTrace();
                return candidat;
            }
        }

        //url created
        try {
            String newHost = IDN.toUnicode(url.getHost());
            if (!newHost.equals(url.getHost())) {
                //need convert
                url = new URL(url.getProtocol(), newHost, url.getPort(), url.getFile());
                return url.toString();
            } else {
                //no change
                return url.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return candidat;
    }

    /**
     * True only when both pixel dimensions are under 480x800. Example: a 480x800 screen returns
     * false because 480 is not below 480. The physical diagonal is only logged and does not affect
     * the result.
     */
    public static boolean isNeedLockPosition(Activity context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        log("Screen size " + width + "x" + height + " diagonal " + diagonalSize(context));
        return width < 480 && height < 800;
    }

    /**
     * Converts each axis to inches as pixels divided by dpi, then applies Pythagoras. Example:
     * 1080x1920 at 420 dpi on both axes gives about 2.57 and 4.57 inches, so roughly 5.24. Any
     * failure returns 0.
     */
    public static double diagonalSize(Activity context) {
        double size = 0;
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float screenWidth = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
        } catch (Throwable ignored) {
        }
        return size;
    }

    /**
     * The answer is just the inverse of the pinscreen_portrait boolean resource, so it follows
     * resource qualifiers rather than measuring the screen.
     */
    public static boolean isTablet(Context context) {
        return !context.getResources().getBoolean(R.bool.pinscreen_portrait);
    }

    /**
     * Reads a per-activity flag, keyed by the activity's full class name and defaulting to true,
     * that the lock/unlock-and-save methods below write. When set, the orientation is portrait or
     * landscape according to pinscreen_portrait; when cleared, it is left unspecified. Exceptions
     * are ignored.
     */
    public static void lockScreenOrientation(Activity activity) {
        try {
            if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getClass().getName(), true)) {
                if (activity.getResources().getBoolean(R.bool.pinscreen_portrait)) {
                    // smartphone only
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    // tablet only
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch (Exception ignore) {
        }
    }

    public static void lockAndSaveScreenOrientation(Activity activity) {
        try {
            if (activity.getResources().getBoolean(R.bool.pinscreen_portrait)) {
                // smartphone only
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                // tablet only
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            // Saves true under the same class-name key that lockScreenOrientation reads. commit()
            // writes synchronously before returning.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getClass().getName(), true).commit();
        } catch (Exception ignore) {
        }
    }

    /**
     * Clears the orientation lock and saves false under the class-name key. Unlike the lock
     * methods, this one has no try/catch, so exceptions reach the caller.
     */
    public static void unlockAndSaveScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getClass().getName(), false).commit();
    }

    public static void openAppRating(Context activity) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        boolean marketFound = false;

        // find all applications able to handle our rateIntent
        final List<ResolveInfo> otherApps = activity.getPackageManager().queryIntentActivities(rateIntent, 0);
        if (otherApps != null) {
            for (ResolveInfo otherApp : otherApps) {
                // look for Google Play application
                if (otherApp != null && otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ActivityInfo otherAppActivity = otherApp.activityInfo;
                    ComponentName componentName = new ComponentName(otherAppActivity.applicationInfo.packageName, otherAppActivity.name);
                    // open in a new task, resetting it if needed
                    rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // this make sure only the Google Play app is allowed to
                    // intercept the intent
                    rateIntent.setComponent(componentName);
                    activity.startActivity(rateIntent);
                    marketFound = true;
                    break;
                }
            }
        }

        // if GP not present on device, open web browser
        if (!marketFound) {
            openUrl(activity, null, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        }
    }

    /**
     * From API 11 this uses THREAD_POOL_EXECUTOR so the task can run alongside others instead of
     * waiting on the default serial executor. Earlier versions use plain execute().
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void executeTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }

    /**
     * Replaces the current clipboard data with the supplied text.
     * An empty or null string is replaced by an invisible separator character.
     *
     * @param txt The text to put to the clipboard.
     */
    public static void putTextToClipboard(String txt) {
        String s = TextUtils.isEmpty(txt) ? "\u2063" : txt;
        Context context = CyvaTroApp.getAppContext().getApplicationContext();
        ClipboardManagerCompat clipboard = ClipboardManagerCompatFactory.create(context);
        clipboard.setText(s);
    }

    /**
     * @return The current text in the clipboard, or empty string if none is available.
     */
    public static String getTextFromClipboard() {
        Context context = CyvaTroApp.getAppContext().getApplicationContext();
        String text = "";
        ClipboardManagerCompat clipboard = ClipboardManagerCompatFactory.create(context);
        if (clipboard.hasText()) {
            text = clipboard.getText().toString();
        }
        if (TextUtils.isEmpty(text)) {
            text = "";
        }
        return text;
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context ctx) {
        ActivityManager manager = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Each running service's component class name is compared with serviceClass's fully
        // qualified name. Integer.MAX_VALUE asks for as many entries as the system will report.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * getDir creates the private directory if it is missing; the platform stores it under an
     * "app_" prefix, so the path ends in "app_media".
     */
    public static String getMediaPath(Context ctx) {
        return ctx.getDir("media", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageAvailable() {
        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        // A read-only mount counts as unavailable, because both flags must be true.
        return (mExternalStorageAvailable && mExternalStorageWriteable);
    }

    /**
     * Copies the database file from SPDBManager.getPath into the public Downloads folder. If that
     * folder cannot be created, it copies to the external storage root instead. The file name is
     * "CyvaTroDB_" plus a yyyyMMdd_HHmmss timestamp and ".spdb". The result is reported by toast,
     * shown on the subscribed activity when one exists. If the source file is absent, nothing is
     * written and no toast appears.
     */
    public static void databaseExport() {
        Context context = ((CyvaTroApp) CyvaTroApp.getAppContext()).subscribedActivity();
        if (context == null) {
            context = CyvaTroApp.getAppContext();
        }
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        File f = new File(path);
        if (!f.exists()) {
            if (!f.mkdirs()) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        String errorMessage = context.getString(R.string.error_while_saving);
        String name = "CyvaTroDB_";
        try {
            String url = SPDBManager.getPath(context);
            File src = new File(url);
            if (src.exists()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                name = name.concat(sdf.format(Calendar.getInstance().getTime())).concat(".spdb");
                if (!path.endsWith("/")) {
                    path += "/";
                }
                path += name;
                log(path);
                File dst = new File(path);
                // A second export within the same second produces the same name, so the older file
                // is replaced.
                if (dst.exists()) {
                    dst.delete();
                    dst.createNewFile();
                }
                try (FileInputStream inStream = new FileInputStream(src);
                     FileOutputStream outStream = new FileOutputStream(dst)) {
                    FileChannel inChannel = inStream.getChannel();
                    FileChannel outChannel = outStream.getChannel();
                    // The channel copy starts at offset 0 and asks for the full source length in
                    // one call.
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                }
                String ret = context.getString(R.string.successfully_copied);
                showToast(context, ret + ", " + path, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(context, errorMessage, true);
        }
    }

    /**
     * Decodes webaccount_icon_small once and caches the longer of its two sides, so later calls
     * skip decoding. The decoded bitmap is recycled, because only the number is kept.
     */
    public static int iconSize() {
        if (iconsize == -1) {
            Bitmap bm = BitmapFactory.decodeResource(CyvaTroApp.getAppContext().getResources(),
                    R.drawable.webaccount_icon_small);
            iconsize = Math.max(bm.getHeight(), bm.getWidth());
            bm.recycle();
        }
        return iconsize;
    }

    /**
     * Decodes image bytes into a square whose side is iconSize(), stretching if the source is not
     * square.
     */
    public static Bitmap createBitmap(byte[] arr) {
        return createBitmapAndResize(arr, iconSize(), iconSize());
    }

    /**
     * Note the argument order: height comes before width. Scale factors are computed per axis, so
     * aspect ratio is not kept. Example: 100x50 resized to height 20, width 40 uses factors 0.4
     * and 0.4 and gives 40x20. The source bitmap is not recycled; it stays with the caller.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        if (bm == null)
            return null;
        if ((newHeight <= 0) || (newWidth <= 0))
            return null;

        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth / width);
        float scaleHeight = ((float) newHeight / height);
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, true);
        return resizedBitmap;
    }

    /**
     * szx is the target width and szy the target height. Returns null for empty input, for bytes
     * BitmapFactory cannot decode, or for zero dimensions. An image already at the target size is
     * returned as decoded. Otherwise it is stretched per axis and the intermediate is recycled;
     * for example, 32x16 to 24x24 uses factors 0.75 and 1.5.
     */
    public static Bitmap createBitmapAndResize(byte[] arr, int szx, int szy) {
        if ((arr == null) || (arr.length == 0))
            return null;
        Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(arr));
        if (bm != null) {
            //resize
            int width = bm.getWidth();
            int height = bm.getHeight();

            if ((height <= 0) || (width <= 0))
                return null;

            if ((height != szy) || (width != szx)) {
                float scaleWidth = ((float) szx / width);
                float scaleHeight = ((float) szy / height);
                // CREATE A MATRIX FOR THE MANIPULATION
                Matrix matrix = new Matrix();
                // RESIZE THE BIT MAP
                matrix.postScale(scaleWidth, scaleHeight);
                // "RECREATE" THE NEW BITMAP
                Bitmap resizedBitmap = Bitmap.createBitmap(
                        bm, 0, 0, width, height, matrix, true);
                bm.recycle();
                return resizedBitmap;
            }
        }
        return bm;
    }

    public static String removeAccents(String text) {
        // NFD splits a character such as "è" into "e" plus a combining mark, and the regex removes
        // those marks, so "Crème" becomes "Creme". Letters that do not decompose are left as they
        // are.
        return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    public static void expandView(final View v) {
        expandView(v, 1f);
    }

    /**
     * The view is measured once, and targetheight is applied as a multiplier. The animation then
     * grows the layout height linearly from 0. On the final frame the height becomes WRAP_CONTENT,
     * so the view can change size with its content later.
     */
    public static void expandView(final View v, float targetheight) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = (int) (v.getMeasuredHeight() * targetheight);

        // The height is zeroed before the view becomes VISIBLE, so the first drawn frame is
        // collapsed instead of flashing at full size.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Starts from the view's last measured height and shrinks the layout height linearly to 0. On
     * the final frame it sets GONE instead of writing a height. Duration uses the same 1 dp per ms
     * rule as expandView.
     */
    public static void collapseView(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Wraps os so that everything written is AES-encrypted under a key built from pass. The
     * password is repeated from its own start until it has 16 characters, then cut to 16; for
     * example "abc" becomes "abcabcabcabcabca". An empty or null password throws inside the try,
     * and the method then returns null.
     */
    @SuppressLint("GetInstance")
    public static DataOutputStream getEncodedOutputStream(OutputStream os, String pass) throws IOException {
        try {
            int i = 0;

            while (pass.length() < 16) {
                pass += pass.charAt(i);
                i++;
            }

            if (pass.length()>16){
                pass=pass.substring(0,16);
            }

            Cipher c=null;
            try {
                // getBytes() uses the platform default charset. If that gives a byte length AES
                // rejects, for example 16 characters including one non-ASCII character encoding to
                // 17 bytes, init throws and the fallback below runs.
                byte[] keys = pass.getBytes();
                SecretKey key = new SecretKeySpec(keys, "AES");
                c = Cipher.getInstance("AES/ECB/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, key);
            } catch(Throwable ex){
                ex.printStackTrace();
            }

            if (c==null){
                try {
                    // The fallback takes the UTF-8 bytes and truncates or zero-pads them to
                    // exactly 16, which is always a valid AES-128 key length.
                    byte[] keys = Arrays.copyOf(pass.getBytes("UTF-8"),16);
                    SecretKey key = new SecretKeySpec(keys, "AES");
                    c = Cipher.getInstance("AES/ECB/NoPadding");
                    c.init(Cipher.ENCRYPT_MODE, key);
                } catch(Throwable ex){
                    ex.printStackTrace();
                }
            }

            // With NoPadding each block must be a full 16 bytes, so callers pad the plaintext with
            // alignDataOutputStream before closing.
            return new DataOutputStream(new CipherOutputStream(os, c));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends zero bytes up to the next multiple of 16, based on the bytes counted by this
     * DataOutputStream. Example: size 20 gets 12 zeros to reach 32. An already aligned size of 32
     * gets a full extra 16, giving 48.
     */
    public static void alignDataOutputStream(DataOutputStream dos) throws Exception {
        int added=((dos.size()/16+1)*16-dos.size());
        for (int qq=0;qq<added;qq++)
            dos.writeByte(0);
    }

    /**
     * Decrypting mirror of getEncodedOutputStream, using the same 16-character key derivation and
     * the same charset fallback, so one password yields one key. Here an empty or null password
     * throws to the caller instead of giving null. Zero padding added by alignDataOutputStream
     * comes out in the plaintext, so readers must know where their data ends.
     */
    @SuppressLint("GetInstance")
    public static DataInputStream getDecodedStreamForStream(InputStream is, String pass) throws Exception {
        int i = 0;

        while (pass.length() < 16) {
            pass += pass.charAt(i);
            i++;
        }

        if (pass.length()>16){
            pass=pass.substring(0,16);
        }

        Cipher c=null;
        try {
            byte[] keys = pass.getBytes();
            SecretKey key = new SecretKeySpec(keys, "AES");
            c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key);
        } catch(Throwable ex){
            ex.printStackTrace();
        }

        if (c==null){
            try {
                byte[] keys = Arrays.copyOf(pass.getBytes("UTF-8"),16);
                SecretKey key = new SecretKeySpec(keys, "AES");
                c = Cipher.getInstance("AES/ECB/NoPadding");
                c.init(Cipher.DECRYPT_MODE, key);
            } catch(Throwable ex){
                ex.printStackTrace();
            }
        }

        return new DataInputStream(new CipherInputStream(is, c));
    }

    /**
     * Indexed by a 4-bit value to get its upper-case hex digit.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two upper-case hex digits, high nibble first. The & 0xFF keeps negative
     * bytes from sign-extending, so -1 gives "FF" and {0x0A, -1} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads two characters per byte, high nibble first, accepting either case through
     * Character.digit. Example: "0aFF" gives {0x0A, -1}. The input must have even length, because
     * an odd length throws at charAt(i+1) on the last pair.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Shows raw/news.html in a WebView dialog. When the page finishes loading, JavaScript writes
     * app_version_name into the element with id current_version_name. A "don't show again"
     * checkbox stores the inverse of its state in display_changelog_on_start. onEndListener runs
     * on OK and, with a null view, on cancel.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void showChangeLog(final Context ctx, final android.view.View.OnClickListener onEndListener) {
        final String verName = ctx.getString(R.string.app_version_name);
        WebView wV = new WebView(ctx);
        wV.getSettings().setJavaScriptEnabled(true);
        // The version can only be injected after onPageFinished, because the target element does
        // not exist until the page has loaded.
        wV.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.loadUrl("javascript:document.getElementById(\"current_version_name\").innerHTML = \"" +
                        verName + "\";");
            }
        });
        wV.loadUrl("file:///android_res/raw/news.html");
        AssetsFontCheckBox check = new AssetsFontCheckBox(ctx);
        check.setText(R.string.dont_show_again);
        check.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sticky_checkbox_selector, 0, 0, 0);
        // 10 dp converted to pixels for this screen's density.
        int dp10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ctx.getResources().getDisplayMetrics());
        check.setCompoundDrawablePadding(dp10);
        check.setBackgroundDrawable(null);
        check.setButtonDrawable(android.R.color.transparent);
        check.setPadding(0, 0, 0, 0);

        boolean on = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("display_changelog_on_start", true);
        // The box starts checked when display_changelog_on_start is false, which matches the
        // inverted value its listener saves.
        check.setChecked(!on ? true : false);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("display_changelog_on_start", !isChecked).commit();
            }
        });
        final SPDialog changelog = new SPDialog(ctx);
        changelog.setTitle(R.string.whats_new);
        changelog.setStyle(SPDialog.STYLE_INFO);
        changelog.addContentView(wV, null);
        changelog.addWidgetView(check);
        changelog.setPositiveButton(ctx.getString(R.string.ok), onEndListener);
        changelog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onEndListener != null) {
                    onEndListener.onClick(null);
                }
            }
        });
        changelog.show();
    }

    /**
     * Sorting TreeSet locale independent
     */
    public static TreeSet<String> sort(Collection<String> set) {
        TreeSet<String> sortedSet = new TreeSet<String>(new Comparator<String>() {
            Collator collator = Collator.getInstance(Locale.US);

            @Override
            public int compare(String lhs, String rhs) {
                return collator.compare(lhs, rhs);
            }
        });
        sortedSet.addAll(set);
        return sortedSet;
    }

    /**
     * Orders by name with a US-locale Collator, then by the difference of ids, then by class name.
     * Only items matching on all three count as duplicates in a TreeSet.
     */
    private static class SPItemsComparatorByName implements Comparator<SPItem> {
        Collator collator = Collator.getInstance(java.util.Locale.US);

        @Override
        public int compare(SPItem lhs, SPItem rhs) {
            int r = collator.compare(lhs.getName(), rhs.getName());
            if (r == 0) {
                r = (int) (lhs.getId() - rhs.getId());
            }
            // ids are counted per record type: records of two types may share name and id
            if (r == 0) {
                r = lhs.getClass().getName().compareTo(rhs.getClass().getName());
            }
            return r;
        }
    }

    /**
     * Sorts groups (SPItemsGroup) and other items separately with SPItemsComparatorByName. It
     * returns groups first, then a divider SPItem with id -1 (only if there are groups), then the
     * items. Example: groups B and A with item z give [A, B, divider, z]. Entries the comparator
     * sees as equal are kept once.
     */
    public static ArrayList<SPItem> sortSPItemsByName(Collection<? extends SPItem> spItems) {
        ArrayList<SPItem> sortedList;
        if (spItems.isEmpty()) {
            sortedList = new ArrayList<>();
        } else {
            TreeSet<SPItem> tempGroups = new TreeSet<>(new SPItemsComparatorByName());
            TreeSet<SPItem> tempItems = new TreeSet<>(new SPItemsComparatorByName());
            for (SPItem item : spItems) {
                if (item instanceof SPItemsGroup)
                    tempGroups.add(item);
                else
                    tempItems.add(item);
            }
            sortedList = new ArrayList<>();
            if (!tempGroups.isEmpty()) {
                sortedList.addAll(tempGroups);
                SPItem divider = new SPItem();
                divider.setId(-1L);
                sortedList.add(divider);//add divider
            }
            sortedList.addAll(tempItems);
        }
        return sortedList;
    }

    /**
     * True when there is an active network and it reports itself connected.
     */
    public static boolean isConnection(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Checks only the type of the active network, not whether it is connected, so a Wi-Fi network
     * that is still connecting also returns true.
     */
    public static boolean isWiFi(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }


    /**
     * Requires a connected active network whose type is TYPE_MOBILE.
     */
    public static boolean isConnectedMobile(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Requires a connected active network, then applies isConnectionFast to its type and subtype.
     */
    public static boolean isConnectedFast(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && isConnectionFast(activeNetworkInfo.getType(), activeNetworkInfo.getSubtype());
    }

    /**
     * Check if there is fast connectivity.
     * Wi-Fi always counts as fast; on mobile, UMTS, EVDO, HSPA, EHRPD and LTE subtypes count as fast.
     */
    public static boolean isConnectionFast(int type, int subType) {
        boolean fast = false;
        if (type == ConnectivityManager.TYPE_WIFI) {
            fast = true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    fast = true;

                    break;
                // These subtypes, and any subtype not listed, count as slow. Any network type
                // other than Wi-Fi or mobile also returns false.
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                default:
                    fast = false;
                    break;
            }
        }
        return fast;
    }

    /**
     * Copies value (with a toast), then replaces any earlier clipboard notification with one whose
     * tap broadcasts to ClipboardReceiver with checkClipboard=false. It also sets a wake-up alarm
     * one minute later that broadcasts with checkClipboard=true. Both broadcasts carry the copied
     * text. Any failure shows a generic error toast.
     */
    public static void copy(String value, Context context) {
        try {
            copySimple(value, context);

            NotificationManagerCompat nMgr = NotificationManagerCompat.from(context);
            nMgr.cancel(NOTIFICATION_CLIPBOARD_ID);

            Intent clickIntent = new Intent(context, ClipboardReceiver.class);
            clickIntent.putExtra("copiedText", value);
            clickIntent.putExtra("checkClipboard", false);
            clickIntent.setAction(Intent.ACTION_MAIN);

            // Request code 0 with FLAG_CANCEL_CURRENT replaces the tap intent left by an earlier
            // copy. Its ACTION_MAIN action keeps it apart from the alarm intent, which has no
            // action, so neither cancels the other.
            final PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setContentTitle(context.getResources().getString(R.string.clipboard_contains_private_data))
                            .setContentText(context.getResources().getString(R.string.click_notification_to_clear_clipboard))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getResources()
                                    .getString(R.string.click_notification_to_clear_clipboard)))
                            .setAutoCancel(false)
                            .setContentIntent(pIntent)
                            .setSmallIcon(android.R.drawable.ic_dialog_alert);

            nMgr.notify(NOTIFICATION_CLIPBOARD_ID, mBuilder.build());

            Intent alarmIntent = new Intent(context, ClipboardReceiver.class);
            alarmIntent.putExtra("copiedText", value);
            alarmIntent.putExtra("checkClipboard", true);

            // Same request code and flag as the tap intent, so each new copy cancels the
            // previously scheduled alarm and starts the one-minute wait again.
            PendingIntent pAlarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // check the clipboard again after one minute
            long when = System.currentTimeMillis() + 60000L;
            am.set(AlarmManager.RTC_WAKEUP, when, pAlarmIntent);
        } catch (Exception ex) {
            showToast(context, context.getResources().getString(R.string.unexpected_error_try_again), true);
            ex.printStackTrace();
        }
    }

    /**
     * Puts value on the clipboard and shows the "successfully copied" toast, with no notification
     * or alarm.
     */
    public static void copySimple(String value, Context context) {
        putTextToClipboard(value);
        showToast(context, context.getResources().getString(R.string.successfully_copied), true);
    }

    /**
     * Opens the default messaging app through a VIEW intent on a bare "sms:" URI, prefilled
     * through the sms_body extra. If no app can handle it, the exception becomes an error toast.
     */
    public static void sendSms(String smsBody, Context context) {
        try {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
            smsIntent.putExtra("sms_body", smsBody);

            context.startActivity(smsIntent);
        } catch (Exception ex) {
            showToast(context, context.getResources().getString(R.string.unexpected_error_try_again), true);
            ex.printStackTrace();
        }
    }

    public static void showToast(Context context, String msg, boolean longT) {
        Toast.makeText(context, msg, longT ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Short multi-line snackbar whose OK action sends a crash report through CrashReportHandler
     * and then thanks the user with a short toast.
     */
    public static void showReportSnackbar(final Activity context) {
        Snackbar snackbar = Snackbar.with(context)
                .text(context.getString(R.string.feedback))
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                .type(SnackbarType.MULTI_LINE)
                .actionLabel(context.getString(R.string.ok))
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        CrashReportHandler.ReportError(context);
                        MiscMethods.showToast(context, context.getResources().getString(R.string.tnx_4_help), false);
                    }
                });
        snackbar.show(context);
    }

    /**
     * Shows an SPDialog with one OK button. When context is not an Activity, the window type is
     * set to TYPE_SYSTEM_ALERT so it can appear without an activity window. Style 2 (the error
     * style used by showAlertForResponse) also offers the report snackbar, posted here through
     * runOnUiThread.
     */
    public static void showAlert(int style, String title, String message, final Context context) {
        final SPDialog dialog = new SPDialog(context);
        if (!(context instanceof Activity)) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.setStyle(style);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(context.getResources().getString(R.string.ok), null);
        dialog.show();
        if (style == 2 && (context instanceof Activity)) {
            ((Activity) context).runOnUiThread(() -> showReportSnackbar((Activity) context));
        }
    }

    /**
     * Same as the String variant but keeps the SpannableString formatting, and shows the style-2
     * snackbar directly instead of posting it.
     */
    public static void showAlert(int style, String title, SpannableString message, final Context context) {
        final SPDialog dialog = new SPDialog(context);
        if (!(context instanceof Activity)) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.setStyle(style);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(context.getResources().getString(R.string.ok), null);
        dialog.show();
        if (style == 2 && (context instanceof Activity)) {
            showReportSnackbar((Activity) context);
        }
    }

    /**
     * Convenience form of the method below with showManate set to false.
     */
    public static void showAlert(int style, String title, String message, final Context context, final View.OnClickListener okListener) {
        showAlert(style, title, message, context, okListener, false);
    }

    /**
     * Like the plain variant, but lets the caller handle the OK click and passes showManate to
     * setUseManatee.
     */
    public static void showAlert(int style, String title, String message, final Context context, final View.OnClickListener okListener, boolean showManate) {
        final SPDialog dialog = new SPDialog(context);
        if (!(context instanceof Activity)) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.setUseManatee(showManate);
        dialog.setStyle(style);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(context.getResources().getString(R.string.ok), okListener);
        dialog.show();
        if (style == 2 && (context instanceof Activity)) {
            showReportSnackbar((Activity) context);
        }
    }

    /**
     * The title is error_X formatted with the response code, and the message comes from
     * getMessageForResult. The alert always uses style 2.
     */
    public static void showAlertForResponse(CallbackResponse response, Context ctx) {
        String title = ctx.getResources().getString(R.string.error_X, response.getCode());
        String message = getMessageForResult(response, ctx);
        showAlert(2, title, message, ctx);
    }

    public static void showAlertForResponse(CallbackResponse response, final View.OnClickListener okListener, Context ctx) {
        String title = ctx.getResources().getString(R.string.error_X, response.getCode());
        String message = getMessageForResult(response, ctx);
        showAlert(2, title, message, ctx, okListener);
    }

    /**
     * Maps known response codes to localized messages, inserting app or brand names where the
     * string expects them. Codes 2 and 3 share one message. Any other code gives the untranslated
     * "Result <result>. <mess>".
     */
    public static String getMessageForResult(CallbackResponse response, Context ctx) {
        String message;

        switch (response.getCode()) {
            case 1:
                message = ctx.getResources().getString(R.string.err0001_msg);
                break;
            case 2:
            case 3:
                message = ctx.getResources().getString(R.string.err0003_msg, ctx.getString(R.string.app_name));
                break;

            case 1001:
                message = ctx.getResources().getString(R.string.err1001_msg, ctx.getString(R.string.brand_account), ctx.getString(R.string.brand_id), ctx.getString(R.string.brand_pass));
                break;

            case 1002:
                message = ctx.getResources().getString(R.string.err1002_msg);
                break;

            case 1003:
                message = ctx.getResources().getString(R.string.err1003_msg);
                break;

            case 1004:
                message = ctx.getResources().getString(R.string.err1004_msg);
                break;

            case 1006:
                message = ctx.getResources().getString(R.string.err1006_msg, ctx.getString(R.string.brand_id));
                break;

            case 1007:
                message = ctx.getResources().getString(R.string.err1007_msg, ctx.getString(R.string.brand_account));
                break;

            case 1008:
                message = ctx.getResources().getString(R.string.err1008_msg);
                break;

            case 1053:
                message = ctx.getResources().getString(R.string.err1053_msg);
                break;

            case 2001:
                message = ctx.getResources().getString(R.string.err2001_msg, ctx.getString(R.string.brand_id));
                break;

            case 2002:
                message = ctx.getResources().getString(R.string.err2002_msg, ctx.getString(R.string.brand_id));
                break;

            case 2011:
                message = ctx.getResources().getString(R.string.err2011_msg, ctx.getString(R.string.master_password));
                break;

            case 2021:
                message = ctx.getResources().getString(R.string.err2021_msg);
                break;

            case 2022:
                message = ctx.getResources().getString(R.string.err2022_msg);
                break;

            case 2023:
                message = ctx.getResources().getString(R.string.err2023_msg);
                break;

            case 2025:
                message = ctx.getResources().getString(R.string.err2025_msg);
                break;

            case 4001:
                message = ctx.getResources().getString(R.string.err4001_msg, ctx.getString(R.string.brand_account));
                break;

            case 4003:
                message = ctx.getResources().getString(R.string.err4003_msg);
                break;

            case 4053:
                message = ctx.getResources().getString(R.string.err4053_msg);
                break;

            case 9100:
                message = ctx.getResources().getString(R.string.err9100_msg);
                break;
            case 9101:
                message = ctx.getResources().getString(R.string.err9101_msg);
                break;
            case 9102:
                message = ctx.getResources().getString(R.string.err9102_msg);
                break;
            case 9103:
                message = ctx.getResources().getString(R.string.err9103_msg);
                break;
            case 9104:
                message = ctx.getResources().getString(R.string.err9104_msg);
                break;
            case 9105:
                message = ctx.getResources().getString(R.string.err9105_msg);
                break;
            case 9106:
                message = ctx.getResources().getString(R.string.err9106_msg);
                break;
            case 9107:
                message = ctx.getResources().getString(R.string.err9107_msg);
                break;
            case 9108:
                message = ctx.getResources().getString(R.string.err9108_msg);
                break;
            case 9109:
                message = ctx.getResources().getString(R.string.err9109_msg);
                break;
            case 9110:
                message = ctx.getResources().getString(R.string.err9110_msg);
                break;
            case 9111:
                message = ctx.getResources().getString(R.string.err9111_msg);
                break;
            case 9112:
                message = ctx.getResources().getString(R.string.err9112_msg);
                break;
            case 9113:
                message = ctx.getResources().getString(R.string.err9113_msg);
                break;
            case 9114:
                message = ctx.getResources().getString(R.string.err9114_msg);
                break;
            case 9116:
                message = ctx.getResources().getString(R.string.err9116_msg);
                break;
            case 9154:
                message = ctx.getResources().getString(R.string.err9154_msg);
                break;
            case 9155:
                message = ctx.getResources().getString(R.string.err9155_msg);
                break;
            case 9157:
                message = ctx.getResources().getString(R.string.err9157_msg);
                break;
            case 9160:
                message = ctx.getResources().getString(R.string.err9160_msg);
                break;
            case 9165:
                message = ctx.getResources().getString(R.string.err9165_msg);
                break;

            case 9200:
                message = ctx.getResources().getString(R.string.err9200_msg);
                break;
            case 9201:
                message = ctx.getResources().getString(R.string.err9201_msg);
                break;
            case 9202:
                message = ctx.getResources().getString(R.string.err9202_msg);
                break;
            case 9203:
                message = ctx.getResources().getString(R.string.err9203_msg);
                break;

            case 9250:
                message = ctx.getResources().getString(R.string.err9250_msg);
                break;
            case 9252:
                message = ctx.getResources().getString(R.string.err9252_msg);
                break;
            case 9253:
                message = ctx.getResources().getString(R.string.err9253_msg);
                break;
            default:
                message = "Result " + response.getResult() + ". " + response.getMess();
        }


        return message;
    }

    /** Whether host is the domain itself or one of its subdomains. */
    public static boolean isDomainOrSubdomain(String host, String domain) {
        // The leading dot blocks lookalikes: "a.example.com" matches "example.com", but
        // "badexample.com" does not. Comparison is case-sensitive.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    public static boolean openUrl(Context context, String url) {
        return openUrl(context, null, url);
    }

    @SuppressLint("NewApi")
    public static boolean openUrl(Context context, ResolveInfo rI, String url) {
        try {
            String s = url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            else
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (rI != null) {
                ActivityInfo activity = rI.activityInfo;
                intent.setPackage(activity.packageName);
            }

            context.startActivity(intent);

            return true;
        } catch (Exception ex) {
            showToast(context, context.getResources()
                    .getString(R.string.unexpected_error_try_again), true);
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Factories for ready-made view animations. Those without a duration argument run for 333 ms,
     * and the slides use an accelerating interpolator.
     */
    public static class Animations {
        /**
         * Makes a listener that, when the animation ends, sets the view to GONE or INVISIBLE as
         * requested. Any other visibility value, such as VISIBLE, is treated as GONE.
         */
        public static Animation.AnimationListener getFadeOutListener(final View view, final int visibility) {
            Runnable fadeOutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (visibility == View.GONE || visibility == View.INVISIBLE) {
                        view.setVisibility(visibility);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
            };
            return getAnimationListener(null, null, fadeOutRunnable);
        }

        /**
         * Adapts up to three Runnables to AnimationListener callbacks. A null Runnable makes that
         * callback do nothing.
         */
        public static Animation.AnimationListener getAnimationListener(final Runnable onStart, final Runnable onRepeat, final Runnable onEnd) {
            Animation.AnimationListener
                    listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (onStart != null) {
                        onStart.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (onRepeat != null) {
                        onRepeat.run();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (onEnd != null) {
                        onEnd.run();
                    }
                }
            };
            return listener;
        }

        /**
         * The anonymous subclass's instance initializer sets the duration during construction, so
         * the caller gets a configured animation.
         */
        public static Animation getFade(float start, float end, long duration) {
            Animation
                    fadeInAnimation = new AlphaAnimation(start, end) {
                {
                    setDuration(duration);
                }
            };
            return fadeInAnimation;
        }

        public static Animation getFadeIn() {
            return getFade(0.0f, 1.0f, 333);
        }

        public static Animation getFadeOut() {
            return getFade(1.0f, 0.0f, 333);
        }

        /**
         * The Y offset runs from 100% of the view's own height to 0, so the view slides up into
         * place from just below.
         */
        public static Animation getInFromBottom() {
            Animation
                    inFromBottomAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f) {
                {
                    setDuration(333);
                    setInterpolator(new AccelerateInterpolator());
                }
            };
            return inFromBottomAnimation;
        }

        /**
         * Reverse of getInFromBottom: moves down by its own height, from 0 to 100%.
         */
        public static Animation getOutToBottom() {
            Animation
                    outToBottomAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f) {
                {
                    setDuration(333);
                    setInterpolator(new AccelerateInterpolator());
                }
            };
            return outToBottomAnimation;
        }

        /**
         * The X offset runs from one parent width to 0, entering from the right edge.
         */
        public static Animation getInFromRight() {
            Animation
                    inFromRightAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f) {
                {
                    setDuration(333);
                    setInterpolator(new AccelerateInterpolator());
                }
            };
            return inFromRightAnimation;
        }

        /**
         * The X offset runs from 0 to minus one parent width, leaving past the left edge.
         */
        public static Animation getOutToLeft() {
            Animation
                    outToLeftAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f) {
                {
                    setDuration(333);
                    setInterpolator(new AccelerateInterpolator());
                }
            };
            return outToLeftAnimation;
        }

        /**
         * The X offset runs from minus one parent width to 0, entering from the left edge.
         */
        public static Animation getInFromLeft() {
            Animation
                    inFromLeftAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f) {
                {
                    setDuration(333);
                    setInterpolator(new AccelerateInterpolator());
                }
            };
            return inFromLeftAnimation;
        }

        public static Animation getInFromTop() {
            return getInFromTop(333);
        }

        /**
         * Y scale goes from 0 to 1 around an absolute pivot at y=0, so the view unfolds downward
         * from its top edge. X stays at 1.
         */
        public static Animation getInFromTop(long duration) {
            return new ScaleAnimation(1, 1, 0, 1, 0.5f, 0) {
                {
                    setDuration(duration);
                    setInterpolator(new AccelerateInterpolator());
                }
            };
        }

        public static Animation getOutToTop() {
            return getOutToTop(333);
        }

        /**
         * Y scale goes from 1 to 0 around the top edge, folding the view up into it.
         */
        public static Animation getOutToTop(long duration) {
            return new ScaleAnimation(1, 1, 1, 0, 0.5f, 0) {
                {
                    setDuration(duration);
                    setInterpolator(new AccelerateInterpolator());
                }
            };
        }

        /**
         * The X offset runs from 0 to one parent width, leaving past the right edge.
         */
        public static Animation getOutToRight() {
            Animation
                    outToRightAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f) {
                {
                    setDuration(333);
                    setInterpolator(new AccelerateInterpolator());
                }
            };
            return outToRightAnimation;
        }
    }

    /**
     * A lazily created shared instance that checks strings against Patterns.EMAIL_ADDRESS. The
     * matcher field is overwritten on each isValid call.
     */
    public static class EmailValidator {
        static EmailValidator validator = null;
        private Pattern pattern = Patterns.EMAIL_ADDRESS;
        private Matcher matcher;

        public static EmailValidator getInstance() {
            if (validator == null) {
                validator = new EmailValidator();
            }

            return validator;
        }

        private EmailValidator() {
        }

        /**
         * The whole string must match, not just part of it. A null argument throws from
         * pattern.matcher.
         */
        public boolean isValid(String hex) {
            matcher = pattern.matcher(hex);
            return matcher.matches();
        }
    }

    /**
     * Uses the default enter_master_to_make_changes message and no system-alert window.
     */
    public static void showMasterPasswordDialog(Context ctx, String pass, Runnable successfulAuthRunnable, Runnable onCancelRunnable) {
        showMasterPasswordDialog(ctx, pass, successfulAuthRunnable, onCancelRunnable, false);
    }

    /**
     * Fills in the default message and passes systemAlert through.
     */
    public static void showMasterPasswordDialog(Context ctx, String pass, Runnable successfulAuthRunnable, Runnable onCancelRunnable,
                                                boolean systemAlert) {
        showMasterPasswordDialog(ctx, ctx.getResources().getString(R.string.enter_master_to_make_changes),
                pass, successfulAuthRunnable, onCancelRunnable, systemAlert);
    }

    /**
     * Asks for the master password and checks it by opening the database. On success it runs
     * successfulAuthRunnable. On failure, or empty input, it shows a toast and opens a new dialog
     * prefilled with what was typed. Cancelling runs onCancelRunnable, so that must not be null.
     * With systemAlert the dialog uses a system-alert window and black text.
     */
    public static void showMasterPasswordDialog(final Context ctx, final String msg, String pass, final Runnable successfulAuthRunnable,
                                                final Runnable onCancelRunnable, final boolean systemAlert) {
        final RelativeLayout dialogV = (RelativeLayout) MiscMethods.inflateTextPasswordLayout(ctx);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int dp15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, ctx.getResources().getDisplayMetrics());
        params.topMargin = dp15;
        dialogV.setLayoutParams(params);

        final EditText passwordEditText = (EditText) dialogV.findViewById(R.id.passwordEditText);
        passwordEditText.setText(pass);
        final SPDialog pinDialog = new SPDialog(ctx);
        pinDialog.setTitle(ctx.getResources().getString(R.string.master_required));
        if (!TextUtils.isEmpty(msg)) {
            pinDialog.setMessage(msg);
        }
        pinDialog.setPositiveButton(ctx.getResources().getString(R.string.unlock),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View which) {
                        String masterPassword = passwordEditText.getText().toString();
                        // Empty input is rejected before touching the database, through the same
                        // toast-and-reopen path as a wrong password.
                        if (!masterPassword.equals("")) {
                            pinDialog.dismiss();
                            SPDBManager spdbManager = new SPDBManager(ctx);
                            spdbManager.spdb.GlobalInit();
                            spdbManager.spdb.InitCrypto();
                            // A return of 0 is treated as a successful open. The manager is closed
                            // right after, so this only verifies the password.
                            int openRet = spdbManager.spdb.OpenDatabase(spdbManager.PATH, SPDBManager.DEFAULT_USERNAME, masterPassword,
                                    spdbManager.dbHandle);
                            spdbManager.close();

                            if (openRet == 0) {
                                if (systemAlert) {
                                    // Only the system-alert flow stores the credentials through
                                    // SPDBManager.setUsernamePassword before continuing.
                                    SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, masterPassword);
                                }
                                successfulAuthRunnable.run();
                            } else {
                                MiscMethods.showToast(
                                        ctx,
                                        ctx.getResources().getString(
                                                R.string.authentication_failed), true);
                                // Each failed attempt builds a fresh dialog through the full
                                // overload, keeping msg and the callbacks and prefilling the
                                // rejected password.
                                MiscMethods.showMasterPasswordDialog(ctx, msg, masterPassword, successfulAuthRunnable, onCancelRunnable,
                                        systemAlert);
                            }

                        } else {
                            MiscMethods.showToast(ctx, ctx.getResources().getString(
                                    R.string.authentication_failed), true);
                            MiscMethods.showMasterPasswordDialog(ctx, msg, masterPassword, successfulAuthRunnable, onCancelRunnable,
                                    systemAlert);
                        }
                    }
                });
        pinDialog.setCancelable(true);
        pinDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pinDialog.dismiss();
                onCancelRunnable.run();
            }
        });
        pinDialog.setView(dialogV);
        if (systemAlert) {
            pinDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            passwordEditText.setTextColor(Color.BLACK);
            passwordEditText.setCursorVisible(true);
        }
        // Selecting all prefilled text lets the first keystroke replace it.
        passwordEditText.setSelection(0, passwordEditText.getText().toString().length());
        passwordEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
        pinDialog.show();
    }

    /**
     * Does nothing when no view has focus. Otherwise it hides the soft keyboard using the focused
     * view's window token.
     */
    public static void hideKeyboard(final Activity context) {
        if (context.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(context.getCurrentFocus()
                    .getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Hashes the string's default-charset bytes with SHA-256 into 64 lower-case hex characters.
     * Adding 0x100 and dropping the first character keeps a leading zero: 0x0a becomes "10a" and
     * then "0a". Any exception, including null input, gives null.
     */
    public static String getSHA256Hash(String string) {
        String retVal = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(string.getBytes());
            byte byteData[] = md.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }
            retVal = sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retVal;
    }

    /**
     * Long-click handler that copies a TextView's text, after an optional confirmation dialog
     * controlled by the confirm_long_click_copy preference.
     */
    public static class LongClickCopyListener implements View.OnLongClickListener {
        private String dialogTitle;

        public LongClickCopyListener(String title) {
            dialogTitle = title;
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long press unconsumed for views that are clickable. A
            // non-clickable view must be a TextView, or the cast below throws.
            if (v.isClickable()) {
                MiscMethods.log("view is clickable");
                return false;
            }
            TextView tV = (TextView) v;
            final Context ctx = v.getContext();
            final String text = tV.getText().toString();
            boolean confirmCopy = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("confirm_long_click_copy", true);
            if (confirmCopy) {
                final AssetsFontCheckBox check = new AssetsFontCheckBox(ctx);
                check.setText(R.string.dont_show_again);
                check.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sticky_checkbox_selector, 0, 0, 0);
                int dp10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ctx.getResources().getDisplayMetrics());
                check.setCompoundDrawablePadding(dp10);
                check.setBackgroundDrawable(null);
                check.setButtonDrawable(android.R.color.transparent);
                check.setPadding(0, 0, 0, 0);
                // Inside this branch confirmCopy is true, so the box always starts unchecked.
                // Checking it saves false, which skips the dialog next time.
                check.setChecked(!confirmCopy);
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("confirm_long_click_copy", !isChecked).commit();
                    }
                });
                final SPDialog dialog = new SPDialog(v.getContext());
                dialog.setTitle(dialogTitle);
                dialog.setMessage(ctx.getString(R.string.copy_prompt));
                dialog.setStyle(SPDialog.STYLE_SUCCESS);
                dialog.setPositiveButton(ctx.getString(R.string.copy), new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes through copy() rather than copySimple(), so the clipboard-clearing
                        // notification and alarm are set up too.
                        MiscMethods.copy(text, ctx);
                    }
                });
                dialog.setNeutralButton(ctx.getString(R.string.cancel), null);
                dialog.addWidgetView(check);
                dialog.show();
            } else {
                MiscMethods.copy(text, ctx);
            }

            // The long press is consumed whether the text was copied at once or the dialog was
            // shown.
            return true;
        }
    }

    /**
     * A mutable holder: a final reference to it, for example one captured by an anonymous class,
     * can still have its value replaced.
     */
    public static class SimpleWrap<T> {
        private T value;

        public SimpleWrap(T v) {
            value = v;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T v) {
            value = v;
        }
    }

    /**
     * Keeps at most the last n values and a running sum, so getAverage() costs O(1). Example: n=3,
     * after adding 1, 2, 3 and 4 the list holds [2, 3, 4], sum is 9 and the average is 3.
     */
    public static class MovingAverage {
        List<Float> numbers;
        float sum = 0;
        int n;

        public MovingAverage(int n) {
            this.numbers = new ArrayList<Float>();
            this.n = n;
        }

        public void add(float a) {
            numbers.add(a);
            sum = sum + a;
            // Once the window is over n, the oldest value is removed and subtracted, keeping sum
            // equal to the list's total.
            if (numbers.size() > n) {
                float a1 = numbers.remove(0);
                sum = sum - a1;
            }
        }

        /**
         * With no values this is 0 divided by 0 in float arithmetic, which gives NaN.
         */
        public float getAverage() {
            return sum / numbers.size();
        }

        /**
         * Empties the window and resets the sum. The window size n is kept.
         */
        public void clear() {
            numbers = new ArrayList<Float>();
            sum = 0;
        }
    }

    /**
     * Inflates password_layout as a text password field. Pressing the eye image switches between
     * hidden and visible password input types and swaps the icon. The selection saved before the
     * switch is restored after it. The touch listener returns false, so the touch is not consumed.
     */
    public static View inflateTextPasswordLayout(Context context) {
        final LayoutInflater passwordLayoutInflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout dialogV = (RelativeLayout) passwordLayoutInflater.inflate(R.layout.password_layout, null);
        final EditText passwordEditText = (EditText) dialogV.findViewById(R.id.passwordEditText);
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ImageView showPasswordImage = (ImageView) dialogV.findViewById(R.id.viewPasswordImage);
        showPasswordImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    int start = passwordEditText.getSelectionStart();
                    int end = passwordEditText.getSelectionEnd();
                    if (passwordEditText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        ((ImageView) v).setImageResource(R.drawable.icon_eye1_pressed);
                    } else if (passwordEditText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        ((ImageView) v).setImageResource(R.drawable.icon_eye1);
                    }
                    passwordEditText.setSelection(start, end);
                }
                return false;
            }
        });
        return dialogV;
    }

    /**
     * Numeric version of inflateTextPasswordLayout. Masking is applied through
     * PasswordTransformationMethod, and the toggle switches to plain TYPE_CLASS_NUMBER with no
     * transformation to show the digits, then back.
     */
    public static View inflateNumberPasswordLayout(Context context) {
        final LayoutInflater passwordLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogV = passwordLayoutInflater.inflate(R.layout.password_layout, null);
        final EditText pinEdit = (EditText) dialogV.findViewById(R.id.passwordEditText);
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        ImageView showPasswordImage = (ImageView) dialogV.findViewById(R.id.viewPasswordImage);
        showPasswordImage.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    int start = pinEdit.getSelectionStart();
                    int end = pinEdit.getSelectionEnd();
                    if (pinEdit.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        pinEdit.setTransformationMethod(null);
                        ((ImageView) v).setImageResource(R.drawable.icon_eye1_pressed);
                    } else if (pinEdit.getInputType() == (InputType.TYPE_CLASS_NUMBER)) {
                        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        pinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        ((ImageView) v).setImageResource(R.drawable.icon_eye1);
                    }
                    pinEdit.setSelection(start, end);
                }
                return false;
            }
        });
        return dialogV;
    }

    /**
     * Encodes s as UTF-8 and XORs every byte with XOR_KEY in that fresh array. Null input, or an
     * encoding failure, gives null.
     */
    public static byte[] getXoredBytes(String s) {
        byte[] xoredBytes = null;
        if (s != null) {
            try {
                xoredBytes = s.getBytes("UTF-8");
                for (int i = 0; i < xoredBytes.length; i++) {
                    xoredBytes[i] ^= (byte) XOR_KEY;
                }
            } catch (Exception e) {
                e.printStackTrace();
                xoredBytes = null;
            }
        }
        return xoredBytes;
    }

    /**
     * XORs a copy of the bytes with XOR_KEY, so the caller's array is left unchanged, and decodes
     * the result as UTF-8. Applying the same key again restores what getXoredBytes encoded. Null
     * input gives null.
     */
    public static String getUnxoredString(byte[] _xoredBytes) {
        String s = null;
        if (_xoredBytes != null) {
            byte[] xoredBytes = new byte[_xoredBytes.length];
            System.arraycopy(_xoredBytes, 0, xoredBytes, 0, _xoredBytes.length);
            for (int i = 0; i < xoredBytes.length; i++) {
                xoredBytes[i] ^= (byte) XOR_KEY;
            }
            try {
                s = new String(xoredBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return s;
    }
}
