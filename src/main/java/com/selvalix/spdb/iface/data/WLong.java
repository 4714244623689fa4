/*
 * A mutable box around one long, zero until a constructor or setValue replaces it; every holder of
 * the reference sees the change.
 */
package com.selvalix.spdb.iface.data;

/**
 * Represents LONG datatype
 */
public class WLong {
    private long value = 0;

    public WLong() {
        super();
    }

    public WLong(long value) {
        super();
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "WLong{" +
                "value=" + value +
                '}';
    }
}
