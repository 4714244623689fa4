/*
 * Base for tree nodes, carrying the parser context; RtfObjectsGroup.getHtml renders only nodes
 * whose context is 0.
 */
package com.cyvatro.android.rtf;

public abstract class RtfObject {
    private int context;

    public RtfObject(int context) {
        this.context = context;
    }

    public int getContext() {
        return context;
    }

    public void setContext(int context) {
        this.context = context;
    }

    @Override
    public abstract String toString();
}
