/*
 * Logs each user name passed to callback, with its index and user data, under the SPDB tag, and
 * returns 0.
 */
package com.selvalix.spdb.iface.fn;

import android.util.Log;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;

/**
 * Define interface FNUserInDatabase
 *
 */
public class FNUserInDatabase {
    /**
     * It reads getValue directly, unlike the other callbacks, so a null lIndex or szUserName
     * throws NullPointerException instead of printing "null".
     */
    public int callback(WLong lIndex, WString szUserName, Object pUserData) {
        // FNUserInDatabase
        Log.d("SPDB", lIndex.getValue()+" "+szUserName.getValue()+" "+pUserData);

        return 0;
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
