package com.cyvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** J8 through the start driver: with an enrolled finger Fingerprint is offered and set; a wrong touch is refused, the finger unlocks. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintJobTest {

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
    public void anEnrolledFingerUnlocks() throws Exception {
        System.setProperty("spc.server.root", server.getRoot().getPath());
        Context app = RuntimeEnvironment.getApplication();
        MySPCManager spc = new MySPCManager(app);
        spc.SetServerName(app.getString(R.string.server_name));
        assertEquals(0, spc.RegisterAccount("anna@example.org", "Account1"));
        SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "Vault2026x");
        assertEquals(0, new SPDBManager(app).create());
        SPDBManager.setUsernamePassword(null, null);
        PINProtection.writeString(PINProtection.MP_STORED, null);

        driver.launch(new PrintStream(screen, true));
        String out = say("wait 3.5", "type passwordEditText Vault2026x", "tap loginButton", "fingerprint", "menu Settings",
                "tap App protection", "tap App protection");
        assertTrue(out, out.contains("[text1] " + app.getString(R.string.enable_fingerprint_protection)));

        say("tap " + app.getString(R.string.enable_fingerprint_protection));
        assertTrue(app.getSharedPreferences("sticky_password_settings", 0).getBoolean("fingerprint_protection", false));

        out = say("back", "back", "menu Log out", "tap positiveButton", "finger other");
        assertTrue(out, out.contains("-> FingerprintActivity"));
        assertTrue(out, out.substring(out.lastIndexOf("== ")).contains(app.getString(R.string.invalid_finger)));

        out = say("finger match", "wait 2");
        assertTrue(out, out.substring(out.lastIndexOf("== ")).startsWith("== MyDataActivity"));
    }
}
