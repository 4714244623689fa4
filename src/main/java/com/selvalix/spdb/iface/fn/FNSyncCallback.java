/*
 * Logs each progress report passed to callback under the SPDB tag and returns 0. A report carries
 * a level, message id, step, maximum step, sub-step and user data.
 */
package com.selvalix.spdb.iface.fn;

import android.util.Log;

import com.selvalix.spdb.iface.data.WLong;

/**
 * Define interface FNSyncCallback
 *
 */
public class FNSyncCallback {
    int callback(WLong iLevel, WLong lMessageId, WLong iStep, WLong iMaxStep, WLong iSubStep, Object pUserData) {
        Log.d("SPDB", iLevel+", "+lMessageId+", "+iStep+", "+iMaxStep+", "+iSubStep+", "+pUserData);

        return 0;
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
