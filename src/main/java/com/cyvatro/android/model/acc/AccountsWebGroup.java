/*
 * Loads one web-account group, found by parent group and position, from the SPDB store into
 * SPItemsGroup fields, and compares groups by id. After a successful read it also loads the
 * group's icon bitmap and sets the item count from SPDBManager.getWebAccountsCount.
 */
package com.cyvatro.android.model.acc;

import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.model.SPItemsGroup;

public class AccountsWebGroup extends SPItemsGroup implements CyvaTroConstants {

	public int load(SPDBManager dbHandle, long lParentGroupID, long iIndex) {
		WLong gid = new WLong();
		WIcon icon = new WIcon();
		WString name = new WString();
		WTimestamp tsCre = new WTimestamp();
		WTimestamp tsMod = new WTimestamp();

		// Fields are filled from the wrappers even when errCode is nonzero; only a zero code
		// triggers the bitmap load and the count query. The icon id is written straight into the
		// inherited icon field.
		int errCode = dbHandle.spdb.AccWeb_GetGroup(dbHandle.dbHandle, lParentGroupID, iIndex, gid, icon, name, tsCre, tsMod);

		setId(gid.getValue());
		setParentGroupID(lParentGroupID);
		setName(name.getValue());
		this.icon = icon.getValue();
		setCreated(tsCre.getValue());
		setModified(tsMod.getValue());

		if (errCode == 0)
        {
        	loadBitmap(dbHandle, icon.getValue());
        	setItemsCount(dbHandle.getWebAccountsCount(getId()));
        }
		
		return errCode;
	}

	/**
	 * Equal when ids match, names and other fields ignored.
	 */
	@Override
	public boolean equals(Object o) {
		boolean retVal = true;
		
		if (this == o) {
			retVal = true;
		} else if (o == null) {
			retVal = false;
		} else if (o instanceof AccountsWebGroup) {
			AccountsWebGroup newGroup = (AccountsWebGroup) o;
			retVal = (getId() == newGroup.getId()); // we don't care about name
		} else {
			retVal = false;
		}
		
		return retVal;
	}
}
