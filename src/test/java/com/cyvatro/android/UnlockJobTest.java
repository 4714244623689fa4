package com.cyvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** J5 through the start driver: the master password unlocks the vault, a wrong one is refused. */
@RunWith(RobolectricTestRunner.class)
public class UnlockJobTest {

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    private final AppDriver driver = new AppDriver();

    /** The lines' output. */
    private String say(String... lines) throws Exception {
        screen.reset();
        for (String line : lines) {
            driver.line(line);
        }
        return screen.toString();
    }

    @Test
    public void masterPasswordUnlocksAndAWrongOneIsRefused() throws Exception {
        System.setProperty("spc.server.root", server.getRoot().getPath());
        Context app = RuntimeEnvironment.getApplication();
        // a signed-in account with cloud sync on, and a vault whose master password is not stored
        MySPCManager spc = new MySPCManager(app);
        spc.SetServerName(app.getString(R.string.server_name));
        assertEquals(0, spc.RegisterAccount("anna@example.org", "Account1"));
        SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "Vault2026x");
        assertEquals(0, new SPDBManager(app).create());
        SPDBManager.setUsernamePassword(null, null);
        PINProtection.writeString(PINProtection.MP_STORED, null);

        driver.launch(new PrintStream(screen, true));
        String out = say("wait 3.5", "type passwordEditText Vault2026", "tap loginButton");
        assertTrue(out, out.contains(app.getString(R.string.authentication_failed)));
        assertTrue(out, out.substring(out.lastIndexOf("== ")).startsWith("== MasterPasswordActivity"));

        out = say("tap OK", "type passwordEditText Vault2026x", "tap loginButton");
        // synchronized at login, then the vault screen
        assertTrue(out, out.contains("(toast: " + app.getString(R.string.err9201_msg) + ")"));
        assertTrue(out, out.substring(out.lastIndexOf("== ")).startsWith("== MyDataActivity"));
        assertFalse(out, out.contains("-> MasterPasswordActivity"));
    }
}
