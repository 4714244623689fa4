/*
 * Unlocks a vault holding a login, turns on the Firefox add-on, and plays the add-on client's
 * WebSocket messages through the driver. These cover registering, fetching the stored login,
 * saving a second site, generating a password, locking and reconnecting. The last part sets the
 * auto-lock delay to 0 and uses the add-on's page scripts, where filling, submitting and
 * generating each wait for the master password. Counts of webAccounts and logins on the app object
 * confirm the saves.
 */
package com.cyvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.PrintStream;

/** Through the start and the example Firefox add-on client: the add-on's files, then its calls to the WebSocket server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FirefoxAddonJobTest extends JobTestBase {

    public FirefoxAddonJobTest() {
        super(new BrowserHosts());
    }

    @Test
    public void theAddOnsCallsAreAnswered() throws Exception {
        Context app = vaultWithLogin();

        driver.launch(new PrintStream(screen, true));
        String out = say("wait 3.5", "install org.mozilla.firefox browser", "allow overlay",
                "type passwordEditText Vault2026x", "tap loginButton");
        assertTrue(out, out.substring(out.lastIndexOf("== ")).startsWith("== MyDataActivity"));
        // A delay of 5 holds for the message calls; the page-script part later sets 0, the default
        // auto-lock.
        app.getSharedPreferences("sticky_password_settings", 0).edit().putInt("autologoff_delay", 5).commit();

        out = say("menu Settings", "tap Autofill in other apps", "tap Enable the add-on in Firefox", "tap OK");
        // Turning the add-on on must leave ff_android.xpi in the public Downloads folder.
        assertTrue(out, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ff_android.xpi").isFile());
        out = say("firefox RegisterApplication", "firefox FetchCredentials {\"url\": \"https://mail.example.org/login\", \"stickyID\": \"7\"}");
        assertTrue(out, out.contains("\"params\":{\"session\":true}"));
        assertTrue(out, out.contains("\"params\":{\"username\":\"anna\",\"password\":\"Secret1\",\"stickyID\":\"7\"}"));
        // Inside the JSON the password is Sh\"op/1, so the saved password is Sh"op/1; tapping Save
        // brings the web accounts to two.
        out = say("firefox StoreSiteCredentials {\"url\": \"https://shop.example.com\", \"username\": \"anna\", \"password\": \"Sh\\\"op/1\", \"title\": \"Shop\"}", "tap Save");
        assertEquals(2, ((CyvaTroApp) app).webAccounts.size());
        // a password with a quote and a slash comes back as it was saved
        out = say("firefox FetchCredentials {\"url\": \"https://shop.example.com\", \"stickyID\": \"4\"}");
        // The answer escapes the slash as \/ as well as the quote, which in JSON is still Sh"op/1.
        assertTrue(out, out.contains("\"params\":{\"username\":\"anna\",\"password\":\"Sh\\\"op\\/1\",\"stickyID\":\"4\"}"));
        out = say("firefox GeneratePassword {\"stickyID\": \"8\"}", "tap OK");
        // The match requires a password of exactly 15 word characters, answered with the stickyID
        // 8 that was sent.
        assertTrue(out, out.matches("(?s).*\"type\":\"GeneratePassword\".*\"params\":\\{\"password\":\"\\w{15}\",\"stickyID\":\"8\"\\}.*"));

        out = say("firefox LockApplication", "firefox FetchCredentials {\"url\": \"https://mail.example.org/login\", \"stickyID\": \"9\"}");
        // After LockApplication the output must end with the session false reply, so the fetch is
        // refused rather than answered with the login.
        assertTrue(out, out.contains("\"msgID\":\"7\",\"version\":\"1\",\"DBTimestamp\"") && out.endsWith("\"params\":{\"session\":false}})\n"));
        // the add-on reconnects with the same appkey and registers again
        out = say("firefox reconnect", "firefox RegisterApplication");
        // The test expects msgID 8, one past the 7 checked above, after the reconnect.
        assertTrue(out, out.contains("\"type\":\"UserSessionInfo\",\"msgID\":\"8\""));

        // the add-on's own scripts in Firefox, with the default auto-lock: a login submitted and Generate wait for the unlock
        app.getSharedPreferences("sticky_password_settings", 0).edit().putInt("autologoff_delay", 0).commit();
        out = say("home", "firefox page https://mail.example.org/login", "type passwordEditText Vault2026x", "tap loginButton");
        // The page's fields are reported filled in the same output as the lock screen and the
        // login typed on it.
        assertTrue(out, out.contains("-> MasterPasswordActivity") && out.contains("(firefox page fields: login \"anna\", password \"Secret1\")"));
        out = say("firefox submit bob Mail2026");
        // last gives the latest screen, so the submit must stop on the lock screen instead of
        // saving at once.
        assertTrue(out, last(out).startsWith("== MasterPasswordActivity"));
        out = say("type passwordEditText Vault2026x", "tap loginButton", "tap Add login");
        // Only after this unlock does Add login save the submitted login, bringing the logins to
        // three.
        assertEquals(3, ((CyvaTroApp) app).logins.size());
        out = say("firefox generate", "type passwordEditText Vault2026x", "tap loginButton", "tap OK");
        // The generated password, 15 word characters, reaches the page next to the login bob only
        // after the lock screen.
        assertTrue(out, out.matches("(?s).*-> MasterPasswordActivity.*\\(firefox page fields: login \"bob\", password \"\\w{15}\"\\)\n.*"));
    }
}
