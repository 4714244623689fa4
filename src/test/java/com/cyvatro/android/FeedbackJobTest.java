/*
 * Taps Send feedback twice through the driver. With no mail app installed, the error message
 * appears. After a mail app is installed, the output must show a SENDTO intent to the feedback
 * mailbox, attached to a file named report.txt that exists on disk.
 */
package com.cyvatro.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melritix.viprepasswordvault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Feedback through the start driver: with no mail app an error; with one, a mail with the report attached. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FeedbackJobTest extends JobTestBase {

    @Test
    public void feedbackOpensTheMailAppWithTheReport() throws Exception {
        Context app = accountAndVault(false);

        driver.launch(new PrintStream(screen, true));
        say("wait 3.5", "type passwordEditText Vault2026x", "tap loginButton", "menu Settings");
        String out = say("tap Send feedback");
        assertTrue(out, out.contains(app.getString(R.string.error_occured)));

        out = say("tap OK", "install com.example.mail mail", "tap Send feedback");
        Matcher mail = Pattern.compile("\\(intent to another app: Intent \\{ act=android.intent.action.SENDTO .* mailto:"
                + app.getString(R.string.feedback_mailbox) + " attached file://(\\S+)\\)").matcher(out);
        assertTrue(out, mail.find());
        assertTrue(mail.group(1), new File(mail.group(1)).getName().equals("report.txt") && new File(mail.group(1)).exists());
    }
}
