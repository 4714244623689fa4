/*
 * Holds one bank account that belongs to an identity and reads it from the database through
 * SPDBManager's spdb handle. Each loader first clears the account fields. It then reads the
 * account header (id, name and timestamps), and on a zero status calls loadValues, which walks the
 * account's stored values and passes each one to a setter chosen by its value ID. String fields
 * are kept as byte arrays made by MiscMethods.getXoredBytes and are turned back into strings only
 * in the getters. Two instances are equal when their item ids match.
 */
package com.cyvatro.android.model.id;

import android.text.TextUtils;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.selvalix.spdb.iface.enums.SPDBBankAccountType;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.model.SPItem;

/**
 * Account fields start as null and stay null when the record holds no value with the matching
 * value ID.
 */
public class IdentityBankAccount extends SPItem {

	private byte[] bank = null;
	private byte[] accountNumber = null;
	private SPDBBankAccountType accountType = null;
	private byte[] routingNumber = null;
	private byte[] branch = null;
	private byte[] phone = null;
	private byte[] address = null;
	private byte[] swift = null;
	private byte[] accountOwner = null;
	private byte[] pin = null;
	
	/**
	 * Owning identity: loadByIndex takes it from its argument and loadById reads it from the
	 * database.
	 */
	private long identityID;
	
	
	/**
	 * Clears only the ten account fields. It runs before every load so that a value missing from
	 * the record being loaded does not keep whatever an earlier load left on this instance.
	 */
	private void reset() {
		setBank(null);
		setAccountNumber(null);
		setAccountType(null);
		setRoutingNumber(null);
		setBranch(null);
		setPhone(null);
		setAddress(null);
		setSwift(null);
		setAccountOwner(null);
		setPin(null);

	}
	
	/**
	 * Loads the account at the given position of the identity and returns the database status, 0
	 * on success; a nonzero status from the header lookup skips loadValues and is returned as is.
	 */
	public int loadByIndex(SPDBManager spdbManager, long identityID, int index) {						
		reset();
		
		setIdentityID(identityID);
		
		WLong baID = new WLong();
		WString name = new WString();
		WTimestamp created = new WTimestamp();
		WTimestamp modified = new WTimestamp();
		
		int result = spdbManager.spdb.Identity_GetBankAccount(spdbManager.dbHandle, identityID, index, 
				baID, name, created, modified);			
		if (result == 0) {	
			setId(baID.getValue());
			setName(name.getValue());
			setCreated(created.getValue());
			setModified(modified.getValue());
			
			// loadValues queries by getId(), so setId must have run just above before this call.
			result = loadValues(spdbManager);												
		}
		
		return result;		
	}
	
	/**
	 * Loads an account by its own id and learns the owning identity from the database. Its status
	 * handling matches loadByIndex, and it also records the deleted timestamp.
	 */
	public int loadById(SPDBManager spdbManager, long baID) {						
		reset();
		
		setId(baID);
		
		WLong identityID = new WLong();
		WString name = new WString();
		WTimestamp created = new WTimestamp();
		WTimestamp modified = new WTimestamp();
		WTimestamp deleted = new WTimestamp();
				
		int result = spdbManager.spdb.Identity_GetBankAccountById(spdbManager.dbHandle, baID,
				identityID, name, created, modified, deleted);
		if (result == 0) {
			setIdentityID(identityID.getValue());
			setName(name.getValue());
			setCreated(created.getValue());
			setModified(modified.getValue());
			setDeleted(deleted.getValue());
			
			result = loadValues(spdbManager);											
		}
		
		return result;			
	}
	
	/**
	 * Reads values by position 0 to count-1. A zero count leaves every field null and returns 0.
	 * The first failing read returns its status at once, and fields set before it remain set.
	 * Unknown value IDs are skipped, and a repeated ID keeps the later value.
	 */
	private int loadValues(SPDBManager spdbManager) {
		WLong valuesCount = new WLong();		
		int result = spdbManager.spdb.Identity_GetBAValueCount(spdbManager.dbHandle, getId(), valuesCount);		
		if (result == 0) {
			for (int i=0; i<valuesCount.getValue(); i++) {
				WLong valueID = new WLong();
				WString value = new WString();
				result = spdbManager.spdb.Identity_GetBAValue(spdbManager.dbHandle, 
						getId(), 
						i, 
						valueID, 
						value, 
						new WTimestamp(), 
						new WTimestamp());
				
				if (result != 0) return result;
				
				// value IDs of the bank account fields in the database
				switch ((int)valueID.getValue()) {
					case 1793:
						setBank(value.getValue());
						break;
					case 1794:
						setAccountNumber(value.getValue());
						break;
					case 1795:
						// Defaults to the first enum constant and replaces it only when the string
						// is a valid index. Example: "2" selects values()[2] if the enum has at
						// least three constants. "-1" fails isDigitsOnly, and an empty string or a
						// digit string too long for an int throws NumberFormatException, so the
						// default stays.
						setAccountType(SPDBBankAccountType.values()[0]);
						try {
							if ((value.getValue() != null) 
									&& (TextUtils.isDigitsOnly(value.getValue()))
									&& (Integer.valueOf(value.getValue()) >= 0)
									&& (Integer.valueOf(value.getValue()) < SPDBBankAccountType.values().length)) {
								setAccountType(SPDBBankAccountType.values()[Integer.valueOf(value.getValue())]);
							}
						} catch (NumberFormatException e) {
							// empty or not an int, so the default type stays
						}
						break;
					case 1796:
						setRoutingNumber(value.getValue());
						break;
					case 1797:
						setBranch(value.getValue());
						break;
					case 1798:
						setPhone(value.getValue());
						break;
					case 1799:
						setAddress(value.getValue());
						break;
					case 1800:
						setSwift(value.getValue());
						break;
					case 1801:
						setAccountOwner(value.getValue());
						break;
					case 1802:
						setPin(value.getValue());
						break;									

				}
		}
	}

	return result;
}

/**
 * Compares item ids only; two accounts with the same id but different field contents are still
 * equal.
 */
@Override
public boolean equals(Object obj) {
	boolean result = true;
	if (this != obj) {
		if (obj == null) {
			result = false;
		} else if (!(obj instanceof IdentityBankAccount)) {
			result = false;
		} else {
			IdentityBankAccount other = (IdentityBankAccount) obj;
			if (getId() != other.getId()) {
				result = false;							}
		}
	}		
	return result;
}


/**
 * Each string getter builds its result from the stored bytes with getUnxoredString on every call,
 * and each setter replaces the array with a new one from getXoredBytes.
 */
public String getBank() {
	return MiscMethods.getUnxoredString(bank);
}

public void setBank(String bank) {
	this.bank = MiscMethods.getXoredBytes(bank);
}


public String getAccountNumber() {
	return MiscMethods.getUnxoredString(accountNumber);
}

public void setAccountNumber(String accountNumber) {
	this.accountNumber = MiscMethods.getXoredBytes(accountNumber);
}


public SPDBBankAccountType getAccountType() {
	return accountType;
}

public void setAccountType(SPDBBankAccountType accountType) {
	this.accountType = accountType;
}


public String getRoutingNumber() {
	return MiscMethods.getUnxoredString(routingNumber);
}

public void setRoutingNumber(String routingNumber) {
	this.routingNumber = MiscMethods.getXoredBytes(routingNumber);
}


public String getBranch() {
	return MiscMethods.getUnxoredString(branch);
}

public void setBranch(String branch) {
	this.branch = MiscMethods.getXoredBytes(branch);
}


public String getPhone() {
	return MiscMethods.getUnxoredString(phone);
}

public void setPhone(String phone) {
	this.phone = MiscMethods.getXoredBytes(phone);
}


public String getAddress() {
	return MiscMethods.getUnxoredString(address);
}

public void setAddress(String address) {
	this.address = MiscMethods.getXoredBytes(address);
}


public String getSwift() {
	return MiscMethods.getUnxoredString(swift);
}

public void setSwift(String swift) {
	this.swift = MiscMethods.getXoredBytes(swift);
}


public String getAccountOwner() {
	return MiscMethods.getUnxoredString(accountOwner);
}

public void setAccountOwner(String accountOwner) {
	this.accountOwner = MiscMethods.getXoredBytes(accountOwner);
}


public String getPin() {
	return MiscMethods.getUnxoredString(pin);
}

public void setPin(String pin) {
	this.pin = MiscMethods.getXoredBytes(pin);
}


public long getIdentityID() {
	return identityID;
}

public void setIdentityID(long identityID) {
	this.identityID = identityID;
}

}
