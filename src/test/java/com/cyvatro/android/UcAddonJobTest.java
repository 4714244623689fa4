package com.cyvatro.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;

/** Through the start and the example UC host (event 2101, onInvoke): a finished page gets the scripts, getValue a stored login, after the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class UcAddonJobTest extends JobTestBase {

    public UcAddonJobTest() {
        super(new BrowserHosts());
    }

    @Test
    public void aFinishedPageGetsTheScriptsAndGetValueAStoredLogin() throws Exception {
        Context app = vaultWithLogin();

        driver.launch(new PrintStream(screen, true));
        String out = say("wait 3.5", "install com.UCMobile.intl browser", "allow overlay",
                "type passwordEditText Vault2026x", "tap loginButton");
        assertTrue(out, out.substring(out.lastIndexOf("== ")).startsWith("== MyDataActivity"));
        app.getSharedPreferences("sticky_password_settings", 0).edit().putBoolean("enable_ucweb", true).commit();

        out = say("uc page https://mail.example.org/login", "wait 1");
        assertTrue(out, out.contains("stickyStart(\"\", \"\", \"false\");)"));
        String login = "\"values\": {\"login\": \"anna\",\"password\": \"Secret1\"";
        out = say("uc getValue [\"login\",\"true\",\"f1\",\"\"]", "wait 1");
        assertTrue(out, out.contains(login));
        // the add-on's use locked the vault again (auto-lock when leaving the app): the lock screen, then the login
        out = say("uc getValue [\"login\",\"true\",\"f1\",\"\"]");
        assertTrue(out, out.contains("-> MasterPasswordActivity") && !out.contains(login));
        out = say("type passwordEditText Vault2026x", "tap loginButton");
        assertTrue(out, out.contains(login));
    }
}
