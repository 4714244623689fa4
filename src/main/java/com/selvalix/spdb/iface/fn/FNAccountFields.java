/*
 * Receives one account field per call, with its index, ids, type, name, value and timestamps, and
 * writes them to the SPDB debug log. The value is shown as ***. It returns 0 for every call.
 */
package com.selvalix.spdb.iface.fn;

import android.util.Log;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;

/**
 * Define interface FNAccountFields
 *
 */
public class FNAccountFields {
    /**
     * pdDeleted is accepted but left out of the log line. A null argument prints as "null" through
     * string concatenation.
     */
    int callback(WLong lIndex, WLong lFieldId, WLong lFieldType, WString szFieldName, WString szFieldValue, WTimestamp pdCreated, WTimestamp pdModified, WTimestamp pdDeleted, Object pUserData) {
        // the field value itself is never written to the log
        Log.d("SPDB", lIndex+", "+lFieldId+", "+lFieldType+", "+szFieldName+", ***, "+pdCreated+", "+pdModified+", "+pUserData);

        return 0;
    }

    @Override
    public String toString() {
        // Prints only the fully qualified class name, never any field data.
        return this.getClass().getName();
    }
}
