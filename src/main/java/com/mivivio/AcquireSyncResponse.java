/*
 * Mutable holder filled by the AcquireDatabase callback; the code starts as SPC_RET_FAIL. The date
 * is set as a Calendar but returned as an Object, and the path stays null unless set.
 */
package com.mivivio;

import java.util.Calendar;

public final class AcquireSyncResponse {
    
    private SPC_RETVAL responseCode = SPC_RETVAL.SPC_RET_FAIL;
    private Object date = null;
    private String path = null;

    public AcquireSyncResponse() {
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

    public void setFilePath(String url) {
        path = url;
    }

    public String getFilePath() {
        return path;
    }
}
