/*
 * Makes the app crash through the driver, then restarts it twice. The first restart must show the
 * crash-submit offer. Once that offer is accepted, exactly one report must land in the server
 * folder, holding the exception text and the tech details. The second restart must not offer the
 * crash again.
 */
package com.cyvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melritix.viprepasswordvault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

/**
 * Through the start driver: an exception escaping the main looper is kept by the app's
 * handler, offered at the next start, sent to the server with the tech details, and not offered again.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportJobTest extends JobTestBase {

    @Test
    public void crashIsKeptOfferedAndSentOnce() throws Exception {
        // Points the app's server at the test's server folder, where the reports directory is read
        // below.
        System.setProperty("spc.server.root", server.getRoot().getPath());
        String offer = RuntimeEnvironment.getApplication().getString(R.string.crash_submit_title);
        driver.launch(new PrintStream(screen, true));
        String out = say("crash");
        assertTrue(out, out.contains("(the app has stopped: java.lang.IllegalStateException: a fault in the app)"));

        out = say("restart", "wait 3.5");
        assertTrue(out, out.contains(offer));
        say("tap OK");
        File reports = new File(server.getRoot(), "http___localhost_vault-server/reports");
        // The report may arrive after say returns, so this polls every 100 ms for at most 50
        // tries, about five seconds, until a file appears; if none comes the count check below
        // fails.
        for (int i = 0; i < 50 && (reports.list() == null || reports.list().length == 0); i++) {
            Thread.sleep(100);
        }
        // Exactly one file is required, so a report sent twice fails here as well as one never
        // sent.
        assertEquals(1, reports.list().length);
        String report = new String(Files.readAllBytes(reports.listFiles()[0].toPath()), "UTF-8");
        assertTrue(report, report.contains("<error_description>java.lang.IllegalStateException: a fault in the app</error_description>"));
        assertTrue(report, report.contains("Tech details"));

        out = say("restart", "wait 3.5");
        assertFalse(out, out.contains(offer));
    }
}
