/*
 * Stand-in for the vendor's sign-in and sync server that the native SPCAgent library talks to (the
 * server itself can't be had). ShadowSPCManager keeps the server's state here, in a folder on this
 * machine chosen by the server name given to SetServerName: accounts (e-mail, password hash,
 * registration date, the devices let in with what each last synced), each account's cloud vault
 * file, and the error reports received. A second app instance on the same server name sees the
 * same accounts and cloud vaults. The verification PIN for a new device is "sent" by writing it to
 * the account's folder (accounts/<e-mail>/pin.txt). A script update is offered from updates/.
 * The folders sit under the system property "spc.server.root" (default: <java.io.tmpdir>/spc-server).
 */
package spcagent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Properties;

public class AgentServer {

    private final File dir;

    private AgentServer(File dir) {
        this.dir = dir;
    }

    /** The server named serverName: any name, a URL or a placeholder, maps to one local folder. */
    public static AgentServer forName(String serverName) {
        String root = System.getProperty("spc.server.root",
                System.getProperty("java.io.tmpdir") + File.separator + "spc-server");
        String name = serverName == null ? "default" : serverName.replaceAll("[^A-Za-z0-9.-]", "_");
        return new AgentServer(new File(root, name));
    }

    private File accountDir(String email) {
        return new File(new File(dir, "accounts"), email.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9.@-]", "_"));
    }

    private Properties account(String email) {
        File f = new File(accountDir(email), "account.properties");
        if (email == null || !f.exists())
            return null;
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(f);
            p.load(in);
            in.close();
            return p;
        } catch (IOException e) {
            return null;
        }
    }

    private void save(String email, Properties p) throws IOException {
        File d = accountDir(email);
        d.mkdirs();
        OutputStream out = new FileOutputStream(new File(d, "account.properties"));
        p.store(out, null);
        out.close();
    }

    private static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized boolean exists(String email) {
        return account(email) != null;
    }

    /** Creates the account; false when the e-mail is already registered. */
    public synchronized boolean register(String email, String password, long now) throws IOException {
        if (exists(email))
            return false;
        Properties p = new Properties();
        p.setProperty("email", email.trim());
        p.setProperty("registered", String.valueOf(now));
        save(email, p);
        setPassword(email, password);
        return true;
    }

    public synchronized void setPassword(String email, String password) throws IOException {
        Properties p = account(email);
        String salt = Long.toHexString(new SecureRandom().nextLong());
        p.setProperty("salt", salt);
        p.setProperty("password", hash(salt, password == null ? "" : password));
        save(email, p);
    }

    public synchronized boolean checkPassword(String email, String password) {
        Properties p = account(email);
        return p != null && password != null && p.getProperty("password").equals(hash(p.getProperty("salt"), password));
    }

    /** Registration time in milliseconds, or -1 for no such account. */
    public synchronized long registered(String email) {
        Properties p = account(email);
        return p == null ? -1 : Long.parseLong(p.getProperty("registered"));
    }

    public synchronized boolean knowsDevice(String email, String device) {
        Properties p = account(email);
        return p != null && p.getProperty("device." + device) != null;
    }

    /** Lets the device in to the account (with nothing synced yet). */
    public synchronized void addDevice(String email, String device) throws IOException {
        Properties p = account(email);
        if (p.getProperty("device." + device) == null) {
            p.setProperty("device." + device, "");
            save(email, p);
        }
    }

    /** Makes a new five-digit PIN for the device and sends it: accounts/<e-mail>/pin.txt. */
    public synchronized void sendPin(String email, String device) throws IOException {
        Properties p = account(email);
        String pin = String.format("%05d", new SecureRandom().nextInt(100000));
        p.setProperty("pin." + device, pin);
        save(email, p);
        OutputStream out = new FileOutputStream(new File(accountDir(email), "pin.txt"));
        out.write((pin + "\n").getBytes("UTF-8"));
        out.close();
    }

    /** True when the PIN is the one sent for this device, which is then let in. */
    public synchronized boolean checkPin(String email, String device, String pin) throws IOException {
        Properties p = account(email);
        if (pin == null || !pin.equals(p.getProperty("pin." + device)))
            return false;
        p.remove("pin." + device);
        save(email, p);
        new File(accountDir(email), "pin.txt").delete();
        addDevice(email, device);
        return true;
    }

    /** The hash of the vault as the device last synced it, or null (not yet, or not let in). */
    public synchronized String synced(String email, String device) {
        Properties p = account(email);
        return p == null ? null : p.getProperty("device." + device);
    }

    public synchronized void setSynced(String email, String device, String vaultHash) throws IOException {
        Properties p = account(email);
        p.setProperty("device." + device, vaultHash);
        save(email, p);
    }

    /** The SHA-256 of a file's bytes, hex. */
    public static String hash(File f) throws IOException {
        try {
            return new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()))).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** The account's cloud vault file (it exists once a sync has uploaded a vault). */
    public File vault(String email) {
        return new File(accountDir(email), "vault.db");
    }

    /**
     * The script package put on the server for a component (e.g. "ffe"): updates/<component>.properties
     * beside its zip, with the package's version and the downloadLink it is served from; null when none.
     */
    public synchronized Properties update(String component) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(new File(dir, "updates"), component + ".properties"))) {
            p.load(in);
            return p;
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void saveReport(String xml) throws IOException {
        File d = new File(dir, "reports");
        d.mkdirs();
        OutputStream out = new FileOutputStream(new File(d, System.currentTimeMillis() + "-" + new SecureRandom().nextInt(1000000) + ".xml"));
        out.write(xml.getBytes("UTF-8"));
        out.close();
    }
}
