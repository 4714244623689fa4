/*
 * Receives one account row per call and logs its index, id, name, URL, entry type, icon, comment,
 * group and timestamps under the SPDB tag. It always returns 0.
 */
package com.selvalix.spdb.iface.fn;

import android.util.Log;

import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;

public class FNAccounts{
    /**
     * Unlike the field and login callbacks, nothing is masked here, and the deleted timestamp is
     * not part of the log line.
     */
    int callback(WLong lIndex, WLong lAccountId, WString szName, WString szUrl, WLong lEntryType, WIcon icon, WString szComment, WLong lGroupId, WTimestamp pdCreated, WTimestamp pdModified, WTimestamp pdDeleted, Object pUserData){
        // FNAccounts
        Log.d("SPDB", lIndex+", "+lAccountId+", "+szName+", "+szUrl+", "+lEntryType+", "+icon+", "+szComment+", "+lGroupId+", "+pdCreated+", "+pdModified+", "+pUserData);

        return 0;
    }


    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
