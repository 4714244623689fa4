package com.cyvatro.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.PrintStream;

/**
 * Through the start: in the app's own browser a finished login page gets the scripts and its tab
 * the page's title; the page's login asks are answered (a stored site's login, after the lock screen;
 * an unknown site through the chooser); a login submitted on a new site is saved; a generated password
 * goes to the page; identity data with no identity in the vault is refused, and an identity form gets the
 * identity's values, asked for as the page scripts ask (known "true").
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = AppDriver.PageView.class)
public class WebBrowserJobTest extends JobTestBase {

    @Test
    public void pagesGetLoginsSaveThemAndGetAGeneratedPassword() throws Exception {
        vaultWithLogin();

        driver.launch(new PrintStream(screen, true));
        say("wait 3.5", "type passwordEditText Vault2026x", "tap loginButton", "tap Web accounts", "menu menu_add",
                "type nameEditText Melritix", "type urlEditText https://www.melritix.com/login", "type usernameEditText anna@melritix.com",
                "type passwordEdit Melri2026pw", "menu menu_save", "back", "back");
        String out = say("menu Browser", "type urlEdit mail.example.org/login", "enter urlEdit",
                "page https://mail.example.org/login Mail - Sign in", "wait 1");
        assertTrue(out, out.contains("[tabsSpinner] choice: 1. Mail - Sign in"));
        assertTrue(out, out.contains("ending: stickyStart(\"\", \"\", \"false\");)"));

        // the vault locked while away: the lock screen, then the page's ask is answered with the stored login
        out = say("home", "wait 1", "return");
        assertTrue(out, last(out).startsWith("== MasterPasswordActivity"));
        out = say("type passwordEditText Vault2026x", "tap loginButton",
                "script StickyInterface.getValue(\"login\", \"true\", \"sticky_form_0\", \"\")");
        assertTrue(out, out.contains("sticky_set_data('{ \"info\": { \"autosubmit\": \"false\", \"id\": \"sticky_form_0\", \"values\": {\"login\": \"anna\",\"password\": \"Secret1\""));

        // an unknown site: the chooser of web accounts
        out = say("wait 1", "menu New tab", "type urlEdit shop.example.com/login", "enter urlEdit",
                "page https://shop.example.com/login Shop - Log in", "wait 1",
                "script StickyInterface.getValue(\"login\", \"true\", \"sticky_form_0\", \"\")");
        assertTrue(out, out.contains("(toast: No results found.)") && last(out).contains("[titleView] Web accounts"));
        out = say("tap Melritix", "wait 1");
        assertTrue(out, out.contains("\"values\": {\"login\": \"anna@melritix.com\",\"password\": \"Melri2026pw\""));

        out = say("script StickyInterface.saveData(\"carl\", \"Shop2026pw\", \"https://shop.example.com/login\")");
        assertTrue(out, out.contains("Save the login for \"Shop - Log in\" as a new web account?"));
        out = say("tap Save");
        assertTrue(out, out.contains("(toast: Account created)"));

        out = say("script StickyInterface.getPwd(\"sticky_form_1\")", "tap OK");
        assertTrue(out, out.matches("(?s).*sticky_generate_password\\('\\{\"generate\": \\{\"id\": \"sticky_form_1\", \"password\": \"\\w{15}\" } }'\\);\\).*"));

        out = say("script StickyInterface.getValue(\"identity\", \"true\", \"sticky_form_2\", \"\")");
        assertTrue(out, out.contains("[titleView] Error\n  There is no identity in your vault yet. Create one first."));
        out = say("tap OK");
        assertTrue(out, last(out).contains("[sb__text] Feedback"));

        out = say("back", "tap Web accounts");
        assertTrue(out, out.contains("[text] Shop - Log in\n  [text1] https://shop.example.com/login"));

        say("back", "tap Identities", "menu menu_add", "type nameEdit Anna", "type fNameEditText Anna", "type lNameEditText Berger",
                "type emailEdit anna@example.org", "menu menu_save", "back", "menu Browser", "type urlEdit shop.example.com/register",
                "enter urlEdit", "page https://shop.example.com/register Shop - Register", "wait 1");
        out = say("script StickyInterface.getValue(\"identity\", \"true\", \"sticky_form_0\", \"\")");
        assertTrue(out, out.contains("\"values\":{\"identity_Person_FirstName\":\"Anna\",\"identity_Person_LastName\":\"Berger\","));
        assertTrue(out, out.contains("\"identity_WebPerson_Email\":\"anna@example.org\""));
    }
}
