/*
 * Implements the callbacks that the SPCManager base class calls during cloud and local-network
 * synchronization: per-user secure and public key/value storage, device and client identity, and
 * the acquire, merge and release steps that hand the password database file to the base class and
 * take back the result. Secure values are encoded with the master password and stored as hex in a
 * per-user preference file. A static in-memory cache sits in front of that file, and a static map
 * holds records written while no master password is known. A sync calls AcquireDatabase first,
 * which locks the GUI and copies the database to a temp path, then MergeDatabase or
 * ReleaseDatabase, and ReleaseDatabase unlocks the GUI again. Local-network peers exchange
 * length-prefixed packets over sockets and confirm pairing through PIN dialogs, which are built on
 * the UI thread while the calling thread polls for the answer.
 */
package com.cyvatro.android.spc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selvalix.spdb.iface.SPDBInterfaceImpl;
import com.selvalix.spdb.iface.data.WData;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.selvalix.spdb.iface.fn.FNSyncCallback;
import com.mivivio.AcquireSyncResponse;
import com.mivivio.CallbackResponse;
import com.mivivio.CallbackResponseListener;
import com.mivivio.MergeSyncResponse;
import com.mivivio.ReleaseSyncResponse;
import com.mivivio.SPCManager;
import com.mivivio.SPC_RETVAL;
import com.mivivio.VersionSyncResponse;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.MyDataActivity;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.fontviews.AssetsFontTextView;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.NagScreenInfo;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.localsync.discovery.Discovery;
import com.melritix.viprepasswordvault.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import net.ontopia.utils.spfork.HashMap;
import net.ontopia.utils.spfork.HashSet;

public class MySPCManager extends SPCManager implements CallbackResponseListener, CyvaTroConstants {

    /**
     * Name of the secure entry whose decoded value must equal getSecurePreferenceName().
     * verifySecureValuesKey uses it to test whether a key opens the secure store. init and
     * importSecureValues write it.
     */
    private final static String SECURE_CHECKSTRING_NAME = "secure_values_checkstring";

    /**
     * Holds a password only after verifySecureValuesKey accepted it. It is stored in the form
     * MiscMethods.getXoredBytes returns and is static, so every instance shares it.
     */
    private static byte[] masterToConvertFrom = null;

    /**
     * Static cache shared by all instances, keyed by the full prefixed entry name such as
     * "secure_x" or "public_x". It holds misses as well as hits, so an empty cached message
     * answers later reads without touching storage.
     */
    private static HashMap<String, byte[]> runtimecache = new HashMap<String, byte[]>();

    /**
     * Static compatibility flag. MergeDatabase and ReleaseDatabase re-check the incoming file only
     * while it is true, so one incompatible file keeps it false until a constructor resets it.
     */
    public static boolean validDB = true;

    private Context context;

    /**
     * Receives LockGui from AcquireDatabase and UnlockGui from ReleaseDatabase. While it is null,
     * both methods only log.
     */
    GuiLockHelper guiLockHelper = null;

    /**
     * Open database used to read external fields, report the version and run merges. It may stay
     * null when no master password is known or opening fails.
     */
    public SPDBManager spdbManager = null;

    /**
     * Static map of secure values that could not go to the preference file, keyed by full entry
     * name. init writes them to the file once a master password and a database are available.
     */
    private static Map<String, byte[]> tempRecords = new HashMap<String, byte[]>();

    /**
     * Builds a manager around a database manager the caller has already opened. It registers
     * itself as the base class's callback listener and runs init to write the checkstring and
     * flush pending records. It then resets the static validDB flag to true and installs the
     * default GuiLockHelper, so creating any instance re-enables the compatibility check that an
     * earlier failure switched off.
     */
    public MySPCManager(Activity context, SPDBManager manager) {
        if (CyvaTroApp.DEBUG) {
            super.enableLogging();
            super.RegisterLogHandler();
        } else
            super.disableLogging();
        super.setCallbackResponseListener(this);
        this.context = context;
        this.spdbManager = manager;
        init();
        validDB = true;
        initGuiHelper();
    }

    /**
     * Same setup without a manager. Here init opens its own SPDBManager when a master password is
     * known and drops it if open returns nonzero, so later calls may fall back to file lookups and
     * pending records. The dialogs and GUI helpers cast this context to Activity, so those paths
     * need an Activity here.
     */
    public MySPCManager(final Context context) {
        if (CyvaTroApp.DEBUG) {
            super.enableLogging();
            super.RegisterLogHandler();
        } else
            super.disableLogging();
        super.setCallbackResponseListener(this);
        this.context = context;
        this.spdbManager = null;
        init();
        validDB = true;
        initGuiHelper();
    }

    public void setGuiLockHelper(GuiLockHelper ex) {
        guiLockHelper = ex;
    }

    public void removeGuiLockHelper() {
        guiLockHelper = null;
    }

    /**
     * Installs the default lock helper. LockGui acts only when the stored sync_methods setting
     * equals SYNC_METHODS_LOCAL: it shows a progress dialog until UnlockGui is called, then
     * refreshes the data screen. With any other setting it only logs, though UnlockGui still
     * records the mode.
     */
    public void initGuiHelper() {
        GuiLockHelper tmpGuiLockHelper = new MySPCManager.GuiLockHelper() {

            private volatile boolean flag = true;
            private int mode = -1;

            @Override
            public void LockGui() {
                // LockGui raises the flag before the task is posted, so an UnlockGui that arrives
                // before the task starts still ends the wait.
                flag = true;
                MiscMethods.log("LockGui");
                // sync method 2: local network sync
                if (context.getSharedPreferences("sticky_password_settings", Activity.MODE_PRIVATE).getInt("sync_methods", SYNC_METHODS_DEFAULT_VALUE) == SYNC_METHODS_LOCAL) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Discovery is hidden and any discovery dialog is closed for the
                            // length of the sync. onPostExecute makes Discovery visible again once
                            // the dialog is gone.
                            Discovery.getInstance().setInvisible();
                            Discovery.getInstance().hideDialogIfNeed();
                            // The dialog is shown in onPreExecute and cannot be cancelled. The
                            // background thread then polls flag every 50 ms until UnlockGui clears
                            // it, so the dialog covers the whole span from AcquireDatabase to
                            // ReleaseDatabase.
                            AsyncTask<Void, Void, Void> initSPCTask = new AsyncTask<Void, Void, Void>() {
                                final SPDialog dialog = new SPDialog(context);

                                @Override
                                protected void onPreExecute() {
                                    dialog.setStyle(SPDialog.STYLE_INFO);
                                    dialog.setTitle(context.getResources().getString(R.string.db_sync));
                                    dialog.setMessage(context.getResources().getString(R.string.db_sync_info));
                                    dialog.setIndeterminate(true);
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    while (flag) {
                                        try {
                                            Thread.sleep(50);
                                        } catch (Exception e) {
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(final Void result) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The data screen is refreshed after the sync: the
                                            // context itself if it is a MyDataActivity, otherwise
                                            // the activity the application reports as subscribed,
                                            // if that one is a MyDataActivity.
                                            CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
                                            if (context instanceof MyDataActivity) {
                                                ((MyDataActivity) context).onResumeInner();
                                            } else if (app.subscribedActivity() != null && app.subscribedActivity() instanceof MyDataActivity) {
                                                ((MyDataActivity) app.subscribedActivity()).onResumeInner();
                                            }
                                            // mode is the value ReleaseDatabase passed to
                                            // UnlockGui. Only mode 1 adds the err9252_msg toast
                                            // before the dialog closes.
                                            if (mode == 1)
                                                MiscMethods.showToast(context, context.getString(R.string.err9252_msg), false);
                                            dialog.dismiss();
                                        }
                                    });
                                    Discovery.getInstance().setVisible();
                                }


                            };
                            initSPCTask.execute((Void[]) null);
                        }
                    });
                }
            }

            // The mode is written before the volatile flag is cleared. So once the polling loop
            // sees flag false, onPostExecute also sees the new mode.
            @Override
            public void UnlockGui(int mode) {
                MiscMethods.log("UnLockGui");
                this.mode = mode;
                flag = false;
            }
        };
        setGuiLockHelper(tmpGuiLockHelper);
    }

    /**
     * Callback pair that brackets a database sync. AcquireDatabase calls LockGui before it hands
     * out the file, and ReleaseDatabase calls UnlockGui with its release mode at the end,
     * including its early return after a cancelled password prompt.
     */
    public static interface GuiLockHelper {
        void LockGui();

        void UnlockGui(int mode);
    }

    /**
     * The default user gets "SECURE_VALUES"; any other user gets a name with that user as prefix,
     * so user "u1" reads and writes "u1-SECURE_VALUES". The checkstring entry stores this same
     * name as its value.
     */
    public static String getSecurePreferenceName() {
        return SPDBManager.DEFAULT_USERNAME.equals("default") ? "SECURE_VALUES" : SPDBManager.DEFAULT_USERNAME + "-" + "SECURE_VALUES";
    }

    /**
     * Returns the password kept by setMasterToConvertFrom, read back through
     * MiscMethods.getUnxoredString. The field is null until a verified password is set, and again
     * after a failed check.
     */
    public static String getMasterToConvertFrom() {
        return MiscMethods.getUnxoredString(masterToConvertFrom);
    }

    /**
     * Keeps the password only if it decodes the checkstring. A null or non-matching password
     * clears the field instead of keeping an older value.
     */
    public static void setMasterToConvertFrom(final String masterPassword, final Context context) {
        if (masterPassword == null || !verifySecureValuesKey(masterPassword, context)) {
            masterToConvertFrom = null;
        } else {
            masterToConvertFrom = MiscMethods.getXoredBytes(masterPassword);
        }
    }

    /**
     * A key is accepted when decoding the checkstring entry with it gives the preference name
     * back. A missing entry or a failed decode returns null, which never equals the name, so the
     * result is false.
     */
    public static boolean verifySecureValuesKey(final String key, final Context context) {
        return getSecurePreferenceName().equals(getSecureValueStatic(SECURE_CHECKSTRING_NAME, key, context));
    }

    /**
     * True when the current user's secure preference file has no entries at all, not even the
     * checkstring.
     */
    public static boolean isSecureValuesEmpty(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(getSecurePreferenceName(),
                Activity.MODE_PRIVATE);
        return prefs.getAll().isEmpty();
    }

    /**
     * Writes the checkstring under the given password first, so verifySecureValuesKey accepts that
     * password afterwards. It then copies every external field of the open database into the
     * preference file, encoded with the same password. If the count call fails, only the
     * checkstring is written.
     */
    public static void importSecureValues(final SPDBManager spdbManager, final String password, final Context context) {
        setSecureValueStatic(SECURE_CHECKSTRING_NAME, getSecurePreferenceName(), password, context);
        final WLong count = new WLong();
        if (spdbManager.spdb.GetExternalFieldCount(spdbManager.dbHandle, count) == 0) {

            for (long i = 0; i < count.getValue(); i++) {
                WLong fid = new WLong();
                WLong length = new WLong(0);
                WString key = new WString();
                if (spdbManager.spdb.GetExternalField(spdbManager.dbHandle, i, fid, key, new WData(),
                        length, new WTimestamp(), new WTimestamp()) == 0) {
                    key = new WString();
                }

                // The value buffer is sized from the length that the enumeration call reported.
                // GetExternalFieldById then fills the key and value, and the entry is stored only
                // when that read returns 0.
                WData value = new WData(new byte[(int) length.getValue()]);
                if (spdbManager.spdb.GetExternalFieldById(spdbManager.dbHandle, fid.getValue(), key, value, length,
                        new WTimestamp(), new WTimestamp(), new WTimestamp()) == 0) {
                    setSecureValueStatic(key.getValue(), new String(value.getValue()), password, context);
                }
            }
        }
    }

    /**
     * Reads a pending value back from tempRecords. The map is static, so records written by one
     * instance are visible to all of them.
     */
    private String getTempRecord(String name) {
        return MiscMethods.getUnxoredString(tempRecords.get(name));
    }

    /**
     * Adds or replaces a pending value. It stays in tempRecords until init succeeds in writing it
     * to the preference file.
     */
    private void setTempRecord(String name, String value) {
        tempRecords.put(name, MiscMethods.getXoredBytes(value));
    }

    /**
     * When a master password is set but no manager was given, init opens one and keeps it only if
     * open returns 0. With a manager and a password it rewrites the checkstring under the current
     * password and then moves every pending record into the preference file.
     */
    private void init() {
        if (spdbManager == null && !TextUtils.isEmpty(SPDBManager.getMasterPassword())) {
            spdbManager = new SPDBManager(context);
            if (spdbManager.open() != 0) {
                spdbManager = null;
            }
        }
        if (spdbManager != null && !TextUtils.isEmpty(SPDBManager.getMasterPassword())) {
            // set checkstring
            setSecureValue(SECURE_CHECKSTRING_NAME, getSecurePreferenceName(), new CallbackResponse());
            Set<String> movedRecords = new HashSet<String>();
            // clear temp records
            if (tempRecords.size() > 0) {
                for (final String tempRecord : tempRecords.keySet()) {
                    final CallbackResponse resp = new CallbackResponse();
                    setSecureValue(tempRecord, getTempRecord(tempRecord), resp);
                    if (resp.getStatus()) {
                        movedRecords.add(tempRecord);
                    }
                }
            }
            // The moved names are removed after the loop ends, so the key set being iterated is
            // not changed during the loop.
            for (String toRemove : movedRecords) {
                tempRecords.remove(toRemove);
            }
        }
    }

    /**
     * Reads a secure entry stored as hex text, decodes it through a stream keyed by key, reads a
     * 4-byte length and then exactly that many bytes. It returns null when the entry is missing,
     * the key is empty or any step throws, so a wrong key shows up as null or as unexpected text.
     */
    public static String getSecureValueStatic(final String name, final String key, final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(getSecurePreferenceName(),
                Activity.MODE_PRIVATE);
        final String hexVal = prefs.getString(name, null);
        if (!TextUtils.isEmpty(hexVal) && !TextUtils.isEmpty(key)) {
            try {
                final byte[] valBytes = MiscMethods.hexStringToByteArray(hexVal);
                final ByteArrayInputStream bais = new ByteArrayInputStream(valBytes);
                final DataInputStream dis = MiscMethods.getDecodedStreamForStream(bais, key);
                int length = dis.readInt();
                // For the checkstring, the decoded length is replaced by the length of the
                // expected preference name. The read then takes exactly as many bytes as a correct
                // value would have, whatever the key produced.
                if (name.equals(SECURE_CHECKSTRING_NAME)) {
                    length = getSecurePreferenceName().length();
                }
                final byte[] valBytesDecoded = new byte[length];
                dis.readFully(valBytesDecoded);
                bais.close();
                dis.close();
                return new String(valBytesDecoded);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Lookup order: the preference file decoded with the current master password, then a scan of
     * the database's external fields for a key equal to name, then tempRecords when there is no
     * database. A value found in the database is also written to the preference file, so the next
     * read is served from there.
     */
    private String getSecureValue(final String name) {
        String val = getSecureValueStatic(name, SPDBManager.getMasterPassword(), this.context);
        if (val == null) {
            if (spdbManager != null) {
                final WLong count = new WLong();
                if (spdbManager.spdb.GetExternalFieldCount(spdbManager.dbHandle, count) != 0) {
                    return null;
                }

                // enum external data
                for (long i = 0; i < count.getValue(); i++) {
                    WLong fid = new WLong();
                    WLong length = new WLong(0);
                    WString key = new WString();
                    if (spdbManager.spdb.GetExternalField(spdbManager.dbHandle, i, fid, key, new WData(),
                            length, new WTimestamp(), new WTimestamp()) != 0) {
                        continue;
                    }

                    // same key?
                    if (key.getValue().equals(name)) {
                        // A matching field is read by id and written to the preference file under
                        // the key that call returned, then returned as text. A failed read moves
                        // on to the next index, and if nothing matches the method returns null.
                        WString key1 = new WString();
                        WData value = new WData(new byte[(int) length.getValue()]);
                        if (spdbManager.spdb.GetExternalFieldById(spdbManager.dbHandle, fid.getValue(), key1, value, length,
                                new WTimestamp(), new WTimestamp(), new WTimestamp()) != 0) {
                            continue;
                        }

                        setSecureValueStatic(key1.getValue(), new String(value.getValue()), SPDBManager.getMasterPassword(), this.context);
                        val = new String(value.getValue());
                        return val;
                    }
                }
            } else {
                // Without a database, values written while no master password was set are still
                // held in tempRecords.
                val = getTempRecord(name);
            }
        }
        return val;
    }

    /**
     * The entry name is "secure_" plus name, with "user-" in front for a non-default user: name
     * "token" for user "u1" becomes "u1-secure_token". Success means a non-empty value was found;
     * otherwise the message is an empty string.
     */
    @Override
    public void GetSecureValue(String name, CallbackResponse obj) {
        String s = "secure_" + name;

        if (!SPDBManager.DEFAULT_USERNAME.equals("default"))
            s = SPDBManager.DEFAULT_USERNAME + "-" + s;

        // A cached empty string reports failure with an empty message, the same as a lookup that
        // found nothing.
        if (runtimecache.containsKey(s)) {
            String msg = MiscMethods.getUnxoredString(runtimecache.get(s));
            super.setSuccessfulCode(obj, !TextUtils.isEmpty(msg));
            super.setMess(obj, msg);
        } else {
            String secureValue = getSecureValue(s);
            if (!TextUtils.isEmpty(secureValue)) {
                if (super.getLoggingState())
                    MiscMethods.log(s + " -> *****");
                super.setSuccessfulCode(obj, true);
                super.setMess(obj, secureValue);
            } else {
                if (super.getLoggingState())
                    MiscMethods.log(s + " -> null");
                super.setSuccessfulCode(obj, false);
                super.setMess(obj, "");
            }
            // The message is cached whether or not a value was found, so a miss is not looked up
            // again until SetSecureValue replaces the cache entry.
            if (runtimecache.containsKey(s))
                runtimecache.remove(s);
            runtimecache.put(s, MiscMethods.getXoredBytes(obj.getMess()));
        }

    }

    /**
     * The cache is updated before storage is written, so later reads return the new value even if
     * it only reaches tempRecords.
     */
    @Override
    public void SetSecureValue(String name, String value, CallbackResponse obj) {

        String s = "secure_" + name;

        if (!SPDBManager.DEFAULT_USERNAME.equals("default"))
            s = SPDBManager.DEFAULT_USERNAME + "-" + s;

        if (runtimecache.containsKey(s))
            runtimecache.remove(s);
        runtimecache.put(s, MiscMethods.getXoredBytes(value));

        setSecureValue(s, value, obj);
    }

    /**
     * Stores value under name, encoded with key: a 4-byte byte count, the bytes, alignment
     * padding, then the whole buffer as hex text. An empty or null value removes the entry
     * instead. The method returns false only when an exception is caught.
     */
    public static boolean setSecureValueStatic(String name, String value, String key, final Context context) {
        try {
            if (!TextUtils.isEmpty(value)) {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream dos = MiscMethods.getEncodedOutputStream(baos, key);
                dos.writeInt(value.getBytes().length);
                dos.write(value.getBytes());
                // Any padding added here lies after the declared length, and getSecureValueStatic
                // reads only the declared number of bytes, so the padding never shows up in a
                // decoded value.
                MiscMethods.alignDataOutputStream(dos);
                final String hex = MiscMethods.bytesToHex(baos.toByteArray());
                baos.close();
                dos.close();

                context.getSharedPreferences(getSecurePreferenceName(), Activity.MODE_PRIVATE).edit()
                        .putString(name, hex).commit();
            } else {
                context.getSharedPreferences(getSecurePreferenceName(), Activity.MODE_PRIVATE).edit()
                        .remove(name).commit();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Without a master password, or when the encoded write fails, the value goes to tempRecords.
     * In both branches the response reports success.
     */
    private void setSecureValue(final String name, final String value, final CallbackResponse obj) {
        if (TextUtils.isEmpty(SPDBManager.getMasterPassword()) || !setSecureValueStatic(name, value, SPDBManager.getMasterPassword(), context)) {
            setTempRecord(name, value);
            super.setSuccessfulCode(obj, true);
        } else {
            super.setSuccessfulCode(obj, true);
        }
    }

    /**
     * Decodes every secure entry with oldKey and re-encodes it with newKey, the checkstring
     * included. An entry that fails to decode gives null, and setSecureValueStatic removes entries
     * with empty values, so such entries are lost. Finally newKey is stored through
     * PINProtection.writeString under MP_STORED.
     */
    public static void convertSecureValues(final String oldKey, final String newKey, final Context context) {
        final SharedPreferences secureValues = context.getSharedPreferences(getSecurePreferenceName(), Activity.MODE_PRIVATE);
        final Map<String, ?> valMap = secureValues.getAll();
        for (final String name : valMap.keySet()) {
            final String val = getSecureValueStatic(name, oldKey, context);
            setSecureValueStatic(name, val, newKey, context);
        }
        PINProtection.writeString(PINProtection.MP_STORED, newKey);
    }

    /**
     * Public values use the same key scheme with the "public_" prefix but live unencoded in the
     * default shared preferences. Hits and misses both go into runtimecache, as in GetSecureValue.
     */
    @Override
    public void GetPublicValue(String name, CallbackResponse obj) {
        // check runtime cache
        String s = "public_" + name;

        if (!SPDBManager.DEFAULT_USERNAME.equals("default"))
            s = SPDBManager.DEFAULT_USERNAME + "-" + s;

        if (runtimecache.containsKey(s)) {
            String msg = MiscMethods.getUnxoredString(runtimecache.get(s));
            super.setSuccessfulCode(obj, !TextUtils.isEmpty(msg));
            super.setMess(obj, msg);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            if (!TextUtils.isEmpty(prefs.getString(s, null))) {
                super.setSuccessfulCode(obj, true);
                super.setMess(obj, prefs.getString(s, ""));
                if (super.getLoggingState())
                    MiscMethods.log(s + " -> " + prefs.getString(s, ""));
            } else {
                super.setSuccessfulCode(obj, false);
                super.setMess(obj, "");
                if (super.getLoggingState())
                    MiscMethods.log(s + " -> null");
            }
            if (runtimecache.containsKey(s))
                runtimecache.remove(s);
            runtimecache.put(s, MiscMethods.getXoredBytes(obj.getMess()));
        }

    }

    /**
     * An empty or null value removes the entry from the default preferences and caches an empty
     * message, so a later GetPublicValue reports failure. Success is reported in every case.
     */
    @Override
    public void SetPublicValue(String name, String value, CallbackResponse obj) {
        String s = "public_" + name;

        if (!SPDBManager.DEFAULT_USERNAME.equals("default"))
            s = SPDBManager.DEFAULT_USERNAME + "-" + s;

        if (runtimecache.containsKey(s))
            runtimecache.remove(s);
        runtimecache.put(s, MiscMethods.getXoredBytes(value));
        if (!TextUtils.isEmpty(value)) {
            PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString(s, value)
                    .commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(this.context).edit().remove(s).commit();
        }

        super.setSuccessfulCode(obj, true);
    }

    /**
     * The device id is stored under the plain name "uuid", without the "secure_" prefix, so it
     * bypasses runtimecache. On the first call a random UUID is created and saved. If that save
     * does not report success, the response is left unset.
     */
    @Override
    public void GetDeviceID(CallbackResponse obj) {

        String devid = getSecureValue("uuid");
        if (devid == null) {
            devid = UUID.randomUUID().toString();
            CallbackResponse resp = new CallbackResponse();
            setSecureValue("uuid", devid, resp);
            if (resp.getStatus()) {
                super.setSuccessfulCode(obj, true);
                super.setMess(obj, devid);
            }
        } else {
            super.setSuccessfulCode(obj, true);
            super.setMess(obj, devid);
        }

    }

    /**
     * A model that already starts with the manufacturer is only capitalized. Otherwise the
     * capitalized manufacturer is placed before it: manufacturer "maker" with model "One" gives
     * "Maker One", and model "maker One" gives "Maker One".
     */
    @Override
    public void GetDeviceName(CallbackResponse obj) {

        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        String device;
        if (model.startsWith(manufacturer)) {
            device = capitalize(model);
        } else {
            device = capitalize(manufacturer) + " " + model;
        }

        super.setSuccessfulCode(obj, true);
        super.setMess(obj, device);
    }

    /**
     * The reply is the client_name and app_version_name strings joined by "/".
     */
    @Override
    public void GetClientVersion(CallbackResponse obj) {

        String clientver = this.context.getString(R.string.client_name) + "/" + this.context.getString(R.string.app_version_name);

        super.setSuccessfulCode(obj, true);
        super.setMess(obj, clientver);
    }

    @Override
    public void GetLanguage(CallbackResponse obj) {

        String lang = "";
        try {
            final String locale =  Locale.getDefault().getLanguage();

            //for zh-... we need leave
            if (locale.startsWith("zh-")) {
                lang = locale;
            } else {
                if (locale.indexOf('_') != -1){
                    lang = lang.replace('_', '-');
                }

                // A language without '-', such as "en", is used directly; any other value is cut
                // at the first '-'.
                if (locale.length() == 2 || locale.indexOf('-') == -1) {
                    lang = locale;
                } else {
                    lang = locale.substring(0,locale.indexOf('-'));
                }
            }

            // The chosen value is upper-cased with the default locale and trimmed, so a default
            // language of "en" gives "EN". Success is reported even when an exception leaves lang
            // empty.
            lang = lang.toUpperCase(Locale.getDefault()).trim();


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.setSuccessfulCode(obj, true);
        super.setMess(obj, lang);
    }

    /**
     * Build.VERSION.RELEASE behind "Android/", with spaces turned into underscores: a release of
     * "4.2.1" gives "Android/4.2.1".
     */
    @Override
    public void GetOSType(CallbackResponse obj) {

        // Android/SDK_4.2.1
        String os = ("Android/" + Build.VERSION.RELEASE).replace(' ', '_');

        super.setSuccessfulCode(obj, true);
        super.setMess(obj, os);
    }

    /**
     * The license type comes from GetLicenseType and is passed as the response object only when
     * that call returns SPC_RET_OK; otherwise it stays "". The message carries licenseMD5, and
     * success is reported either way.
     */
    @Override
    public void GetLicense(CallbackResponse obj) {

        CallbackResponse licenseObj = new CallbackResponse();
        String licenseType = "";
        String licenseMD5 = "";

        if (GetLicenseType(licenseObj) == SPC_RETVAL.SPC_RET_OK.ordinal()) {
            licenseType = licenseObj.getMess();
        }

        super.setSuccessfulCode(obj, true);
        super.setMess(obj, licenseMD5);
        super.setObject(obj, licenseType);

    }

    /**
     * Only the first character is upper-cased; the rest is left unchanged. A null or empty input
     * gives "".
     */
    public String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * An existing destination is deleted and recreated first. The content is then moved with a
     * single FileChannel.transferTo call over the source's full size. Both streams are closed in
     * finally blocks, even when the transfer throws.
     */
    public void copy(File src, File dst) throws IOException {
        if (dst.exists()) {
            dst.delete();
            dst.createNewFile();
        }

        FileInputStream inStream = new FileInputStream(src);
        try {
            FileOutputStream outStream = new FileOutputStream(dst);
            try {
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }

    /**
     * The first step of a sync. It locks the GUI before any file work, and the lock stays until
     * ReleaseDatabase unlocks it.
     */
    @Override
    public void AcquireDatabase(AcquireSyncResponse responseObj) {

        if (guiLockHelper != null) {
            guiLockHelper.LockGui();
        } else {
            MiscMethods.log("guiLockHelper not setted");
        }

        // When the version cannot be read, the date is set to time 0, so the reply always carries
        // a date.
        Calendar cal = getDatabaseVersion();
        if (cal != null) {
            responseObj.setDate(cal);
        } else {
            cal = Calendar.getInstance();
            cal.setTime(new Date(0)); // empty date
            responseObj.setDate(cal);
        }


        try {
            final File filePath = new File(SPDBManager.getPath(this.context));

            // The base class gets a copy at the temp path, never the live file. With no database
            // on disk, an empty temp file is created instead. The code becomes OK only when this
            // block finishes without an exception.
            if (filePath.exists()) {
                copy(new File(SPDBManager.getPath(this.context)), new File(SPDBManager.getTempPath(this.context)));
            } else {
                final File file = new File(SPDBManager.getTempPath(this.context));
                OnLogHandler(SPDBManager.getTempPath(this.context), null);
                if (file.exists())
                    file.delete();
                file.createNewFile();
            }

            responseObj.setFilePath(SPDBManager.getTempPath(this.context));
            responseObj.setCode(SPC_RETVAL.SPC_RET_OK);


        } catch (Exception ex) {
            ex.printStackTrace();

        }
        MiscMethods.log("AcquireDatabase finished");
    }

    /**
     * Converts the database's last-modification timestamp to a Calendar and subtracts the default
     * zone's raw offset. With a raw offset of +2 h, 7,200,000 ms are taken off the timestamp's
     * Unix value. The result is null when the library call returns nonzero.
     */
    private Calendar getDBVersion(final SPDBManager spdbM) {
        WTimestamp lastModification = new WTimestamp();
        Calendar cal = null;
        if (spdbM.spdb.GetLastModificationDate(spdbM.dbHandle, lastModification) == 0) {
            cal = Calendar.getInstance();
            long millis = lastModification.getUnixValue();
            TimeZone tZ = cal.getTimeZone();
            millis -= tZ.getRawOffset();
            cal.setTimeInMillis(millis);
        }
        return cal;
    }

    /**
     * Uses the open manager when there is one. Otherwise it opens a temporary manager on the
     * database path, reads the version and closes it again. The result is null when the file is
     * missing or cannot be opened.
     */
    private Calendar getDatabaseVersion() {
        Calendar cal = null;
        if (spdbManager != null) {
            cal = getDBVersion(spdbManager);
        } else {
            if (new File(SPDBManager.getPath(this.context)).exists()) {
                SPDBManager localSPDB = new SPDBManager(this.context, SPDBManager.getPath(this.context));

                if (localSPDB.open() == 0) {
                    cal = getDBVersion(localSPDB);
                }
                localSPDB.close();
                if (cal != null) {
                    return cal;
                }
            }
            MiscMethods.log("get DB version: null");
        }
        return cal;
    }

    /**
     * The code is set to OK only together with a date. When no version is known, the response is
     * left as it was.
     */
    @Override
    public void GetDatabaseVersion(VersionSyncResponse responceObj) {

        Calendar cal = getDatabaseVersion();
        if (cal != null) {
            responceObj.setDate(cal);
            responceObj.setCode(SPC_RETVAL.SPC_RET_OK);
        }
    }

    /**
     * Merges the cloud file into the local file with the SPDB library. Afterwards the cloud file
     * is replaced by a copy of the merged local file, so both hold the same data. Nothing happens
     * when the cloud file is not compatible or there is no open database.
     */
    @Override
    public void MergeDatabase(MergeSyncResponse responceObj, String localDB, String cloudDB) {

        // The compatibility check runs only while validDB is still true. Once it fails, later
        // merges skip both the check and the merge until a constructor resets the flag.
        if (validDB) {
            SPDBInterfaceImpl checkImpl = new SPDBInterfaceImpl();
            validDB = (checkImpl.IsDatabaseCompatible(cloudDB) == 0);
        }
        OnLogHandler("validDB: " + validDB, null);

        if (validDB && spdbManager != null) {
            String localUsername = SPDBManager.getUsername();
            String localPassword = SPDBManager.getMasterPassword();

            // The cloud credentials start as the local ones. They change only when the cloud file
            // rejects the local master password and the user enters one that opens it.
            String cloudUsername = SPDBManager.getUsername();
            String cloudPassword = SPDBManager.getMasterPassword();

            final SPDBManager cloudSPDB = new SPDBManager(this.context, cloudDB);

            // 7: the cloud database needs a different master password
            if (cloudSPDB.open() == 7) {

                // The dialog runs on the UI thread and reports back through these wrappers. The
                // positive button sets them only after a test open of the cloud file accepts the
                // typed password, and the dialog has no cancel button.
                final MiscMethods.SimpleWrap<Boolean> passwordSet = new MiscMethods.SimpleWrap<Boolean>(false);
                final MiscMethods.SimpleWrap<String> passwordWrap = new MiscMethods.SimpleWrap<String>(null);

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final View passwordForm = MiscMethods.inflateTextPasswordLayout(context);
                        final EditText passField = (EditText) passwordForm.findViewById(R.id.passwordEditText);
                        final SPDialog alert = new SPDialog(context);
                        alert.setCancelable(false);
                        alert.setDismissOnClick(false);
                        alert.setCanceledOnTouchOutside(false);

                        alert.setTitle(R.string.master_required);

                        alert.setPositiveButton(
                                context.getText(R.string.ok).toString(),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!passField.getText().toString().trim().isEmpty()) {
                                            cloudSPDB.setLocalMasterPassword(passField.getText().toString());
                                            if (cloudSPDB.open() == 7) {
                                                MiscMethods.showAlert(2, context.getString(R.string.authentication_failed), context.getString(R.string.try_again), context);
                                            } else {
                                                cloudSPDB.setLocalMasterPassword(null);
                                                passwordWrap.setValue(passField.getText().toString());
                                                passwordSet.setValue(true);
                                                alert.dismiss();
                                            }
                                        }
                                    }
                                }
                        );

                        alert.setMessage(context.getText(R.string.cloud_mp_required_message).toString());
                        LinearLayout layout = new LinearLayout(context);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.addView(passwordForm);
                        alert.setView(layout);
                        alert.show();
                    }
                });

                // The calling thread polls every 50 ms until the dialog reports a working
                // password. So this method must not run on the UI thread, which has to stay free
                // to show the dialog.
                while (!passwordSet.getValue()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                cloudPassword = passwordWrap.getValue();
            }

            // A return of 0 means the merge succeeded. 7 maps to SPC_RET_INVALID_PARAMETER, and
            // any other value leaves the code unset.
            int mergeRet = spdbManager.spdb.SynchronizeDatabases(localDB, localUsername, localPassword, cloudDB, cloudUsername, cloudPassword, new FNSyncCallback(), null);

            if (mergeRet == 0) {
                Calendar cal = null;
                final SPDBManager spdbLoc = new SPDBManager(this.context, localDB);
                if (spdbLoc.open() == 0) {
                    // When the cloud password differs, the merged local file is re-keyed to it.
                    // Only if that call succeeds are the secure values re-encoded and the new
                    // master password stored, so the local file, the secure values and the stored
                    // password end up on the same key.
                    if (!localPassword.equals(cloudPassword) && spdbLoc.spdb.ChangePassword(spdbLoc.dbHandle, cloudPassword) == 0) {
                        convertSecureValues(SPDBManager.getMasterPassword(), cloudPassword, this.context);
                        SPDBManager.setMasterPassword(cloudPassword);
                    }
                    cal = getDBVersion(spdbLoc);
                }
                spdbLoc.close();

                if (cal != null) {
                    responceObj.setDate(cal);
                    responceObj.setCode(SPC_RETVAL.SPC_RET_OK);
                }

            } else if (mergeRet == 7) {
                responceObj.setCode(SPC_RETVAL.SPC_RET_INVALID_PARAMETER);
            }

            cloudSPDB.close();

            // The merged local file replaces the cloud file only on OK, so a failed merge leaves
            // both files as they were.
            if (responceObj.getCode() == SPC_RETVAL.SPC_RET_OK) {
                try {
                    new File(cloudDB).delete();
                    copy(new File(localDB), new File(cloudDB));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The last step of a sync. Mode 0 accepts without replacing anything; any other mode replaces
     * the live database with the received file, if the file passes the compatibility check. In
     * every path the temp file is deleted and the GUI is unlocked, once, when the method ends.
     */
    @Override
    public void ReleaseDatabase(ReleaseSyncResponse obj, long mode, String fileName) {
        OnLogHandler("release " + fileName + " " + mode, null);

        try {
            File tempFile = new File(fileName);

            if (tempFile.exists()) {
                OnLogHandler("temp file exists", null);

                if (validDB) {
                    SPDBInterfaceImpl checkImpl = new SPDBInterfaceImpl();
                    validDB = (checkImpl.IsDatabaseCompatible(fileName) == 0);
                }
                OnLogHandler("validDB: " + validDB, null);

                // Mode 0 reports OK without opening or copying the file. The temp file is still
                // deleted below.
                if (mode == 0) {

                    obj.setCode(SPC_RETVAL.SPC_RET_OK);

                } else if (validDB) {

                    // The open database is closed first, so the live file can be overwritten. Each
                    // later path opens it again.
                    if (spdbManager != null) {
                        spdbManager.close();
                    }

                    final SPDBManager cloudSPDB = new SPDBManager(this.context, fileName);

                    // 7: the received database needs a different master password
                    if (cloudSPDB.open() == 7) {

                        final MiscMethods.SimpleWrap<Boolean> passwordSet = new MiscMethods.SimpleWrap<Boolean>(false);
                        final MiscMethods.SimpleWrap<String> passwordWrap = new MiscMethods.SimpleWrap<String>(null);

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                final View passwordForm = MiscMethods.inflateTextPasswordLayout(context);
                                final EditText passField = (EditText) passwordForm.findViewById(R.id.passwordEditText);
                                final SPDialog alert = new SPDialog(context);
                                alert.setCancelable(false);
                                alert.setDismissOnClick(false);
                                alert.setCanceledOnTouchOutside(false);

                                alert.setTitle(R.string.master_required);

                                alert.setNeutralButton(
                                        context.getText(R.string.cancel).toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                passwordWrap.setValue(null);
                                                passwordSet.setValue(true);
                                                alert.dismiss();
                                            }
                                        }
                                );

                                alert.setPositiveButton(
                                        context.getText(R.string.ok).toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (!passField.getText().toString().trim().isEmpty()) {
                                                    cloudSPDB.setLocalMasterPassword(passField.getText().toString());
                                                    if (cloudSPDB.open() == 7) {
                                                        MiscMethods.showAlert(2, context.getString(R.string.authentication_failed), context.getString(R.string.try_again), context);
                                                    } else {
                                                        cloudSPDB.setLocalMasterPassword(null);
                                                        passwordWrap.setValue(passField.getText().toString());
                                                        passwordSet.setValue(true);
                                                        alert.dismiss();
                                                    }
                                                }
                                            }
                                        }
                                );

                                alert.setMessage(context.getText(R.string.cloud_mp_required_message).toString());
                                LinearLayout layout = new LinearLayout(context);
                                layout.setOrientation(LinearLayout.VERTICAL);
                                layout.addView(passwordForm);
                                alert.setView(layout);
                                alert.show();
                            }
                        });

                        while (!passwordSet.getValue()) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // A cancelled prompt fails the release: the received file is dropped, the
                        // database is reopened and the GUI is unlocked here, because the method
                        // returns before the shared unlock at its end.
                        if (passwordWrap.getValue() == null) {
                            obj.setCode(SPC_RETVAL.SPC_RET_FAIL);
                            cloudSPDB.close();
                            tempFile.delete();
                            if (spdbManager != null) {
                                spdbManager.open();
                            }

                            if (guiLockHelper != null) {
                                guiLockHelper.UnlockGui((int) mode);
                            } else {
                                MiscMethods.log("guiLockHelper not setted");
                            }

                            return;
                        } else {
                            // The received file keeps its own password, so the secure values are
                            // re-encoded from the current master password to it before it becomes
                            // the master password.
                            String cloudPassword = passwordWrap.getValue();
                            convertSecureValues(SPDBManager.getMasterPassword(), cloudPassword, this.context);
                            SPDBManager.setMasterPassword(cloudPassword);
                        }

                    }

                    cloudSPDB.close();
                    OnLogHandler("replacing", null);
                    // The received file is copied over the live database before the manager
                    // reopens. With local sync selected and a lock helper present, the reopened
                    // manager is then passed to the application's cache.
                    copy(tempFile, new File(SPDBManager.getPath(this.context)));
                    if (spdbManager != null) {
                        spdbManager.open();
                        // sync method 2: local network sync
                        if (guiLockHelper != null && context.getSharedPreferences("sticky_password_settings", Activity.MODE_PRIVATE).getInt("sync_methods", SYNC_METHODS_DEFAULT_VALUE) == SYNC_METHODS_LOCAL) {
                            CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
                            app.cache(spdbManager);
                        }
                    }
                    obj.setCode(SPC_RETVAL.SPC_RET_OK);
                }
            } else {
                OnLogHandler("temp file does not exist", null);
            }
            // The temp file is deleted here whether or not it was used, but an exception thrown
            // earlier skips this delete.
            tempFile.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs after every path except the cancelled prompt, which has already unlocked and
        // returned. This releases the wait that LockGui started.
        if (guiLockHelper != null) {
            guiLockHelper.UnlockGui((int) mode);
        } else {
            MiscMethods.log("guiLockHelper not setted");
        }

    }

    /**
     * srcAction is compared case-insensitively after trimming: "start" adds the nag screen to the
     * application, "finish" removes it, and any other value is only logged.
     */
    @Override
    public void OnNagScreen(int width, int height, int frequency, String srcAction, String state, String url) {

        String s = srcAction.toLowerCase(Locale.getDefault()).trim();

        NagScreenInfo nagscreen = new NagScreenInfo(width, height, frequency, state, url);
        MiscMethods.log(nagscreen.toString());
        if (s.equals("start")) {
            final CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
            app.addNagScreen(nagscreen);
        } else if (s.equals("finish")) {
            final CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
            app.removeNagScreen(nagscreen);
        }
    }

    /**
     * Sends the request file to a peer found by Discovery and writes the peer's reply into the
     * response file. Unknown device ids are ignored and leave the code unset. The code becomes OK
     * only when both directions finish without error.
     */
    @Override
    public void OnSendPacket(String deviceID, String reqFilename, String respFilename, CallbackResponse obj) {
        final Discovery discovery = Discovery.getInstance();
        if (discovery.isAlreadyFound(deviceID)) {
            try {

                File message = new File(reqFilename);
                File resp = new File(respFilename);
                // The peer address is stored as "ip=port": index 0 is the host, and index 1 is
                // parsed as the port number.
                final String[] adress = discovery.getIPByDeviceID(deviceID).split("=");
                final String ip = adress[0];
                final int port = Integer.parseInt(adress[1]);

                Socket s = new Socket(ip, port, true);
                s.setSoTimeout(30000);
                s.setReuseAddress(true);

                boolean exchanged = true;
                // send the request: length prefix, then the file contents
                try {
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    int fulllength = (int) message.length();
                    MiscMethods.log("Full length1: " + fulllength);
                    InputStream is = new FileInputStream(message);
                    try {
                        // The request starts with its byte count converted by
                        // Discovery.big2little, followed by the file content read through a buffer
                        // as large as the file. A zero-length file sends only the prefix.
                        out.writeInt(Discovery.big2little(fulllength));
                        int copy = 0;
                        int counter = 0;
                        byte[] buffer = new byte[fulllength];
                        do {
                            copy = is.read(buffer);
                            counter += copy;
                            if (copy >= 0) {
                                out.write(buffer, 0, copy);
                            } else {
                                break;
                            }
                        } while (counter < fulllength);
                    } finally {
                        is.close();
                    }

                } catch (Exception e) {
                    exchanged = false;
                    e.printStackTrace();
                }

                // receive the response into the response file
                try {
                    if (resp.exists())
                        resp.delete();
                    resp.createNewFile();
                    OutputStream os = new FileOutputStream(resp);
                    try {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        // The reply length is converted by Discovery.little2big, then read in
                        // pieces of at most 8192 bytes. A 20000-byte reply is read as 8192, 8192
                        // and 3616 bytes. A stream that ends early clears exchanged, and a
                        // negative length throws.
                        int fulllength = Discovery.little2big(in.readInt());
                        MiscMethods.log("Full length2: " + fulllength);
                        if (fulllength < 0) {
                            os.close();
                            throw new IOException("Invalid response length: " + fulllength);
                        }
                        int copy = 0;
                        int counter = 0;
                        byte[] buffer = new byte[8192];
                        while (counter < fulllength) {
                            copy = in.read(buffer, 0, Math.min(buffer.length, fulllength - counter));
                            if (copy < 0) {
                                exchanged = false;
                                break;
                            }
                            os.write(buffer, 0, copy);
                            counter += copy;
                        }
                        in.close();
                    } finally {
                        os.close();
                    }

                } catch (Exception e) {
                    exchanged = false;
                    e.printStackTrace();
                }

                try {
                    s.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The code is OK only when the request was sent and the response received.
                if (exchanged) {
                    obj.setCode(SPC_RETVAL.SPC_RET_OK.ordinal());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The PIN dialog opened by OnPinHandler is closed after an exchange with a known peer,
            // whether or not the exchange succeeded.
            if (pindialog != null && pindialog.isShowing()) {
                pindialog.dismiss();
                pindialog = null;
            }
        }
    }

    /**
     * Asks the user to approve a peer by entering a PIN within 25 seconds, while the calling
     * thread waits. The result is 1 with the typed PIN when OK is pressed; cancel or timeout gives
     * 0 with an empty PIN. Discovery is hidden while the prompt is open.
     */
    @Override
    public void OnConfirmAuthHandler(String senderName, CallbackResponse obj) {

        Discovery.getInstance().setInvisible();

        final MiscMethods.SimpleWrap<Boolean> mySet = new MiscMethods.SimpleWrap<Boolean>(false);
        final MiscMethods.SimpleWrap<String> pinWrap = new MiscMethods.SimpleWrap<String>("");
        final MiscMethods.SimpleWrap<Boolean> approved = new MiscMethods.SimpleWrap<Boolean>(false);

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final View dialogView = LayoutInflater.from(context).inflate(R.layout.pin_dialog, null);
                    final SPDialog alert = new SPDialog(context);
                    final EditText pinEdit = (EditText) dialogView.findViewById(R.id.pinEditText);
                    pinEdit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                    pinEdit.setRawInputType(Configuration.KEYBOARD_12KEY);
                    final AssetsFontTextView messageView = new AssetsFontTextView(context);
                    messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    messageView.setTextColor(Color.RED);
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
                    messageView.setText(context.getString(R.string.remains_X_sec, 25));
                    alert.setMessage(context.getString(R.string.pin_auth));
                    alert.addWidgetView(messageView);
                    alert.setTitle(context.getString(R.string.pin));

                    alert.setPositiveButton(context.getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pinWrap.setValue(pinEdit.getText().toString());
                            approved.setValue(true);
                            mySet.setValue(true);
                            alert.dismiss();
                        }
                    });

                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            pinWrap.setValue("");
                            approved.setValue(false);
                            mySet.setValue(true);
                        }
                    });

                    alert.addWidgetView(dialogView);

                    alert.show();

                    // countdown; the request is declined when it runs out
                    new Thread() {
                        // The countdown thread updates the message each second on the UI thread,
                        // from 24 down to 0.
                        int time = 25;

                        @Override
                        public void run() {
                            try {
                                while (time > 0) {
                                    time--;
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            messageView.setText(context.getString(R.string.remains_X_sec, time));
                                            messageView.invalidate();
                                        }
                                    });
                                    Thread.sleep(1000);
                                }

                                // If the dialog is still open when the count reaches zero, the
                                // request is declined and the dialog closed, which ends the
                                // caller's wait.
                                if (alert.isShowing()) {
                                    pinWrap.setValue("");
                                    approved.setValue(false);
                                    mySet.setValue(true);
                                    alert.dismiss();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }.start();


                } catch (Throwable ex) {
                    // If building the dialog fails, the wait is still released. approved stays
                    // false, so the result is a decline with an empty PIN.
                    mySet.setValue(true);
                    ex.printStackTrace();
                }
            }
        });

        // The calling thread polls every 50 ms until OK, cancel, timeout or a build failure sets
        // mySet, so this handler must not run on the UI thread.
        while (!mySet.getValue()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The code is always OK; the decision is carried only by the result value and the PIN
        // message.
        obj.setResult(approved.getValue() ? 1L : 0L);
        obj.setMess(pinWrap.getValue());

        obj.setCode(SPC_RETVAL.SPC_RET_OK.ordinal());

        Discovery.getInstance().setVisible();
    }

    /**
     * Set by OnPinHandler on the UI thread and read and cleared by OnSendPacket, so at most one
     * PIN dialog is tracked at a time.
     */
    SPDialog pindialog = null;

    /**
     * Shows the PIN for the peer to enter. The dialog is built later on the UI thread, so the code
     * is set to OK right away, before it appears.
     */
    @Override
    public void OnPinHandler(String pin, CallbackResponse obj) {
        ((Activity) context).runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        pindialog = new SPDialog(context);
                        pindialog.setStyle(SPDialog.STYLE_INFO);
                        pindialog.setTitle(context.getString(R.string.pin));
                        SpannableString s = new SpannableString(context.getString(R.string.pin_generate, pin));
                        // The last pin.length() characters of the formatted message are set in the
                        // medium font, and everything before them in the light font. A 4-digit PIN
                        // in a 30-character message gives light for 0–26 and medium for 26–30.
                        s.setSpan(new AssetsFontSpan(context, "roboto_light.ttf"), 0, s.length() - pin.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        s.setSpan(new AssetsFontSpan(context, "roboto_medium.ttf"), s.length() - pin.length(), s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        pindialog.setMessage(s);
                        pindialog.show();
                    }
                });

        obj.setCode(SPC_RETVAL.SPC_RET_OK.ordinal());

    }

    /**
     * Writes the message to the log; the response, when given, is set to OK. Null responses are
     * allowed, as used by the sync steps above.
     */
    @Override
    public void OnLogHandler(String msg, CallbackResponse obj) {
        MiscMethods.log(msg);
        if (obj != null)
            obj.setCode(SPC_RETVAL.SPC_RET_OK.ordinal());
    }

    /**
     * Runs a local sync with Discovery hidden and no lock helper, so an AcquireDatabase or
     * ReleaseDatabase call during it only logs instead of showing the progress dialog. Afterwards
     * the default helper is installed again, and Discovery is made visible only if it was visible
     * before.
     */
    public int StartLocalSyncSynchronize(String devID) {
        boolean visible = Discovery.getInstance().getVisible();
        Discovery.getInstance().setInvisible();
        removeGuiLockHelper();
        int result = LocalSyncSynchronize(devID);
        initGuiHelper();
        if (visible)
            Discovery.getInstance().setVisible();
        return result;
    }

    /**
     * Reads the raw resource named "packageid", skips lines starting with "##" and returns the
     * first other line. For a resource "## note" then "ABC" the reply is "ABC". A missing
     * resource, a read error or no such line reports failure with an empty message.
     */
    @Override
    public void GetPackageID(CallbackResponse obj) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(context.getResources().getIdentifier("packageid", "raw", context.getPackageName()))));
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.startsWith("##")) {
                    break;
                }
            }
            in.close();
            if (!TextUtils.isEmpty(line)) {
                super.setSuccessfulCode(obj, true);
                super.setMess(obj, line);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.setSuccessfulCode(obj, false);
        super.setMess(obj, "");
    }

}
