/*
 * Holds one web account read from the SPDB store, with URL and comment kept as bytes from
 * MiscMethods.getXoredBytes and decoded by the getters. The load overloads read by group position
 * or by id and fill every field from the native out-parameter wrappers. When the read succeeds,
 * they also load the icon bitmap and the login count. It matches AccountApp, except that setUrl
 * passes the value through MiscMethods.getValidUrl first and there is no link parsing.
 */
package com.cyvatro.android.model.acc;

import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.model.SPItem;

public class AccountWeb extends SPItem implements CyvaTroConstants {

	private long groupID;
	private byte[] url;
	private long type;
	// refer to bmp stored in bmps table
	private long icon;
	// xored comment
	private byte[] comment;
	/**
	 * Set by load from Acc_GetLoginCount; it stays 0 when the account read fails.
	 */
	public int loginCount = 0; 
	
	public String getUrl() {
		return MiscMethods.getUnxoredString(url);
	}

	/**
	 * getUrl returns the value getValidUrl produced from the argument, not the argument itself.
	 */
	public void setUrl(String url) {
		this.url = MiscMethods.getXoredBytes(MiscMethods.getValidUrl(url));
	}

	public long getType() {
		return type;
	}

	public void setType(long type) {
		this.type = type;
	}

	public long getIcon() {
		return icon;
	}

	public void setIcon(long icon) {
		this.icon = icon;
	}


	public String getComment() {
		return MiscMethods.getUnxoredString(comment);
	}

	public void setComment(String comment) {
		this.comment = MiscMethods.getXoredBytes(comment);
	}

	public long getGroupID() {
		return groupID;
	}

	public void setGroupID(long groupID) {
		this.groupID = groupID;
	}

	public int getLoginCount() {
		return loginCount;
	}

	public void setLoginCount(int loginCount)
	{
		this.loginCount = loginCount;
	}

	/**
	 * Reads the account at position index in group groupID; every field is set even when errCode
	 * is nonzero. On success the returned code is the one from the login count query, not the
	 * account read.
	 */
	public int load(SPDBManager dbHandle, long groupID, long index) {
		WLong accID = new WLong(), type = new WLong();
		WIcon icon = new WIcon();
		WString name = new WString(), url = new WString(), comment = new WString();
		WTimestamp tsCre = new WTimestamp(), tsMod = new WTimestamp();
		
		
		int errCode = dbHandle.spdb.AccWeb_GetAccount(dbHandle.dbHandle, groupID, index, accID, name, url, type, icon,
				comment, tsCre, tsMod);

		setId(accID.getValue());
		setGroupID(groupID);
		setName(name.getValue());
		setUrl(url.getValue());
		setType(type.getValue());
		setIcon(icon.getValue());
		setComment(comment.getValue());
		setCreated(tsCre.getValue());
		setModified(tsMod.getValue());

		if (errCode == 0)
        {
        	loadBitmap(dbHandle, icon.getValue());
        	WLong recordsCount = new WLong();
        	errCode = dbHandle.spdb.Acc_GetLoginCount(dbHandle.dbHandle, getId(), recordsCount);
        	setLoginCount((int)recordsCount.getValue());
        }
		
		return errCode;
	}
	
	/**
	 * Looks the account up by id, so the group and the deleted timestamp come from the store
	 * instead of the caller.
	 */
	public int load(SPDBManager dbHandle, long id) {
		WLong groupID = new WLong(), type = new WLong();
		WIcon icon = new WIcon();
		WString name = new WString(), url = new WString(), comment = new WString();
		WTimestamp tsCre = new WTimestamp(), tsMod = new WTimestamp(), tsDel = new WTimestamp();
		
		
		int errCode = dbHandle.spdb.AccWeb_GetAccountById(dbHandle.dbHandle, id, groupID, name, url, type, icon,
				comment, tsCre, tsMod, tsDel);

		setId(id);
		setGroupID(groupID.getValue());
		setName(name.getValue());
		setUrl(url.getValue());
		setType(type.getValue());
		setIcon(icon.getValue());
		setComment(comment.getValue());
		setCreated(tsCre.getValue());
		setModified(tsMod.getValue());
		setDeleted(tsDel.getValue());

		if (errCode == 0)
        {
        	loadBitmap(dbHandle, icon.getValue());
        	WLong recordsCount = new WLong();
        	errCode = dbHandle.spdb.Acc_GetLoginCount(dbHandle.dbHandle, getId(), recordsCount);
        	setLoginCount((int)recordsCount.getValue());
        }
		
		return errCode;
	}

	/**
	 * Equal when ids match, ignoring every other field; objects of other types are never equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean retVal = true;

		if (this == o) {
			retVal = true;
		} else if (o == null) {
			retVal = false;
		} else if (o instanceof AccountWeb) {
			AccountWeb newGroup = (AccountWeb) o;
			retVal = (getId() == newGroup.getId()); // we don't care about name
		} else {
			retVal = false;
		}

		return retVal;
	}
}
