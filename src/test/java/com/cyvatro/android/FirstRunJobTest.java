package com.cyvatro.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melritix.viprepasswordvault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.PrintStream;

/** Through the start driver: a new user's wizard, from the first launch to the vault screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunJobTest extends JobTestBase {

    @Test
    public void newUserCreatesAccountAndVaultThenReachesTheVault() throws Exception {
        System.setProperty("spc.server.root", server.getRoot().getPath());
        Context app = RuntimeEnvironment.getApplication();
        driver.launch(new PrintStream(screen, true));
        String out = say("wait 3.5", "tap startButton", "tap createButton",
                "type emailField anna@example.org", "type passwordField Account1",
                "type confirmPasswordField Account1", "tap createButton", "tap enableButton");
        assertTrue(out, out.contains("-> FrwActivity_3_2") && out.contains("-> FrwActivity_5_2"));

        // a weak master password asks first, and "No" keeps the user on the entry pane
        out = say("type passwordField vault", "tap nextButton");
        assertTrue(out, out.contains(app.getString(R.string.weak_password_msg)));
        out = say("tap No");
        assertTrue(out, out.contains("[nextButton]"));

        // a confirmation that differs is refused, and no vault is made
        out = say("type passwordField Vault2026x", "tap nextButton", "type confirmPasswordField Vault2026y",
                "tap createButton");
        assertTrue(out, out.contains(app.getString(R.string.passwords_not_matching)));
        File vault = new File(SPDBManager.getPath(app));
        assertFalse(vault.exists());

        out = say("tap OK", "type confirmPasswordField Vault2026x", "tap createButton", "tap startButton");
        // finish: the master-password screen logs in with the new password, uploads the vault, opens it
        assertTrue(out, out.contains("-> FrwActivity_6\n") && out.contains("-> MasterPasswordActivity\n"));
        assertTrue(out, out.contains("(toast: " + app.getString(R.string.err9201_msg) + ")"));
        assertTrue(out, out.substring(out.lastIndexOf("== ")).startsWith("== MyDataActivity"));
        assertTrue(vault.exists());
    }
}
