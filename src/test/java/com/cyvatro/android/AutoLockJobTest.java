package com.cyvatro.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;

/** Through the start driver: a one-minute auto-lock keeps the vault open for 30 s away and locks it after 61 s; "when the device locks" locks on screen off. */
@RunWith(RobolectricTestRunner.class)
public class AutoLockJobTest extends JobTestBase {

    @Test
    public void theVaultLocksAfterTheDelayAwayOrWhenTheDeviceLocks() throws Exception {
        accountAndVault(false);

        driver.launch(new PrintStream(screen, true));
        say("wait 3.5", "type passwordEditText Vault2026x", "tap loginButton", "menu Settings", "tap App protection",
                "tap Auto-lock delay", "wait 1", "tap 1 minute", "back", "back");
        String out = last(say("home", "wait 30", "return"));
        assertTrue(out, out.startsWith("== MyDataActivity"));
        out = last(say("home", "wait 61", "return"));
        assertTrue(out, out.startsWith("== MasterPasswordActivity"));

        say("type passwordEditText Vault2026x", "tap loginButton", "menu Settings", "tap App protection",
                "tap Auto-lock delay", "tap When the device locks", "back", "back");
        out = last(say("screen off", "screen on"));
        assertTrue(out, out.startsWith("== MasterPasswordActivity"));
    }
}
