package com.cyvatro.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.PrintStream;
import java.io.StringReader;

/** Through the start: a web account opens in a chosen browser, a Custom Tab, or with the floating login window. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class OpenWebAccountJobTest extends JobTestBase {

    @Test
    public void aWebAccountOpensInTheChosenBrowserAndRemembersIt() throws Exception {
        Context app = accountAndVault(true);

        driver.run(new StringReader("install com.android.chrome tabs\ninstall org.mozilla.firefox browser\nwait 3.5\n"), new PrintStream(screen, true));
        String out = say("type passwordEditText Vault2026x", "tap loginButton", "tap Web accounts", "menu menu_add",
                "type nameEditText Melritix", "type urlEditText https://www.melritix.com/login",
                "type usernameEditText anna@melritix.com", "type passwordEdit Melri2026pw", "menu menu_save", "tap launchButton");
        assertTrue(out, out.contains("[text1]   Password Vault\n  [text1]   Chrome\n  [text1]   Firefox\n"));
        out = say("tap Firefox");
        assertTrue(out, out.contains("(toast: Please allow Password Vault to draw over other apps.)"));

        // over Firefox, the floating window gives the account's login
        out = say("allow overlay", "tap launchButton", "tap Firefox", "wait 0.5", "tap icon_person_white");
        assertTrue(out, out.contains("pkg=org.mozilla.firefox } https://www.melritix.com/login)"));
        assertTrue(out, out.contains("(clipboard: anna@melritix.com)"));

        // back in the list (the floating window stays over other apps); Chrome, remembered: a Custom Tab, and the next time no chooser
        out = say("back", "tap Melritix", "tap launchButton", "tap Make it the default", "tap Chrome");
        assertTrue(out, out.contains("pkg=com.android.chrome (has extras) } https://www.melritix.com/login, as a Custom Tab)"));
        out = say("back", "tap Melritix", "tap launchButton");
        assertTrue(out, out.contains(", as a Custom Tab)"));
        assertFalse(out, out.contains("Open with"));
    }
}
