/*
 * One RTF brace group in the tree built by RTFParserDelegateImpl, holding its child nodes in
 * document order and a link to its parent. getHtml walks the children with a fresh
 * RtfToHtmlDelegate. Formatting words become style state or tags, text becomes HTML, and nested
 * groups are rendered recursively. Because each group gets its own delegate, formatting switched
 * on inside a group does not carry past its closing brace. The parent's current styling still
 * wraps the nested group's output.
 */
package com.cyvatro.android.rtf;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.ontopia.utils.spfork.HashMap;

public class RtfObjectsGroup {
    private final String TAG = this.getClass().getCanonicalName();
    private final boolean DEBUG = false;

    private void log(String msg) {
    }

    private RtfObjectsGroup parentGroup;
    private int depth;

    /**
     * Holds RtfObjectsGroup children alongside RtfObject nodes, hence the Object element type.
     */
    private List<Object> objects = new ArrayList<>();

    public RtfObjectsGroup() {
    }

    public RtfObjectsGroup(int depth) {
        this.depth = depth;
    }

    public RtfObjectsGroup(int depth, List<Object> objects) {
        this.depth = depth;
        this.objects = objects;
    }

    public RtfObjectsGroup getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(RtfObjectsGroup parentGroup) {
        this.parentGroup = parentGroup;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public List<Object> getObjects() {
        return objects;
    }

    public void setObjects(List<Object> objects) {
        this.objects = objects;
    }

    public String getHtml() {
        RtfToHtmlDelegate rtfDel = new RtfToHtmlDelegate();
        for (Object o : objects) {
            if (o instanceof RtfObjectsGroup) {
                // The child's HTML goes through putText, so it is wrapped in this group's current
                // tags and styles; an empty child adds nothing.
                rtfDel.putText(((RtfObjectsGroup) o).getHtml());
            } else if (o instanceof RtfObject && ((RtfObject) o).getContext() == 0) {
                if (o instanceof RtfControlWord) {
                    final RtfControlWord cW = (RtfControlWord) o;
                    String word = cW.getControlWord();

                    if (word.equals("\\b")) {
                        if (cW.getValue() == 0) {
                            rtfDel.setBold(false);
                        } else {
                            rtfDel.setBold(true);
                        }
                    } else if (word.equals("\\i")) {
                        if (cW.getValue() == 0) {
                            rtfDel.setItalics(false);
                        } else {
                            rtfDel.setItalics(true);
                        }
                    } else if (word.equals("\\strike")) {
                        if (cW.getValue() == 0) {
                            rtfDel.setStrike(false);
                        } else {
                            rtfDel.setStrike(true);
                        }
                    } else if (word.equals("\\ul")) {
                        if (cW.getValue() == 0) {
                            rtfDel.setUnderline(false);
                        } else {
                            rtfDel.setUnderline(true);
                        }
                    } else if (word.equals("\\ulnone")) {
                        rtfDel.setUnderline(false);
                    } else if (word.equals("\\par")) {
                        // Writes a line break for each paragraph break.
                        rtfDel.putDirectly("<br/>");
                    } else if (word.equals("\\pard")) {
                        // \pard drops the font tags but keeps bold, italics, underline, strike,
                        // size and alignment. \plain also resets the four styles but still keeps
                        // size and alignment.
                        rtfDel.clearTags();
                    } else if (word.equals("\\plain")) {
                        rtfDel.resetStyle();
                    } else if (word.equals("\\ltrpar")) {
                        // Alignment words open a div only when the alignment actually changes; see
                        // setAlign.
                        rtfDel.setAlign(RtfToHtmlDelegate.LEFT);
                    } else if (word.equals("\\ql")) {
                        rtfDel.setAlign(RtfToHtmlDelegate.LEFT);
                    } else if (word.equals("\\rtlpar")) {
                        rtfDel.setAlign(RtfToHtmlDelegate.RIGHT);
                    } else if (word.equals("\\qr")) {
                        rtfDel.setAlign(RtfToHtmlDelegate.RIGHT);
                    } else if (word.equals("\\qc")) {
                        rtfDel.setAlign(RtfToHtmlDelegate.CENTER);
                    } else if (word.equals("\\fs")) {
                        // RTF font size is in half-points
                        rtfDel.setTextSize((int) (cW.getValue() / 2));
                    } else if (word.equals("\\cf")) {
                        // The color and face tags share the key font, so a \cf and an \f merge
                        // into one font element carrying both attributes. The values already
                        // include their quotes.
                        rtfDel.addTag("font", new HashMap<String, String>() {
                            {
                                put("color", "\"rgb(" +
                                        cW.getMiscObjects().get("r") + "," +
                                        cW.getMiscObjects().get("g") + "," +
                                        cW.getMiscObjects().get("b") + ")\"");
                            }
                        });
                    } else if (word.equals("\\f")) {
                        rtfDel.addTag("font", new HashMap<String, String>() {
                            {
                                // The face name is HTML-escaped before it goes into the attribute.
                                put("face", "\"" + TextUtils.htmlEncode(String.valueOf((String) cW.getMiscObjects().get("face"))) + "\"");
                            }
                        });
                    } else if (word.equals("\\trowd")) {
                        // table start produces no output
                    } else if (word.equals("\\row")) {
                        rtfDel.putDirectly("<br/>");
                    } else if (word.equals("\\cell")) {
                        rtfDel.putDirectly("&nbsp;&nbsp;&nbsp;&nbsp;");
                    } else if (word.equals("\\intbl")) {
                        // in-table marker produces no output
                    }
                } else if (o instanceof RtfText) {
                    RtfText t = (RtfText) o;

                    if (t.getContext() == 0) {
                        // A text node that is exactly a newline or a tab becomes a line break or
                        // four non-breaking spaces. These are written directly, outside any style
                        // wrapping. Other text is escaped and styled.
                        if (t.getText().equals("\n")) {
                            rtfDel.putDirectly("<br/>");
                        } else if (t.getText().equals("\t")) {
                            rtfDel.putDirectly("&nbsp;&nbsp;&nbsp;&nbsp;");
                        } else {
                            rtfDel.putText(
                                    TextUtils.htmlEncode(t.getText())
                                            .replaceAll("\\n", "<br/>\n")
                                            .replaceAll("\\t", "&nbsp;&nbsp;&nbsp;&nbsp;")
                            );
                        }
                    }
                } else if (o instanceof RtfControlSymbol) {
                    // Control symbols add nothing to the output.
                    log("symbol");
                }
            }
        }

        return rtfDel.getHtml();
    }
}
