package com.selvalix.spdb.iface.data;

/**
 * Represents TIMESTAMP data type
 */
public class WTimestamp extends WLong {

    public static long WIN_ZERO_TIMESTAMP = 0;
    public static long WIN_UNIX_EPOCH_DIFF_MS = 11644473600000L;

    public WTimestamp() {
        super();
    }

    public WTimestamp(long value) {
        super(value);
    }

    public long getUnixValue() {
        // Dividing by 10000 turns ticks into milliseconds and drops anything below one
        // millisecond. Subtracting the epoch difference then gives Unix milliseconds.
        long uV = (getValue() / 10000) - WTimestamp.WIN_UNIX_EPOCH_DIFF_MS;

        return uV;
    }

    /*
     * Java Long = Windows Timestamp:
     *
     * Java Long has JavaZero 01.01.1970 00:00 UTc
     * Windows (64bit) has epoch 01.01.1601 00:00 UTc
     */
    public static long convertToWinValue(long unixValue) {
        // Unix ms 0 maps to 11644473600000 × 10000 = 116444736000000000 ticks.
        long wV = (WIN_UNIX_EPOCH_DIFF_MS + unixValue) * 10L * 1000L;

        return wV;
    }

}
