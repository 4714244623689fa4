package com.cyvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local sync on Wi-Fi: each device is a driver process in a network namespace of its own,
 * linked only to the other's (src/test/sh/netns.sh), both on one stand-in server folder, fed their
 * lines live (the PIN window and the socket time out in real time). Needs root.
 */
public class LocalSyncJobTest {

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private final String ns = "ls" + ProcessHandle.current().pid();
    private final List<Process> started = new ArrayList<Process>();

    /** One device: the start driver in a namespace; say() sends lines and waits for a text in their output. */
    private class Device {
        final Process p;
        final PrintStream in;
        final StringBuffer out = new StringBuffer();
        final String name;

        Device(String netns, String name) throws Exception {
            this.name = name;
            p = new ProcessBuilder("ip", "netns", "exec", netns, System.getProperty("java.home") + "/bin/java",
                    "-cp", System.getProperty("java.class.path"), "-Drobolectric.usePreinstrumentedJars=false",
                    "-Dspc.server.root=" + server.getRoot(), AppDriver.class.getName())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            started.add(p);
            in = new PrintStream(p.getOutputStream(), true);
            new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        out.append(line).append('\n');
                    }
                } catch (Exception e) {
                }
            }).start();
        }

        /** The output of these lines once it shows text (up to 4 minutes on a busy machine). */
        String say(String text, String... lines) throws Exception {
            int from = out.length();
            for (String line : lines) {
                in.println(line);
            }
            for (long end = System.currentTimeMillis() + 240_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
                if (out.indexOf(text, from) >= 0) {
                    return out.substring(from);
                }
            }
            throw new AssertionError("no \"" + text + "\" in:\n" + out.substring(from));
        }

        /** A new device's first run to its vault, then sync method "local" and a memo of its own. */
        void setUp(String... firstRun) throws Exception {
            say("== MyDataActivity", firstRun);
            say("[text] Memo " + name, "menu Settings", "tap Synchronisation", "tap Synchronization method",
                    "tap Local Wi-Fi synchronization", "tap OK", "back", "back", "menu menu_add", "tap Secure memos",
                    "type nameEditText Memo " + name, "type memoEditText from " + name, "menu menu_save", "back");
        }
    }

    private static String[] create(String email, String password) {
        return new String[] { "wait 3", "tap startButton", "tap createButton", "type emailField " + email,
                "type passwordField " + password, "type confirmPasswordField " + password, "tap createButton",
                "tap enableButton" };
    }

    private static final String[] VAULT = { "type passwordField Vault2026x", "tap nextButton",
            "type confirmPasswordField Vault2026x", "tap createButton", "tap startButton" };

    private static String[] join(String[]... parts) {
        List<String> all = new ArrayList<String>();
        for (String[] p : parts) {
            all.addAll(List.of(p));
        }
        return all.toArray(new String[0]);
    }

    private void netns(String what) throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "src/test/sh/netns.sh", ns, what).inheritIO().start().waitFor());
    }

    @After
    public void tearDown() throws Exception {
        for (Process p : started) {
            p.destroyForcibly().waitFor();
        }
        netns("down");
    }

    @Test
    public void devicesOfOneAccountFindEachOtherAndSyncWithThePin() throws Exception {
        netns("up");
        Device a = new Device(ns + "a", "A");
        a.setUp(join(create("anna@example.org", "Account1"), VAULT));

        // a device of another account on the network is not listed
        Device other = new Device(ns + "b", "other");
        other.say("== MyDataActivity", join(new String[] { "wifi home" }, create("bob@example.org", "Account2"), VAULT));
        a.say("No device was found", "wifi home", "wait 2", "menu Synchronize", "wait 6");
        other.p.destroyForcibly().waitFor();

        // a device new to anna's account (the PIN from the server), with a vault of its own
        Device b = new Device(ns + "b", "B");
        b.say("[field1]", "wait 3", "tap startButton", "tap connectButton", "type emailField anna@example.org",
                "type passwordField Account1", "tap connectButton");
        List<String> lines = new ArrayList<String>();
        for (char c : new String(Files.readAllBytes(new File(server.getRoot(),
                "http___localhost_vault-server/accounts/anna@example.org/pin.txt").toPath())).trim().toCharArray()) {
            lines.add("tap button" + c);
        }
        b.setUp(join(lines.toArray(new String[0]), new String[] { "tap disableButton", "tap Create new" }, VAULT));
        b.say("== MyDataActivity", "wifi home", "wait 2");

        // A lists B and shows a PIN, B takes it: both vaults end with both memos
        a.say("[ls_text] Robolectric", "tap OK", "menu Synchronize", "wait 3");
        Matcher pin = Pattern.compile("other device: (\\d+)").matcher(a.say("other device: ", "tap Robolectric", "wait 1"));
        assertTrue(pin.find());
        b.say("[pinEditText]", "wait 3", "wait 3");
        String both = "[text] Memo A\n  [text] Memo B";
        b.say(both, "type pinEditText " + pin.group(1), "tap OK", "wait 3", "wait 3", "wait 3");
        String out = a.say(both, "wait 3", "wait 3", "wait 3");
        assertTrue(out, out.contains("(toast: The vault was synchronized with the other device.)"));
    }
}
