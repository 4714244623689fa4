/*
 * Logs each password history entry passed to callback under the SPDB tag and returns 0. The log
 * carries the index, entry id, entry date, URL and user data, with the password replaced by ***.
 */
package com.selvalix.spdb.iface.fn;

import android.util.Log;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;

/**
 * Define interface FNPwdHistory
 *
 */
public class FNPwdHistory {
    public int callback(WLong lIndex, WLong lEntryId, WTimestamp lEntryDate, WString szPassword, WString szUrl, Object pUserData) {
        // the password itself is never written to the log
        Log.d("SPDB", lIndex+", "+lEntryId+", "+lEntryDate+", ***, "+szUrl+", "+pUserData);

        return 0;
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
