/*
 * An SPItemsGroup that also carries an identity id, kept through a plain getter and setter.
 */
package com.cyvatro.android.model.id;

import com.cyvatro.android.model.SPItemsGroup;

public class BankAccountsGroup extends SPItemsGroup {

	private long identityID;
	
	public long getIdentityID() {
		return identityID;
	}

	public void setIdentityID(long identityID) {
		this.identityID = identityID;
	}
	
}
