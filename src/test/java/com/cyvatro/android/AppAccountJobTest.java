package com.cyvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** J14 through the start driver: an installed app on a web account's domain is offered, linked and saved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppAccountJobTest {

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    private final AppDriver driver = new AppDriver();

    /** The lines' output. */
    private String say(String... lines) throws Exception {
        screen.reset();
        for (String line : lines) {
            driver.line(line);
        }
        return screen.toString();
    }

    @Test
    public void anAppOnAWebAccountsDomainIsOfferedAndLinked() throws Exception {
        System.setProperty("spc.server.root", server.getRoot().getPath());
        Context app = RuntimeEnvironment.getApplication();
        MySPCManager spc = new MySPCManager(app);
        spc.SetServerName(app.getString(R.string.server_name));
        assertEquals(0, spc.RegisterAccount("anna@example.org", "Account1"));
        SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "Vault2026x");
        assertEquals(0, new SPDBManager(app).create());
        // another app on the device, with a launcher activity
        ComponentName notes = new ComponentName("com.melritix.notes", "com.melritix.notes.Main");
        ActivityInfo main = shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        main.applicationInfo.nonLocalizedLabel = "Melritix Notes";
        main.applicationInfo.sourceDir = "/data/app/com.melritix.notes/base.apk";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);

        driver.launch(new PrintStream(screen, true));
        String out = say("wait 3.5", "type passwordEditText Vault2026x", "tap loginButton", "tap menu_add", "tap Web accounts",
                "type urlEditText https://www.melritix.com/login", "type usernameEditText anna@melritix.com",
                "type passwordEdit Melri2026pw", "menu menu_save");
        assertTrue(out, out.contains(app.getString(R.string.provide_name_for_account)));

        out = say("tap OK", "type nameEditText Melritix", "menu menu_save", "back", "back",
                "tap App accounts", "menu Add app accounts automatically");
        assertTrue(out, out.contains("(toast: " + app.getString(R.string.account_created) + ")"));
        assertTrue(out, out.contains("[text] Melritix Notes\n"));

        // the chooser offers it first (by name), linked with the web account, saved with its login
        out = say("back", "menu menu_add", "tap text1");
        assertTrue(out, out.contains(app.getString(R.string.appacc_will_be_linked_with_X, "Melritix")));
        out = say("tap OK");
        assertTrue(out, out.contains("(toast: " + app.getString(R.string.account_created) + ")"));
        assertTrue(out, out.contains("[nameView] Melritix Notes - "));
        assertTrue(out, out.contains("[usernameEditText] field: \"anna@melritix.com\""));
    }
}
