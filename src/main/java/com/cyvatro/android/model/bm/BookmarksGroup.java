/*
 * Fills one bookmark group from the spdb interface, found by its parent group and its position
 * there. Groups compare equal by id alone.
 */
package com.cyvatro.android.model.bm;

import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.model.SPItemsGroup;

public class BookmarksGroup extends SPItemsGroup implements CyvaTroConstants {

	/**
	 * All fields are assigned from the holders whatever the status code. The icon value goes
	 * straight into the inherited icon field.
	 */
	public int load(SPDBManager mgr, long parentGroupId,long index){
		WLong gid = new WLong();
		WIcon icon = new WIcon();
		WString name = new WString();
		WTimestamp created = new WTimestamp();
		WTimestamp modified = new WTimestamp();
		
		int retVal = mgr.spdb.Bookmark_GetGroup(mgr.dbHandle, parentGroupId, index, gid, icon, name,created, modified);
		setId( gid.getValue() );
		setParentGroupID( parentGroupId );
		setName( name.getValue() );
		this.icon = icon.getValue();
		setCreated(created.getValue());
		setModified(modified.getValue());
		
		// Only a zero status fetches the bitmap and item count; any other code leaves them as they
		// were.
		if( retVal == 0 ){
			loadBitmap( mgr, icon.getValue() );
			// The count is fetched for the id just set from gid.
			setItemsCount( mgr.getBookmarksCount( getId() ));
		}
		
		return retVal;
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
		if (!(o instanceof BookmarksGroup))
			return false;
		BookmarksGroup m = (BookmarksGroup) o;
		// field comparison
		if( this.getId() != m.getId() ) return false;
		return true;
	}
}
