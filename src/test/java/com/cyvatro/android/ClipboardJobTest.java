/*
 * Drives the app through scripted commands to check the clipboard notification. Copying a login
 * field puts its text on the clipboard and raises a notification, and tapping that notification
 * empties the clipboard. The alarm fired after a minute's wait drops the notification with a
 * warning when the clipboard no longer holds the copied password. Each say call returns the text
 * its commands produced, which the assertions search.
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

/** Through the start: a long press copies the login and the password, with the clipboard notification and its alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ClipboardJobTest extends JobTestBase {

    @Test
    public void aLongPressCopiesAndTheNotificationClears() throws Exception {
        Context app = accountAndVault(true);

        // Unlike launch in the other tests, run takes its first command from a reader; the
        // 3.5-second wait gets past the start screen before the password is typed.
        driver.run(new StringReader("wait 3.5\n"), new PrintStream(screen, true));
        say("type passwordEditText Vault2026x", "tap loginButton", "tap Web accounts", "menu menu_add",
                "type nameEditText Melritix", "type urlEditText https://www.melritix.com/login",
                "type usernameEditText anna@melritix.com", "type passwordEdit Melri2026pw", "menu menu_save");
        String out = say("hold usernameEditText", "tap Copy");
        // The expected text is matched as one run, so the clipboard line must come directly before
        // the notification line.
        assertTrue(out, out.contains("(clipboard: anna@melritix.com)\n(notification: The clipboard holds private data: Tap this notification to clear the clipboard.)"));
        out = say("notification The clipboard");
        assertTrue(out, out.contains("(toast: The clipboard has been cleared.)\n(clipboard: )\n(notification gone: The clipboard holds private data"));

        // the alarm a minute later finds the password replaced by other text: the notification goes
        out = say("hold passwordEdit", "tap Copy", "copy hello", "wait 61");
        assertTrue(out, out.contains("(clipboard: Melri2026pw)\n(notification: The clipboard holds private data"));
        // The alarm must target ClipboardReceiver, and its toast and the notification's removal
        // must follow it in exactly this order.
        assertTrue(out, out.contains("(alarm: Intent { cmp=com.melritix.viprepasswordvault/com.cyvatro.android.misc.ClipboardReceiver (has extras) })\n"
                + "(toast: The clipboard text has changed. Please check it.)\n(notification gone: The clipboard holds private data"));
    }
}
