/*
 * Opens the autofill settings through the driver and taps each browser add-on switch, reading the
 * stored settings after every tap. Before UC Browser is installed, its switch names the browser as
 * missing. The UC Browser and Dolphin switches flip boolean settings. Firefox adds or removes its
 * package in the enabled_ff_apps array, and the floating-button switch flips enable_fab.
 */
package com.cyvatro.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvatro.android.extensions.ff.FFUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.PrintStream;

/** Through the start: each add-on switch and the floating button switch turn on and off; a missing browser is named. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ExternalAutofillJobTest extends JobTestBase {

    public ExternalAutofillJobTest() {
        super(new BrowserHosts());
    }

    @Test
    public void eachSwitchTurnsItsAddOnOnAndOff() throws Exception {
        // an account and its vault
        Context app = accountAndVault(true);
        SharedPreferences settings = app.getSharedPreferences("sticky_password_settings", 0);

        driver.launch(new PrintStream(screen, true));
        say("wait 3.5", "install org.mozilla.firefox browser", "allow overlay", "type passwordEditText Vault2026x", "tap loginButton",
                "menu Settings", "tap Autofill in other apps");
        // Tapped before any UC Browser install, so the switch reports the browser missing instead
        // of turning on.
        String out = say("tap Enable the add-on in UC Browser");
        assertTrue(out, out.contains("UC Browser was not found on this device."));
        out = say("tap OK", "install com.UCMobile.intl browser", "install com.dolphin.browser.express.web browser",
                "tap Enable the add-on in UC Browser", "tap Enable the add-on in Dolphin");
        // Both are read with a default of false, so only a stored true passes; below they are read
        // with a default of true, so only a stored false passes.
        assertTrue(out, settings.getBoolean("enable_ucweb", false) && settings.getBoolean("enable_dolphin", false));
        say("tap Enable the add-on in UC Browser", "tap Enable the add-on in Dolphin");
        assertFalse(settings.getBoolean("enable_ucweb", true) || settings.getBoolean("enable_dolphin", true));

        // The Firefox switch needs OK on a dialog before its package is stored; the second tap
        // below empties the array again.
        say("tap Enable the add-on in Firefox", "tap OK");
        assertArrayEquals(new String[] { "org.mozilla.firefox" }, FFUtils.loadArray("enabled_ff_apps", app));
        say("tap Enable the add-on in Firefox");
        assertEquals(0, FFUtils.loadArray("enabled_ff_apps", app).length);
        // on again: the add-on's server answers
        out = say("tap Enable the add-on in Firefox", "tap OK", "firefox RegisterApplication");
        // A UserSessionInfo answer to the add-on's registration shows its server responds once the
        // switch is back on.
        assertTrue(out, out.contains("\"type\":\"UserSessionInfo\""));
        // The floating button starts on: this tap with OK turns it off, and the next tap turns it
        // back on with an updateState action in the output.
        say("tap Floating login button", "tap OK");
        assertFalse(settings.getBoolean("enable_fab", true));
        out = say("tap Floating login button");
        assertTrue(out, settings.getBoolean("enable_fab", false) && out.contains("act=updateState"));
    }
}
