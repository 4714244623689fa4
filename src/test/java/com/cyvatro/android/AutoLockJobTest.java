package com.cyvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** J9 through the start driver: a one-minute auto-lock keeps the vault open for 30 s away and locks it after 61 s; "when the device locks" locks on screen off. */
@RunWith(RobolectricTestRunner.class)
public class AutoLockJobTest {

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    private final AppDriver driver = new AppDriver();

    /** The last screen the lines show. */
    private String say(String... lines) throws Exception {
        screen.reset();
        for (String line : lines) {
            driver.line(line);
        }
        String out = screen.toString();
        return out.substring(out.lastIndexOf("== "));
    }

    @Test
    public void theVaultLocksAfterTheDelayAwayOrWhenTheDeviceLocks() throws Exception {
        System.setProperty("spc.server.root", server.getRoot().getPath());
        Context app = RuntimeEnvironment.getApplication();
        MySPCManager spc = new MySPCManager(app);
        spc.SetServerName(app.getString(R.string.server_name));
        assertEquals(0, spc.RegisterAccount("anna@example.org", "Account1"));
        SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "Vault2026x");
        assertEquals(0, new SPDBManager(app).create());
        SPDBManager.setUsernamePassword(null, null);
        PINProtection.writeString(PINProtection.MP_STORED, null);

        driver.launch(new PrintStream(screen, true));
        say("wait 3.5", "type passwordEditText Vault2026x", "tap loginButton", "menu Settings", "tap App protection",
                "tap Auto-lock delay", "wait 1", "tap 1 minute", "back", "back");
        String out = say("home", "wait 30", "return");
        assertTrue(out, out.startsWith("== MyDataActivity"));
        out = say("home", "wait 61", "return");
        assertTrue(out, out.startsWith("== MasterPasswordActivity"));

        say("type passwordEditText Vault2026x", "tap loginButton", "menu Settings", "tap App protection",
                "tap Auto-lock delay", "tap When the device locks", "back", "back");
        out = say("screen off", "screen on");
        assertTrue(out, out.startsWith("== MasterPasswordActivity"));
    }
}
