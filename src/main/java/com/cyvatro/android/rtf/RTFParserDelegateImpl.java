/*
 * Receives RTFParser callbacks and turns them into a tree of RtfObjectsGroup nodes, one per brace
 * group, holding RtfText, RtfControlWord and RtfControlSymbol entries. Along the way it reads the
 * color table into the r, g and b lists and the font table into fonts. Later \cf and \f words can
 * then carry the resolved color and face. Text in context 0 is also appended to plain. After
 * parsing, getHtml renders the root group and getPlain returns the collected text; Memo.parse
 * calls both.
 */
package com.cyvatro.android.rtf;

import android.util.SparseArray;

import com.cyvatro.android.rtf.parser.ParseException;
import com.cyvatro.android.rtf.parser.RTFParserDelegate;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.ontopia.utils.spfork.HashSet;

/**
 * RTF parser delegate which builds an object tree and outputs HTML
 */
public class RTFParserDelegateImpl implements RTFParserDelegate {
    private final String TAG = this.getClass().getCanonicalName();
    private final boolean DEBUG = false;

    private RtfObjectsGroup documentGroup;
    private RtfObjectsGroup currentGroup;
    private String plain = "";

    /**
     * Each channel list starts with a 0, so the first \red value in the color table lands at index
     * 1 and a \cfN reads index N. With the table ;\red255\green0\blue0; a \cf1 gives 255,0,0 and a
     * \cf0 gives 0,0,0.
     */
    private List<Integer> r = new ArrayList<Integer>() {{
        add(0);
    }};
    private List<Integer> g = new ArrayList<Integer>() {{
        add(0);
    }};
    private List<Integer> b = new ArrayList<Integer>() {{
        add(0);
    }};

    /**
     * Maps a font number to its face name, filled from context-1 text that follows an \f in the
     * font table.
     */
    private SparseArray<String> fonts = new SparseArray<String>();

    /**
     * Only control words and symbols in this set are stored in the tree. Others still update
     * lastWord, the color lists and the font number, but they produce no node.
     */
    public final Set<String> tagFilter = new HashSet<String>() {{
        add("\\b");
        add("\\i");
        add("\\ul");
        add("\\ulnone");
        add("\\strike");
        add("\\par");
        add("\\pard");
        add("\\plain");
        add("\\ltrpar");
        add("\\rtlpar");
        add("\\ql");
        add("\\qc");
        add("\\qr");
        add("\\f");
        add("\\fs");
        add("\\cf");
        add("\\trowd");
        add("\\row");
        add("\\cell");
        add("\\intbl");
    }};

    /**
     * The most recent control word seen. text uses it to skip the text that follows certain header
     * words.
     */
    private String lastWord = "";
    /**
     * Font number from the last \f in context 1; the next font-table text is stored under it.
     */
    private int font = -1;

    private void log(String msg) {
    }

    public String getPlain() {
        return plain;
    }

    @Override
    public void startDocument() throws ParseException {
        log("start");
    }

    @Override
    public void openGroup(int depth) throws ParseException {
        log("open group");

        RtfObjectsGroup nG = new RtfObjectsGroup(depth);

        // The first group opened becomes the root. Closing the root sets currentGroup back to
        // null, so a later openGroup starts a new root and replaces documentGroup.
        if (currentGroup == null) {
            documentGroup = nG;
            currentGroup = documentGroup;
        } else {
            nG.setParentGroup(currentGroup);
            currentGroup.getObjects().add(nG);
            currentGroup = nG;
        }
    }

    @Override
    public void closeGroup(int depth) throws ParseException {
        log("close group");

        currentGroup = currentGroup.getParentGroup();
    }

    @Override
    public void text(String text, String style, int context) throws ParseException {
        log("text \"" + text + "\"");

        // Text after \generator, \pgdscnxt, \chftnsep or \chftnsepc is left out of both the tree
        // and plain.
        if (context == 0 &&
                !lastWord.equals("\\generator") &&
                !lastWord.equals("\\pgdscnxt") &&
                !lastWord.equals("\\chftnsep") &&
                !lastWord.equals("\\chftnsepc")) {

            RtfText rtfText = new RtfText(text, style, context);

            // Text that arrives before any group opens gets a root group of depth 1 to hold it.
            if (currentGroup == null) {
                openGroup(1);
            }

            currentGroup.getObjects().add(rtfText);

            plain += text;
        } else if (context == 1) {
            // font table entry for the most recent \f
            fonts.put(font, text.replace(";", ""));
        }
    }

    @Override
    public OutputStream getNextOutputStream(int context) throws ParseException {
        log("getNextOutputStream");
        return null;
    }

    @Override
    public void controlSymbol(String controlSymbol, int context) throws ParseException {
        log("symbol");

        if (tagFilter.contains(controlSymbol)) {
            RtfControlSymbol rtfControlSymbol = new RtfControlSymbol(controlSymbol, context);

            currentGroup.getObjects().add(rtfControlSymbol);
        }
    }

    @Override
    public void controlWord(String controlWord, long value, int context) throws ParseException {
        log("word \"" + controlWord + "\"");

        lastWord = controlWord;

        // Color and font-table values are recorded before the filter check. \red, \green and \blue
        // are not in tagFilter, so this is the only place they are kept.
        if (controlWord.equals("\\red")) {
            r.add((int) value);
        } else if (controlWord.equals("\\green")) {
            g.add((int) value);
        } else if (controlWord.equals("\\blue")) {
            b.add((int) value);
        } else if (controlWord.equals("\\f") && context == 1) {
            font = (int) value;
        }

        if (tagFilter.contains(controlWord)) {
            RtfControlWord rtfControlWord = new RtfControlWord(controlWord, value, context);

            // The color is copied into the node now, so rendering needs no access to the lists. An
            // index past the colors read so far throws IndexOutOfBoundsException, which Memo.parse
            // catches.
            if (controlWord.equals("\\cf")) {
                rtfControlWord.getMiscObjects().put("r", r.get((int) value));
                rtfControlWord.getMiscObjects().put("g", g.get((int) value));
                rtfControlWord.getMiscObjects().put("b", b.get((int) value));
            } else if (controlWord.equals("\\f") && context == 0) {
                rtfControlWord.getMiscObjects().put("face", fonts.get((int) value));
            }

            currentGroup.getObjects().add(rtfControlWord);
        }
    }

    @Override
    public void styleList(List styles) throws ParseException {
        log("stylelist");
    }

    @Override
    public void endDocument() throws ParseException {
        log("end");
    }

    /**
     * Needs at least one group or text to have been seen, since it renders documentGroup. It wraps
     * the result in the same page skeleton that Memo builds.
     */
    public String getHtml() {
        String html = documentGroup.getHtml();

        html = "<HTML>\n" +
                "<HEAD>\n" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">\n" +
                "</HEAD>\n" +
                "<BODY>\n" +
                html + "\n" +
                "</BODY>\n" +
                "</HTML>";

        return html;
    }

    /**
     * Debug dump of one level only: nested groups print as a placeholder and are not descended
     * into.
     */
    public void printGroup(RtfObjectsGroup group, String tabs) {
        System.out.println(tabs + "-- GROUP depth " + group.getDepth() + " START");
        for (Object o : group.getObjects()) {
            if (o instanceof RtfObjectsGroup) {
                System.out.println(tabs + "< G R O U P />");
            } else {
                System.out.println(tabs + o.toString());
            }
        }
        System.out.println(tabs + "-- GROUP depth " + group.getDepth() + " END");
    }
}
