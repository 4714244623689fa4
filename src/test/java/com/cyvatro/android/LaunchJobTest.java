package com.cyvatro.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Through the start driver: the launch goes to the wizard, the vault or the master-password screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest extends JobTestBase {

    @Test
    public void launchRoutesByVaultAndStoredMasterPassword() throws Exception {
        System.setProperty("spc.server.root", server.getRoot().getPath());
        CyvaTroApp app = (CyvaTroApp) RuntimeEnvironment.getApplication();
        driver.launch(new PrintStream(screen, true));
        // the splash screen's timer runs on the real clock: on a busy machine it may fire during the launch
        driver.line("wait 3.5");
        String out = screen.toString();
        assertTrue(out, out.contains("-> FrwActivity_1\n"));

        // a signed-in account and a vault whose master password is stored, as the wizard leaves them
        accountAndVault(true);
        out = say("restart", "wait 3.5");
        // opened with the stored password: the vault screen, which locks itself behind the master password
        assertTrue(out, out.contains("-> MyDataActivity\n-> MasterPasswordActivity\n"));
        assertTrue(app.isCached);

        // the same vault with no stored password, in a new process: the master-password screen only
        PINProtection.writeString(PINProtection.MP_STORED, null);
        SPDBManager.setUsernamePassword(null, null);
        app.clearCache();
        out = say("restart", "wait 3.5");
        assertTrue(out, out.contains("-> MasterPasswordActivity\n"));
        assertFalse(out, out.contains("-> MyDataActivity"));

        // the stored password with a damaged vault file: not held on the splash screen, the master-password screen
        PINProtection.writeString(PINProtection.MP_STORED, "Vault2026x");
        Files.write(Paths.get(SPDBManager.getPath(app)), new byte[3000]);
        out = say("restart", "wait 3.5");
        assertTrue(out, last(out).startsWith("== MasterPasswordActivity"));
    }
}
