/*
 * Logs each link passed to callback, by index, login id, account id and user data, under the SPDB
 * tag, and returns 0.
 */
package com.selvalix.spdb.iface.fn;

import android.util.Log;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WTimestamp;

/**
 * Define interface FNLinks
 *
 */
public class FNLinks {
    /**
     * lAccountType and pdDeleted are accepted but not written to the log.
     */
    int callback(WLong lIndex, WLong lLoginId, WLong lAccountId, WLong lAccountType, WTimestamp pdDeleted, Object pUserData) {
        Log.d("SPDB", lIndex+", "+lLoginId+", "+lAccountId+", "+pUserData);

        return 0;
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
