package com.cyvatro.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melritix.viprepasswordvault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;

/** Through the start driver: the master password unlocks the vault, a wrong one is refused. */
@RunWith(RobolectricTestRunner.class)
public class UnlockJobTest extends JobTestBase {

    @Test
    public void masterPasswordUnlocksAndAWrongOneIsRefused() throws Exception {
        // a signed-in account with cloud sync on, and a vault whose master password is not stored
        Context app = accountAndVault(false);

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
