/*
 * Identity holds one identity record read from the SPDB store through SPDBManager, with its
 * personal, contact, messaging, work and payment values. loadByIndex and loadById first call
 * reset(), then read the entry header, the credit-card count, the bank-account count and finally
 * the numbered values in loadDetails. Each step runs only while the previous call returned 0, and
 * the first nonzero code is handed back to the caller. Text values are kept as byte arrays built
 * by MiscMethods.getXoredBytes and turned back into strings by getUnxoredString. Enums, flags, the
 * timezone and the birth date are stored as they are.
 */
package com.cyvatro.android.model.id;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.selvalix.spdb.iface.enums.SPDBGender;
import com.selvalix.spdb.iface.enums.SPDBMStatus;
import com.selvalix.spdb.iface.enums.SPDBPaymentMethod;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.model.SPItem;

import java.util.Calendar;

public class Identity extends SPItem implements CyvaTroConstants {

	/**
	 * Every byte[] field holds the output of MiscMethods.getXoredBytes rather than the plain text,
	 * so read and write it only through its getter and setter.
	 */
	private byte[] title = null;
	private byte[] firstName = null;
	private byte[] middleName = null;
	private byte[] lastName = null;
	private SPDBGender gender = null;
	private byte[] language = null;
	private SPDBMStatus maritalStatus = null;
	/**
	 * Set only by loadDetails for value ID 264, after the raw time-zone offset has been
	 * subtracted; null when the record has no such value.
	 */
	private Long birthDate = null;
	private byte[] birthPlace = null;
	private byte[] homePhone = null;
	private byte[] mobilePhone = null;
	private byte[] fax = null;
	private byte[] websiteContact = null;
	private byte[] emailContact = null;
	/**
	 * Boxed so that null (value absent) can be told apart from false (value present but not "1").
	 */
	private Boolean hideEmail = null;
	private Boolean receiveNews = null;
	private byte[] country = null;
	private byte[] state = null;
	private byte[] city = null;
	private byte[] zip = null;
	private byte[] addressLine1 = null;
	private byte[] addressLine2 = null;
	private Integer timezone = null;
	private byte[] favLogin = null;
	private byte[] yahoo = null;
	private byte[] msn = null;
	private byte[] aol = null;
	private byte[] skype = null;
	private byte[] icq = null;
	private byte[] securityQuestion = null;
	private byte[] securityAnswer = null;
	private byte[] companyName = null;
	private byte[] department = null;
	private byte[] jobTitle = null;
	private byte[] workPhone = null;
	private byte[] workEmail = null;
	private byte[] workWebsite = null;
	private byte[] vatNumber = null;
	private byte[] registationID = null;
	private byte[] iban = null;
	private SPDBPaymentMethod payMethod = null;
	private byte[] currency = null;

	/**
	 * Filled by the two load methods from separate count calls, not from the value list; reset()
	 * puts both back to 0.
	 */
	private int creditCardsCount = 0;
	private int bankAccountsCount = 0;

	/**
	 * Clears every field so that a reused object keeps nothing from an earlier load when the new
	 * record lacks some values. The deleted mark is set to whatever a freshly constructed
	 * WTimestamp holds.
	 */
	private void reset() {
		setTitle(null);
		setFirstName(null);
		setMiddleName(null);
		setLastName(null);
		setGender(null);
		setLanguage(null);
		setMaritalStatus(null);
		setBirthDate(null);
		setBirthPlace(null);
		setHomePhone(null);
		setMobilePhone(null);
		setFax(null);
		setWebsiteContact(null);
		setEmailContact(null);
		setHideEmail(null);
		setReceiveNews(null);
		setCountry(null);
		setState(null);
		setCity(null);
		setZip(null);
		setAddressLine1(null);
		setAddressLine2(null);
		setTimezone(null);
		setFavLogin(null);
		setYahoo(null);
		setMsn(null);
		setAol(null);
		setSkype(null);
		setIcq(null);
		setSecurityQuestion(null);
		setSecurityAnswer(null);
		setCompanyName(null);
		setDepartment(null);
		setJobTitle(null);
		setWorkPhone(null);
		setWorkEmail(null);
		setWorkWebsite(null);
		setVatNumber(null);
		setRegistationID(null);
		setIban(null);
		setPayMethod(null);
		setCurrency(null);
		setBankAccountsCount(0);
		setCreditCardsCount(0);
		setDeleted(new WTimestamp().getValue());
	}

	/**
	 * Loads the identity stored at the given position in the database into this object
	 *
	 * @param spdbManager - spdbManager
	 * @param pos         - position in db
	 */
	public int loadByIndex(SPDBManager spdbManager, long pos) {
		// Starts at 0 and takes the code of each database call in turn; the nested ifs stop at the
		// first nonzero code and return it.
		int retVal = 0;

		reset();
		final WLong id = new WLong();
		final WString name = new WString();
		final WTimestamp created = new WTimestamp();
		final WTimestamp modified = new WTimestamp();
		retVal = spdbManager.spdb.Identity_GetEntry(spdbManager.dbHandle, pos, id, name, created, modified);

		// The header fields are copied even when the call failed, so on a nonzero return the
		// object holds whatever the wrappers contained. The id must be set here, because the count
		// calls and loadDetails read it back through getId().
		setId(id.getValue());
		setName(name.getValue());
		setCreated(created.getValue());
		setModified(modified.getValue());
		if (0 == retVal) {

			WLong ccCount = new WLong();
			retVal = spdbManager.spdb.Identity_GetCreditCardCount(spdbManager.dbHandle, getId(), ccCount);
			// The long count is narrowed to int, so a count above Integer.MAX_VALUE would wrap.
			setCreditCardsCount((int) ccCount.getValue());
			if (retVal == 0) {
				WLong baCount = new WLong();
				retVal = spdbManager.spdb.Identity_GetBankAccountCount(spdbManager.dbHandle, getId(), baCount);
				setBankAccountsCount((int) baCount.getValue());
				if (retVal == 0) {
					retVal = loadDetails(spdbManager);
				}
			}

		}
		return retVal;
	}

	/**
	 * Loads the identity with the given ID from the database into this object
	 *
	 * @param spdbManager - spdbManager
	 * @param itemId      - item ID
	 */
	public int loadById(SPDBManager spdbManager, long itemId) {
		// Same step order and return rule as loadByIndex, but the record is found by id rather
		// than by position.
		int retVal = 0;

		reset();
		final WString name = new WString();
		final WTimestamp created = new WTimestamp();
		final WTimestamp modified = new WTimestamp();
		final WTimestamp deleted = new WTimestamp();
		retVal = spdbManager.spdb.Identity_GetEntryById(spdbManager.dbHandle, itemId, name, created, modified,
				deleted);

		// The id comes from the argument rather than from the database, so it is set even if the
		// lookup fails.
		setId(itemId);
		setName(name.getValue());
		setCreated(created.getValue());
		setModified(modified.getValue());
		// Only this loader records a deleted timestamp; loadByIndex leaves it as reset() cleared it.
		setDeleted(deleted.getValue());
		if (0 == retVal) {

			// The counts are read only after the header call returned 0, and the bank-account
			// count only after the credit-card count succeeded.
			WLong ccCount = new WLong();
			retVal = spdbManager.spdb.Identity_GetCreditCardCount(spdbManager.dbHandle, getId(), ccCount);
			setCreditCardsCount((int) ccCount.getValue());
			if (retVal == 0) {
				WLong baCount = new WLong();
				retVal = spdbManager.spdb.Identity_GetBankAccountCount(spdbManager.dbHandle, getId(), baCount);
				setBankAccountsCount((int) baCount.getValue());
				if (retVal == 0) {
					retVal = loadDetails(spdbManager);
				}

			}
		}
		return retVal;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Identity))
			return false;
		Identity other = (Identity) obj;
		if (getId() != other.getId())
			return false;
		return true;
	}

	/**
	 * Reads how many values the record has, then fetches each one by index from 0 to count minus
	 * 1. Each value's ID picks the setter to call. On the first failing call it returns that code
	 * at once, so fields set before the failure stay filled and later ones stay null.
	 */
	private int loadDetails(SPDBManager spdbManager) {
		int retVal = 0;
		{
			WLong valuesCount = new WLong();
			retVal = spdbManager.spdb.Identity_GetValueCount(spdbManager.dbHandle, getId(), valuesCount);
			if (retVal == 0) {
				for (int i = 0; i < valuesCount.getValue(); i++) {
					WLong valueID = new WLong();
					WString value = new WString();
					// The two timestamp arguments are fresh objects whose results are never read;
					// only the value ID and the text are used.
					retVal = spdbManager.spdb.Identity_GetValue(spdbManager.dbHandle, getId(), i, valueID, value,
							new WTimestamp(), new WTimestamp());
					if (0 == retVal) {
						// Value IDs not listed below fall to the default branch and are skipped,
						// so their fields keep the null set by reset().
						switch ((int) valueID.getValue()) {
						case 257:
							setTitle(value.getValue());
							break;
						case 258:
							setFirstName(value.getValue());
							break;
						case 259:
							setMiddleName(value.getValue());
							break;
						case 260:
							setLastName(value.getValue());
							break;
						case 261:
							// The stored text is parsed as an int and used as an ordinal into
							// SPDBGender.values(). For example, "1" selects the second constant.
							// Non-numeric text throws NumberFormatException, and an ordinal past
							// the last constant throws ArrayIndexOutOfBoundsException. The same
							// applies to marital status and payment method.
							setGender(SPDBGender.values()[Integer.valueOf(value.getValue())]);
							break;
						case 262:
							setLanguage(value.getValue());
							break;
						case 263:
							setMaritalStatus(SPDBMStatus.values()[Integer.valueOf(value.getValue())]);
							break;
						case 264:
							WTimestamp ts = new WTimestamp();
							// The conversion result code is not checked, so a failed conversion
							// still stores whatever ts holds.
							spdbManager.spdb.RoleValueToTimeStamp(value.getValue(), ts);
							// The raw offset of the device's default time zone is subtracted from
							// the converted value. For a zone at UTC+2, getRawOffset returns
							// 7,200,000, so that amount is taken off. Daylight saving is not part
							// of the raw offset.
							setBirthDate(ts.getUnixValue() - (long) Calendar.getInstance().getTimeZone().getRawOffset());
							break;
						case 265:
							setBirthPlace(value.getValue());
							break;
						case 513:
							setHomePhone(value.getValue());
							break;
						case 514:
							setMobilePhone(value.getValue());
							break;
						case 515:
							setFax(value.getValue());
							break;
						case 516:
							setWebsiteContact(value.getValue());
							break;
						case 517:
							setEmailContact(value.getValue());
							break;
						case 518:
							// Only the exact text "1" gives true; "0", "true" or any other text
							// gives false.
							setHideEmail(value.getValue().equals("1"));
							break;
						case 519:
							setReceiveNews(value.getValue().equals("1"));
							break;
						case 520:
							setCountry(value.getValue());
							break;
						case 521:
							setState(value.getValue());
							break;
						case 522:
							setCity(value.getValue());
							break;
						case 523:
							setZip(value.getValue());
							break;
						case 524:
							setAddressLine1(value.getValue());
							break;
						case 525:
							setAddressLine2(value.getValue());
							break;
						case 526:
							// The text is parsed as a decimal integer; non-numeric text throws
							// NumberFormatException and ends the load.
							setTimezone(Integer.valueOf(value.getValue()));
							break;
						case 769:
							setFavLogin(value.getValue());
							break;
						case 770:
							setYahoo(value.getValue());
							break;
						case 771:
							setMsn(value.getValue());
							break;
						case 772:
							setAol(value.getValue());
							break;
						case 773:
							setSkype(value.getValue());
							break;
						case 774:
							setIcq(value.getValue());
							break;
						case 775:
							setSecurityQuestion(value.getValue());
							break;
						case 776:
							setSecurityAnswer(value.getValue());
							break;
						case 1025:
							setCompanyName(value.getValue());
							break;
						case 1026:
							setDepartment(value.getValue());
							break;
						case 1027:
							setJobTitle(value.getValue());
							break;
						case 1028:
							setWorkPhone(value.getValue());
							break;
						case 1029:
							setWorkEmail(value.getValue());
							break;
						case 1030:
							setWorkWebsite(value.getValue());
							break;
						case 1031:
							setVatNumber(value.getValue());
							break;
						case 1032:
							setRegistationID(value.getValue());
							break;
						case 1033:
							setIban(value.getValue());
							break;
						case 1281:
							// Same ordinal lookup as gender: the parsed number indexes
							// SPDBPaymentMethod.values().
							setPayMethod(SPDBPaymentMethod.values()[Integer.valueOf(value.getValue())]);
							break;
						case 1282:
							setCurrency(value.getValue());
							break;

						default:
							break;
						}
					} else {
						// Returns the failing code of Identity_GetValue without reading the
						// remaining indexes.
						return retVal;
					}
				}

			} else {
				// The count call failed, so no values are read and every detail field stays as
				// reset() left it.
				return retVal;
			}

		}
		return retVal;
	}

	/**
	 * Each text getter passes the stored bytes through MiscMethods.getUnxoredString, and each text
	 * setter stores MiscMethods.getXoredBytes of its argument. Every text accessor below follows
	 * this pair.
	 */
	public String getTitle() {
		return MiscMethods.getUnxoredString(title);
	}

	public void setTitle(String title) {
		this.title = MiscMethods.getXoredBytes(title);
	}

	public String getFirstName() {
		return MiscMethods.getUnxoredString(firstName);
	}

	public void setFirstName(String firstName) {
		this.firstName = MiscMethods.getXoredBytes(firstName);
	}

	public String getMiddleName() {
		return MiscMethods.getUnxoredString(middleName);
	}

	public void setMiddleName(String middleName) {
		this.middleName = MiscMethods.getXoredBytes(middleName);
	}

	public String getLastName() {
		return MiscMethods.getUnxoredString(lastName);
	}

	/**
	 * Builds the name only when both first and last names are non-null and non-empty; otherwise it
	 * returns null. For example, "Ann", "M", "Lee" gives "Ann M Lee", and "Ann", "", "Lee" gives
	 * "Ann Lee". A missing last name gives null even if the first name is set. Each getter call
	 * decodes the bytes again.
	 */
	public String getFullName() {
		String fullName = null;

		if (getFirstName() != null && !getFirstName().equals("") && getLastName() != null
				&& !getLastName().equals("")) {
			fullName = getFirstName();

			if (getMiddleName() != null && !getMiddleName().equals(""))
				fullName += " " + getMiddleName();
			fullName += " " + getLastName();
		}
		return fullName;
	}

	public void setLastName(String lastName) {
		this.lastName = MiscMethods.getXoredBytes(lastName);
	}

	/**
	 * Enum and boxed fields are stored directly, without the byte conversion used for text.
	 */
	public SPDBGender getGender() {
		return gender;
	}

	public void setGender(SPDBGender gender) {
		this.gender = gender;
	}

	public String getLanguage() {
		return MiscMethods.getUnxoredString(language);
	}

	public void setLanguage(String language) {
		this.language = MiscMethods.getXoredBytes(language);
	}

	public SPDBMStatus getMaritalStatus() {
		return maritalStatus;
	}

	public void setMaritalStatus(SPDBMStatus maritalStatus) {
		this.maritalStatus = maritalStatus;
	}

	/**
	 * Returns the value computed in loadDetails, already shifted by the time-zone offset, or null.
	 */
	public Long getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Long birthDate) {
		this.birthDate = birthDate;
	}

	public String getBirthPlace() {
		return MiscMethods.getUnxoredString(birthPlace);
	}

	public void setBirthPlace(String birthPlace) {
		this.birthPlace = MiscMethods.getXoredBytes(birthPlace);
	}

	public String getHomePhone() {
		return MiscMethods.getUnxoredString(homePhone);
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = MiscMethods.getXoredBytes(homePhone);
	}

	public String getMobilePhone() {
		return MiscMethods.getUnxoredString(mobilePhone);
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = MiscMethods.getXoredBytes(mobilePhone);
	}

	public String getFax() {
		return MiscMethods.getUnxoredString(fax);
	}

	public void setFax(String fax) {
		this.fax = MiscMethods.getXoredBytes(fax);
	}

	public String getWebsiteContact() {
		return MiscMethods.getUnxoredString(websiteContact);
	}

	public void setWebsiteContact(String websiteContact) {
		this.websiteContact = MiscMethods.getXoredBytes(websiteContact);
	}

	public String getEmailContact() {
		return MiscMethods.getUnxoredString(emailContact);
	}

	public void setEmailContact(String emailContact) {
		this.emailContact = MiscMethods.getXoredBytes(emailContact);
	}

	/**
	 * Null means the record had no value for ID 518.
	 */
	public Boolean getHideEmail() {
		return hideEmail;
	}

	public void setHideEmail(Boolean hideEmail) {
		this.hideEmail = hideEmail;
	}

	public Boolean getReceiveNews() {
		return receiveNews;
	}

	public void setReceiveNews(Boolean receiveNews) {
		this.receiveNews = receiveNews;
	}

	public String getCountry() {
		return MiscMethods.getUnxoredString(country);
	}

	public void setCountry(String country) {
		this.country = MiscMethods.getXoredBytes(country);
	}

	public String getState() {
		return MiscMethods.getUnxoredString(state);
	}

	public void setState(String state) {
		this.state = MiscMethods.getXoredBytes(state);
	}

	public String getCity() {
		return MiscMethods.getUnxoredString(city);
	}

	public void setCity(String city) {
		this.city = MiscMethods.getXoredBytes(city);
	}

	public String getZip() {
		return MiscMethods.getUnxoredString(zip);
	}

	public void setZip(String zip) {
		this.zip = MiscMethods.getXoredBytes(zip);
	}

	public String getAddressLine1() {
		return MiscMethods.getUnxoredString(addressLine1);
	}

	public void setAddressLine1(String addressLine1) {
		this.addressLine1 = MiscMethods.getXoredBytes(addressLine1);
	}

	public String getAddressLine2() {
		return MiscMethods.getUnxoredString(addressLine2);
	}

	public void setAddressLine2(String addressLine2) {
		this.addressLine2 = MiscMethods.getXoredBytes(addressLine2);
	}

	/**
	 * Holds the parsed integer from value ID 526, or null if it was absent.
	 */
	public Integer getTimezone() {
		return timezone;
	}

	public void setTimezone(Integer timezone) {
		this.timezone = timezone;
	}

	public String getFavLogin() {
		return MiscMethods.getUnxoredString(favLogin);
	}

	public void setFavLogin(String favLogin) {
		this.favLogin = MiscMethods.getXoredBytes(favLogin);
	}

	public String getYahoo() {
		return MiscMethods.getUnxoredString(yahoo);
	}

	public void setYahoo(String yahoo) {
		this.yahoo = MiscMethods.getXoredBytes(yahoo);
	}

	public String getMsn() {
		return MiscMethods.getUnxoredString(msn);
	}

	public void setMsn(String msn) {
		this.msn = MiscMethods.getXoredBytes(msn);
	}

	public String getAol() {
		return MiscMethods.getUnxoredString(aol);
	}

	public void setAol(String aol) {
		this.aol = MiscMethods.getXoredBytes(aol);
	}

	public String getSkype() {
		return MiscMethods.getUnxoredString(skype);
	}

	public void setSkype(String skype) {
		this.skype = MiscMethods.getXoredBytes(skype);
	}

	public String getIcq() {
		return MiscMethods.getUnxoredString(icq);
	}

	public void setIcq(String icq) {
		this.icq = MiscMethods.getXoredBytes(icq);
	}

	public String getSecurityQuestion() {
		return MiscMethods.getUnxoredString(securityQuestion);
	}

	public void setSecurityQuestion(String securityQuestion) {
		this.securityQuestion = MiscMethods.getXoredBytes(securityQuestion);
	}

	public String getSecurityAnswer() {
		return MiscMethods.getUnxoredString(securityAnswer);
	}

	public void setSecurityAnswer(String securityAnswer) {
		this.securityAnswer = MiscMethods.getXoredBytes(securityAnswer);
	}

	public String getCompanyName() {
		return MiscMethods.getUnxoredString(companyName);
	}

	public void setCompanyName(String companyName) {
		this.companyName = MiscMethods.getXoredBytes(companyName);
	}

	public String getDepartment() {
		return MiscMethods.getUnxoredString(department);
	}

	public void setDepartment(String department) {
		this.department = MiscMethods.getXoredBytes(department);
	}

	public String getJobTitle() {
		return MiscMethods.getUnxoredString(jobTitle);
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = MiscMethods.getXoredBytes(jobTitle);
	}

	public String getWorkPhone() {
		return MiscMethods.getUnxoredString(workPhone);
	}

	public void setWorkPhone(String workPhone) {
		this.workPhone = MiscMethods.getXoredBytes(workPhone);
	}

	public String getWorkEmail() {
		return MiscMethods.getUnxoredString(workEmail);
	}

	public void setWorkEmail(String workEmail) {
		this.workEmail = MiscMethods.getXoredBytes(workEmail);
	}

	public String getWorkWebsite() {
		return MiscMethods.getUnxoredString(workWebsite);
	}

	public void setWorkWebsite(String workWebsite) {
		this.workWebsite = MiscMethods.getXoredBytes(workWebsite);
	}

	public String getVatNumber() {
		return MiscMethods.getUnxoredString(vatNumber);
	}

	public void setVatNumber(String vatNumber) {
		this.vatNumber = MiscMethods.getXoredBytes(vatNumber);
	}

	public String getRegistationID() {
		return MiscMethods.getUnxoredString(registationID);
	}

	public void setRegistationID(String registationID) {
		this.registationID = MiscMethods.getXoredBytes(registationID);
	}

	public String getIban() {
		return MiscMethods.getUnxoredString(iban);
	}

	public void setIban(String iban) {
		this.iban = MiscMethods.getXoredBytes(iban);
	}

	/**
	 * Null unless the record carried value ID 1281 with a valid ordinal.
	 */
	public SPDBPaymentMethod getPayMethod() {
		return payMethod;
	}

	public void setPayMethod(SPDBPaymentMethod payMethod) {
		this.payMethod = payMethod;
	}

	public String getCurrency() {
		return MiscMethods.getUnxoredString(currency);
	}

	public void setCurrency(String currency) {
		this.currency = MiscMethods.getXoredBytes(currency);
	}

	/**
	 * Read from Identity_GetCreditCardCount during a load, not from the count of stored values.
	 */
	public int getCreditCardsCount() {
		return creditCardsCount;
	}

	public void setCreditCardsCount(int creditCardsCount) {
		this.creditCardsCount = creditCardsCount;
	}

	/**
	 * Read from Identity_GetBankAccountCount during a load; 0 after reset() or when that call was
	 * not reached.
	 */
	public int getBankAccountsCount() {
		return bankAccountsCount;
	}

	public void setBankAccountsCount(int bankAccountsCount) {
		this.bankAccountsCount = bankAccountsCount;
	}
}
