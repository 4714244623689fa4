package com.cyvatro.android.rtf;

/**
 * A run of text with the name of its paragraph style, kept with its parse context.
 */
public class RtfText extends RtfObject {
    private String text;
    private String style;

    public RtfText(String text, String style, int context) {
        super(context);
        this.text = text;
        this.style = style;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        String ret = "";

        ret = getClass().getCanonicalName() +
                ": " + text + "; " + style + "; " + getContext();

        return ret;
    }
}
