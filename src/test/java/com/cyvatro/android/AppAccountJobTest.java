/*
 * A Robolectric test that drives the whole app by typed user lines and checks the printed screen
 * after each batch. It unlocks the vault, saves a web account on melritix.com, and registers a
 * second app whose package, com.melritix.notes, begins with that domain reversed. The steps must
 * run in the order a user takes them, since each batch starts on the screen the previous one left.
 */
package com.cyvatro.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import com.melritix.viprepasswordvault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.PrintStream;

/** Through the start driver: an installed app on a web account's domain is offered, linked and saved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppAccountJobTest extends JobTestBase {

    @Test
    public void anAppOnAWebAccountsDomainIsOfferedAndLinked() throws Exception {
        Context app = accountAndVault(true);
        // another app on the device, with a launcher activity
        ComponentName notes = new ComponentName("com.melritix.notes", "com.melritix.notes.Main");
        // The label and source path are what let the app list this package by the name Melritix
        // Notes.
        ActivityInfo main = shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        main.applicationInfo.nonLocalizedLabel = "Melritix Notes";
        main.applicationInfo.sourceDir = "/data/app/com.melritix.notes/base.apk";
        // Without a MAIN action and LAUNCHER category the package has no launchable activity to
        // offer.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);

        // Autoflush is on, so every printed line reaches the screen buffer before the output is
        // read.
        driver.launch(new PrintStream(screen, true));
        // Saving before the account has a name is expected to bring up the name prompt checked
        // below.
        String out = say("wait 3.5", "type passwordEditText Vault2026x", "tap loginButton", "tap menu_add", "tap Web accounts",
                "type urlEditText https://www.melritix.com/login", "type usernameEditText anna@melritix.com",
                "type passwordEdit Melri2026pw", "menu menu_save");
        assertTrue(out, out.contains(app.getString(R.string.provide_name_for_account)));

        // Two backs leave the web account screens, so the automatic add runs from the app accounts
        // list.
        out = say("tap OK", "type nameEditText Melritix", "menu menu_save", "back", "back",
                "tap App accounts", "menu Add app accounts automatically");
        assertTrue(out, out.contains("(toast: " + app.getString(R.string.account_created) + ")"));
        assertTrue(out, out.contains("[text] Melritix Notes\n"));

        // the chooser offers it first (by name), linked with the web account, saved with its login
        out = say("back", "menu menu_add", "tap text1");
        assertTrue(out, out.contains(app.getString(R.string.appacc_will_be_linked_with_X, "Melritix")));
        out = say("tap OK");
        assertTrue(out, out.contains("(toast: " + app.getString(R.string.account_created) + ")"));
        // The saved app account shows its label, then a dash, and takes its username from the
        // linked web account.
        assertTrue(out, out.contains("[nameView] Melritix Notes - "));
        assertTrue(out, out.contains("[usernameEditText] field: \"anna@melritix.com\""));
    }
}
