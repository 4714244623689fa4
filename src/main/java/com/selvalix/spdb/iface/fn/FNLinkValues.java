package com.selvalix.spdb.iface.fn;

import android.util.Log;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;

/**
 * Define interface FNLinkValues
 *
 */
public class FNLinkValues {
    /**
     * Receives one link field per call. Both the field value and the link value are masked, and
     * pdDeleted is omitted. It always returns 0.
     */
    int callback(WLong lIndex, WLong lFieldId, WLong lFieldType, WString szFieldName, WString szFieldValie, WString szLinkValue, WTimestamp pdDeleted, Object pUserData) {
        // the field and link values themselves are never written to the log
        Log.d("SPDB", lIndex+", "+lFieldId+", "+lFieldType+", "+szFieldName+", ***, ***, "+pUserData);

        return 0;
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
