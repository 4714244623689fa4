/*
 * Logs each login row passed to callback under the SPDB tag and returns 0. The password is
 * replaced by ***. The log carries the user name, description, flags, expiration date and all
 * three timestamps.
 */
package com.selvalix.spdb.iface.fn;

import android.util.Log;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;

/**
 * Define interface FNLogins
 *
 */
public class FNLogins {
    /**
     * This is one of the few callbacks here whose log line includes pdDeleted as well as the
     * created and modified times.
     */
    int callback(WLong lIndex, WLong lLoginId, WLong lAccountId, WString szUserName, WString szPassword, WString szDescription, WLong lLoginFlags, WTimestamp pExpirationDate, WTimestamp pdCreated, WTimestamp pdModified, WTimestamp pdDeleted, Object pUserData) {
        // the password itself is never written to the log
        Log.d("SPDB", lIndex+", "+lLoginId+", "+lAccountId+", "+szUserName+", ***, "+szDescription+", "+lLoginFlags+", "+pExpirationDate+", "+pdCreated+", "+pdModified+", "+pdDeleted+", "+pUserData);

        return 0;
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
