package com.cyvatro.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.cyvatro.android.spc.MySPCManager;
import com.selvalix.spdb.iface.data.WData;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.melritix.viprepasswordvault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.PrintStream;

/**
 * Through the start driver: a vault file of another account replaces the vault (a wrong
 * password for the file is refused), the account stays signed in under the file's master
 * password; export names the file it wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportJobTest extends JobTestBase {

    @Test
    public void vaultFileOfAnotherAccountReplacesTheVault() throws Exception {
        System.setProperty("spc.server.root", server.getRoot().getPath());
        Context app = RuntimeEnvironment.getApplication();
        // another account's vault file on the device's storage
        SPDBManager other = new SPDBManager(app, new File(Environment.getExternalStorageDirectory(), "other.spdb").getPath());
        other.setLocalUsernamePassword(SPDBManager.DEFAULT_USERNAME, "Other2026x");
        assertEquals(0, other.create());
        // this device's vault and signed-in account, whose values are kept under its master password
        SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "Vault2026x");
        assertEquals(0, new SPDBManager(app).create());
        // a value this device's vault keeps aside (an external field): bytes that are no text
        byte[] kept = { (byte) 0x89, 'P', 'N', 'G', (byte) 0xFF, 0, (byte) 0xC3 };
        SPDBManager local = new SPDBManager(app);
        assertEquals(0, local.open());
        assertEquals(0, local.spdb.CreateExternalField(local.dbHandle, "device_icon", new WData(kept), kept.length, new WLong()));
        local.close();
        MySPCManager spc = new MySPCManager(app);
        spc.SetServerName(app.getString(R.string.server_name));
        assertEquals(0, spc.RegisterAccount("anna@example.org", "Account1"));
        SPDBManager.setUsernamePassword(null, null);
        PINProtection.writeString(PINProtection.MP_STORED, null);

        driver.launch(new PrintStream(screen, true));
        String[] pick = {"tap Import and export", "tap Import a vault file", "tap other.spdb"};
        say("wait 3.5", "type passwordEditText Vault2026x", "tap loginButton", "menu Settings");
        say(pick);
        String out = say("type passwordEditText Vault2026x", "tap Unlock", "tap Replace");
        assertTrue(out, out.contains(app.getString(R.string.authentication_failed)));

        say("tap OK");
        say(pick);
        say("type passwordEditText Other2026x", "tap Unlock", "tap Replace");
        // what the next start reads: the file's master password, and the account's values under it
        assertEquals("Other2026x", PINProtection.readString(PINProtection.MP_STORED));
        assertEquals("anna@example.org", MySPCManager.getSecureValueStatic("secure_agent_account_email", "Other2026x", app));
        // the value kept aside came over whole
        SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "Other2026x");
        local = new SPDBManager(app);
        assertEquals(0, local.open());
        WLong length = new WLong();
        WString key = new WString();
        assertEquals(0, local.spdb.GetExternalField(local.dbHandle, 0, new WLong(), key, new WData(), length, new WTimestamp(), new WTimestamp()));
        WData value = new WData(new byte[(int) length.getValue()]);
        assertEquals(0, local.spdb.GetExternalField(local.dbHandle, 0, new WLong(), key, value, length, new WTimestamp(), new WTimestamp()));
        local.close();
        assertEquals("device_icon", key.getValue());
        assertArrayEquals(kept, value.getValue());

        out = say("tap Import and export", "tap Export the vault");
        assertTrue(out, out.matches("(?s).*\\(toast: " + app.getString(R.string.successfully_copied) + ", /\\S+\\.spdb\\).*"));
    }
}
