/*
 * Saves two web accounts, then opens the quick access window from the notification. Without
 * overlay permission, only a toast asks for it. With the permission, the window lists both
 * accounts, a search matching nothing reports no results, and a narrower search lets the person
 * and key icons copy one account's login and password. Sending the PASS_GEN action to the service
 * copies a generated 15-character password of letters and digits.
 */
package com.cyvatro.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.PrintStream;
import java.io.StringReader;

/** Through the start: the quick access window searches the vault, copies a login, a password, a generated password. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class QuickAccessJobTest extends JobTestBase {

    @Test
    public void theQuickAccessWindowFindsAndCopies() throws Exception {
        Context app = accountAndVault(true);

        driver.run(new StringReader("wait 3.5\n"), new PrintStream(screen, true));
        // Two web accounts; the second is saved last, yet the window lists it first.
        say("type passwordEditText Vault2026x", "tap loginButton", "tap Web accounts", "menu menu_add",
                "type nameEditText Melritix", "type urlEditText https://www.melritix.com/login",
                "type usernameEditText anna@melritix.com", "type passwordEdit Melri2026pw", "menu menu_save", "back",
                "menu menu_add", "type nameEditText Kavora", "type urlEditText https://kavora.example/signin",
                "type usernameEditText anna.kavora", "type passwordEdit Kav2026pw", "menu menu_save", "back");
        String out = say("notification Password Vault");
        assertTrue(out, out.contains("(toast: Please allow Password Vault to draw over other apps.)"));

        // The output holds the window's list of both accounts and, after the search for zzz, the
        // no-results toast.
        out = say("allow overlay", "notification Password Vault", "tap icon_sp_white", "tap Search", "type field zzz", "tap OK");
        assertTrue(out, out.contains("[text1]   Kavora\n  [text1]   Melritix\n"));
        assertTrue(out, out.contains("(toast: No results found.)"));
        // melri matches only one account; a short wait follows before its icons are tapped.
        out = say("tap Search", "type field melri", "tap OK", "wait 0.5", "tap icon_person_white", "tap icon_key_white");
        assertTrue(out, out.contains("(clipboard: anna@melritix.com)"));
        assertTrue(out, out.contains("(clipboard: Melri2026pw)"));

        // The generator is reached by sending PASS_GEN to the service directly, not through the
        // window.
        out = say("back", "service com.cyvatro.android.misc.QuickAccessService PASS_GEN", "tap OK");
        assertTrue(out, out.contains("Generate password"));
        // (?s) lets .* span lines; the copied value must be exactly 15 letters or digits and end
        // its output line.
        assertTrue(out, out.matches("(?s).*\\(clipboard: [A-Za-z0-9]{15}\\)\n.*"));
    }
}
