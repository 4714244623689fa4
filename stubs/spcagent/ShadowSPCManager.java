/*
 * Stand-in for the native library SPCAgent (libSPCAgent.so, loaded by com.mivivio.SPCManager), the
 * client of the vendor's sign-in and sync server; neither can be had. A Robolectric shadow of
 * SPCManager that plays the agent and the server together (the server's state: AgentServer). The
 * agent keeps the signed-in account through the app's own secure value store (OnGet/SetSecureValue)
 * and hands the vault over through the app's callbacks (OnAcquireDatabase, OnMergeDatabase,
 * OnReleaseDatabase), so the app's own code does the sync. The server lets in a device new to an
 * account with the PIN it sends (AgentServer), and syncs in the direction of what changed since the
 * device's last sync. Licence: trial until 30 days after the account's registration, then "free",
 * which may only download and gets nag screens; activation is always refused; a script package put in the
 * server's folder (AgentServer.update) is offered to a device whose version is older.
 */
package spcagent;

import com.mivivio.CallbackResponse;
import com.mivivio.SPCManager;
import com.mivivio.SPC_RETVAL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Properties;

@Implements(value = SPCManager.class, isInAndroidSdk = false)
public class ShadowSPCManager {

    public static final long TRIAL_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private static final int OK = SPC_RETVAL.SPC_RET_OK.ordinal();
    private static final int DENIED = SPC_RETVAL.SPC_RET_DENIED.ordinal();
    private static final int INVALID = SPC_RETVAL.SPC_RET_INVALID_PARAMETER.ordinal();
    private static final int STATUS = SPC_RETVAL.SPC_RET_STATUS.ordinal();
    private static final int CONNECTION_FAIL = SPC_RETVAL.SPC_RET_CONNECTION_FAIL.ordinal();
    private static final int FAIL = SPC_RETVAL.SPC_RET_FAIL.ordinal();

    // Status codes the callers test (GetLastStatus): 1001 wrong e-mail or password, 1002 not
    // signed in, 1006 e-mail already registered, 4002 new device: PIN sent, 4003 wrong PIN, 9114
    // sync not in the account's licence, 2023 licence refused, 2011 merge refused by the
    // master password, 9110 merge failed, 9100 sync failed, 9155 local sync refused by the other
    // device; sync done: 9200 nothing to do, 9201 uploaded, 9202 local vault replaced by the
    // cloud one, 9203 both merged; local sync done: 9252 (sender), 9253 (receiver).
    static final int ST_WRONG_LOGIN = 1001;
    static final int ST_NOT_SIGNED_IN = 1002;
    static final int ST_EXISTS = 1006;
    static final int ST_PIN_REQUIRED = 4002;
    static final int ST_WRONG_PIN = 4003;
    static final int ST_SYNC_OFF = 9114;
    static final int ST_LICENSE_REFUSED = 2023;
    static final int ST_MASTER_PASSWORD = 2011;
    static final int ST_SYNC_FAILED = 9100;
    static final int ST_MERGE_FAILED = 9110;
    static final int ST_REFUSED = 9155;

    private static final String KEY_EMAIL = "agent_account_email";
    private static final String KEY_PASSWORD = "agent_account_password";
    private static final String KEY_LAST_EMAIL = "agent_last_email";
    private static final String KEY_NAG = "agent_nag";

    // The nag screen a free account gets: the shop page (R.string.buy_url's), its size, every
    // minute, as a dialog ("normal") for its first 30 free days, then full screen ("maximized").
    private static final String NAG_URL = "https://shop.example.com/buy?utm_source=android&utm_medium=nagscreen";
    private static final int NAG_WIDTH = 320, NAG_HEIGHT = 480, NAG_MINUTES = 1;

    // The native agent is one per process: its settings and last status are shared by every
    // SPCManager instance.
    private static String serverName = "default";
    private static long lastResult = 0;
    private static int lastCode = 0;
    private static boolean logging = false;

    @RealObject
    private SPCManager real;

    @Implementation
    protected static void __staticInitializer__() {
    }

    private static void status(long result, int code) {
        lastResult = result;
        lastCode = code;
    }

    private AgentServer server() {
        return AgentServer.forName(serverName);
    }

    private void log(String msg) {
        if (logging)
            real.OnLogHandlerCallback("SPCAgent: " + msg, null);
    }

    private String secure(String name) {
        CallbackResponse r = new CallbackResponse();
        real.OnGetSecureValue(name, r);
        return r.getStatus() && r.getMess() != null && r.getMess().length() > 0 ? r.getMess() : null;
    }

    private void setSecure(String name, String value) {
        real.OnSetSecureValue(name, value, new CallbackResponse());
    }

    private String deviceId() {
        CallbackResponse r = new CallbackResponse();
        real.OnGetDeviceID(r);
        return r.getMess() == null ? "" : r.getMess();
    }

    private void signedIn(String email, String password) {
        setSecure(KEY_EMAIL, email.trim());
        setSecure(KEY_PASSWORD, password);
        setSecure(KEY_LAST_EMAIL, email.trim());
    }

    /** Trial until 30 days after the registration; no such account is free. */
    private boolean trial(String email) {
        return System.currentTimeMillis() < server().registered(email) + TRIAL_MILLIS;
    }

    /** The e-mail of the signed-in account, when its stored credentials still hold on the server. */
    private String account() {
        String email = secure(KEY_EMAIL);
        if (email != null && server().checkPassword(email, secure(KEY_PASSWORD)))
            return email;
        return null;
    }

    @Implementation
    protected int InitializeSPCAgent(CallbackResponse obj) {
        return OK;
    }

    @Implementation
    protected int RegisterLogHandler() {
        logging = true;
        return OK;
    }

    @Implementation
    protected int SetServerName(String serverUrl) {
        serverName = serverUrl;
        return OK;
    }

    @Implementation
    protected int RegisterAccount(String email, String password) {
        if (email == null || email.trim().length() == 0 || password == null || password.length() == 0)
            return INVALID;
        try {
            if (!server().register(email, password, System.currentTimeMillis())) {
                status(0, ST_EXISTS);
                return OK;
            }
            server().addDevice(email, deviceId());
        } catch (IOException e) {
            return CONNECTION_FAIL;
        }
        // a new account is signed in at once
        signedIn(email, password);
        log("registered " + email);
        status(0, 0);
        return OK;
    }

    @Implementation
    protected int ConnectAccount(String email, String password, String pin) {
        if (email == null || !server().checkPassword(email, password)) {
            status(0, ST_WRONG_LOGIN);
            return STATUS;
        }
        // a device new to the account is let in with the PIN the server sends for it
        String device = deviceId();
        try {
            if (!server().knowsDevice(email, device)) {
                if (pin == null || pin.length() == 0) {
                    server().sendPin(email, device);
                    status(0, ST_PIN_REQUIRED);
                    return STATUS;
                }
                if (!server().checkPin(email, device, pin)) {
                    status(0, ST_WRONG_PIN);
                    return STATUS;
                }
            }
        } catch (IOException e) {
            return CONNECTION_FAIL;
        }
        signedIn(email, password);
        log("connected " + email);
        status(0, 0);
        return OK;
    }

    @Implementation
    protected int DisconnectAccount() {
        setSecure(KEY_EMAIL, "");
        setSecure(KEY_PASSWORD, "");
        status(0, 0);
        return OK;
    }

    /** Changes the signed-in account's password on the server and here. */
    @Implementation
    protected int SetAuthCredentials(String login, String password) {
        String email = account();
        if (email == null || login == null || !email.equalsIgnoreCase(login.trim()) || password == null || password.length() == 0) {
            status(0, ST_WRONG_LOGIN);
            return DENIED;
        }
        try {
            server().setPassword(email, password);
        } catch (IOException e) {
            return CONNECTION_FAIL;
        }
        setSecure(KEY_PASSWORD, password);
        status(0, 0);
        return OK;
    }

    @Implementation
    protected int GetAuthCredentials(CallbackResponse obj) {
        String email = secure(KEY_EMAIL);
        if (email == null) {
            real.setSuccessfulCode(obj, false);
            real.setMess(obj, "");
            real.setObject(obj, "");
            return FAIL;
        }
        real.setResult(obj, 0);
        real.setCode(obj, 0);
        real.setMess(obj, email);
        real.setObject(obj, secure(KEY_PASSWORD));
        return OK;
    }

    @Implementation
    protected int GetConnectionStatus(CallbackResponse obj) {
        real.setResult(obj, 0);
        real.setCode(obj, account() != null ? SPCManager.SPC_CS_Connected : SPCManager.SPC_CS_Disconnected);
        return OK;
    }

    @Implementation
    protected int GetLastStatus(CallbackResponse obj) {
        real.setResult(obj, lastResult);
        real.setCode(obj, lastCode);
        return OK;
    }

    /** The licence of the signed-in account, or signed out, of the one this device last signed in to. */
    @Implementation
    protected int GetLicenseType(CallbackResponse obj) {
        String email = account();
        if (email == null)
            email = secure(KEY_LAST_EMAIL);
        boolean trial = email != null && trial(email);
        nag(trial ? null : email);
        real.setResult(obj, 0);
        real.setCode(obj, 0);
        real.setMess(obj, trial ? "trial" : "free");
        return OK;
    }

    /**
     * With the licence the server tells the agent of the nag screen a free account gets: it starts
     * one when none or another was started (OnNagScreenCallback "start"), and finishes the one it
     * started once it no longer holds. The agent keeps what it started as a public value.
     */
    private void nag(String freeEmail) {
        CallbackResponse r = new CallbackResponse();
        real.OnGetPublicValue(KEY_NAG, r);
        String started = r.getStatus() && r.getMess() != null && r.getMess().length() > 0 ? r.getMess() : null;
        String wanted = null;
        if (freeEmail != null) {
            long free = System.currentTimeMillis() - server().registered(freeEmail) - TRIAL_MILLIS;
            wanted = NAG_WIDTH + "|" + NAG_HEIGHT + "|" + NAG_MINUTES + "|" + (free < TRIAL_MILLIS ? "normal" : "maximized") + "|" + NAG_URL;
        }
        if (started == null ? wanted == null : started.equals(wanted))
            return;
        real.OnSetPublicValue(KEY_NAG, wanted == null ? "" : wanted, new CallbackResponse());
        if (started != null)
            nagCallback(started, "finish");
        if (wanted != null)
            nagCallback(wanted, "start");
    }

    private void nagCallback(String nag, String action) {
        String[] f = nag.split("\\|", 5);
        real.OnNagScreenCallback(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), action, f[3], f[4]);
    }

    /** End of the trial in the agent's seconds (the agent's clock is Java's: no mktime shift). */
    @Implementation
    protected long GetSubscriptionExp() {
        String email = account();
        if (email == null)
            return 0;
        return (server().registered(email) + TRIAL_MILLIS) / 1000;
    }

    @Implementation
    protected int CalculateMktimeShift(String date, CallbackResponse obj) {
        try {
            real.setCode(obj, (int) (new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime() / 1000));
            return OK;
        } catch (Exception e) {
            return INVALID;
        }
    }

    @Implementation
    protected int ActivateSubscription(String activationCode) {
        status(0, ST_LICENSE_REFUSED);
        return DENIED;
    }

    @Implementation
    protected int ActivateLifetimeSubscription(String authorizationID, CallbackResponse obj) {
        real.setResult(obj, FAIL);
        real.setCode(obj, ST_LICENSE_REFUSED);
        status(0, ST_LICENSE_REFUSED);
        return DENIED;
    }

    @Implementation
    protected int CheckForUpdatesExNative(String componentName, String componentVersion) {
        // the package on the server is offered to a device with an older version
        Properties update = server().update(componentName);
        if (update != null && Integer.parseInt(update.getProperty("version").trim()) > Integer.parseInt(componentVersion)) {
            real.CheckForUpdatesCallback("true", update.getProperty("version").trim(), "", update.getProperty("downloadLink").trim(), new CallbackResponse());
        } else {
            real.CheckForUpdatesCallback("false", componentVersion, "", "", new CallbackResponse());
        }
        return OK;
    }

    @Implementation
    protected int HomeCall() {
        status(0, 0);
        return OK;
    }

    @Implementation
    protected int ReportError(String page) {
        try {
            server().saveReport(page);
        } catch (IOException e) {
            return CONNECTION_FAIL;
        }
        return OK;
    }

    @Implementation
    protected int GetURLWithParameters(String url, String trackingId, CallbackResponse obj) {
        if (url == null || url.length() == 0)
            return INVALID;
        real.setResult(obj, 0);
        real.setCode(obj, 0);
        real.setMess(obj, trackingId == null ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + "trk=" + URLEncoder.encode(trackingId));
        return OK;
    }

    @Implementation
    protected int CloudDatabaseExists(CallbackResponse obj) {
        String email = account();
        if (email == null) {
            status(0, ST_NOT_SIGNED_IN);
            return DENIED;
        }
        real.setResult(obj, 0);
        real.setSuccessfulCode(obj, server().vault(email).exists());
        return OK;
    }

    private static void copy(File src, File dst) throws IOException {
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dst);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        in.close();
        out.close();
    }

    /** OnReleaseDatabase: mode 0 only acknowledges, 1 installs the file as the local vault. */
    private boolean release(String file, int mode) {
        CallbackResponse r = new CallbackResponse();
        real.OnReleaseDatabase(r, file, mode);
        return r.getCode() == OK;
    }

    /**
     * Mode 0 goes by what changed since this device's last sync: nothing (9200), the local vault
     * (uploaded, 9201; also when the cloud has none), the cloud vault (downloaded, 9202) or both
     * (merged, 9203). Mode 1 replaces the local vault by the cloud one, 2 the cloud vault by the
     * local one. A free account may only download.
     */
    @Implementation
    protected int Synchronize(int mode) {
        String email = account();
        if (email == null) {
            status(0, ST_NOT_SIGNED_IN);
            return DENIED;
        }
        File cloud = server().vault(email);
        CallbackResponse acq = new CallbackResponse();
        real.OnAcquireDatabase(acq);
        if (acq.getCode() != OK) {
            status(0, ST_SYNC_FAILED);
            return STATUS;
        }
        String local = acq.getMess();
        String device = deviceId();
        int code;
        try {
            if (mode == SPCManager.SPC_SM_REPLACECLOUD || (mode == SPCManager.SPC_SM_SYNCHRONIZE && !cloud.exists())) {
                code = 9201;
            } else if (!cloud.exists()) {
                code = 9200;
            } else if (mode == SPCManager.SPC_SM_REPLACELOCAL) {
                code = 9202;
            } else {
                String synced = server().synced(email, device);
                boolean localChanged = new File(local).length() > 0 && !AgentServer.hash(new File(local)).equals(synced);
                boolean cloudChanged = !AgentServer.hash(cloud).equals(synced);
                code = localChanged ? (cloudChanged ? 9203 : 9201) : (cloudChanged ? 9202 : 9200);
            }
            if ((code == 9201 || code == 9203) && !trial(email)) {
                release(local, 0);
                status(0, ST_SYNC_OFF);
                return STATUS;
            }
            if (code == 9201) {
                copy(new File(local), cloud);
                release(local, 0);
            } else if (code == 9200) {
                release(local, 0);
            } else if (code == 9202) {
                new File(local).delete();
                String down = real.getTempFile();
                copy(cloud, new File(down));
                code = release(down, 1) ? 9202 : ST_SYNC_FAILED;
            } else {
                String cloudCopy = real.getTempFile();
                copy(cloud, new File(cloudCopy));
                CallbackResponse merge = new CallbackResponse();
                real.OnMergeDatabase(merge, local, cloudCopy);
                if (merge.getCode() == OK) {
                    // the app copied the merged vault over the cloud copy
                    copy(new File(cloudCopy), cloud);
                    code = release(local, 1) ? 9203 : ST_SYNC_FAILED;
                } else {
                    release(local, 0);
                    code = merge.getCode() == INVALID ? ST_MASTER_PASSWORD : ST_MERGE_FAILED;
                }
                new File(cloudCopy).delete();
            }
            if (code >= 9200 && cloud.exists())
                server().setSynced(email, device, AgentServer.hash(cloud));
        } catch (IOException e) {
            release(local, 0);
            status(0, ST_SYNC_FAILED);
            return CONNECTION_FAIL;
        }
        log("sync mode " + mode + ": " + code);
        status(0, code);
        return code < 9200 ? STATUS : OK;
    }

    // Local sync on Wi-Fi. The initiator shows a PIN (OnPinGenerated) and sends its vault to the
    // other device (OnSendPacketCallback, the app's socket); there the user types the PIN
    // (OnConfirmAuth), the app merges both vaults and the merged vault comes back to be installed.
    // Packet: "SPLS1", sender name, PIN hash, vault length and bytes; answer: "SPLS1", 0 (done) or
    // 1 (refused), vault length and bytes.

    private static String pinHash(String pin) {
        try {
            return Arrays.toString(MessageDigest.getInstance("SHA-256").digest(pin.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void writeVault(DataOutputStream out, File vault) throws IOException {
        byte[] data = new byte[(int) vault.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(vault));
        in.readFully(data);
        in.close();
        out.writeInt(data.length);
        out.write(data);
    }

    private static void readVault(DataInputStream in, File vault) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        FileOutputStream out = new FileOutputStream(vault);
        out.write(data);
        out.close();
    }

    @Implementation
    protected int LocalSyncSynchronize(String deviceId) {
        String pin = String.format("%04d", new SecureRandom().nextInt(10000));
        real.OnPinGenerated(pin, new CallbackResponse());
        CallbackResponse acq = new CallbackResponse();
        real.OnAcquireDatabase(acq);
        if (acq.getCode() != OK) {
            status(0, ST_SYNC_FAILED);
            return STATUS;
        }
        String local = acq.getMess();
        String req = real.getTempFile();
        String resp = real.getTempFile();
        try {
            CallbackResponse name = new CallbackResponse();
            real.OnGetDeviceName(name);
            DataOutputStream out = new DataOutputStream(new FileOutputStream(req));
            out.writeUTF("SPLS1");
            out.writeUTF(name.getMess() == null ? "" : name.getMess());
            out.writeUTF(pinHash(pin));
            writeVault(out, new File(local));
            out.close();
            real.OnSendPacketCallback(deviceId, req, resp, new CallbackResponse());
            DataInputStream in = new DataInputStream(new FileInputStream(resp));
            boolean done = in.readUTF().equals("SPLS1") && in.readInt() == 0;
            if (done)
                readVault(in, new File(local));
            in.close();
            if (!done) {
                release(local, 0);
                status(0, ST_REFUSED);
                return STATUS;
            }
        } catch (IOException e) {
            release(local, 0);
            status(0, ST_SYNC_FAILED);
            return CONNECTION_FAIL;
        } finally {
            new File(req).delete();
            new File(resp).delete();
        }
        status(0, release(local, 1) ? 9252 : ST_SYNC_FAILED);
        return OK;
    }

    @Implementation
    protected int LocalSyncProcessMessage(String requestFile, String responseFile) {
        String theirs = real.getTempFile();
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(requestFile));
            if (!in.readUTF().equals("SPLS1")) {
                in.close();
                return INVALID;
            }
            String sender = in.readUTF();
            String hash = in.readUTF();
            readVault(in, new File(theirs));
            in.close();

            CallbackResponse auth = new CallbackResponse();
            real.OnConfirmAuth(sender, auth);
            boolean approved = auth.getResult() == SPCManager.SPC_LOCALSYNC_AUTH_APPROVE && auth.getMess() != null
                    && pinHash(auth.getMess()).equals(hash);
            int code = ST_REFUSED;
            if (approved) {
                CallbackResponse acq = new CallbackResponse();
                real.OnAcquireDatabase(acq);
                CallbackResponse merge = new CallbackResponse();
                if (acq.getCode() == OK)
                    real.OnMergeDatabase(merge, acq.getMess(), theirs);
                approved = merge.getCode() == OK;
                // the app copied the merged vault over theirs, which goes back to the sender
                if (acq.getCode() == OK)
                    code = release(acq.getMess(), approved ? 1 : 0) && approved ? 9253 : ST_SYNC_FAILED;
            }
            DataOutputStream out = new DataOutputStream(new FileOutputStream(responseFile));
            out.writeUTF("SPLS1");
            out.writeInt(approved ? 0 : 1);
            if (approved)
                writeVault(out, new File(theirs));
            out.close();
            status(0, code);
            return OK;
        } catch (IOException e) {
            status(0, ST_SYNC_FAILED);
            return FAIL;
        } finally {
            new File(theirs).delete();
        }
    }
}
