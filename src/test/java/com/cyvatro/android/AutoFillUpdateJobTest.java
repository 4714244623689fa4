/*
 * Checks the autofill script update from start to finish. A zip holding a version index and one
 * script sits in the test server's updates folder, a local HTTP server hands it out and counts
 * requests, and a properties file advertises version 5 with that server's link. The app is started
 * and unlocked, then a restart and a second unlock must not fetch the zip again.
 */
package com.cyvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Through the start: a newer script package on the cloud server is downloaded into the autofill folder once, About shows its version. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AutoFillUpdateJobTest extends JobTestBase {

    @Test
    public void aNewerPackageIsDownloadedOnce() throws Exception {
        Context app = accountAndVault(true);
        // version 5 of the scripts on the server, its zip served by a web server on this machine
        File updates = new File(server.getRoot(), "http___localhost_vault-server/updates");
        updates.mkdirs();
        // Closing the stream before the server starts writes the zip's central directory, so every
        // request reads a complete archive.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(updates, "ffe.zip")))) {
            zip.putNextEntry(new ZipEntry("version.index"));
            zip.write("lib.js\nmail.js;mail.example.org\n".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("mail.js"));
            zip.write("var stickyRules = {};\n".getBytes("UTF-8"));
        }
        AtomicInteger downloads = new AtomicInteger();
        // Port 0 lets the system pick a free port, so the properties file is written only after
        // start, once the port is known.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/ffe.zip", exchange -> {
            byte[] zip = Files.readAllBytes(new File(updates, "ffe.zip").toPath());
            // Counted on each request, so a second fetch after the restart would show as 2.
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        });
        http.start();
        Files.write(new File(updates, "ffe.properties").toPath(),
                ("version=5\ndownloadLink=http://127.0.0.1:" + http.getAddress().getPort() + "/ffe.zip\n").getBytes("UTF-8"));
        try {
            driver.launch(new PrintStream(screen, true));
            String out = say("wait 3.5", "type passwordEditText Vault2026x", "tap loginButton", "menu Settings", "tap About");
            assertEquals(1, downloads.get());
            // The zip's script must also be unpacked into the app's autofill folder, not only
            // downloaded.
            assertTrue(new File(AutoFillUpdateService.getAutoFillDir(app), "mail.js").isFile());
            assertTrue(out, last(out).contains("[autofillVersionView] 5"));
            // the next start downloads nothing
            out = say("restart", "wait 3.5", "type passwordEditText Vault2026x", "tap loginButton");
            assertTrue(out, last(out).startsWith("== MyDataActivity"));
            assertEquals(1, downloads.get());
        } finally {
            // Stops the server even when an assertion fails, so its port is released.
            http.stop(0);
        }
    }
}
