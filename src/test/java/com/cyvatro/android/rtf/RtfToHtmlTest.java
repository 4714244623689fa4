package com.cyvatro.android.rtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvatro.android.rtf.parser.ParseException;
import com.cyvatro.android.rtf.parser.RTFParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;

/**
 * The parser and delegate as Memo.parse() joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class RtfToHtmlTest {

    private RTFParserDelegateImpl parse(String rtf) throws ParseException {
        RTFParser parser = new RTFParser(new StringReader(rtf));
        RTFParserDelegateImpl delegate = new RTFParserDelegateImpl();
        parser.setDelegate(delegate);
        parser.parse();
        return delegate;
    }

    @Test
    public void formattedRtfGivesItsHtmlAndPlainText() throws ParseException {
        RTFParserDelegateImpl d = parse("{\\rtf1\\ansi\\ansicpg1252\\deff0"
                + "{\\fonttbl{\\f0\\fnil\\fcharset0 Arial;}{\\f1\\fswiss Courier New;}}\r\n"
                + "{\\colortbl ;\\red255\\green0\\blue0;}{\\*\\generator Msftedit 5.41;}\r\n"
                + "\\pard\\f0\\fs20 Plain \\b bold\\b0  \\i it\\i0\\par\r\n"
                + "\\cf1\\f1 red\\cf0  caf\\'e9 \\u8364?\\par\r\n}");

        String span = "<span style=\"font-size:10px;\">";
        assertEquals(span + "<font face=\"Arial\" >Plain </font></span>"
                + span + "<font face=\"Arial\" ><b>bold</b></font></span>"
                + span + "<font face=\"Arial\" > </font></span>"
                + span + "<font face=\"Arial\" ><i>it</i></font></span><div><br/>"
                + span + "<font color=\"rgb(255,0,0)\" face=\"Courier New\" >red</font></span>"
                + span + "<font color=\"rgb(0,0,0)\" face=\"Courier New\" > caf\u00e9 \u20ac</font></span><div><br/>",
                body(d.getHtml()));
        assertEquals("Plain bold it\nred caf\u00e9 \u20ac\n", d.getPlain());
    }

    @Test
    public void unclosedGroupIsAParseError() {
        try {
            parse("{\\rtf1 {\\b open");
            fail();
        } catch (ParseException e) {
            assertTrue(e.getMessage().contains("2 group(s) open"));
        }
    }

    private String body(String html) {
        return html.substring(html.indexOf("<BODY>\n") + 7, html.indexOf("\n</BODY>"));
    }
}
