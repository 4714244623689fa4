package com.cyvatro.android.rtf.parser;

import java.io.OutputStream;
import java.util.List;

/**
 * Receives the parts of an RTF document from RTFParser, in document order. The context tells
 * where a part stands: document content, or one of the tables and destinations around it.
 */
public interface RTFParserDelegate {
    int IN_DOCUMENT = 0;
    int IN_FONTTABLE = 1;
    int IN_COLORTABLE = 2;
    int IN_STYLESHEET = 3;
    int IN_INFO = 4;
    int IN_PICTURE = 5;
    int IN_IGNORED = 6;

    void startDocument() throws ParseException;

    void endDocument() throws ParseException;

    /**
     * depth is the depth of the group, 1 for the document group.
     */
    void openGroup(int depth) throws ParseException;

    void closeGroup(int depth) throws ParseException;

    /**
     * A run of text; style is the name of the current paragraph style, or null.
     */
    void text(String text, String style, int context) throws ParseException;

    /**
     * Asked for the data of a "\bin"; null drops the data.
     */
    OutputStream getNextOutputStream(int context) throws ParseException;

    /**
     * A control symbol with its backslash, such as "\-".
     */
    void controlSymbol(String controlSymbol, int context) throws ParseException;

    /**
     * A control word with its backslash, such as "\b"; a word without a parameter has value 1.
     */
    void controlWord(String controlWord, long value, int context) throws ParseException;

    /**
     * The names of the style sheet's entries, once the style sheet is read.
     */
    void styleList(List styles) throws ParseException;
}
