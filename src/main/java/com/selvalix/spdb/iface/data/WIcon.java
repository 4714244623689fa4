package com.selvalix.spdb.iface.data;

/**
 * Represents ICON data type
 */
public class WIcon extends WLong {

    public WIcon() {
        super();
    }

    public WIcon(long value) {
        super(value);
    }
}
