/*
 * Sets a lock pattern as the app-protection method through the start driver and checks both the
 * setup and the unlock. Drawing a different pattern at the confirm step shows the confirm-failed
 * message. Drawing the same pattern twice lands on the protection settings with
 * lockpattern_protection turned on. After a logout, a wrong pattern is refused with a toast, and
 * the set pattern opens the vault screen again.
 */
package com.cyvatro.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melritix.viprepasswordvault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;

/** Through the start driver: a pattern drawn twice alike becomes the method and unlocks; a mismatch and a wrong one are refused. */
@RunWith(RobolectricTestRunner.class)
public class LockPatternJobTest extends JobTestBase {

    @Test
    public void aPatternDrawnTwiceUnlocks() throws Exception {
        // false clears the stored master password, so the launch stops on the master-password
        // screen and the first lines type it in.
        Context app = accountAndVault(false);

        driver.launch(new PrintStream(screen, true));
        // Ends on the first drawing of the new pattern, so the next drawing is taken as its
        // confirmation.
        say("wait 3.5", "type passwordEditText Vault2026x", "tap loginButton", "menu Settings", "tap App protection",
                "tap App protection", "tap Lock pattern", "draw lockPatternView 1235789");
        // Differs from the first drawing, so the confirmation fails.
        String out = say("draw lockPatternView 12369");
        assertTrue(out, out.contains(app.getString(R.string.lockpattern_confirm_unsuccessful)));

        // After the failed confirm, a fresh entry and its matching confirmation.
        out = say("draw lockPatternView 1235789", "draw lockPatternView 1235789");
        assertTrue(out, out.substring(out.lastIndexOf("== ")).startsWith("== PinPreferenceActivity"));
        assertTrue(app.getSharedPreferences("sticky_password_settings", 0).getBoolean("lockpattern_protection", false));

        // Logging out leads to the pattern screen, where a pattern other than the set one is
        // drawn.
        out = say("back", "back", "menu Log out", "tap positiveButton", "draw lockPatternView 7415963");
        assertTrue(out, out.contains("-> LockPatternActivity"));
        assertTrue(out, out.contains("(toast: " + app.getString(R.string.invalid_lockpattern) + ")"));

        out = say("draw lockPatternView 1235789");
        assertTrue(out, out.contains("(toast: " + app.getString(R.string.welcome_back) + ")"));
        assertTrue(out, out.substring(out.lastIndexOf("== ")).startsWith("== MyDataActivity"));
    }
}
