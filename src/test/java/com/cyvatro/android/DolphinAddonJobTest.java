package com.cyvatro.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvatro.android.extensions.dolphinbrowser.DolphinAddonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;

/** Through the start and the example Dolphin host: a finished page gets the scripts, getValue a stored login, after the lock screen; the add-on's about opens the app. */
@RunWith(RobolectricTestRunner.class)
public class DolphinAddonJobTest extends JobTestBase {

    public DolphinAddonJobTest() {
        super(new BrowserHosts());
    }

    @Test
    public void aFinishedPageGetsTheScriptsAndGetValueAStoredLogin() throws Exception {
        Context app = vaultWithLogin();

        driver.launch(new PrintStream(screen, true));
        String out = say("wait 3.5", "install com.dolphin.browser.express.web browser", "allow overlay",
                "type passwordEditText Vault2026x", "tap loginButton");
        assertTrue(out, out.substring(out.lastIndexOf("== ")).startsWith("== MyDataActivity"));
        app.getSharedPreferences("sticky_password_settings", 0).edit().putBoolean("enable_dolphin", true).commit();

        out = say("dolphin page https://mail.example.org/login", "wait 1");
        assertTrue(out, out.contains("stickyStart(\"\", \"\", \"false\");)"));
        String login = "\"values\": {\"login\": \"anna\",\"password\": \"Secret1\"";
        out = say("dolphin getValue [\"login\",\"true\",\"f1\",\"\"]", "wait 1");
        assertTrue(out, out.contains(login));
        // the add-on's use locked the vault again (auto-lock when leaving the app): the lock screen, then the login
        out = say("dolphin getValue [\"login\",\"true\",\"f1\",\"\"]");
        assertTrue(out, out.contains("-> MasterPasswordActivity") && !out.contains(login));
        out = say("type passwordEditText Vault2026x", "tap loginButton");
        assertTrue(out, out.contains(login));
        // the about in Dolphin's add-on list opens the app
        out = say("home", "dolphin about");
        assertTrue(out, out.contains("-> SplashActivity"));

        // the grant given when the app opens a web account in Dolphin holds for that host, not for another site under its suffix
        PINProtection.allowAccess("com.dolphin.browser.express.web", "https://shop.example.co.uk/login");
        assertTrue(PINProtection.isAllowForUrl(DolphinAddonService.class.getName(), "https://shop.example.co.uk/cart"));
        assertFalse(PINProtection.isAllowForUrl(DolphinAddonService.class.getName(), "https://mail.other.co.uk/"));
    }
}
