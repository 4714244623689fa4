/*
 * Mutable out-parameter that CallbackResponseListener methods fill instead of returning values. It
 * carries a numeric result, a message, a status flag, an int code holding an SPC_RETVAL ordinal
 * (FAIL by default) and an arbitrary object.
 */
package com.mivivio;

public final class CallbackResponse {

	private Object object = null;
	private long result = 0;
	private int responseCode = SPC_RETVAL.SPC_RET_FAIL.ordinal();
	private String mess = "";
	private boolean status = false;

	public CallbackResponse() {
	}

	public void setObject(Object cal) {
		object = cal;
	}

	public Object getObject() {
		return object;
	}

	/**
	 * Restores every default except object, which keeps its value.
	 */
	public void reset() {
		result = 0;
		responseCode = SPC_RETVAL.SPC_RET_FAIL.ordinal();
		mess = "";
		status = false;
	}
    
    public void setResult(long code) {
        result = code;
    }
    
    /**
     * Keeps the code in step with the flag (true gives the OK ordinal, false the FAIL ordinal); a
     * later setCode can still override it.
     */
    public void setStatus(boolean code) {
        this.status = code;
        if (code) this.setCode(SPC_RETVAL.SPC_RET_OK.ordinal());
        else this.setCode(SPC_RETVAL.SPC_RET_FAIL.ordinal());
    }
    
    public void setMess(String s) {
        mess = s;
    }
    
    public void setCode(int code) {
    	responseCode = code;
    }
    
    public boolean getStatus() {
        return status;
    }
    
    public long getResult() {
        return result;
    }
    
    public String getMess() {
        return mess;
    }
    
    public int getCode() {
    	return responseCode;
    }
    
}
