/*
 * Holds one credit card that belongs to an identity and loads it from the database through
 * SPDBManager's spdb handle. A loader clears the card fields, reads the card header, and on a zero
 * status calls loadValues, which passes each stored value to a setter chosen by its value ID. Text
 * fields are kept as byte arrays made by MiscMethods.getXoredBytes and rebuilt in the getters. The
 * two dates are held as Long values converted from the stored strings. Equality compares item ids
 * only.
 */
package com.cyvatro.android.model.id;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.model.SPItem;

import java.util.Calendar;

public class IdentityCreditCard extends SPItem {
	
	private byte[] type = null;
	private byte[] number = null;
	private byte[] validationCode = null;
	/**
	 * Boxed so that null can mean no expiration value was loaded; validFrom below follows the same
	 * rule.
	 */
	private Long expiration = null;
	private Long validFrom = null;
	private byte[] username = null;
	private byte[] bank = null;
	private byte[] customerServicePhone = null;
	private byte[] internationalServicePhone = null;
	private byte[] pin = null;
	
	private long identityID;
	
	
	/**
	 * Clears the ten card fields, including both dates, so that a reload cannot carry values over
	 * from a previous card.
	 */
	private void reset() {
		setType(null);
		setNumber(null);
		setValidationCode(null);
		setExpiration(null);
		setValidFrom(null);
		setUsername(null);
		setBank(null);
		setCustomerServicePhone(null);
		setInternationalServicePhone(null);
		setPin(null);
	}
	
	
	/**
	 * Loads the card at the given position of the identity. It returns 0 on success or the first
	 * nonzero database status; a failed header lookup skips loadValues.
	 */
	public int loadByIndex(SPDBManager spdbManager, long identityID, int index) {						
		reset();
		
		setIdentityID(identityID);
		
		WLong ccID = new WLong();
		WString name = new WString();
		WTimestamp created = new WTimestamp();
		WTimestamp modified = new WTimestamp();
		
		int result = spdbManager.spdb.Identity_GetCreditCard(spdbManager.dbHandle, identityID, index, 
				ccID, name, created, modified);			
		if (result == 0) {	
			setId(ccID.getValue());
			setName(name.getValue());
			setCreated(created.getValue());
			setModified(modified.getValue());
			
			result = loadValues(spdbManager);												
		}
		
		return result;		
	}
	
	/**
	 * Loads a card by its own id and takes the owning identity and deleted timestamp from the
	 * database; its status rules match loadByIndex.
	 */
	public int loadById(SPDBManager spdbManager, long creditCardID) {						
		reset();
		
		setId(creditCardID);
		
		WLong identityID = new WLong();
		WString name = new WString();
		WTimestamp created = new WTimestamp();
		WTimestamp modified = new WTimestamp();
		WTimestamp deleted = new WTimestamp();
				
		int result = spdbManager.spdb.Identity_GetCreditCardById(spdbManager.dbHandle, creditCardID,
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
	 * Walks values 0 to count-1 by position. It stops at the first nonzero status with earlier
	 * fields already set, ignores unknown IDs, and lets a repeated ID overwrite the earlier value.
	 * A zero count returns 0 with every field null.
	 */
	private int loadValues(SPDBManager spdbManager) {
		WLong valuesCount = new WLong();		
		int result = spdbManager.spdb.Identity_GetCCValueCount(spdbManager.dbHandle, getId(), valuesCount);		
		if (result == 0) {
			for (int i=0; i<valuesCount.getValue(); i++) {
				WLong valueID = new WLong();
				WString value = new WString();
				result = spdbManager.spdb.Identity_GetCCValue(spdbManager.dbHandle, getId(), i, 
						valueID, value, new WTimestamp(), new WTimestamp());
				
				if (result != 0) return result;
				
				// value IDs of the credit card fields in the database
				switch ((int)valueID.getValue()) {
					case 1537:
						setType(value.getValue());
						break;
					case 1538:
						setNumber(value.getValue());
						break;
					case 1539:
						setValidationCode(value.getValue());
						break;
					// The stored string is parsed by RoleValueToTimeStamp, and then the default
					// zone's raw offset is subtracted. getRawOffset is in milliseconds and ignores
					// daylight saving, so in a UTC+2 zone 7200000 is taken off getUnixValue() in
					// summer and winter alike.
					case 1540: {
						WTimestamp timestamp = new WTimestamp();
						spdbManager.spdb.RoleValueToTimeStamp(value.getValue(), timestamp);
						setExpiration(timestamp.getUnixValue() - Calendar.getInstance().getTimeZone().getRawOffset());
						break;
					}
					// Same conversion as the expiration date, applied to the valid-from value.
					case 1541: {
						WTimestamp timestamp = new WTimestamp();
						spdbManager.spdb.RoleValueToTimeStamp(value.getValue(), timestamp);
						setValidFrom(timestamp.getUnixValue() - Calendar.getInstance().getTimeZone().getRawOffset());						
						break;
					}
					case 1542:
						setUsername(value.getValue());
						break;
					case 1543:
						setBank(value.getValue());
						break;
					case 1544:
						setCustomerServicePhone(value.getValue());
						break;
					case 1545:
						setInternationalServicePhone(value.getValue());
						break;
					case 1546:
						setPin(value.getValue());
						break;										
				}
		}
	}

	return result;
}

/**
 * Two cards are equal when their ids match, whatever their fields hold.
 */
@Override
public boolean equals(Object obj) {
	boolean result = true;
	if (this != obj) {
		if (obj == null) {
			result = false;
		} else if (!(obj instanceof IdentityCreditCard)) {
			result = false;
		} else {
			IdentityCreditCard other = (IdentityCreditCard) obj;
			if (getId() != other.getId()) {
				result = false;							}
		}
	}		
	return result;
}


/**
 * Each text getter rebuilds the string from the stored bytes with getUnxoredString, and each
 * setter stores a new array from getXoredBytes.
 */
public String getType() {
	return MiscMethods.getUnxoredString(type);
}

public void setType(String type) {
	this.type = MiscMethods.getXoredBytes(type);
}


public String getNumber() {
	return MiscMethods.getUnxoredString(number);
}

public void setNumber(String number) {
	this.number = MiscMethods.getXoredBytes(number);
}


public String getValidationCode() {
	return MiscMethods.getUnxoredString(validationCode);
}

public void setValidationCode(String validationCode) {
	this.validationCode = MiscMethods.getXoredBytes(validationCode);
}


/**
 * Returns null when the loaded card had no expiration value or after reset.
 */
public Long getExpiration() {
	return expiration;
}

public void setExpiration(Long expiration) {
	this.expiration = expiration;
}


public Long getValidFrom() {
	return validFrom;
}

public void setValidFrom(Long validFrom) {
	this.validFrom = validFrom;
}


public String getUsername() {
	return MiscMethods.getUnxoredString(username);
}

public void setUsername(String username) {
	this.username = MiscMethods.getXoredBytes(username);
}


public String getBank() {
	return MiscMethods.getUnxoredString(bank);
}

public void setBank(String bank) {
	this.bank = MiscMethods.getXoredBytes(bank);
}


public String getCustomerServicePhone() {
	return MiscMethods.getUnxoredString(customerServicePhone);
}

public void setCustomerServicePhone(String customerServicePhone) {
	this.customerServicePhone = MiscMethods.getXoredBytes(customerServicePhone);
}


public String getInternationalServicePhone() {
	return MiscMethods.getUnxoredString(internationalServicePhone);
}

public void setInternationalServicePhone(String internationalServicePhone) {
	this.internationalServicePhone = MiscMethods.getXoredBytes(internationalServicePhone);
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
