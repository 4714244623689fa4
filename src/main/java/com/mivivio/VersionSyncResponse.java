package com.mivivio;

import java.util.Calendar;

/**
 * Mutable holder filled by GetDatabaseVersion; the code starts as SPC_RET_FAIL, and the date is
 * set as a Calendar but returned as an Object.
 */
public final class VersionSyncResponse {
	
    private SPC_RETVAL responseCode = SPC_RETVAL.SPC_RET_FAIL;
    private Object date = null;

    public VersionSyncResponse() {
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
    
    public Object getDate() {
	    return date;
    }
}
