/*
 * Logs each metadata row passed to callback under the SPDB tag and returns 0. The log carries the
 * index, field id, lPivotd, key, all three timestamps and user data.
 */
package com.selvalix.spdb.iface.fn;

import android.util.Log;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;

/**
 * Define interface FNMetadata
 *
 */
public class FNMetadata {
    /**
     * Unlike most callbacks here this one is public, so code outside the package can call it.
     */
    public int callback(WLong lIndex, WLong lFieldId, WLong lPivotd, WString szKey, WTimestamp pdCreated, WTimestamp pdModified, WTimestamp pdDeleted, Object pUserData) {
        Log.d("SPDB", lIndex+", "+lFieldId+", "+lPivotd+", "+szKey+", "+pdCreated+", "+pdModified+", "+pdDeleted+", "+pUserData);

        return 0;
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
