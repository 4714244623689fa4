/*
 * Logs each identity value passed to callback under the SPDB tag and returns 0. The log carries
 * the index, value id, created and modified times and user data, with the value itself replaced by
 * *** and pdDeleted left out.
 */
package com.selvalix.spdb.iface.fn;

import android.util.Log;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;

/**
 * Define interface FNIdentityValues
 *
 */
public class FNIdentityValues {
    int callback(WLong lIndex, WLong lValueId, WString szValue, WTimestamp pdCreated, WTimestamp pdModified, WTimestamp pdDeleted, Object pUserData) {
        // the value itself is never written to the log
        Log.d("SPDB", lIndex+", "+lValueId+", ***, "+pdCreated+", "+pdModified+", "+pUserData);

        return 0;
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
