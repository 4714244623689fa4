/*
 * Holds one bookmark read through the spdb interface. Each load overload passes empty W* holders
 * to an spdb call, copies their values into the item, and loads the icon bitmap. If that yields no
 * icon data, it asks for a favicon for the URL. The URL is kept only as the bytes made by
 * MiscMethods and is rebuilt on each getUrl call. Equality depends on the item id alone.
 */
package com.cyvatro.android.model.bm;

import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.misc.FaviconLoader;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.model.SPItem;

public class Bookmark extends SPItem implements CyvaTroConstants {

	/**
	 * Icon id as read from the database; the same value is handed to loadBitmap during load.
	 */
	private long icon;
	
	
	public long getIcon() {
		return icon;
	}

	public void setIcon(long icon) {
		this.icon = icon;
	}

	// URL kept xored in memory
	private byte[] bookmark;

	/**
	 * Decodes the stored bytes on every call, so no plain copy of the URL is kept in a field.
	 */
	public String getUrl(){
		return MiscMethods.getUnxoredString(bookmark);
	}

	public void setBookmark(String bookmark) {
		// The argument passes through getValidUrl before encoding, so getUrl returns that result,
		// which may differ from the string given.
		this.bookmark = MiscMethods.getXoredBytes(MiscMethods.getValidUrl(bookmark));
	}

	public long getGroupID() {
		return groupID;
	}

	public void setGroupID(long groupID) {
		this.groupID = groupID;
	}

	private long groupID;
	
	/**
	 * Reads the bookmark at position index inside group groupId. The group id comes from the
	 * argument, not the database. The spdb status code is returned, and the fields are assigned
	 * from the holders whatever that code is.
	 */
	public int load(SPDBManager mgr, long groupId,long index){
		WLong id = new WLong();
		WString name = new WString();
		WIcon icon = new WIcon();
		WString bookmark = new WString();
		WTimestamp created = new WTimestamp();
		WTimestamp modified = new WTimestamp();
		
		int retVal = mgr.spdb.Bookmark_GetBookmark(mgr.dbHandle, groupId, index, id, icon, name, bookmark, created, modified);
		setId( id.getValue() );
		setName( name.getValue() );
		setIcon( icon.getValue() );
		setBookmark( bookmark.getValue() );
		setGroupID( groupId );
		setCreated(created.getValue());
		setModified(modified.getValue());
		
		loadBitmap( mgr, icon.getValue() );
		
		// A favicon request is made only when loadBitmap left no icon data.
		if( getIconData() == null ) loadBookmarkIcon();
		
		return retVal;
	}
	
	/**
	 * Looks the bookmark up by its id alone. The database supplies the group id and a deleted
	 * timestamp that the index-based overload does not read.
	 */
	public int load(SPDBManager mgr, long itemId){
		WLong gid = new WLong();
		WString itemName = new WString();
		WIcon icon = new WIcon();
		WString bm = new WString();
		WTimestamp created = new WTimestamp();
		WTimestamp modified = new WTimestamp();
		WTimestamp deleted = new WTimestamp();
		
		int retVal = mgr.spdb.Bookmark_GetBookmarkById(mgr.dbHandle, itemId, gid, icon, itemName, bm, created, modified, deleted);
		setId( itemId );
		setGroupID( gid.getValue() );
		setName( itemName.getValue() );
		setIcon( icon.getValue() );
		setBookmark( bm.getValue() );
		setCreated(created.getValue());
		setModified(modified.getValue());
		setDeleted(deleted.getValue());
		
		loadBitmap( mgr, icon.getValue() );
		
		if( getIconData() == null ) loadBookmarkIcon();
		
		return retVal;
	}
	
	/**
	 * Returns the parent's data unchanged, even when it is null. A null result also starts a
	 * favicon request with this item as target.
	 */
	@Override
	public byte[] getIconData(){
		byte[] result = super.getIconData();
		if( result == null )
			loadBookmarkIcon();
		return result;
	}

	@Override
	public boolean equals(Object o) {
		// self check
		if (this == o)
			return true;
		// null check
		if (null == o)
			return false;
		// type check and cast
		if (!(o instanceof Bookmark))
			return false;
		Bookmark m = (Bookmark) o;
		// field comparison
		if( this.getId() != m.getId() ) return false;
		return true;
	}
	

	/**
	 * Asks the FaviconLoader singleton for the decoded URL's icon at MiscMethods.iconSize(), using
	 * the application context and passing this item.
	 */
	private void loadBookmarkIcon(){
		FaviconLoader.getInstance().loadFaviconInQuery(CyvaTroApp.getAppContext(),
				getUrl(),
				MiscMethods.iconSize(),
				this);
	}

}
