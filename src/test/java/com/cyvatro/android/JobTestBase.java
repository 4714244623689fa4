package com.cyvatro.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;
import com.selvalix.spdb.iface.constants.LinkCompare;
import com.selvalix.spdb.iface.data.WLong;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/** What the job tests through the start driver share: the cloud stand-in's folder, the driver and its output. */
public abstract class JobTestBase {

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    protected final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    protected final AppDriver driver;

    protected JobTestBase() {
        this(new AppDriver());
    }

    protected JobTestBase(AppDriver driver) {
        this.driver = driver;
    }

    /** The lines' output. */
    protected String say(String... lines) throws Exception {
        screen.reset();
        for (String line : lines) {
            driver.line(line);
        }
        return screen.toString();
    }

    /** The last screen an output shows. */
    protected static String last(String out) {
        return out.substring(out.lastIndexOf("== "));
    }

    /**
     * An account (anna@example.org, Account1) on the cloud stand-in in server, signed in, and a vault
     * (master password Vault2026x); unless stored, the app asks for the master password at its start.
     */
    protected Context accountAndVault(boolean stored) throws Exception {
        System.setProperty("spc.server.root", server.getRoot().getPath());
        Context app = RuntimeEnvironment.getApplication();
        MySPCManager spc = new MySPCManager(app);
        spc.SetServerName(app.getString(R.string.server_name));
        assertEquals(0, spc.RegisterAccount("anna@example.org", "Account1"));
        SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "Vault2026x");
        assertEquals(0, new SPDBManager(app).create());
        SPDBManager.setUsernamePassword(null, null);
        if (!stored) {
            PINProtection.writeString(PINProtection.MP_STORED, null);
        }
        return app;
    }

    /** As accountAndVault, the password stored, with a login (anna, Secret1) for mail.example.org in the vault. */
    protected Context vaultWithLogin() throws Exception {
        Context app = accountAndVault(true);
        SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "Vault2026x");
        SPDBManager m = new SPDBManager(app);
        assertEquals(0, m.open());
        WLong web = new WLong();
        String url = "https://mail.example.org";
        m.spdb.AccWeb_CreateAccount(m.dbHandle, "Mail", url, LinkCompare.getLinkCompare(m, url), 0, "", 0, web, new WLong());
        m.spdb.Acc_CreateLogin(m.dbHandle, "anna", "Secret1", "", 0, 0, web.getValue(), new WLong());
        m.close();
        SPDBManager.setUsernamePassword(null, null);
        return app;
    }
}
