/*
 * Sets a PIN through the protection settings and checks that it protects the app. The auto-lock
 * delay is set to five minutes first. A mismatched confirmation is refused; a matching one turns
 * on pin_protection and shows PIN as the method's summary. After a logout the PIN reopens the
 * vault, and five wrong PINs in a row end on the master-password screen.
 */
package com.cyvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melritix.viprepasswordvault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;

/** Through the start driver: a PIN set in the protection settings is the method at once and unlocks; five misses fall back to the master password. */
@RunWith(RobolectricTestRunner.class)
public class PinProtectionJobTest extends JobTestBase {

    /** A PIN tapped on the keypad. */
    private String pin(String digits) throws Exception {
        // say() resets the screen on every call, so the output of each digit's tap is appended
        // here; otherwise only the last tap's output would come back.
        String out = "";
        for (char d : digits.toCharArray()) {
            out += say("tap button" + d);
        }
        return out;
    }

    @Test
    public void aPinSetInTheSettingsUnlocksAndFiveMissesAskForTheMasterPassword() throws Exception {
        Context app = accountAndVault(false);

        driver.launch(new PrintStream(screen, true));
        say("wait 3.5", "type passwordEditText Vault2026x", "tap loginButton", "menu Settings", "tap App protection",
                "tap Auto-lock delay", "tap 5 minutes", "tap App protection", "tap PIN");
        // The choice is stored as a number of minutes; the 0 default makes a missing write fail
        // here.
        assertEquals(5, app.getSharedPreferences("sticky_password_settings", 0).getInt("autologoff_delay", 0));
        // First entry; the next PIN is its confirmation, and 1235 differs only in the last digit.
        pin("1234");
        String out = pin("1235");
        assertTrue(out, out.contains("(toast: " + app.getString(R.string.pin_confirm_unsuccessful) + ")"));

        out = pin("1234");
        // last() cuts the output at the final "== " header, so only the screen shown at the end is
        // checked.
        assertTrue(out, last(out).startsWith("== PinPreferenceActivity") && last(out).contains("[summary] PIN"));
        assertTrue(app.getSharedPreferences("sticky_password_settings", 0).getBoolean("pin_protection", false));

        // say() and pin() each reset the screen, so their outputs are joined to see both the
        // PinActivity start and the screen after the PIN.
        out = say("back", "back", "menu Log out", "tap positiveButton") + pin("1234");
        assertTrue(out, out.contains("-> PinActivity"));
        assertTrue(out, last(out).startsWith("== MyDataActivity"));

        say("menu Log out", "tap positiveButton");
        // Only the output of the fifth wrong PIN is kept, and it must end on the master-password
        // screen.
        for (int i = 0; i < 5; i++) {
            out = pin("9999");
        }
        assertTrue(out, last(out).startsWith("== MasterPasswordActivity"));
    }
}
