/*
 * Wraps a nullable String for the STRING type and converts it to and from char arrays.
 */
package com.selvalix.spdb.iface.data;

/**
 * Represents STRING datatype
 */
public class WString {
    private String value;

    public WString() {
        super();
        this.value = null;
    }

    public WString(String value) {
        super();
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A null value yields an empty array rather than null. Passing that array to putChars stores
     * an empty string, not null, so null does not survive the round trip.
     */
    public char[] getChars() {
        return value == null ? new char[0] : value.toCharArray();
    }

    public void putChars(char[] cha) {
        if(cha == null) {
            value = null;
        } else {
            value = new String(cha);
        }
    }

    @Override
    public String toString() {
        return "WString{" +
                "value='" + value + '\'' +
                '}';
    }
}
