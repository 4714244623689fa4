/*
 * A tree node for an RTF control symbol that passed the filter in RTFParserDelegateImpl.
 * RtfObjectsGroup.getHtml writes nothing for it, and toString feeds the debug dump.
 */
package com.cyvatro.android.rtf;

public class RtfControlSymbol extends RtfObject {
    private String controlSymbol;

    public RtfControlSymbol(String controlSymbol, int context) {
        super(context);
        this.controlSymbol = controlSymbol;
    }

    public String getControlSymbol() {
        return controlSymbol;
    }

    public void setControlSymbol(String controlSymbol) {
        this.controlSymbol = controlSymbol;
    }

    @Override
    public String toString() {
        String ret = "";

        ret = getClass().getCanonicalName() +
                ": " + controlSymbol + "; " + getContext();

        return ret;
    }
}
