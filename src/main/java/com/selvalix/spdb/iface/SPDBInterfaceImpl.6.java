package com.selvalix.spdb.iface;

import com.selvalix.spdb.iface.data.WBoolean;
import com.selvalix.spdb.iface.data.WData;
import com.selvalix.spdb.iface.data.WHandle;
import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.selvalix.spdb.iface.fn.FNBankAccounts;
import com.selvalix.spdb.iface.fn.FNBookmarks;
import com.selvalix.spdb.iface.fn.FNCreditCards;
import com.selvalix.spdb.iface.fn.FNGroups;
import com.selvalix.spdb.iface.fn.FNIdentityEntries;
import com.selvalix.spdb.iface.fn.FNIdentityValues;
import com.selvalix.spdb.iface.fn.FNMemos;
import com.selvalix.spdb.iface.fn.FNMetadata;
import com.selvalix.spdb.iface.fn.FNPwdHistory;
import com.selvalix.spdb.iface.fn.FNSyncCallback;
import com.selvalix.spdb.iface.fn.FNUserInDatabase;

/**
 * Implementation class that binds the SPDB interface to its native library.
 * The declarations here are native entry points for bookmarks, identities,
 * memos, password history, login and database-level operations.
 */
public class SPDBInterfaceImpl implements SPDBInterface {

	/**
	 * Every entry point returns a plain int and hands any other result back by filling in the
	 * W-wrapper objects it is given. A Java method receives its object arguments as references
	 * passed by value, so a native method can report extra values only by changing the state of
	 * objects the caller passes in. Callers should therefore pass a fresh, non-null wrapper for
	 * each slot they want read back, and check the int before reading it.
	 */
	private native int SPDB_AddUserToDatabase(WHandle handle, WString name,
			WString password, WString initials, WLong salt);

	/**
	 * The trailing WLong receives the identifier of the new record. The same pattern, an id holder
	 * as the last argument, runs through the Create methods that follow.
	 */
	private native int SPDB_Bookmark_CreateBookmark(WHandle handle,
			WString name, WIcon icon, WLong groupId, WString web, WLong id);

	private native int SPDB_Bookmark_CreateExternalField(WHandle handle,
			WLong bookmarkId, WString name, WData value, WLong type, WLong id);

	private native int SPDB_Bookmark_CreateGroup(WHandle handle, WString name,
			WLong parentId, WIcon icon, WLong id);

	/**
	 * There are three removal paths for each kind of record. Delete takes a userFlags value,
	 * DirectDelete takes only the id, and a matching Undelete exists. Keep the three declarations
	 * in step whenever one of them changes.
	 */
	private native int SPDB_Bookmark_DeleteBookmark(WHandle handle,
			WLong bookmarkId, WLong userFlags);

	private native int SPDB_Bookmark_DeleteExternalField(WHandle handle,
			WLong fieldId, WLong userFlags);

	private native int SPDB_Bookmark_DeleteGroup(WHandle handle, WLong groupId,
			WLong userFlags);

	private native int SPDB_Bookmark_DirectDeleteBookmark(WHandle handle,
			WLong bookmarkId);

	private native int SPDB_Bookmark_DirectDeleteExternalField(
			WHandle handle, WLong fieldId);

	private native int SPDB_Bookmark_DirectDeleteGroup(WHandle handle,
			WLong groupId);

	/**
	 * The userData object is handed to the native side unchanged alongside the callback. It stays
	 * reachable for as long as the caller holds it, so a callback may rely on it only while this
	 * call is running.
	 */
	private native int SPDB_Bookmark_EnumerateBookmarks(WHandle handle,
			WLong groupId, FNBookmarks callback, WLong flags, Object userData);

	private native int SPDB_Bookmark_EnumerateExternalFields(
			WHandle handle, WLong bookmarkId, FNMetadata callback,
			WLong flags, Object userData);

	private native int SPDB_Bookmark_EnumerateGroup(WHandle handle,
			WLong groupId, FNGroups callback, WLong flags, Object userData);

	/**
	 * Records fetched by sequence and records fetched by id are separate calls. The by-id forms
	 * also fill an accessed timestamp, which the by-sequence forms do not take.
	 */
	private native int SPDB_Bookmark_GetBookmark(WHandle handle,
			WLong groupId, WLong bookmarkType, WLong sequence, WIcon icon,
			WString name, WString data, WTimestamp created, WTimestamp modified);

	private native int SPDB_Bookmark_GetBookmarkById(WHandle handle,
			WLong groupId, WLong bookmarkId, WIcon icon, WString name, WString web,
			WTimestamp created, WTimestamp modified, WTimestamp accessed);

	/**
	 * The count goes into the result holder. It is the bound to use when walking the by-sequence
	 * getters for the same group.
	 */
	private native int SPDB_Bookmark_GetBookmarkCount(WHandle handle,
			WLong groupId, WLong result);

	/**
	 * The argument order differs from GetExternalFieldById: here the sequence comes before the
	 * fieldId holder. Swapping the two WLong arguments still compiles, because they have the same
	 * type.
	 */
	private native int SPDB_Bookmark_GetExternalField(WHandle handle,
			WLong groupId, WLong sequence, WLong fieldId, WString fieldName, WData fieldData, WLong fieldType, WTimestamp created,
			WTimestamp modified);

	private native int SPDB_Bookmark_GetExternalFieldById(WHandle handle,
			WLong groupId, WLong fieldId, WString name, WData value, WLong type,
			WTimestamp created, WTimestamp modified, WTimestamp accessed);

	private native int SPDB_Bookmark_GetExternalFieldCount(WHandle handle,
			WLong groupId, WLong count);

	private native int SPDB_Bookmark_GetGroup(WHandle handle,
			WLong parentId, WLong groupId, WLong sequence, WIcon icon,
			WString name, WTimestamp created, WTimestamp modified);

	private native int SPDB_Bookmark_GetGroupById(WHandle handle,
			WLong parentId, WLong groupId, WIcon icon, WString name,
			WTimestamp created, WTimestamp modified, WTimestamp accessed);

	private native int SPDB_Bookmark_GetGroupCount(WHandle handle,
			WLong groupId, WLong count);

	private native int SPDB_Bookmark_ModifyBookmark(WHandle handle,
			WLong groupId, WString name, WIcon icon, WLong bookmarkId,
			WString data);

	/**
	 * ModifyExternalField takes the value before the id. The Group, Login and Memo variants take
	 * the id first and add a type. Their argument orders are not interchangeable.
	 */
	private native int SPDB_Bookmark_ModifyExternalField(WHandle handle,
			WLong groupId, WData value, WLong fieldId);

	private native int SPDB_Bookmark_ModifyGroup(WHandle handle, WLong groupId,
			WString name, WIcon icon, WLong parentId);

	/**
	 * This call takes a groupId, while the other Undelete methods take the id of the record
	 * itself.
	 */
	private native int SPDB_Bookmark_UndeleteBookmark(WHandle handle, WLong groupId);

	private native int SPDB_Bookmark_UndeleteExternalField(WHandle handle,
			WLong fieldId);

	private native int SPDB_Bookmark_UndeleteGroup(WHandle handle, WLong groupId);

	/**
	 * The RoleValue converters need no handle, so they work without an open database. Each pair of
	 * converters, such as Bool and RoleValue or Long and RoleValue, goes in opposite directions
	 * through a WString.
	 */
	private native int SPDB_BoolToRoleValue(WBoolean value, WString result);

	private native int SPDB_ChangeCryptoProvider(WHandle handle,
			WString oldProvider, WString newProvider);

	private native int SPDB_ChangePassword(WHandle handle,
			WString masterPassword);

	private native int SPDB_CloseDatabase(WHandle handle);

	/**
	 * No handle is produced here. To use the new database, call OpenDatabase with the same name
	 * and password.
	 */
	private native int SPDB_CreateDatabase(WString databaseName,
			WString masterPassword, WString cryptoName, WString rootDescription);

	private native int SPDB_CreateExternalField(WHandle handle,
			WString name, WData value, WLong type, WLong id);

	private native int SPDB_DeleteExternalField(WHandle handle,
			WLong fieldId, WLong userFlags);

	/**
	 * The user-level calls take the database name rather than a handle. They work on the database
	 * file without it being opened through OpenDatabase.
	 */
	private native int SPDB_DeleteUserFromDatabase(WString databaseName, WString userName);

	private native int SPDB_DirectDeleteExternalField(WHandle handle, WLong fieldId);

	private native int SPDB_EnumerateExternalFields(WHandle handle,
			FNMetadata callback, WLong flags, Object userData);

	private native int SPDB_EnumerateUsersInDatabase(WString databaseName,
			FNUserInDatabase callback, Object userData );

	private native int SPDB_GetExternalField(WHandle handle, WLong sequence,
			WLong fieldId, WString name, WData value, WLong type,
			WTimestamp created, WTimestamp modified);

	private native int SPDB_GetExternalFieldById(WHandle handle,
			WLong fieldId, WString name, WData value, WLong type,
			WTimestamp created, WTimestamp modified, WTimestamp accessed);

	private native int SPDB_GetExternalFieldCount(WHandle handle, WLong count);

	private native int SPDB_GetLastModificationDate(WHandle handle, WTimestamp value);

	private native int SPDB_GetUserInDatabase(WString databaseName, WLong userNumber, WString initials);

	private native int SPDB_GetUsersCountInDatabase(WString databaseName, WLong result);

	/**
	 * GlobalInit and GlobalClose take no arguments and apply to the whole native library, not to
	 * one handle. Match every init with a close.
	 */
	private native int SPDB_GlobalClose();

	private native int SPDB_GlobalInit();

	private native int SPDB_Group_CreateExternalField(WHandle handle,
			WLong groupId, WString name, WData value, WLong type, WLong id);

	private native int SPDB_Group_DeleteExternalField(WHandle handle,
			WLong fieldId, WLong userFlags);

	private native int SPDB_Group_DirectDeleteExternalField(WHandle handle, WLong fieldId);

	private native int SPDB_Group_EnumerateExternalFields(WHandle handle,
			WLong groupId, FNMetadata callback, WLong flags, Object userData);

	private native int SPDB_Group_GetExternalField(WHandle handle,
			WLong groupId, WLong sequence, WLong fieldId, WString fieldName, WData fieldData, WLong fieldType, WTimestamp created,
			WTimestamp modified);

	private native int SPDB_Group_GetExternalFieldById(WHandle handle,
			WLong groupId, WLong fieldId, WString name, WData value, WLong type,
			WTimestamp created, WTimestamp modified, WTimestamp accessed);

	private native int SPDB_Group_GetExternalFieldCount(WHandle handle,
			WLong groupId, WLong count);



	/**
	 * The argument order is id, value, then type. It differs from
	 * SPDB_Bookmark_ModifyExternalField.
	 */
	private native int SPDB_Group_ModifyExternalField(WHandle handle,
			WLong fieldId, WData value, WLong type);

	private native int SPDB_Group_UndeleteExternalField(WHandle handle,
			WLong fieldId);

	/**
	 * The icon id is an output holder. Icons are addressed by id through GetById, Modify and
	 * Delete.
	 */
	private native int SPDB_Icon_Create(WHandle handle, WData iconData, WLong type, WLong iconId);

	private native int SPDB_Icon_Delete(WHandle handle, WLong iconId);

	private native int SPDB_Icon_GetById(WHandle handle,
			WLong iconId, WData iconData, WLong iconType);

	private native int SPDB_Icon_Modify(WHandle handle, WLong iconId,
			WData iconData, WLong iconType);

	/**
	 * The typeId selects which value of the bank account is created. The create, delete, direct
	 * delete and undelete calls for BA and CC values all take the owner id plus that type.
	 */
	private native int SPDB_Identity_CreateBAValue(WHandle handle, WLong accountId,
			WLong typeId, WString data);

	private native int SPDB_Identity_CreateBankAccount(WHandle handle, WLong personId,
			WString bankName, WLong bankId);

	private native int SPDB_Identity_CreateCCValue(WHandle handle, WLong ccId,
			WLong typeId, WString data);

	private native int SPDB_Identity_CreateCreditCard(WHandle handle, WLong personId,
			WString providerName, WLong ccId);

	private native int SPDB_Identity_CreateEntry(WHandle handle,
			WString name, WLong entryId);

	private native int SPDB_Identity_CreateValue(WHandle handle, WLong personId,
			WLong typeId, WString data);

	private native int SPDB_Identity_DeleteBAValue(WHandle handle, WLong baId,
			WLong typeId, WLong deleteFlag);

	private native int SPDB_Identity_DeleteBankAccount(WHandle handle,
			WLong baId, WLong deleteFlag);

	private native int SPDB_Identity_DeleteCCValue(WHandle handle, WLong ccId,
			WLong typeId, WLong deleteFlag);

	private native int SPDB_Identity_DeleteCreditCard(WHandle handle,
			WLong ccId, WLong deleteFlag);

	private native int SPDB_Identity_DeleteEntry(WHandle handle,
			WLong entryId, WLong deleteFlag);

	private native int SPDB_Identity_DeleteValue(WHandle handle, WLong personId,
			WLong typeId, WLong deleteFlag);

	private native int SPDB_Identity_DirectDeleteBAValue(WHandle handle, WLong baId,
			WLong typeId);

	private native int SPDB_Identity_DirectDeleteBankAccount(WHandle handle,
			WLong baId);

	private native int SPDB_Identity_DirectDeleteCCValue(WHandle handle, WLong ccId,
			WLong typeId);

	private native int SPDB_Identity_DirectDeleteCreditCard(WHandle handle,
			WLong ccId);

	private native int SPDB_Identity_DirectDeleteEntry(WHandle handle, WLong entryId);

	private native int SPDB_Identity_DirectDeleteValue(WHandle handle, WLong personId,
			WLong type);

	private native int SPDB_Identity_EnumerateBAValues(WHandle handle,
			WLong baId, FNIdentityValues callback, WLong flags, Object userData);

	private native int SPDB_Identity_EnumerateBankAccounts(WHandle handle,
			WLong groupId, FNBankAccounts callback, WLong flags, Object userData);

	private native int SPDB_Identity_EnumerateCCValues(WHandle handle,
			WLong ccId, FNIdentityValues callback, WLong flags, Object userData);

	private native int SPDB_Identity_EnumerateCreditCards(WHandle handle,
			WLong personId, FNCreditCards callback, WLong flags, Object userData);

	private native int SPDB_Identity_EnumerateEntries(WHandle handle,
			FNIdentityEntries callback, WLong flags, Object userData);

	private native int SPDB_Identity_EnumerateValues(WHandle handle,
			WLong personId, FNIdentityValues callback, WLong flags, Object userData);

	/**
	 * valuePosition is passed as a holder. The by-sequence value getters hand back a position
	 * rather than the data, while the ById forms return the data string.
	 */
	private native int SPDB_Identity_GetBAValue(WHandle handle, WLong groupId,
			WLong sequence, WLong valuePosition, WString name, WTimestamp created,
			WTimestamp modified);

	private native int SPDB_Identity_GetBAValueById(WHandle handle, WLong baId,
			WLong typeId, WString data, WTimestamp created, WTimestamp modified,
			WTimestamp accessed);

	private native int SPDB_Identity_GetBAValueCount(WHandle handle, WLong baId,
			WLong count);

	private native int SPDB_Identity_GetBankAccount(WHandle handle, WLong groupId,
			WLong sequence, WLong accountId, WString name, WTimestamp created, WTimestamp modified);

	private native int SPDB_Identity_GetBankAccountById(WHandle handle, WLong bankId,
			WLong baId, WString bankName, WTimestamp created, WTimestamp modified,
			WTimestamp accessed);

	private native int SPDB_Identity_GetBankAccountCount(WHandle handle, WLong bankId,
			WLong count);

	private native int SPDB_Identity_GetCCValue(WHandle handle, WLong groupId,
			WLong sequence, WLong valuePosition, WString name, WTimestamp created,
			WTimestamp modified);

	private native int SPDB_Identity_GetCCValueById(WHandle handle, WLong baId,
			WLong typeId, WString data, WTimestamp created, WTimestamp modified,
			WTimestamp accessed);

	private native int SPDB_Identity_GetCCValueCount(WHandle handle, WLong baId,
			WLong count);

	private native int SPDB_Identity_GetCreditCard(WHandle handle, WLong groupId,
			WLong sequence, WLong accountId, WString name, WTimestamp created,
			WTimestamp modified);

	private native int SPDB_Identity_GetCreditCardById(WHandle handle, WLong bankId,
			WLong baId, WString bankName, WTimestamp created, WTimestamp modified,
			WTimestamp accessed);

	private native int SPDB_Identity_GetCreditCardCount(WHandle handle, WLong bankId,
			WLong count);

	private native int SPDB_Identity_GetEntry(WHandle handle, WLong position,
			WLong entryId, WString personName,
			WTimestamp created, WTimestamp modified);

	private native int SPDB_Identity_GetEntryById(WHandle handle, WLong entryId,
			WString personName, WTimestamp created, WTimestamp modified,
			WTimestamp accessed);

	private native int SPDB_Identity_GetEntryCount(WHandle handle, WLong personCount);

	private native int SPDB_Identity_GetValue(WHandle handle, WLong personId,
			WLong typeId, WLong valuePosition, WString data, WTimestamp created,
			WTimestamp modified);

	private native int SPDB_Identity_GetValueById(WHandle handle, WLong personId,
			WLong value, WString data, WTimestamp created, WTimestamp modified,
			WTimestamp accessed);

	private native int SPDB_Identity_GetValueCount(WHandle handle, WLong personId,
			WLong valueCount);

	private native int SPDB_Identity_ModifyBAValue(WHandle handle, WLong baId,
			WLong valuePosition, WString data);

	private native int SPDB_Identity_ModifyBankAccount(WHandle handle, WLong baId,
			WString bankName);

	private native int SPDB_Identity_ModifyCCValue(WHandle handle, WLong groupId,
			WLong valuePosition, WString data);

	private native int SPDB_Identity_ModifyCreditCard(WHandle handle, WLong baId,
			WString bankName);

	private native int SPDB_Identity_ModifyEntry(WHandle handle, WLong personId,
			WString personName);

	private native int SPDB_Identity_ModifyValue(WHandle handle, WLong personId,
			WLong value, WString data);

	private native int SPDB_Identity_UndeleteBAValue(WHandle handle, WLong baId, WLong value);

	private native int SPDB_Identity_UndeleteBankAccount(WHandle handle, WLong baId);

	private native int SPDB_Identity_UndeleteCCValue(WHandle handle, WLong ccId, WLong value);

	private native int SPDB_Identity_UndeleteCreditCard(WHandle handle, WLong ccId);

	private native int SPDB_Identity_UndeleteEntry(WHandle handle, WLong personId);

	private native int SPDB_Identity_UndeleteValue(WHandle handle, WLong personId,
			WLong type);

	private native int SPDB_InitCrypto();

	private native int SPDB_IsDatabaseCompatible(WString databaseName);

	private native int SPDB_Login_CreateExternalField(WHandle handle, WLong loginId,
			WString name, WData value, WLong type, WLong id);

	private native int SPDB_Login_DeleteExternalField(WHandle handle, WLong fieldId,
			WLong userFlags);


	private native int SPDB_Login_DirectDeleteExternalField(WHandle handle, WLong fieldId);

	private native int SPDB_Login_EnumerateExternalFields(WHandle handle, WLong loginId,
			FNMetadata callback, WLong flags, Object userData);

	private native int SPDB_Login_GetExternalField(WHandle handle, WLong loginId,
			WLong sequence, WLong fieldId, WString fieldName, WData fieldData, WLong fieldType, WTimestamp created,
			WTimestamp modified);



	private native int SPDB_Login_GetExternalFieldById(WHandle handle, WLong loginId,
			WLong fieldId, WString fieldName, WData fieldData, WLong fieldType, WTimestamp created,
			WTimestamp modified, WTimestamp accessed);



	private native int SPDB_Login_GetExternalFieldCount(WHandle handle, WLong loginId,
			WLong count);

	private native int SPDB_Login_ModifyExternalField(WHandle handle, WLong fieldId,
			WData value, WLong type);

	private native int SPDB_Login_UndeleteExternalField(WHandle handle, WLong fieldId);

	private native int SPDB_LongToRoleValue(WLong value, WString result);

	/**
	 * MaintainData reports progress through the started and currentPercent holders. The interrupt
	 * holder is also a WLong and is passed on each call.
	 */
	private native int SPDB_MaintainData(WHandle handle, WLong cmd, WBoolean started,
			WLong currentPercent, WLong interrupt);

	private native int SPDB_Memo_CreateExternalField(WHandle handle, WLong memoId,
			WString name, WData data, WLong type, WLong id);

	private native int SPDB_Memo_CreateGroup(WHandle handle, WString name, WLong parentId,
			WIcon icon, WLong groupId);

	private native int SPDB_Memo_CreateSecureMemo(WHandle handle, WString name,
			WIcon icon, WLong groupId, WString data, WLong memoId);

	private native int SPDB_Memo_DeleteExternalField(WHandle handle,
			WLong fieldId, WLong userFlags);

	private native int SPDB_Memo_DeleteGroup(WHandle handle, WLong groupId, WLong userFlags);

	private native int SPDB_Memo_DeleteSecureMemo(WHandle handle, WLong memoId, WLong userFlags);

	private native int SPDB_Memo_DirectDeleteExternalField(WHandle handle, WLong fieldId);

	private native int SPDB_Memo_DirectDeleteGroup(WHandle handle, WLong groupId);

	private native int SPDB_Memo_DirectDeleteSecureMemo(WHandle handle, WLong memoId);

	private native int SPDB_Memo_EnumerateExternalFields(WHandle handle, WLong memoId,
			FNMetadata callback, WLong flags, Object userData);

	private native int SPDB_Memo_EnumerateGroup(WHandle handle, WLong parentId,
			FNGroups callback, WLong flags, Object userData);

	private native int SPDB_Memo_EnumerateSecureMemos(WHandle handle, WLong groupId,
			FNMemos callback, WLong flags, Object userData);

	private native int SPDB_Memo_GetExternalField(WHandle handle, WLong memoId,
			WLong sequence, WLong fieldId, WString fieldName, WData fieldData,
			WLong fieldType, WTimestamp createdAt, WTimestamp modifiedAt);

	private native int SPDB_Memo_GetExternalFieldById(WHandle handle, WLong memoId, WLong fieldId, WString name,
			WData data, WLong type, WTimestamp created, WTimestamp modified,
			WTimestamp accessed);

	private native int SPDB_Memo_GetExternalFieldCount(WHandle handle, WLong groupId, WLong count);

	private native int SPDB_Memo_GetGroup(WHandle handle, WLong parentId, WLong sequence,
			WLong groupId, WIcon iconId, WString groupName, WTimestamp createdAt, WTimestamp modifiedAt);

	private native int SPDB_Memo_GetGroupById(WHandle handle, WLong parentId, WLong groupId,
			WIcon icon, WString groupName, WTimestamp createdAt, WTimestamp modifiedAt,
			WTimestamp accessedAt);

	private native int SPDB_Memo_GetGroupCount(WHandle handle, WLong parentId, WLong count);

	private native int SPDB_Memo_GetSecureMemo(WHandle handle, WLong groupId,
			WLong sequence, WLong memoId, WIcon icon, WString name, WString data, WLong msgType, WTimestamp created,
			WTimestamp modified);

	private native int SPDB_Memo_GetSecureMemoById(WHandle handle, WLong groupId,
			WLong memoId, WIcon icon, WString name, WString data, WLong msgType, WTimestamp created,
			WTimestamp modified, WTimestamp accessed);

	private native int SPDB_Memo_GetSecureMemoCount(WHandle handle, WLong groupId,
			WLong count);

	private native int SPDB_Memo_ModifyExternalField(WHandle handle, WLong fieldId,
			WData value, WLong type);

	private native int SPDB_Memo_ModifyGroup(WHandle handle, WLong parentId, WString name,
			WIcon icon, WLong groupId);

	private native int SPDB_Memo_ModifySecureMemo(WHandle handle, WLong groupId,
			WString name, WIcon icon, WLong memoId, WString data);

	private native int SPDB_Memo_UndeleteExternalField(WHandle handle, WLong fieldId);

	private native int SPDB_Memo_UndeleteGroup(WHandle handle, WLong groupId);

	private native int SPDB_Memo_UndeleteSecureMemo(WHandle handle, WLong memoId);

	private native int SPDB_ModifyExternalField(WHandle handle, WLong sequence,
			WData value, WLong type);

	/**
	 * The result WHandle receives the handle used by every handle-taking method. Pass it to
	 * CloseDatabase when done. ReleaseEncryptionKey and ReenterMasterPassword also work on it.
	 */
	private native int SPDB_OpenDatabase(WString databaseName,
			WString masterPassword, WString providerGUID, WHandle result);

	private native int SPDB_PhoneToRoleValue(WString countryCode, WString areaCode,
			WString number, WString subnumber, WString result);

	private native int SPDB_PwdHistory_Clear(WHandle handle);

	/**
	 * The result holder receives the id of the new history entry. That id can be read back with
	 * GetEntryByID.
	 */
	private native int SPDB_PwdHistory_CreateEntry(WHandle handle, WString oldPassword,
			WString reason, WLong result);

	private native int SPDB_PwdHistory_EnumerateEntries(WHandle handle,
			FNPwdHistory callback, Object userData);

	private native int SPDB_PwdHistory_GetEntry(WHandle handle, WLong sequence, WLong entryId,
			WString oldPassword, WString reason, WTimestamp changedOn);

	private native int SPDB_PwdHistory_GetEntryByID(WHandle handle, WLong entryId,
			WString oldPassword, WString reason, WTimestamp changedOn);

	private native int SPDB_PwdHistory_GetEntryCount(WHandle handle, WLong result);

	private native int SPDB_ReenterMasterPassword(WHandle handle, WString masterPassword);

	/**
	 * This is the only declaration that takes a java.lang.String instead of a WString. The native
	 * side cannot write a value back through it, because a String cannot be changed.
	 */
	private native int SPDB_RegisterLogHandler(String directory, WLong level);

	private native int SPDB_ReleaseEncryptionKey(WHandle handle);

	private native int SPDB_RoleValueToBool(WString value, WBoolean result);

	private native int SPDB_RoleValueToLong(WString value, WLong result);

	private native int SPDB_RoleValueToPhone(WString value, WString countryCode, WString areaCode,
			WString number, WString subnumber);

	private native int SPDB_RoleValueToTimeStamp(WString value, WTimestamp result);

	/**
	 * Both databases are named and given their own passwords here, so no handles are needed. The
	 * callback and userData are passed through just as in the Enumerate calls.
	 */
	private native int SPDB_SynchronizeDatabases(WString databaseSrc,
			WString databaseDst, WString passwordSrc, WString passwordDst,
			WString providerName, WString lastRun, FNSyncCallback callback, Object userData);

	private native int SPDB_TimeStampToRoleValue(WTimestamp value, WString result);

	private native int SPDB_UndeleteExternalField(WHandle handle, WLong fieldId);

	private native int SPDB_UnregisterLogHandler();


}
