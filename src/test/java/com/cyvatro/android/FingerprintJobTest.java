/*
 * Unlocks the vault and gives a finger through the fingerprint command. The App protection screen
 * must then offer fingerprint protection, and tapping it must store fingerprint_protection as
 * true. After logging out, an unmatched finger leaves FingerprintActivity showing the
 * invalid-finger message, and a matching finger reaches the vault screen.
 */
package com.cyvatro.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melritix.viprepasswordvault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;

/** Through the start driver: with an enrolled finger Fingerprint is offered and set; a wrong touch is refused, the finger unlocks. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintJobTest extends JobTestBase {

    @Test
    public void anEnrolledFingerUnlocks() throws Exception {
        Context app = accountAndVault(false);

        driver.launch(new PrintStream(screen, true));
        String out = say("wait 3.5", "type passwordEditText Vault2026x", "tap loginButton", "fingerprint", "menu Settings",
                "tap App protection", "tap App protection");
        assertTrue(out, out.contains("[text1] " + app.getString(R.string.enable_fingerprint_protection)));

        say("tap " + app.getString(R.string.enable_fingerprint_protection));
        assertTrue(app.getSharedPreferences("sticky_password_settings", 0).getBoolean("fingerprint_protection", false));

        out = say("back", "back", "menu Log out", "tap positiveButton", "finger other");
        assertTrue(out, out.contains("-> FingerprintActivity"));
        // Only the text after the last "== " marker, the latest screen, is searched, so the
        // message must be on the current screen and not on an earlier one.
        assertTrue(out, out.substring(out.lastIndexOf("== ")).contains(app.getString(R.string.invalid_finger)));

        out = say("finger match", "wait 2");
        assertTrue(out, out.substring(out.lastIndexOf("== ")).startsWith("== MyDataActivity"));
    }
}
