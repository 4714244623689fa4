/*
 * Model for a named database entry with an id, created, modified and deleted values and optional
 * icon bytes; the name is kept as bytes from MiscMethods and turned back into a String on each
 * read.
 */
package com.cyvatro.android.model;

import com.selvalix.spdb.iface.data.WData;
import com.selvalix.spdb.iface.data.WLong;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.misc.MiscMethods;

import java.io.Serializable;

public class SPItem implements CyvaTroConstants, Cloneable, Serializable {
	
	private long id;
	
	private byte[] name;
	private long created;
	
	private long modified;
	private long deleted;
	
	private byte[] bitmap;
	
	public SPItem(){
		
	}
	
	public SPItem(String name){
		setName(name);
	}

    public byte[] getIconData() {
        // An empty array is reported as null, so callers only have to test for null.
        return bitmap != null && bitmap.length > 0 ? bitmap : null;
    }

    public void setIconData(byte[] bitmap) {
        this.bitmap = bitmap;
    }

    public void loadBitmap(SPDBManager spdbManager, long ikonaid){
    	try {
    		
    		// Clearing first leaves the icon null if either lookup fails or throws.
    		setIconData(null);
    		
    		// first call only queries the icon size
    		byte B[] = new byte[0];
    		WData wData = new WData(B);
    		WLong wlSize = new WLong(B.length);
    		
    		// The first call passes an empty buffer so the icon size is read into wlSize; the
    		// second call fills a buffer of that size, and the data is kept only when both calls
    		// return 0.
    		int r = spdbManager.spdb.Icon_GetById(spdbManager.dbHandle, ikonaid, wData, wlSize);
    	
    		if(r == 0){
				
    			B = new byte[(int) wlSize.getValue()];
				wData = new WData(B);
				wlSize = new WLong(B.length);
				
				r = spdbManager.spdb.Icon_GetById(spdbManager.dbHandle, ikonaid, wData, wlSize);
				if(r == 0){
					setIconData(wData.getValue());
			
				}
			}
    		
    	} catch (Throwable e) {
			e.printStackTrace();
		}
    }
	
	public String getName(){
		return MiscMethods.getUnxoredString(name);
	}
	
	public void setName(String name){	
		this.name = MiscMethods.getXoredBytes(name);
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id){
		this.id  = id;    
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}
	
	public long getModified() {
		return modified;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}
	
	public long getDeleted(){
		return deleted;
	}
	
	public void setDeleted(long deleted){
		this.deleted = deleted;
	}
	
	public SPItem cloneSPItem(){
		SPItem clone = null;
		try {
			// Object.clone makes a shallow copy, so the name and icon arrays are shared with the
			// original; on failure null is returned.
			clone = (SPItem) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}
	
	@Override
	public boolean equals(Object obj) {
		 if (this == obj)
	    	 return true;
	     if (obj == null)
	    	 return false;
	     if (!(obj instanceof SPItem))
	    	 return false;
	     SPItem other = (SPItem) obj;
	     // Items are equal when their ids match, whatever their names, dates or icons.
	     if (getId() != other.getId())
	    	 return false;
	     return true;
	}
	
	@Override
    public String toString() {
	    return getName();
	}
	
}
