package com.cyvatro.android.rtf.parser;

/**
 * Thrown when an RTF document can not be read, for example when a group is left open.
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
