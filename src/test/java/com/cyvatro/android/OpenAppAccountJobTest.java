/*
 * Runs the app with a notes package installed, saves a web account, then adds an app account for
 * that package and checks its launch button. While overlay permission is missing, the button only
 * shows a toast asking for it and starts no activity of the package. Once the overlay is allowed,
 * it sends the launcher intent to the package and shows the floating buttons. Their person and key
 * icons copy the saved username and password to the clipboard.
 */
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

/** Through the start: an app account launches its app with the floating login button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class OpenAppAccountJobTest extends JobTestBase {

    @Test
    public void anAppAccountLaunchesItsAppWithTheFloatingButton() throws Exception {
        Context app = accountAndVault(true);

        // Starts the driver with two lines of its own: the notes package is installed, then the
        // splash wait passes.
        driver.run(new StringReader("install com.melritix.notes\nwait 3.5\n"), new PrintStream(screen, true));
        say("type passwordEditText Vault2026x", "tap loginButton", "tap Web accounts", "menu menu_add",
                "type nameEditText Melritix", "type urlEditText https://www.melritix.com/login",
                "type usernameEditText anna@melritix.com", "type passwordEdit Melri2026pw", "menu menu_save", "back", "back",
                "tap App accounts", "menu menu_add", "tap Notes", "tap OK");
        // Overlay permission is not granted yet.
        String out = say("tap launchButton");
        assertTrue(out, out.contains("(toast: Please allow Password Vault to draw over other apps.)"));
        // Nothing of the package may be started before the permission is given.
        assertFalse(out, out.contains("com.melritix.notes/.MainActivity"));

        // A short wait comes before tapping the floating icons.
        out = say("allow overlay", "tap launchButton", "wait 0.5", "tap icon_person_white", "tap icon_key_white");
        assertTrue(out, out.contains("(intent to another app: Intent { act=android.intent.action.MAIN cat=[android.intent.category.LAUNCHER] flg=0x10000000 pkg=com.melritix.notes cmp=com.melritix.notes/.MainActivity })"));
        assertTrue(out, out.contains("[icon_sp_white] image button"));
        assertTrue(out, out.contains("(clipboard: anna@melritix.com)"));
        assertTrue(out, out.contains("(clipboard: Melri2026pw)"));
    }
}
