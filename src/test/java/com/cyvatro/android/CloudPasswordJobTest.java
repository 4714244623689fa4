package com.cyvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Through the start driver: the master password changed on device 1 goes up with the vault;
 * device 2's next sync asks for the cloud vault's password, and then both open with the new one.
 * The two devices are two saved states of the app (vault file, settings) on one server folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPasswordJobTest extends JobTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    /** A device's state: its vault file and settings (secure values with its id among them). */
    private Map<String, Object> save() throws Exception {
        Map<String, Object> state = new HashMap<String, Object>();
        for (String f : new File(app.getApplicationInfo().dataDir, "shared_prefs").list())
            state.put(f.replace(".xml", ""), new HashMap<String, Object>(app.getSharedPreferences(f.replace(".xml", ""), 0).getAll()));
        state.put("", Files.readAllBytes(new File(SPDBManager.getPath(app)).toPath()));
        return state;
    }

    /** Puts a device's state in place (null: a new device), as if the app were on that device. */
    @SuppressWarnings("unchecked")
    private void load(Map<String, Object> state) throws Exception {
        for (String f : new File(app.getApplicationInfo().dataDir, "shared_prefs").list()) {
            SharedPreferences.Editor e = app.getSharedPreferences(f.replace(".xml", ""), 0).edit().clear();
            Map<String, Object> values = state == null ? null : (Map<String, Object>) state.get(f.replace(".xml", ""));
            for (Map.Entry<String, Object> v : values == null ? new HashMap<String, Object>().entrySet() : values.entrySet()) {
                if (v.getValue() instanceof String) e.putString(v.getKey(), (String) v.getValue());
                else if (v.getValue() instanceof Integer) e.putInt(v.getKey(), (Integer) v.getValue());
                else if (v.getValue() instanceof Long) e.putLong(v.getKey(), (Long) v.getValue());
                else if (v.getValue() instanceof Boolean) e.putBoolean(v.getKey(), (Boolean) v.getValue());
                else if (v.getValue() instanceof Float) e.putFloat(v.getKey(), (Float) v.getValue());
                else e.putStringSet(v.getKey(), (Set<String>) v.getValue());
            }
            e.commit();
        }
        if (state == null) new File(SPDBManager.getPath(app)).delete();
        else Files.write(new File(SPDBManager.getPath(app)).toPath(), (byte[]) state.get(""));
        Field cache = MySPCManager.class.getDeclaredField("runtimecache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        SPDBManager.setUsernamePassword(null, null);
        PINProtection.writeString(PINProtection.MP_STORED, null);
    }

    private MySPCManager agent() {
        MySPCManager spc = new MySPCManager(app);
        spc.SetServerName(app.getString(R.string.server_name));
        return spc;
    }

    /** The app started again, signed in with the old password. */
    private String start() throws Exception {
        SPDBManager.setUsernamePassword(null, null);
        PINProtection.writeString(PINProtection.MP_STORED, null);
        return say("restart", "wait 3.5", "type passwordEditText Vault2026x", "tap loginButton", "wait 1");
    }

    /** As start, the old password refused, then signed in with the new one. */
    private String reopen() throws Exception {
        String out = start();
        assertTrue(out, out.contains(app.getString(R.string.authentication_failed)));
        return say("tap OK", "type passwordEditText Newvault2027y", "tap loginButton", "wait 2");
    }

    @Test
    public void changedPasswordGoesToTheOtherDevice() throws Exception {
        System.setProperty("spc.server.root", server.getRoot().getPath());
        SPDBManager.setUsernamePassword("default", "Vault2026x");
        assertEquals(0, new SPDBManager(app).create());
        agent().RegisterAccount("anna@example.org", "Account1");
        agent().Synchronize(MySPCManager.SPC_SM_SYNCHRONIZE);
        Map<String, Object> first = save();
        load(null);
        SPDBManager.setUsernamePassword("default", "Vault2026x");
        agent().ConnectAccount("anna@example.org", "Account1", "");
        String pin = new String(Files.readAllBytes(Files.walk(server.getRoot().toPath()).filter(f -> f.endsWith("pin.txt")).findFirst().get())).trim();
        agent().ConnectAccount("anna@example.org", "Account1", pin);
        agent().Synchronize(MySPCManager.SPC_SM_REPLACELOCAL);
        agent(); // with the vault there, the agent keeps its values under its master password
        Map<String, Object> second = save();
        load(first);

        driver.launch(new PrintStream(screen, true));
        say("wait 3.5", "type passwordEditText Vault2026x", "tap loginButton", "menu Settings", "tap App protection", "tap Master password");
        say("type passwordEditText Vault2026x", "tap Unlock", "type passwordField Newvault2027y", "tap nextButton",
                "type passwordField Newvault2027y", "tap nextButton");
        assertTrue(reopen().contains(app.getString(R.string.err9201_msg)));
        first = save();

        load(second);
        String out = start();
        assertTrue(out, out.contains(app.getString(R.string.cloud_mp_required_message)));
        out = say("type passwordEditText Vault2026x", "tap OK");
        assertTrue(out, out.contains(app.getString(R.string.authentication_failed)));
        out = say("tap OK", "clear passwordEditText", "type passwordEditText Newvault2027y", "tap OK", "wait 1");
        assertTrue(out, out.contains(app.getString(R.string.err9202_msg)));

        for (Map<String, Object> device : new Map[] { save(), first }) {
            load(device);
            out = reopen();
            assertTrue(out, out.contains("-> MyDataActivity") && !out.contains(app.getString(R.string.cloud_mp_required_message)));
        }
    }
}
