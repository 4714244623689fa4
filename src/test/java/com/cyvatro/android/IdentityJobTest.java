/*
 * Sets the default time zone to America/New_York and picks a date of birth through the driver,
 * accepting the picker's date, which opens on today. The birth button must show today's date in
 * the device's date format right after picking. It must show the same after a save, an edit,
 * another save and reopening the identity. The finally block puts back the earlier zone so later
 * tests are not shifted.
 */
package com.cyvatro.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.DateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.PrintStream;
import java.util.Date;
import java.util.TimeZone;

/** Through the start driver: an identity's date of birth, on a device west of UTC, is the day picked, and stays so once saved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class IdentityJobTest extends JobTestBase {

    @Test
    public void aPickedDateOfBirthIsTheDayShownAndSaved() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone west of UTC is set before the app starts, so everything below, the expected date
        // included, is computed in it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Context app = accountAndVault(true);
            driver.launch(new PrintStream(screen, true));
            say("wait 3.5", "type passwordEditText Vault2026x", "tap loginButton", "tap Identities", "menu menu_add",
                    "type nameEdit Me", "tap addPersonDetailInfoView", "tap Date of birth", "tap birthButton");
            // the picker opens on today
            String today = "[birthButton] button: " + DateFormat.getDateFormat(app).format(new Date()) + "\n";
            String out = say("tap OK");
            assertTrue(out, last(out).contains(today));
            // The save, edit, save and reopen round trip must leave the same date on the button as
            // was picked.
            out = say("menu menu_save", "menu menu_edit", "menu menu_save", "back", "tap Me");
            assertTrue(out, last(out).contains(today));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
