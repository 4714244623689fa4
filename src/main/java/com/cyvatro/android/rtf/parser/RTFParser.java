/*
 * Reads an RTF document one character at a time with one character of pushback, keeping a stack of
 * Group states that inherit context, Unicode skip count, style and font charset. Characters and
 * "\'hh" bytes gather in buffers; flush decodes the bytes and hands the text to the delegate
 * before each brace, control word and symbol, so runs never span them. The first control word of a
 * group can set its context. Control words also update shared state: the document code page, the
 * default font, the font-to-charset map and the style names, which are reported when the style
 * sheet closes.
 */
package com.cyvatro.android.rtf.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reads an RTF document and reports its groups, control words and symbols and text runs to an
 * RTFParserDelegate. Text is decoded: "\'hh" in the document's code page, the word "u" as the
 * character it numbers with its fallback skipped, "\\", "\{", "\}" and "\~" as characters, "\tab"
 * as a tab and "\par" and "\line" as a new line, each of these three as a text run of its own.
 */
public class RTFParser {
    /**
     * openGroup copies context, uc, style and charset from the enclosing group; first and
     * ignorable start fresh in every group.
     */
    private static class Group {
        int context;
        int uc = 1;
        /**
         * True until the group's first text or control word, which decides whether that word names
         * a destination.
         */
        boolean first = true;
        /**
         * Set by "\*", so that an unknown first word marks the group as ignored.
         */
        boolean ignorable = false;
        String style;
        // the code page of the group's font, null for the document's
        Charset charset;
    }

    private Reader reader;
    private RTFParserDelegate delegate;

    /**
     * One character read too far by controlSequence, returned by the next read; -1 means none is
     * held.
     */
    private int pushback = -1;
    private int depth = 0;
    private Group group;
    /**
     * Stack of enclosing groups, its top being the parent of group; the current group is not on
     * it.
     */
    private LinkedList<Group> groups = new LinkedList<Group>();

    private StringBuilder text = new StringBuilder();
    /**
     * Raw "\'hh" bytes wait here and are decoded together, so a multi-byte code page sees whole
     * sequences.
     */
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Charset charset = Charset.forName("windows-1252");
    // fallback characters still to skip after the word "u"
    private int skip = 0;

    /**
     * The font being defined in the font table, used as the key when its "\fcharset" arrives.
     */
    private long fontNumber = 0;
    private long defaultFont = 0;
    private Map<Long, Charset> fontCharsets = new HashMap<Long, Charset>();

    /**
     * Reset at each group open, so a style sheet entry without "\s" is stored as style 0.
     */
    private long styleNumber = 0;
    private Map<Long, String> styles = new HashMap<Long, String>();
    /**
     * Style names in style sheet order, reported by closeGroup.
     */
    private List<String> styleNames = new ArrayList<String>();

    public RTFParser(Reader reader) {
        this.reader = reader;
    }

    public void setDelegate(RTFParserDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Reads the document group; what follows its closing brace is not read.
     */
    public void parse() throws ParseException {
        // The delegate must be set before parse, since it is called at once.
        delegate.startDocument();

        int c = read();
        // Whitespace before the opening brace is skipped; any other first character is an error.
        while (c == ' ' || c == '\r' || c == '\n' || c == '\t') {
            c = read();
        }
        if (c != '{') {
            throw new ParseException("an RTF document starts with '{'");
        }
        openGroup();

        // The loop ends when the document group's closing brace brings depth to 0, so nothing
        // after it is read.
        while (depth > 0) {
            c = read();
            switch (c) {
                case -1:
                    throw new ParseException("end of document with " + depth + " group(s) open");
                case '{':
                    // Flushing before a brace sends pending text out with the group it belongs to,
                    // before the context or style changes.
                    flush();
                    openGroup();
                    break;
                case '}':
                    flush();
                    closeGroup();
                    break;
                case '\\':
                    controlSequence();
                    break;
                case '\r':
                case '\n':
                    // line breaks in the source are not text
                    break;
                default:
                    character((char) c);
            }
        }

        delegate.endDocument();
    }

    private int read() throws ParseException {
        if (pushback != -1) {
            int c = pushback;
            pushback = -1;
            return c;
        }
        try {
            return reader.read();
        } catch (IOException e) {
            // The IOException becomes a ParseException that keeps its message.
            throw new ParseException(e.getMessage());
        }
    }

    private void openGroup() throws ParseException {
        Group g = new Group();
        // Only the document group has no parent, so its fields keep their defaults, with context
        // IN_DOCUMENT.
        if (group != null) {
            g.context = group.context;
            g.uc = group.uc;
            g.style = group.style;
            g.charset = group.charset;
            groups.push(group);
        }
        group = g;
        // skip is reset on both open and close, so a pending fallback count never crosses a brace.
        skip = 0;
        styleNumber = 0;
        depth++;
        delegate.openGroup(depth);
    }

    private void closeGroup() throws ParseException {
        int context = group.context;
        group = groups.isEmpty() ? null : groups.pop();
        skip = 0;
        delegate.closeGroup(depth);
        // closeGroup reports the depth before it drops and openGroup after it rises, so a matching
        // pair reports the same number.
        depth--;

        // The list goes out once, when the outermost style sheet group closes and the parent is no
        // longer in the style sheet; entry groups closing inside it don't trigger it.
        if (context == RTFParserDelegate.IN_STYLESHEET
                && (group == null || group.context != RTFParserDelegate.IN_STYLESHEET)) {
            delegate.styleList(styleNames);
        }
    }

    private void character(char c) {
        if (skip > 0) {
            skip--;
            return;
        }
        group.first = false;
        // Pending bytes are decoded first, so they keep their place before this character.
        decodeBytes();
        text.append(c);
    }

    private void decodeBytes() {
        if (bytes.size() > 0) {
            // Uses the group's font charset first, then the default font's charset from the font
            // table, then the document code page.
            Charset cs = group.charset != null ? group.charset : fontCharsets.get(defaultFont);
            text.append(new String(bytes.toByteArray(), cs != null ? cs : charset));
            bytes.reset();
        }
    }

    private void flush() throws ParseException {
        decodeBytes();
        if (text.length() > 0) {
            String s = text.toString();
            text.setLength(0);

            // In the style sheet each run is a style name ended by ";": "Heading 1;" is stored as
            // "Heading 1" under the current styleNumber. The run still goes to the delegate too.
            if (group.context == RTFParserDelegate.IN_STYLESHEET) {
                String name = s.replace(";", "").trim();
                if (name.length() > 0) {
                    styles.put(styleNumber, name);
                    styleNames.add(name);
                }
            }
            delegate.text(s, group.style, group.context);
        }
    }

    /**
     * Text that stands alone, so that the delegate sees a tab or a new line by itself.
     */
    private void special(String s) throws ParseException {
        // Flushing before and after puts s in a run of its own.
        flush();
        text.append(s);
        flush();
    }

    private void controlSequence() throws ParseException {
        int c = read();
        // A letter starts a control word: letters, then an optional "-" and digits as its
        // parameter.
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            StringBuilder word = new StringBuilder();
            while ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                word.append((char) c);
                c = read();
            }
            StringBuilder number = new StringBuilder();
            if (c == '-') {
                number.append('-');
                c = read();
            }
            while (c >= '0' && c <= '9') {
                number.append((char) c);
                c = read();
            }
            // a space ends the word and belongs to it
            if (c != ' ') {
                // Any other delimiter is pushed back and read again as content.
                pushback = c;
            }
            // A lone "-" counts as no parameter, so "\fs24" gives 24, while "\b" and "\li-" both
            // give 1.
            boolean hasValue = number.length() > 0 && !number.toString().equals("-");
            controlWord(word.toString(), hasValue ? Long.parseLong(number.toString()) : 1);
        } else if (c == '\'') {
            // Both hex digits are consumed even while skipping, so a "\'hh" counts as one fallback
            // character.
            int high = Character.digit(read(), 16);
            int low = Character.digit(read(), 16);
            if (skip > 0) {
                skip--;
            } else if (high < 0 || low < 0) {
                throw new ParseException("bad hex character after \\'");
            } else {
                group.first = false;
                // "\'e9" gives byte 14 * 16 + 9 = 233, decoded later in the charset that
                // decodeBytes picks.
                bytes.write(high * 16 + low);
            }
        } else if (c == '\\' || c == '{' || c == '}') {
            character((char) c);
        } else if (c == '~') {
            character('\u00a0');
        } else if (c == '\r' || c == '\n') {
            // a backslash before a line break is a paragraph mark
            controlWord("par", 1);
        } else if (c == -1) {
            throw new ParseException("end of document after '\\'");
        } else if (skip > 0) {
            // Any other control symbol counts as one skipped fallback character.
            skip--;
        } else if (c == '*') {
            // "\*" only marks the group; the next control word decides whether the group becomes
            // IN_IGNORED.
            group.ignorable = true;
        } else {
            flush();
            delegate.controlSymbol("\\" + (char) c, group.context);
        }
    }

    private void controlWord(String word, long value) throws ParseException {
        if (skip > 0) {
            skip--;
            return;
        }

        if (word.equals("u")) {
            character((char) value);
            skip = group.uc;
            return;
        }

        flush();

        // Only the group's first control word can set its context; a known destination sets it
        // even without "\*", and nested groups inherit it through openGroup.
        if (group.first) {
            group.first = false;
            if (word.equals("fonttbl")) {
                group.context = RTFParserDelegate.IN_FONTTABLE;
            } else if (word.equals("colortbl")) {
                group.context = RTFParserDelegate.IN_COLORTABLE;
            } else if (word.equals("stylesheet")) {
                group.context = RTFParserDelegate.IN_STYLESHEET;
            } else if (word.equals("info")) {
                group.context = RTFParserDelegate.IN_INFO;
            } else if (word.equals("pict")) {
                group.context = RTFParserDelegate.IN_PICTURE;
            } else if (group.ignorable) {
                group.context = RTFParserDelegate.IN_IGNORED;
            }
        }

        // The delegate gets the word after any context change, so "\fonttbl" itself arrives with
        // IN_FONTTABLE.
        delegate.controlWord("\\" + word, value, group.context);

        if (word.equals("uc")) {
            group.uc = (int) value;
        } else if (word.equals("ansicpg")) {
            // codePage keeps the current charset when no form of the number is supported.
            charset = codePage(value);
        } else if (word.equals("deff")) {
            defaultFont = value;
        } else if (word.equals("f")) {
            // Inside the font table "\f" names the font being defined; elsewhere it selects that
            // font's charset, or null (the document code page) when the font has none.
            if (group.context == RTFParserDelegate.IN_FONTTABLE) {
                fontNumber = value;
            } else {
                group.charset = fontCharsets.get(value);
            }
        } else if (word.equals("fcharset") && group.context == RTFParserDelegate.IN_FONTTABLE) {
            // Only charsets that fontCodePage maps are stored; the rest return 0 and leave the
            // font on the document's code page.
            int cp = fontCodePage((int) value);
            if (cp != 0) {
                fontCharsets.put(fontNumber, codePage(cp));
            }
        } else if (word.equals("bin")) {
            // A "\bin" without a parameter reads 1 byte, since the value defaults to 1.
            binary(value);
        } else if (word.equals("par") || word.equals("line")) {
            special("\n");
        } else if (word.equals("tab")) {
            special("\t");
        } else if (word.equals("s")) {
            if (group.context == RTFParserDelegate.IN_STYLESHEET) {
                styleNumber = value;
            } else {
                // An unknown style number gives null.
                group.style = styles.get(value);
            }
        } else if (word.equals("pard")) {
            // "\pard" resets the paragraph to style 0's name, or to null when the style sheet has
            // no style 0.
            group.style = styles.get(0L);
        }
    }

    /**
     * The code page of a font's character set, 0 for the document's own.
     */
    private int fontCodePage(int fcharset) {
        // Turns a font charset number into a code page number; unlisted values give 0.
        switch (fcharset) {
            case 128: return 932;
            case 129: return 949;
            case 134: return 936;
            case 136: return 950;
            case 161: return 1253;
            case 162: return 1254;
            case 163: return 1258;
            case 177: return 1255;
            case 178: return 1256;
            case 186: return 1257;
            case 204: return 1251;
            case 222: return 874;
            case 238: return 1250;
            default: return 0;
        }
    }

    private Charset codePage(long number) {
        // Tries each naming form in turn: 1251 tries "windows-1251", then "Cp1251", then "MS1251".
        String[] names = {"windows-" + number, "Cp" + number, "MS" + number};
        for (String name : names) {
            try {
                if (Charset.isSupported(name)) {
                    return Charset.forName(name);
                }
            } catch (IllegalArgumentException e) {
                // not a charset name here, try the next form
            }
        }
        // When no form is supported, the current document charset is kept.
        return charset;
    }

    /**
     * The n characters after "\bin" are data, handed to the delegate's stream when it gives one.
     */
    private void binary(long n) throws ParseException {
        // The delegate is asked even for a zero count; a null stream means the data is read and
        // dropped.
        OutputStream out = delegate.getNextOutputStream(group.context);
        try {
            // The data comes through the Reader as chars, and write(int) keeps the low 8 bits of
            // each.
            for (long i = 0; i < n; i++) {
                int c = read();
                if (c == -1) {
                    throw new ParseException("end of document in \\bin data");
                }
                if (out != null) {
                    out.write(c);
                }
            }
            if (out != null) {
                out.close();
                // Nulling out keeps the finally block from closing the stream a second time.
                out = null;
            }
        } catch (IOException e) {
            throw new ParseException(e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the error that ended the data is the one reported
                }
            }
        }
    }
}
