/*
 * Runs the cloud agent against a server kept in a temporary folder, with two user profiles acting
 * as two devices on one account. A profile is chosen through the static default username, which
 * every SPDBManager built afterwards uses. The order of device(), newVault(), addBookmark() and
 * bookmarks() calls therefore decides which vault each one touches. Outcomes are read as status
 * codes from GetLastStatus.
 */
package com.cyvatro.android.spc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.model.bm.Bookmark;
import com.melritix.viprepasswordvault.R;
import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.selvalix.spdb.iface.data.WLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The cloud agent as the app calls it: two app instances (two user profiles of this app, each with
 * its own vault file and secure values) on the same server name.
 */
@RunWith(RobolectricTestRunner.class)
public class MySPCManagerTest {

    private static final String EMAIL = "ann@example.org";
    /**
     * Return values are compared with ordinals of the return-value enum.
     */
    private static final int OK = SPC_RETVAL.SPC_RET_OK.ordinal();

    @Rule
    public TemporaryFolder serverRoot = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Points the server at this test's temporary folder, so accounts, PINs and cloud vaults
        // start empty each time and the tests can read and rewrite the server's files.
        System.setProperty("spc.server.root", serverRoot.getRoot().getPath());
        SPDBManager.setUsernamePassword("default", "master one");
    }

    @After
    public void tearDown() {
        // MySPCManager caches secure values in a static map: sign both profiles out
        device("second").DisconnectAccount();
        // Ending with the default profile leaves DEFAULT_USERNAME at "default" for the next test.
        device("default").DisconnectAccount();
    }

    /** The app instance of the given profile, started as SplashActivity starts it. */
    private MySPCManager device(String profile) {
        // This changes a static value: every SPDBManager created after this call, in any helper,
        // opens this profile's vault until it is set again.
        SPDBManager.DEFAULT_USERNAME = profile;
        MySPCManager spc = new MySPCManager(context);
        // Both profiles take the server name from the same string resource, so they reach the same
        // server.
        spc.SetServerName(context.getString(R.string.server_name));
        return spc;
    }

    private static CallbackResponse lastStatus(MySPCManager spc) {
        CallbackResponse obj = new CallbackResponse();
        spc.GetLastStatus(obj);
        return obj;
    }

    /**
     * The call itself must succeed; the connected or disconnected constant arrives as the response
     * code.
     */
    private static int connection(MySPCManager spc) {
        CallbackResponse obj = new CallbackResponse();
        assertEquals(OK, spc.GetConnectionStatus(obj));
        return obj.getCode();
    }

    /** A vault for the current profile holding one bookmark. */
    private void newVault(String bookmark) {
        // The vault is created and closed first, then reopened by addBookmark, so the first
        // bookmark goes through the same open path as later ones.
        SPDBManager db = new SPDBManager(context);
        assertEquals(0, db.create());
        db.close();
        addBookmark(bookmark);
    }

    private void addBookmark(String name) {
        SPDBManager db = new SPDBManager(context);
        assertEquals(0, db.open());
        assertEquals(0, db.spdb.Bookmark_CreateBookmark(db.dbHandle, name, 0, 0, "http://" + name + ".example", new WLong()));
        db.close();
    }

    /** Signs a device new to the account in with the PIN the server sent (written to its folder). */
    private void connectWithPin(MySPCManager spc) throws Exception {
        // Code 4002 marks the answer that asks for a PIN; the second call sends the PIN the server
        // wrote out.
        assertEquals(SPC_RETVAL.SPC_RET_STATUS.ordinal(), spc.ConnectAccount(EMAIL, "account pw", ""));
        assertEquals(4002, lastStatus(spc).getCode());
        spc.ConnectAccount(EMAIL, "account pw", new String(Files.readAllBytes(pinFile())).trim());
        assertEquals(0, lastStatus(spc).getCode());
    }

    private Path pinFile() throws Exception {
        // Takes the first pin.txt found anywhere under the server root; get() throws if there is
        // none.
        return Files.walk(serverRoot.getRoot().toPath()).filter(f -> f.endsWith("pin.txt")).findFirst().get();
    }

    private List<String> bookmarks() {
        SPDBManager db = new SPDBManager(context);
        assertEquals(0, db.open());
        List<String> names = new ArrayList<String>();
        // Reads from whichever profile the last device() call or DEFAULT_USERNAME assignment
        // selected.
        for (Bookmark b : db.getBookmarks(0))
            names.add(b.getName());
        db.close();
        return names;
    }

    @Test
    public void registeredAccountConnectsFromSecondInstanceWithThePinSent() throws Exception {
        MySPCManager first = device("default");
        assertEquals(OK, first.RegisterAccount(EMAIL, "account pw"));
        assertEquals(0, lastStatus(first).getCode());
        assertEquals(MySPCManager.SPC_CS_Connected, connection(first));
        // Registering the same address again gives code 1006, even with a different password.
        first.RegisterAccount(EMAIL, "other pw");
        assertEquals(1006, lastStatus(first).getCode());

        MySPCManager second = device("second");
        assertEquals(MySPCManager.SPC_CS_Disconnected, connection(second));
        assertEquals(SPC_RETVAL.SPC_RET_STATUS.ordinal(), second.ConnectAccount(EMAIL, "wrong pw", ""));
        CallbackResponse refused = lastStatus(second);
        // A wrong password is reported through the status rather than the return: result 0 with
        // code 1001, and the device stays disconnected.
        assertEquals(0, refused.getResult());
        assertEquals(1001, refused.getCode());
        assertEquals(MySPCManager.SPC_CS_Disconnected, connection(second));

        // a device new to the account gets a PIN; a wrong one is refused
        assertEquals(SPC_RETVAL.SPC_RET_STATUS.ordinal(), second.ConnectAccount(EMAIL, "account pw", ""));
        assertEquals(4002, lastStatus(second).getCode());
        String pin = new String(Files.readAllBytes(pinFile())).trim();
        assertTrue(pin, pin.matches("[0-9]{5}"));
        // Sends a five-digit PIN certain to differ from the real one: 00000, or 11111 if 00000 is
        // the real PIN. Code 4003 marks the refusal.
        second.ConnectAccount(EMAIL, "account pw", pin.equals("00000") ? "11111" : "00000");
        assertEquals(4003, lastStatus(second).getCode());
        assertEquals(MySPCManager.SPC_CS_Disconnected, connection(second));

        assertEquals(OK, second.ConnectAccount(EMAIL, "account pw", pin));
        assertEquals(0, lastStatus(second).getCode());
        assertEquals(MySPCManager.SPC_CS_Connected, connection(second));
        // once let in, the device signs in again without one
        second.DisconnectAccount();
        // The device was let in by its earlier PIN, so a blank PIN now connects with code 0.
        assertEquals(OK, second.ConnectAccount(EMAIL, "account pw", ""));
        assertEquals(0, lastStatus(second).getCode());
    }

    @Test
    public void accountStateAnswersCredentialsLicenceAndExpiry() {
        MySPCManager spc = device("default");
        long registered = System.currentTimeMillis();
        spc.RegisterAccount(EMAIL, "account pw");

        CallbackResponse credentials = new CallbackResponse();
        assertEquals(OK, spc.GetAuthCredentials(credentials));
        assertEquals(EMAIL, credentials.getMess());
        assertEquals("account pw", credentials.getObject());

        CallbackResponse licence = new CallbackResponse();
        assertEquals(OK, spc.GetLicenseType(licence));
        assertEquals("trial", licence.getMess());
        Calendar trialEnd = Calendar.getInstance();
        trialEnd.setTimeInMillis(registered);
        trialEnd.add(Calendar.DAY_OF_YEAR, 30);
        // The trial ends 30 days after registration. The one-minute tolerance covers the gap
        // between the timestamp taken here and the server's own.
        assertTrue(Math.abs(spc.GetSubscriptionExpDate().getTimeInMillis() - trialEnd.getTimeInMillis()) < 60000);

        assertEquals(OK, spc.DisconnectAccount());
        assertEquals(MySPCManager.SPC_CS_Disconnected, connection(spc));
        assertNotEquals(OK, spc.GetAuthCredentials(new CallbackResponse()));
    }

    @Test
    public void firstSyncUploadsAndSecondInstanceDownloads() throws Exception {
        // The profile is set before newVault, since the vault is made for whatever
        // DEFAULT_USERNAME holds.
        SPDBManager.DEFAULT_USERNAME = "default";
        newVault("first");
        MySPCManager first = device("default");
        first.RegisterAccount(EMAIL, "account pw");
        assertEquals(OK, first.Synchronize(MySPCManager.SPC_SM_SYNCHRONIZE));
        assertEquals(9201, lastStatus(first).getCode());

        MySPCManager second = device("second");
        connectWithPin(second);
        // Replacing the local vault with the cloud copy gives 9202. The second profile then holds
        // the single bookmark from the first.
        assertEquals(OK, second.Synchronize(MySPCManager.SPC_SM_REPLACELOCAL));
        assertEquals(9202, lastStatus(second).getCode());
        assertEquals(1, bookmarks().size());
        assertEquals("first", bookmarks().get(0));
    }

    private int sync(String profile) {
        // Building the agent also switches DEFAULT_USERNAME to this profile, so a bookmarks() or
        // addBookmark() call right after a sync works on that profile's vault.
        MySPCManager spc = device(profile);
        assertEquals(OK, spc.Synchronize(MySPCManager.SPC_SM_SYNCHRONIZE));
        return lastStatus(spc).getCode();
    }

    /** A sync goes by what changed since the device's last one. */
    @Test
    public void syncGoesByWhatChangedSinceTheDeviceLastSynced() throws Exception {
        SPDBManager.DEFAULT_USERNAME = "default";
        newVault("shared");
        device("default").RegisterAccount(EMAIL, "account pw");
        // 9200 means nothing to do, 9201 an upload, 9202 a download and 9203 a merge. A repeat
        // sync right after each side has synced gives 9200 on both.
        assertEquals(9201, sync("default"));
        connectWithPin(device("second"));
        assertEquals(9202, sync("second"));
        assertEquals(9200, sync("second"));
        assertEquals(9200, sync("default"));

        // a change on one device alone goes up, and the other takes it
        SPDBManager.DEFAULT_USERNAME = "second";
        addBookmark("from second");
        // Only the second profile changed, so its sync uploads. The first profile's next sync
        // downloads, leaving it with shared plus from second.
        assertEquals(9201, sync("second"));
        assertEquals(9202, sync("default"));
        assertEquals(2, bookmarks().size());

        // changes on both are merged
        addBookmark("from first");
        SPDBManager.DEFAULT_USERNAME = "second";
        addBookmark("second again");
        assertEquals(9201, sync("second"));
        // Second uploads first, so default finds changes on both sides and merges to all four
        // bookmarks. Second then downloads the merged vault and also holds four.
        assertEquals(9203, sync("default"));
        assertTrue(bookmarks().containsAll(java.util.Arrays.asList("shared", "from first", "from second", "second again")));
        assertEquals(9202, sync("second"));
        assertEquals(4, bookmarks().size());
    }

    /** Puts the account past its 30-day trial, as its registration date in the server folder says. */
    private void makeFree() throws Exception {
        // The registered timestamp in the server's account file is moved 31 days back, one day
        // past the 30-day trial, after which the server reports the account as free.
        Path account = Files.walk(serverRoot.getRoot().toPath()).filter(f -> f.endsWith("account.properties")).findFirst().get();
        long registered = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
        Files.write(account, new String(Files.readAllBytes(account)).replaceAll("registered=\\d+", "registered=" + registered).getBytes());
    }

    /** A free account may download the cloud vault but sends nothing to it. */
    @Test
    public void freeAccountOnlyDownloads() throws Exception {
        SPDBManager.DEFAULT_USERNAME = "default";
        newVault("shared");
        device("default").RegisterAccount(EMAIL, "account pw");
        assertEquals(9201, sync("default"));
        connectWithPin(device("second"));
        makeFree();
        // Captured after the upload from default, so the final check proves later calls left the
        // cloud vault's bytes untouched.
        Path cloud = Files.walk(serverRoot.getRoot().toPath()).filter(f -> f.endsWith("vault.db")).findFirst().get();
        byte[] before = Files.readAllBytes(cloud);

        SPDBManager.DEFAULT_USERNAME = "second";
        MySPCManager second = device("second");
        // Download still works for a free account (9202). After a local change, both a normal sync
        // and a cloud replace are refused with 9114.
        assertEquals(OK, second.Synchronize(MySPCManager.SPC_SM_REPLACELOCAL));
        assertEquals(9202, lastStatus(second).getCode());
        addBookmark("free change");
        second.Synchronize(MySPCManager.SPC_SM_SYNCHRONIZE);
        assertEquals(9114, lastStatus(second).getCode());
        second.Synchronize(MySPCManager.SPC_SM_REPLACECLOUD);
        assertEquals(9114, lastStatus(second).getCode());
        assertTrue(Arrays.equals(before, Files.readAllBytes(cloud)));
    }

    /** A free account gets the server's nag screen (the app keeps it to show), a trial one none. */
    @Test
    public void freeAccountGetsANagScreen() throws Exception {
        MySPCManager spc = device("default");
        spc.RegisterAccount(EMAIL, "account pw");
        // The app keeps nag screens in this preferences file, with each nag's details packed into
        // its key.
        SharedPreferences nags = context.getSharedPreferences("NAGSCREEN_PREF", Context.MODE_PRIVATE);
        spc.GetLicenseType(new CallbackResponse());
        assertTrue(nags.getAll().isEmpty());

        makeFree();
        CallbackResponse licence = new CallbackResponse();
        spc.GetLicenseType(licence);
        assertEquals("free", licence.getMess());
        assertEquals(1, nags.getAll().size());
        // The key is split on a literal || (escaped for the regex); fields 2 to 4 are checked,
        // while 0 and 1 are not.
        String[] nag = nags.getAll().keySet().iterator().next().split("\\|\\|");
        assertTrue(Integer.parseInt(nag[2]) > 0);
        assertEquals("normal", nag[3]);
        assertTrue(nag[4], nag[4].startsWith("http"));
    }

    @Test
    public void subscriptionActivationIsRefused() {
        MySPCManager spc = device("default");
        spc.RegisterAccount(EMAIL, "account pw");

        // Activation fails through the status, with result 0 and a non-zero code, and a lifetime
        // activation with a blank key is refused by its return value. The licence stays trial.
        spc.ActivateSubscription("ABCD-EFGH-IJKL");
        CallbackResponse status = lastStatus(spc);
        assertEquals(0, status.getResult());
        assertNotEquals(0, status.getCode());
        assertNotEquals(OK, spc.ActivateLifetimeSubscription("", new CallbackResponse()));

        CallbackResponse licence = new CallbackResponse();
        spc.GetLicenseType(licence);
        assertEquals("trial", licence.getMess());
    }
}
