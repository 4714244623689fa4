/*
 * Holds one secure memo record. load fills it from the SPDB database layer. setMemo keeps the body
 * as RTF, wrapping plain text in a generated RTF document. parse runs the body through RTFParser
 * with RTFParserDelegateImpl to derive an HTML rendering and a plain-text rendering. These two
 * renderings are kept only in the html and plain byte fields, written through
 * MiscMethods.getXoredBytes and read back through getUnxoredString. getHtmlDoc and getPlainDoc
 * prefer the parsed renderings and fall back to the raw body when parsing produced nothing.
 * Parsing reads the body, so each load sets the body before calling parse.
 */
package com.cyvatro.android.model.memo;

import android.text.TextUtils;

import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.rtf.RTFParserDelegateImpl;
import com.cyvatro.android.rtf.parser.RTFParser;
import com.tutego.jrtf.Rtf;
import com.tutego.jrtf.RtfHeader;
import com.tutego.jrtf.RtfPara;
import com.tutego.jrtf.RtfText;

import java.io.StringReader;

public class Memo extends SPItem implements CyvaTroConstants {
    private long groupID;
    private long icon;
    private String memo;

    /**
     * Both fields stay null until parse succeeds on an RTF body. parse resets them to null first,
     * so a failed or skipped parse never leaves output from an earlier body behind.
     */
    private byte[] html = null; //html mem
    private byte[] plain = null; //plain text mem

    /**
     * Wraps text in a one-paragraph RTF document with Tahoma as font 0 and a jrtf font size of 8.
     * setMemo stores this form for plain input, and isPresentFormatting rebuilds it to compare
     * against the stored body.
     */
    private String getRtf(String plainText) {
        return Rtf.rtf()
                .header(RtfHeader.font("Tahoma").at(0))
                .section(
                        RtfPara.p(
                                RtfText.font(0, RtfText.fontSize(8, plainText))
                        )
                ).out().toString();
    }

    /**
     * Reports formatting only when both checks differ from plain text. The first check is that the
     * parsed HTML is not the page that encoding the trimmed plain text would give. The second is
     * that the body is not the RTF that getRtf builds from that trimmed text. A body created by
     * setMemo("hi") equals getRtf of its own plain text, so the result is false whatever HTML the
     * parse produced. Missing plain text or a missing body also gives false.
     */
    public boolean isPresentFormatting() {
        boolean ret = false;

        if (getPlain() == null || getMemo() == null) {
            return false;
        }

        // Tabs become four non-breaking spaces and newlines become <br/> with no newline after.
        // This page therefore matches only HTML built in exactly this shape.
        String test = "<HTML>\n" +
                "<HEAD>\n" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">\n" +
                "</HEAD>\n" +
                "<BODY>\n" +
                TextUtils.htmlEncode(getPlain().trim()).replaceAll("\\n", "<br/>").replaceAll("\\t", "&nbsp;&nbsp;&nbsp;&nbsp;") +
                "\n</BODY>\n" +
                "</HTML>";

        if (!test.equals(getHtml())) {
            ret = true;
        }

        if (ret) {
            if (!getMemo().equals(getRtf(getPlain().trim()))) {
                ret = true;
            } else
                ret = false;
        }

        return ret;
    }

    /**
     * The fallback escapes the raw body itself, so an RTF body that failed to parse shows its
     * control words as visible text.
     */
    public String getHtmlDoc() {
        return getHtml() != null ?
                getHtml() :
                "<HTML>\n" +
                        "<HEAD>\n" +
                        "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">\n" +
                        "</HEAD>\n" +
                        "<BODY>\n" +
                        TextUtils.htmlEncode(getMemo()).replaceAll("\\n", "<br/>\n").replaceAll("\\t", "&nbsp;&nbsp;&nbsp;&nbsp;") +
                        "\n</BODY>\n" +
                        "</HTML>";
    }

    public String getPlainDoc() {
        return getPlain() != null ? getPlain() : getMemo();
    }

    /**
     * Reads the memo at position index inside groupID. The fields are set from the outputs
     * whatever status code the call returns, and that code is passed back unchanged. setMemo
     * already parses a body that it converts from plain text; the explicit parse afterwards covers
     * bodies that already start with an RTF header.
     */
    public int load(SPDBManager spdbManager, long groupID, long index) {
        WLong id = new WLong();
        WIcon icon = new WIcon();
        WString name = new WString();
        WString memo = new WString();
        WTimestamp created = new WTimestamp();
        WTimestamp modified = new WTimestamp();

        int ret = spdbManager.spdb.Memo_GetSecureMemo(spdbManager.dbHandle, groupID, index,
                id, icon, name, memo, new WLong(1024L), created, modified);

        setId(id.getValue());
        setGroupID(groupID);
        setName(name.getValue());
        setIcon(icon.getValue());
        setMemo(memo.getValue());
        setCreated(created.getValue());
        setModified(modified.getValue());

        parse();

        loadBitmap(spdbManager, icon.getValue());

        return ret;
    }

    /**
     * Works like the positional load but looks the memo up by its id, which also fills the group
     * id and the deleted timestamp.
     */
    public int load(SPDBManager spdbManager, long memoId) {
        WLong groupID = new WLong();
        WIcon icon = new WIcon();
        WString name = new WString();
        WString memo = new WString();
        WTimestamp created = new WTimestamp();
        WTimestamp modified = new WTimestamp();
        WTimestamp deleted = new WTimestamp();

        int ret = spdbManager.spdb.Memo_GetSecureMemoById(spdbManager.dbHandle, memoId,
                groupID, icon, name, memo, new WLong(1024L), created, modified, deleted);

        setId(memoId);
        setGroupID(groupID.getValue());
        setName(name.getValue());
        setIcon(icon.getValue());
        setMemo(memo.getValue());
        setCreated(created.getValue());
        setModified(modified.getValue());
        setDeleted(deleted.getValue());

        parse();

        loadBitmap(spdbManager, icon.getValue());

        return ret;
    }

    /**
     * Only a body whose trimmed text starts with {\rtf is parsed; any other body leaves html and
     * plain null.
     */
    public void parse() {
        setHtml(null);
        setPlain(null);

        if (getMemo().trim().startsWith("{\\rtf")) {
            StringReader stringReader = new StringReader(getMemo());
            RTFParser parser = new RTFParser(stringReader);

            RTFParserDelegateImpl parserDelegate = new RTFParserDelegateImpl();

            parser.setDelegate(parserDelegate);

            // Any Error or Exception from the parser is printed and both renderings are cleared.
            // getHtmlDoc and getPlainDoc then fall back to the raw body instead of failing.
            try {
                parser.parse();

                setHtml(parserDelegate.getHtml());
                setPlain(parserDelegate.getPlain());
            } catch (Error err) {
                setPlain(null);
                setHtml(null);
                err.printStackTrace();
                stringReader.close();
            } catch (Exception e) {
                e.printStackTrace();
                setPlain(null);
                setHtml(null);
                stringReader.close();
            }
        }
    }

    /**
     * Two memos are equal when their ids match; name, body and group are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Memo))
            return false;
        Memo other = (Memo) obj;
        if (getId() != other.getId())
            return false;
        return true;
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    public long getIcon() {
        return icon;
    }

    public void setIcon(long icon) {
        this.icon = icon;
    }

    public String getMemo() {
        return memo;
    }

    /**
     * Null or empty input, and input that already starts with an RTF header, is stored as given
     * and not parsed here. Any other text is replaced by its getRtf form and parsed at once, so
     * html and plain match the new body.
     */
    public void setMemo(String memo) {
        if (TextUtils.isEmpty(memo) || memo.trim().startsWith("{\\rtf"))
            this.memo = memo;
        else {
            this.memo = getRtf(memo);
            parse();
            MiscMethods.log("memo converted to RTF");
        }
    }

    public String getHtml() {
        return MiscMethods.getUnxoredString(html);
    }

    public void setHtml(String html) {
        this.html = MiscMethods.getXoredBytes(html);
    }

    /**
     * This getter is private, unlike its public setter; outside code reads plain text through
     * getPlainDoc.
     */
    private String getPlain() {
        return MiscMethods.getUnxoredString(plain);
    }

    public void setPlain(String plain) {
        this.plain = MiscMethods.getXoredBytes(plain);
    }
}
