/*
 * Logs each crypto provider passed to callback, by index, name and user data, under the SPDB tag.
 * It returns 0 on every call.
 */
package com.selvalix.spdb.iface.fn;

import android.util.Log;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;

/**
 * Define interface FNCryptoProvider
 *
 */
public class FNCryptoProvider {
    int callback(WLong lIndex, WString szName, Object pUserData) {
        // FNCryptoProvider
        Log.d("SPDB", lIndex+", "+szName+", "+pUserData);

        return 0;
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
