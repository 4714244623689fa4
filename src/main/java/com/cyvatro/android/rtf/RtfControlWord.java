/*
 * A tree node for one filtered RTF control word, with its numeric parameter and parser context,
 * rendered by RtfObjectsGroup.getHtml.
 */
package com.cyvatro.android.rtf;

import java.util.Map;

import net.ontopia.utils.spfork.HashMap;

public class RtfControlWord extends RtfObject {
    /**
     * Extra values resolved at parse time by RTFParserDelegateImpl: r, g and b for \cf, and face
     * for \f. Other words leave the map empty.
     */
    private Map<String, Object> miscObjects = new HashMap<>();
    private String controlWord;
    private long value;

    public RtfControlWord(String controlWord, long value, int context) {
        super(context);
        this.controlWord = controlWord;
        this.value = value;
    }

    public Map<String, Object> getMiscObjects() {
        return miscObjects;
    }

    public void setMiscObjects(Map<String, Object> miscObjects) {
        this.miscObjects = miscObjects;
    }

    public String getControlWord() {
        return controlWord;
    }

    public void setControlWord(String controlWord) {
        this.controlWord = controlWord;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        String ret = "";

        ret = getClass().getCanonicalName() +
                ": " + controlWord + "; " + value + "; " + getContext();

        return ret;
    }
}
