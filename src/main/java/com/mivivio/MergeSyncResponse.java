/*
 * Mutable holder filled by the MergeDatabase callback; the code starts as SPC_RET_FAIL, and unlike
 * the acquire and version holders the date is returned as a Calendar.
 */
package com.mivivio;

import java.util.Calendar;

public final class MergeSyncResponse {
	
    private SPC_RETVAL responseCode = SPC_RETVAL.SPC_RET_FAIL;
    private Calendar date = null;

    public MergeSyncResponse() {
    }
    
    public void setCode(SPC_RETVAL code) {
	    responseCode = code;
    }
    
    public SPC_RETVAL getCode() {
	    return responseCode;
    }
    
    public void setDate(Calendar cal) {
	    date = cal;
    }
    
    public Calendar getDate() {
	    return date;
    }
}
