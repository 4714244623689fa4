/*
 * Group entry that extends the item model with an icon id, a parent group id and a count of items;
 * equality still rests on the id alone, but only between group instances.
 */
package com.cyvatro.android.model;

public class SPItemsGroup extends SPItem{
	
	/**
	 * Public, so it can be changed without going through setIcon.
	 */
	public long icon;
	private long parentGroupID;
    /**
     * Stays zero until setItemsCount is called.
     */
    private int itemsCount = 0;
	
	 /**
	  * Identifier constants written in hex as int; compared with the long values from getIcon or
	  * getParentGroupID, they are widened to long with their sign kept.
	  */
	 public static final int Entertainment = 0xffffff67;
	 public static final int Favorites = 0xffffff66; 
	 
	 public static final int GroupInternet = 0xffffff8a; 
	 public static final int GroupFTP = 0xffffff89;
	 public static final int GroupChat = 0xffffff88; 
	 public static final int GroupBusiness = 0xffffff87; 
	 public static final int GroupSoftware = 0xffffff85;
	 public static final int GroupHardware = 0xffffff86; 
	 public static final int GroupGaming = 0xffffff84;  
	 public static final int GroupMusic = 0xffffff83; 
	 public static final int GroupVideo = 0xffffff82;
	 public static final int GroupRSS = 0xffffff81; 
	 public static final int GroupCreditCard = 0xffffff80; 
	 public static final int GroupEmail = 0xffffff7f;  
	 public static final int GroupSecurity = 0xffffff7e; 
	 public static final int GroupComments = 0xffffff7c; 
	 public static final int GroupTrash = 0xffffff7d; 
	 public static final int GroupFinance = 0xffffff75;
	 public static final int GroupSocialNetworks = 0xffffff74; 
	 public static final int GroupShopping = 0xffffff73; 
	 public static final int GroupForums = 0xffffff72; 
	 public static final int GroupTravel = 0xffffff71; 
	 public static final int GroupSubscription = 0xffffff70; 	 
	 public static final int GroupIDs = 0xffffff6f; 

	 public static final int Group = 0xffffff96;

	
	public long getIcon() {
		return icon;
	}
	
	public void setIcon(long icon) {
		this.icon = icon;
	}
	
	public long getParentGroupID(){
		return parentGroupID;
	}
	
	public void setParentGroupID(long parentGroupID) {
		this.parentGroupID = parentGroupID;
	}
	
	public int getItemsCount(){
		return itemsCount;
	}
	
	public void setItemsCount(int itemsCount){
		this.itemsCount = itemsCount;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
	    	return true;
		if (obj == null)
	    	return false;
		// A plain SPItem never equals a group here, even with the same id.
		if (!(obj instanceof SPItemsGroup))
	    	return false;
		SPItemsGroup other = (SPItemsGroup) obj;
		// Only the id is compared; icon, parent and count do not matter.
		if (getId() != other.getId())
			return false;
        return true;
	}
	
}
