/*
 * Logs each group row passed to callback under the SPDB tag and returns 0. The log carries the
 * index, group id, parent group id, icon, name, created and modified times and user data, and
 * pdDeleted is left out.
 */
package com.selvalix.spdb.iface.fn;

import android.util.Log;

import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;

/**
 * Define interface FNGroups
 *
 */
public class FNGroups {
    int callback(WLong lIndex, WLong lGroupId, WLong lParentGroupId, WIcon icon, WString szGroupName, WTimestamp pdCreated, WTimestamp pdModified, WTimestamp pdDeleted, Object pUserData) {
        Log.d("SPDB", lIndex+", "+lGroupId+", "+lParentGroupId+", "+icon+", "+szGroupName+", "+pdCreated+", "+pdModified+", "+pUserData);

        return 0;
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
