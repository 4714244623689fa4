/*
 * Holds a 64-bit handle value that starts at 0. clear resets it to 0, and toString prints it as
 * WHandle{value=...}.
 */
package com.selvalix.spdb.iface.data;

/**
 * Represents HANDLE datatype
 */
public class WHandle {
    private long value = 0;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "WHandle{" +
                "value=" + value +
                '}';
    }

    public void clear() {
        value = 0;
    }
}
