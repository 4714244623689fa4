/*
 * Writes a plain-text memo into a vault, reads it back through the app cache and checks the stored
 * RTF and the HTML and plain text derived from it. The other cases parse RTF directly: one with
 * fonts, colours, bold, italics and escaped characters, and one with an unclosed group.
 */
package com.cyvatro.android.model.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.SPDBManager;
import com.selvalix.spdb.iface.data.WLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Memos as MemoFragment saves them and the app reads them back: RTF in the vault, HTML and plain
 * text out.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoTest {

    /**
     * Every HTML document a memo builds starts with HEAD and ends with TAIL, so expected strings
     * are written as HEAD + body + TAIL.
     */
    private static final String HEAD = "<HTML>\n<HEAD>\n"
            + "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">\n</HEAD>\n<BODY>\n";
    private static final String TAIL = "\n</BODY>\n</HTML>";

    @Test
    public void plainMemoComesBackFromTheVaultAsRtf() {
        CyvaTroApp app = (CyvaTroApp) RuntimeEnvironment.getApplication();
        SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "master");
        SPDBManager m = new SPDBManager(app);
        m.create();
        assertEquals(0, m.open());
        Memo memo = new Memo();
        memo.setName("Note");
        // The text holds angle brackets, a newline and a tab, so each gets its own HTML treatment
        // below.
        memo.setMemo("Door code <4711>\nPIN\t1234");
        WLong id = new WLong();
        assertEquals(0, m.spdb.Memo_CreateSecureMemo(m.dbHandle, memo.getName(), memo.getIcon(),
                memo.getGroupID(), memo.getMemo(), id));
        m.close();

        // A fresh manager reopens the file, so the memo is read back from disk rather than from
        // the instance that wrote it.
        m = new SPDBManager(app);
        assertEquals(0, m.open());
        app.cache(m);
        m.close();
        Memo back = app.memos.iterator().next();

        assertEquals(id.getValue(), back.getId());
        assertTrue(back.getMemo().startsWith("{\\rtf1"));
        assertEquals("Door code <4711>\nPIN\t1234", back.getPlainDoc().trim());
        String span = "<span style=\"font-size:4px;\">";
        // Plain text comes back in Tahoma at 4px. Angle brackets become entities, the newline
        // becomes two br tags and the tab four non-breaking spaces, with each text run in its own
        // span.
        assertEquals(HEAD + "<font face=\"Tahoma\" >" + span + "Door code &lt;4711&gt;</span><br/><br/>"
                + span + "PIN</span>&nbsp;&nbsp;&nbsp;&nbsp;" + span + "1234</span></font><br/><br/>" + TAIL,
                back.getHtmlDoc());
        assertFalse(back.isPresentFormatting());
    }

    @Test
    public void formattedRtfGivesTheDelegatesHtml() {
        Memo memo = new Memo();
        memo.setMemo("{\\rtf1\\ansi\\ansicpg1252\\deff0"
                + "{\\fonttbl{\\f0\\fnil\\fcharset0 Arial;}{\\f1\\fswiss Courier New;}}\r\n"
                + "{\\colortbl ;\\red255\\green0\\blue0;}{\\*\\generator Msftedit 5.41;}\r\n"
                + "\\pard\\f0\\fs20 Plain \\b bold\\b0  \\i it\\i0\\par\r\n"
                + "\\cf1\\f1 red\\cf0  caf\\'e9 \\u8364?\\par\r\n}");
        memo.parse();

        // fs20 is twenty half-points, shown as 10px. The hex escape e9 and code point 8364 become
        // é and €. Colour index 1 gives rgb(255,0,0) and cf0 gives rgb(0,0,0). Each par ends a
        // line: two br tags in HTML, one newline in plain text.
        String span = "<span style=\"font-size:10px;\">";
        assertEquals(HEAD + span + "<font face=\"Arial\" >Plain </font></span>"
                + span + "<font face=\"Arial\" ><b>bold</b></font></span>"
                + span + "<font face=\"Arial\" > </font></span>"
                + span + "<font face=\"Arial\" ><i>it</i></font></span><br/><br/>"
                + span + "<font color=\"rgb(255,0,0)\" face=\"Courier New\" >red</font></span>"
                + span + "<font color=\"rgb(0,0,0)\" face=\"Courier New\" > caf\u00e9 \u20ac</font></span><br/><br/>"
                + TAIL, memo.getHtmlDoc());
        assertEquals("Plain bold it\nred caf\u00e9 \u20ac\n", memo.getPlainDoc());
        assertTrue(memo.isPresentFormatting());
    }

    @Test
    public void unclosedGroupFallsBackToTheRawMemo() {
        Memo memo = new Memo();
        memo.setMemo("{\\rtf1 {\\b open");
        // The inner group is never closed, so parsing falls back: plain text is the raw memo, and
        // the HTML wraps that raw string without escaping.
        memo.parse();

        assertEquals("{\\rtf1 {\\b open", memo.getPlainDoc());
        assertEquals(HEAD + "{\\rtf1 {\\b open" + TAIL, memo.getHtmlDoc());
        assertFalse(memo.isPresentFormatting());
    }
}
