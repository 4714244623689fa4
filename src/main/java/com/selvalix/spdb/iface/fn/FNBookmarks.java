/*
 * Logs each bookmark row passed to callback under the SPDB tag and returns 0. The log carries the
 * index, id, group, icon, name, bookmark text, created and modified times and user data.
 */
package com.selvalix.spdb.iface.fn;

import android.util.Log;

import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;

/**
 * Define interface FNBookmarks
 *
 */
public class FNBookmarks {
    int callback(WLong lIndex, WLong lBookmarkId, WLong lGroupId, WIcon icon, WString szName, WString szBookmark, WTimestamp pdCreated, WTimestamp pdModified, WTimestamp pdDeleted, Object pUserData) {
        // The empty string literal only joins the wrapped line. pdDeleted is not logged, and null
        // arguments print as "null".
        Log.d("SPDB", lIndex+", "+lBookmarkId+", "+lGroupId+", "+icon+", "+szName+", "+szBookmark+", "+pdCreated+", " +
                ""+pdModified+", "+pUserData);

        return 0;
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
