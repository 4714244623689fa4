/*
 * An SPItemsGroup extended with an identity id field and its plain getter and setter.
 */
package com.cyvatro.android.model.id;

import com.cyvatro.android.model.SPItemsGroup;

public class CreditCardsGroup extends SPItemsGroup {
	
	private long identityID;
	
	public long getIdentityID() {
		return identityID;
	}

	public void setIdentityID(long identityID) {
		this.identityID = identityID;
	}
	
}
