/*
 * Logs each memo row passed to callback under the SPDB tag and returns 0. The log carries the
 * index, id, group, icon, name, created and modified times and user data, with the memo text
 * replaced by *** and pdDeleted left out.
 */
package com.selvalix.spdb.iface.fn;

import android.util.Log;

import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;

/**
 * Define interface FNMemos
 *
 */
public class FNMemos {
    int callback(WLong lIndex, WLong lMemoId, WLong lGroupId, WIcon Icon, WString szName, WString szMemo, WTimestamp
            pdCreated, WTimestamp pdModified, WTimestamp pdDeleted, Object pUserData) {
        // the memo text itself is never written to the log
        Log.d("SPDB", lIndex+", "+lMemoId+", "+lGroupId+", "+Icon+", "+szName+", ***, "+pdCreated+", "+pdModified+", "+pUserData);

        return 0;
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
