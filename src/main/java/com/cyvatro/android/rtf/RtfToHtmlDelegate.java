/*
 * Builds HTML for one RtfObjectsGroup. The setters record the current style and addTag collects
 * tags with attributes. Each putText wraps its text in whatever is active at that moment, while
 * putDirectly appends raw markup.
 */
package com.cyvatro.android.rtf;

import java.util.Map;

import net.ontopia.utils.spfork.HashMap;

public class RtfToHtmlDelegate {
    public static final int CENTER = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    private String html = "";

    /**
     * Maps a tag name to its attributes. addTag merges into an existing entry, so a second font
     * color replaces the first instead of adding a second font element.
     */
    Map<String, Map<String, String>> tagAndAttribuesMap = new HashMap<>();

    private boolean bold = false;
    private boolean italics = false;
    private boolean underline = false;
    private boolean strike = false;
    /**
     * A value of -1 means no size span is written.
     */
    private int textSize = -1;
    private int align = LEFT;

    public String getHtml() {
        return html;
    }

    /**
     * Takes points from RtfObjectsGroup, which halves the \fs value with integer division. \fs24
     * gives 12 and \fs23 gives 11, and 12 is written as font-size:12px.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * Writes an opening div only when the alignment changes. Starting at LEFT, a \ql emits nothing
     * and a following \qc emits the center div.
     */
    public void setAlign(int align) {
        if (this.align != align) {
            this.align = align;

            switch (this.align) {
                case CENTER:
                    putDirectly("<div style=\"text-align:center;\">");
                    break;
                case LEFT:
                    putDirectly("<div style=\"text-align:left;\">");
                    break;
                case RIGHT:
                    putDirectly("<div style=\"text-align:right;\">");
                    break;
            }
        }
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setItalics(boolean italics) {
        this.italics = italics;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public void setStrike(boolean strike) {
        this.strike = strike;
    }

    /**
     * With size 12, a font color of rgb(255,0,0) and bold on, the text Hi becomes <span
     * style="font-size:12px;"><font color="rgb(255,0,0)" ><b>Hi</b></font></span>. Empty text
     * writes nothing.
     */
    public void putText(String text) {
        if (!text.equals("")) {
            String startTags = "";
            String endTags = "";

            for (String t : tagAndAttribuesMap.keySet()) {
                String a = "";

                for (String attr : tagAndAttribuesMap.get(t).keySet()) {
                    String attrV = tagAndAttribuesMap.get(t).get(attr);
                    String att = attr + "=" + attrV;

                    a += (a.equals("") ? "" : " ") + att;
                }

                startTags += "<" + t + (!a.equals("") ? " " + a + " >" : ">");
                // End tags are prepended so they close in reverse order of the start tags.
                endTags = "</" + t + ">" + endTags;
            }

            html +=
                    (textSize != -1 ? "<span style=\"font-size:" + textSize + "px;\">" : "") +
                            startTags +
                            (bold ? "<b>" : "") +
                            (italics ? "<i>" : "") +
                            (underline ? "<u>" : "") +
                            (strike ? "<strike>" : "") +
                            text +
                            (bold ? "</b>" : "") +
                            (italics ? "</i>" : "") +
                            (underline ? "</u>" : "") +
                            (strike ? "</strike>" : "") +
                            endTags +
                            (textSize != -1 ? "</span>" : "");
        }
    }

    public void putDirectly(String text) {
        html += text;
    }

    public void addTag(String tag, Map<String, String> attributes) {
        Map<String, String> mapAttrs = tagAndAttribuesMap.get(tag);

        if (mapAttrs == null) {
            mapAttrs = new HashMap<>();
        }

        mapAttrs.putAll(attributes);

        tagAndAttribuesMap.put(tag, mapAttrs);
    }

    public void clearTags() {
        tagAndAttribuesMap.clear();
    }

    public void resetStyle() {
        clearTags();

        bold = false;
        italics = false;
        underline = false;
        strike = false;
    }
}
