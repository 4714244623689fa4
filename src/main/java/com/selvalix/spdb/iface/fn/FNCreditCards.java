/*
 * Logs each credit card row passed to callback under the SPDB tag and returns 0. The log carries
 * the index, id, name, created and modified times and user data, and pdDeleted is left out.
 */
package com.selvalix.spdb.iface.fn;

import android.util.Log;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;

/**
 * Define interface FNCreditCards
 *
 */
public class FNCreditCards {
    int callback(WLong lIndex, WLong lCreditCardId, WString szName, WTimestamp pdCreated, WTimestamp pdModified, WTimestamp pdDeleted, Object pUserData) {
        Log.d("SPDB", lIndex+", "+lCreditCardId+", "+szName+", "+pdCreated+", "+pdModified+", "+pUserData);

        return 0;
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
