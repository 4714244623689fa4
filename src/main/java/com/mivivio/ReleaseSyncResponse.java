/*
 * Holds only the ReleaseDatabase outcome code, which starts as SPC_RET_FAIL.
 */
package com.mivivio;

public final class ReleaseSyncResponse {
	
    private SPC_RETVAL responseCode = SPC_RETVAL.SPC_RET_FAIL;

    public ReleaseSyncResponse() {
    }
    
    public void setCode(SPC_RETVAL code) {
	    responseCode = code;
    }
    
    public SPC_RETVAL getCode() {
	    return responseCode;
    }

}
