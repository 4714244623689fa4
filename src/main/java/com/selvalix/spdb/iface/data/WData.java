/*
 * Holds an optional byte array for the DATA type, rejecting arrays longer than 32768 bytes in the
 * constructor. It renders the array as its length followed by a list of byte values.
 */
package com.selvalix.spdb.iface.data;

/**
 * Represents DATA datatype
 */
public class WData {
    private static final int MAX_LEN = 32768;

    private byte[] value = null;

    public WData() {
        super();
    }

    public WData(byte[] value) {
        super();
        this.value = value;

        if( value != null && value.length > MAX_LEN) {
            throw new IllegalArgumentException("too large array");
        }
    }


    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "{" +
                getLen() + " - " + getBytesString()  +
                '}';
    }

    private int getLen() {
        return value == null ? 0 : value.length;
    }

    /**
     * Each byte prints as a signed int followed by a separator, so {1, -2} gives "1, -2, " and
     * toString gives "{2 - 1, -2, }". A null array counts as length 0 and gives an empty string.
     */
    public String getBytesString() {
        String ret = "";

        for(int i=0;i<getLen();i++) {
            ret += (int)value[i]+", ";
        }

        return ret;
    }
}
