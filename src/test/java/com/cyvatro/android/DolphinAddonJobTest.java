package com.cyvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;
import com.selvalix.spdb.iface.constants.LinkCompare;
import com.selvalix.spdb.iface.data.WLong;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** J25 through the start and the example Dolphin host: a finished page gets the scripts, getValue a stored login, after the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class DolphinAddonJobTest {

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    private final BrowserHosts driver = new BrowserHosts();

    private String say(String... lines) throws Exception {
        screen.reset();
        for (String line : lines) {
            driver.line(line);
        }
        return screen.toString();
    }

    @Test
    public void aFinishedPageGetsTheScriptsAndGetValueAStoredLogin() throws Exception {
        // an account, and a vault with a login for mail.example.org
        System.setProperty("spc.server.root", server.getRoot().getPath());
        Context app = RuntimeEnvironment.getApplication();
        MySPCManager spc = new MySPCManager(app);
        spc.SetServerName(app.getString(R.string.server_name));
        assertEquals(0, spc.RegisterAccount("anna@example.org", "Account1"));
        SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "Vault2026x");
        SPDBManager m = new SPDBManager(app);
        assertEquals(0, m.create());
        m.open();
        WLong web = new WLong();
        String url = "https://mail.example.org";
        m.spdb.AccWeb_CreateAccount(m.dbHandle, "Mail", url, LinkCompare.getLinkCompare(m, url), 0, "", 0, web, new WLong());
        m.spdb.Acc_CreateLogin(m.dbHandle, "anna", "Secret1", "", 0, 0, web.getValue(), new WLong());
        m.close();
        SPDBManager.setUsernamePassword(null, null);

        driver.launch(new PrintStream(screen, true));
        String out = say("wait 3.5", "install com.dolphin.browser.express.web browser", "allow overlay",
                "type passwordEditText Vault2026x", "tap loginButton");
        assertTrue(out, out.substring(out.lastIndexOf("== ")).startsWith("== MyDataActivity"));
        app.getSharedPreferences("sticky_password_settings", 0).edit().putBoolean("enable_dolphin", true).commit();

        out = say("dolphin page https://mail.example.org/login", "wait 1");
        assertTrue(out, out.contains("stickyStart(\"\", \"\", \"false\");)"));
        String login = "\"values\": {\"login\": \"anna\",\"password\": \"Secret1\"";
        out = say("dolphin getValue [\"login\",\"true\",\"f1\",\"\"]", "wait 1");
        assertTrue(out, out.contains(login));
        // the add-on's use locked the vault again (auto-lock when leaving the app): the lock screen, then the login
        out = say("dolphin getValue [\"login\",\"true\",\"f1\",\"\"]");
        assertTrue(out, out.contains("-> MasterPasswordActivity") && !out.contains(login));
        out = say("type passwordEditText Vault2026x", "tap loginButton");
        assertTrue(out, out.contains(login));
    }
}
