/*
 * Declares the full set of calls that Java code makes into the library as one flat list of
 * methods. Every method returns an int, and every other result is a W-typed wrapper parameter
 * placed after the inputs. A few calls work on a database path, credentials or plain values alone.
 * The rest take a WHandle first. OpenDatabase is the only method that puts its WHandle after its
 * inputs, the position every other output takes. Records are reached in three ways: by index after
 * a matching count call, by id, or through an Enumerate call that takes an FN callback interface
 * and an Object of caller data.
 */
package com.selvalix.spdb.iface;

import com.selvalix.spdb.iface.data.WBoolean;
import com.selvalix.spdb.iface.data.WData;
import com.selvalix.spdb.iface.data.WHandle;
import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.selvalix.spdb.iface.fn.FNAccountFields;
import com.selvalix.spdb.iface.fn.FNAccounts;
import com.selvalix.spdb.iface.fn.FNBankAccounts;
import com.selvalix.spdb.iface.fn.FNBookmarks;
import com.selvalix.spdb.iface.fn.FNCreditCards;
import com.selvalix.spdb.iface.fn.FNGroups;
import com.selvalix.spdb.iface.fn.FNIdentityEntries;
import com.selvalix.spdb.iface.fn.FNIdentityValues;
import com.selvalix.spdb.iface.fn.FNLinkValues;
import com.selvalix.spdb.iface.fn.FNLinks;
import com.selvalix.spdb.iface.fn.FNLogins;
import com.selvalix.spdb.iface.fn.FNMemos;
import com.selvalix.spdb.iface.fn.FNMetadata;
import com.selvalix.spdb.iface.fn.FNPwdHistory;
import com.selvalix.spdb.iface.fn.FNSyncCallback;
import com.selvalix.spdb.iface.fn.FNUserInDatabase;

/**
 * Interface for SPDB dynamic library.
 */
public interface SPDBInterface {

    /**
     * Like LongToRoleValue, TimeStampToRoleValue, PhoneToRoleValue and the RoleValueTo methods,
     * this takes no handle. The role-value string comes back through the WString rather than the
     * int.
     */
    int BoolToRoleValue(boolean value, WString roleValue);
    /**
     * Unlike ChangePassword, which takes only the new password, this call takes a provider name
     * and a password together on the same open handle.
     */
    int ChangeCryptoProvider(WHandle handle, String provider, String password);
    /**
     * The icon goes in as a numeric iconId, while the matching group getters hand it back as a
     * WIcon. Group creation takes no userId, unlike AccWeb_CreateAccount, and the new group's id
     * lands in the WLong.
     */
    int AccWeb_CreateGroup(WHandle handle, String name, long parentId, long iconId, WLong id);
    /**
     * Adding a user needs an open handle. Counting, listing and deleting users work from a
     * database path instead (GetUsersCountInDatabase, GetUserInDatabase, EnumerateUsersInDatabase,
     * DeleteUserFromDatabase).
     */
    int AddUserToDatabase(WHandle handle, String userName, String password, String hint, WLong userId);
    /**
     * Takes nothing but the handle. ReenterMasterPassword is the other key-related call on a
     * handle and takes a password besides.
     */
    int ReleaseEncryptionKey(WHandle handle);
    /**
     * Works from a path with no handle. The count it yields bounds the index passed to
     * GetUserInDatabase.
     */
    int GetUsersCountInDatabase(String dbPath, WLong count);
    /**
     * This form has no parent id. The Login_, Bookmark_, Group_ and Memo_ variants take the owning
     * record's id first. The handle-wide GetExternalField, GetExternalFieldById,
     * GetExternalFieldCount and EnumerateExternalFields likewise take no parent.
     */
    int CreateExternalField(WHandle handle, String fieldName, WData data, long userId, WLong id);
    /**
     * Most record kinds have three removal calls. Delete takes a userId, DirectDelete takes only
     * the id, and Undelete takes only the id. Bookmarks follow that pattern with
     * Bookmark_DirectDeleteBookmark and Bookmark_UndeleteBookmark.
     */
    int Bookmark_DeleteBookmark(WHandle handle, long id, long userId);
    /**
     * Unlike most Enumerate methods, this one takes no flags argument, only the callback and the
     * caller's Object.
     */
    int PwdHistory_EnumerateEntries(WHandle handle, FNPwdHistory callback, Object userData);
    /**
     * Bank-account values have no id of their own. They are addressed by the pair of bankAccountId
     * and key, so every BA value call takes both.
     */
    int Identity_DirectDeleteBAValue(WHandle handle, long bankAccountId, long key);
    /**
     * Takes no arguments. It is the counterpart of GlobalInit, which also takes none.
     */
    int GlobalClose();
    /**
     * The ById getters report a deletionDate, while the index-based getters such as
     * Login_GetExternalField report only creation and modification dates.
     */
    int Login_GetExternalFieldById(WHandle handle, long id, WLong parentId, WString fieldName, WData data, WLong userId, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    /**
     * Only the new password is passed. The current one is not asked for here, unlike OpenDatabase
     * and ReenterMasterPassword.
     */
    int ChangePassword(WHandle handle, String newPassword);
    int Bookmark_DeleteGroup(WHandle handle, long id, long userId);
    int Login_DeleteExternalField(WHandle handle, long id, long userId);
    /**
     * A link value is addressed by three ids at once: linkId, loginId and entryId. Create, get,
     * modify, delete and undelete all take the same triple.
     */
    int Acc_DeleteLinkValue(WHandle handle, long linkId, long loginId, long entryId, long userId);
    int DirectDeleteExternalField(WHandle handle, long id);
    /**
     * WData is an input here and in Icon_Modify, but an output in Icon_GetById. Icons also carry a
     * userId.
     */
    int Icon_Create(WHandle handle, WData data, long userId, WLong id);
    int DeleteExternalField(WHandle handle, long id, long userId);
    /**
     * Count calls such as this pair with the index getter for the same parent. Here that is
     * AccWeb_GetGroup with the same parentId.
     */
    int AccWeb_GetGroupCount(WHandle handle, long parentId, WLong count);
    int AccApp_DeleteAccount(WHandle handle, long id, long userId);
    /**
     * Password-history entries take no userId and no parent. The whole history hangs off the
     * handle, and PwdHistory_Clear empties it in one call.
     */
    int PwdHistory_CreateEntry(WHandle handle, String password, String comment, WLong id);
    int Identity_DeleteBAValue(WHandle handle, long bankAccountId, long key, long userId);
    int AccWeb_GetAccountCount(WHandle handle, long groupId, WLong count);
    /**
     * The ById getter reports both the parentId and a deletionDate. Memo_GetGroup, which goes by
     * index, reports neither.
     */
    int Memo_GetGroupById(WHandle handle, long id, WLong parentId, WIcon icon, WString name, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    /**
     * The long flags argument sits between the callback and the caller's Object, as in most
     * Enumerate methods.
     */
    int Memo_EnumerateSecureMemos(WHandle handle, long groupId, FNMemos callback, long flags, Object userData);
    int Identity_EnumerateCreditCards(WHandle handle, long entryId, FNCreditCards callback, long flags, Object userData);
    int Identity_GetBankAccountCount(WHandle handle, long entryId, WLong count);
    int Identity_DeleteValue(WHandle handle, long entryId, long key, long userId);
    /**
     * No userId goes in when a memo is created, yet Memo_GetSecureMemo and Memo_GetSecureMemoById
     * both report one.
     */
    int Memo_CreateSecureMemo(WHandle handle, String name, long groupId, long iconId, String memo, WLong id);
    /**
     * Pairs with Identity_GetValue, which takes the same entryId plus an index and reports each
     * value's key.
     */
    int Identity_GetValueCount(WHandle handle, long entryId, WLong count);
    int AccApp_EnumerateGroups(WHandle handle, long parentId, FNGroups callback, long flags, Object userData);
    int Acc_EnumerateAccountFields(WHandle handle, long accountId, FNAccountFields callback, long flags, Object userData);
    /**
     * Creates by path with a master password, user name and hint, and yields no handle. Reading or
     * writing the new database goes through OpenDatabase afterwards.
     */
    int CreateDatabase(String dbPath, String masterPassword, String userName, String hint);
    /**
     * One call yields two ids: the account's and that of the login made from the login string.
     * AccApp_CreateAccount has exactly the same shape.
     */
    int AccWeb_CreateAccount(WHandle handle, String name, String url, long groupId, long iconId, String login, long userId, WLong accountId, WLong loginId);
    int TimeStampToRoleValue(long timestamp, WString roleValue);
    /**
     * Searches by URL rather than by groupId, so no parent group is given. matchMode selects how
     * URLs are matched, as the mode does for AccWeb_CompareUrls.
     */
    int AccApp_EnumerateAccountsByUrl(WHandle handle, String url, long matchMode, FNAccounts callback, long flags, Object userData);
    int Bookmark_CreateGroup(WHandle handle, String name, long parentId, long iconId, WLong id);
    int Login_GetExternalFieldCount(WHandle handle, long loginId, WLong count);
    /**
     * DirectDelete forms take no userId. The plain Delete forms do.
     */
    int AccApp_DirectDeleteAccount(WHandle handle, long id);
    /**
     * Returns the icon bytes and the owning userId. Unlike the group and account getters, this one
     * reports no timestamps.
     */
    int Icon_GetById(WHandle handle, long id, WData data, WLong userId);
    /**
     * Takes only the handle that OpenDatabase filled.
     */
    int CloseDatabase(WHandle handle);
    /**
     * Modify can move the account to another group and change its login string. A login id comes
     * back, as it does from AccWeb_CreateAccount.
     */
    int AccWeb_ModifyAccount(WHandle handle, long id, String name, String url, long groupId, long iconId, String login, long userId, WLong loginId);
    /**
     * Takes no arguments and sits apart from InitCrypto, which is also argument-free.
     */
    int GlobalInit();
    int Bookmark_EnumerateGroup(WHandle handle, long parentId, FNGroups callback, long flags, Object userData);
    int Acc_DirectDeleteLinkValue(WHandle handle, long linkId, long loginId, long entryId);
    /**
     * The ById group getter reports parentId and deletionDate, which AccWeb_GetGroup by index does
     * not.
     */
    int AccWeb_GetGroupById(WHandle handle, long id, WLong parentId, WIcon icon, WString name, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    int Login_DirectDeleteExternalField(WHandle handle, long id);
    /**
     * Bookmarks report no userId from either getter, though bookmark external fields do.
     */
    int Bookmark_GetBookmark(WHandle handle, long groupId, long index, WLong id, WIcon icon, WString name, WString url, WTimestamp creationDate, WTimestamp modificationDate);
    int Login_GetExternalField(WHandle handle, long loginId, long index, WLong id, WString fieldName, WData data, WLong userId, WTimestamp creationDate, WTimestamp modificationDate);
    /**
     * Bank accounts and credit cards hang off an identity entry by entryId. Their values then hang
     * off the bank account or card id.
     */
    int Identity_CreateBankAccount(WHandle handle, long entryId, String name, WLong id);
    int Bookmark_EnumerateBookmarks(WHandle handle, long groupId, FNBookmarks callback, long flags, Object userData);
    int AccApp_GetGroupCount(WHandle handle, long parentId, WLong count);
    /**
     * The index walks an entry's values, and the key for each one comes back in the WLong.
     */
    int Identity_GetValue(WHandle handle, long entryId, long index, WLong key, WString value, WTimestamp creationDate, WTimestamp modificationDate);
    int Bookmark_CreateExternalField(WHandle handle, long bookmarkId, String fieldName, WData data, long userId, WLong id);
    int Identity_DirectDeleteBankAccount(WHandle handle, long id);
    int Memo_DeleteExternalField(WHandle handle, long id, long userId);
    int Identity_EnumerateBAValues(WHandle handle, long bankAccountId, FNIdentityValues callback, long flags, Object userData);
    int AccWeb_GetGroup(WHandle handle, long parentId, long index, WLong id, WIcon icon, WString name, WTimestamp creationDate, WTimestamp modificationDate);
    int Acc_GetLoginCount(WHandle handle, long accountId, WLong count);
    /**
     * Reports the password as a WString and an accessDate. Acc_GetLoginById reports the same plus
     * a deletionDate.
     */
    int Acc_GetLogin(WHandle handle, long accountId, long index, WLong id, WString name, WString login, WString password, WLong userId, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp accessDate);
    int Group_CreateExternalField(WHandle handle, long groupId, String fieldName, WData data, long userId, WLong id);
    int Memo_GetSecureMemoById(WHandle handle, long id, WLong groupId, WIcon icon, WString name, WString memo, WLong userId, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    int AccApp_GetGroup(WHandle handle, long parentId, long index, WLong id, WIcon icon, WString name, WTimestamp creationDate, WTimestamp modificationDate);
    int AccApp_UndeleteAccount(WHandle handle, long id);
    int AccWeb_EnumerateAccounts(WHandle handle, long groupId, FNAccounts callback, long flags, Object userData);
    int Icon_Delete(WHandle handle, long id);
    int UndeleteExternalField(WHandle handle, long id);
    /**
     * Takes a caller-chosen key and returns no id, since the value is later found by bankAccountId
     * and key.
     */
    int Identity_CreateBAValue(WHandle handle, long bankAccountId, long key, String value);
    int AccWeb_GetAccountById(WHandle handle, long id, WLong groupId, WString name, WString url, WLong userId, WIcon icon, WString login, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    int Bookmark_EnumerateExternalFields(WHandle handle, long bookmarkId, FNMetadata callback, long flags, Object userData);
    int Identity_GetBAValue(WHandle handle, long bankAccountId, long index, WLong key, WString value, WTimestamp creationDate, WTimestamp modificationDate);
    int Group_GetExternalField(WHandle handle, long groupId, long index, WLong id, WString fieldName, WData data, WLong userId, WTimestamp creationDate, WTimestamp modificationDate);
    int Memo_GetExternalFieldCount(WHandle handle, long memoId, WLong count);
    int Identity_DirectDeleteValue(WHandle handle, long entryId, long key);
    int RoleValueToLong(String roleValue, WLong value);
    /**
     * Modify takes a parentId, so the same call can rename a group and move it under another
     * parent.
     */
    int AccWeb_ModifyGroup(WHandle handle, long id, String name, long parentId, long iconId);
    int Memo_CreateExternalField(WHandle handle, long memoId, String fieldName, WData data, long userId, WLong id);
    int Bookmark_ModifyBookmark(WHandle handle, long id, String name, long groupId, long iconId, String url);
    /**
     * Modify external-field calls take only the field's id, new data and userId. The field name is
     * set only at creation.
     */
    int Group_ModifyExternalField(WHandle handle, long id, WData data, long userId);
    int Identity_DeleteCCValue(WHandle handle, long creditCardId, long key, long userId);
    int GetUserInDatabase(String dbPath, long index, WString userName);
    int AccApp_CreateAccount(WHandle handle, String name, String url, long groupId, long iconId, String login, long userId, WLong accountId, WLong loginId);
    /**
     * Takes the group and an index, paired with Memo_GetSecureMemoCount. The memo text comes back
     * as a WString.
     */
    int Memo_GetSecureMemo(WHandle handle, long groupId, long index, WLong id, WIcon icon, WString name, WString memo, WLong userId, WTimestamp creationDate, WTimestamp modificationDate);
    int AccWeb_DeleteGroup(WHandle handle, long id, long userId);
    int Identity_DirectDeleteCCValue(WHandle handle, long creditCardId, long key);
    int Memo_ModifyExternalField(WHandle handle, long id, WData data, long userId);
    /**
     * An account field has both a numeric key and a name, and both come back alongside the WString
     * data.
     */
    int Acc_GetAccountField(WHandle handle, long accountId, long index, WLong id, WLong key, WString name, WString data, WTimestamp creationDate, WTimestamp modificationDate);
    int Bookmark_GetGroup(WHandle handle, long parentId, long index, WLong id, WIcon icon, WString name, WTimestamp creationDate, WTimestamp modificationDate);
    int Identity_GetCCValue(WHandle handle, long creditCardId, long index, WLong key, WString value, WTimestamp creationDate, WTimestamp modificationDate);
    int RoleValueToTimeStamp(String roleValue, WTimestamp timestamp);
    int Identity_DeleteBankAccount(WHandle handle, long id, long userId);
    int AccWeb_UndeleteGroup(WHandle handle, long id);
    int Bookmark_GetBookmarkById(WHandle handle, long id, WLong groupId, WIcon icon, WString name, WString url, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    int Group_UndeleteExternalField(WHandle handle, long id);
    /**
     * The key doubles as the lookup id, so the ById form takes entryId and key rather than a
     * separate value id.
     */
    int Identity_GetValueById(WHandle handle, long entryId, long key, WString value, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    int AccApp_DirectDeleteGroup(WHandle handle, long id);
    /**
     * No groupId is given, so the search spans accounts by URL and matchMode alone.
     */
    int AccWeb_EnumerateAccountsByUrl(WHandle handle, String url, long matchMode, FNAccounts callback, long flags, Object userData);
    int AccWeb_DirectDeleteGroup(WHandle handle, long id);
    int Group_DeleteExternalField(WHandle handle, long id, long userId);
    int LongToRoleValue(long value, WString roleValue);
    int Bookmark_ModifyExternalField(WHandle handle, long id, WData data, long userId);
    int AccApp_DeleteGroup(WHandle handle, long id, long userId);
    int Memo_UndeleteGroup(WHandle handle, long id);
    /**
     * Login external fields are enumerated under a loginId. The count and index forms take the
     * same id.
     */
    int Login_EnumerateExternalFields(WHandle handle, long loginId, FNMetadata callback, long flags, Object userData);
    int AccWeb_GetAccount(WHandle handle, long groupId, long index, WLong id, WString name, WString url, WLong userId, WIcon icon, WString login, WTimestamp creationDate, WTimestamp modificationDate);
    int Identity_CreateCCValue(WHandle handle, long creditCardId, long key, String value);
    int AccApp_EnumerateAccounts(WHandle handle, long groupId, FNAccounts callback, long flags, Object userData);
    /**
     * Undeleting a login needs the accountId as well as the loginId, matching Acc_DeleteLogin and
     * Acc_DirectDeleteLogin.
     */
    int Acc_UndeleteLogin(WHandle handle, long accountId, long loginId);
    int Bookmark_UndeleteExternalField(WHandle handle, long id);
    int Identity_CreateEntry(WHandle handle, String name, WLong id);
    /**
     * Modifying a field takes no userId, though Acc_DeleteAccountField does.
     */
    int Acc_ModifyAccountField(WHandle handle, long id, long key, String name, String data);
    int Bookmark_GetExternalField(WHandle handle, long bookmarkId, long index, WLong id, WString fieldName, WData data, WLong userId, WTimestamp creationDate, WTimestamp modificationDate);
    int Acc_EnumerateLogins(WHandle handle, long accountId, FNLogins callback, long flags, Object userData);
    int Bookmark_DeleteExternalField(WHandle handle, long id, long userId);
    int Identity_GetBankAccountById(WHandle handle, long id, WLong entryId, WString name, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    int Memo_DirectDeleteSecureMemo(WHandle handle, long id);
    int Identity_DeleteEntry(WHandle handle, long id, long userId);
    int Memo_DeleteSecureMemo(WHandle handle, long id, long userId);
    int AccWeb_DeleteAccount(WHandle handle, long id, long userId);
    int Acc_GetAccountFieldCount(WHandle handle, long accountId, WLong count);
    int Identity_ModifyBankAccount(WHandle handle, long id, String name);
    /**
     * Identity entries have no parent, so index access takes only the index, bounded by
     * Identity_GetEntryCount.
     */
    int Identity_GetEntry(WHandle handle, long index, WLong id, WString name, WTimestamp creationDate, WTimestamp modificationDate);
    /**
     * The caller supplies the field's key. The new field id comes back in the WLong.
     */
    int Acc_CreateAccountField(WHandle handle, long accountId, long key, String name, String data, WLong id);
    int Identity_EnumerateBankAccounts(WHandle handle, long entryId, FNBankAccounts callback, long flags, Object userData);
    int Acc_DeleteLogin(WHandle handle, long accountId, long loginId, long userId);
    int AccWeb_DirectDeleteAccount(WHandle handle, long id);
    int Identity_ModifyBAValue(WHandle handle, long bankAccountId, long key, String value);
    int Identity_CreateValue(WHandle handle, long entryId, long key, String value);
    int Identity_UndeleteValue(WHandle handle, long entryId, long key);
    int Identity_GetBankAccount(WHandle handle, long entryId, long index, WLong id, WString name, WTimestamp creationDate, WTimestamp modificationDate);
    int Group_GetExternalFieldById(WHandle handle, long id, WLong parentId, WString fieldName, WData data, WLong userId, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    int Bookmark_ModifyGroup(WHandle handle, long id, String name, long parentId, long iconId);
    int Identity_ModifyValue(WHandle handle, long entryId, long key, String value);
    int Identity_GetBAValueById(WHandle handle, long bankAccountId, long key, WString value, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    /**
     * Creates a link between an account and a login and yields no id. Links are later counted with
     * Acc_GetLoginLinksCount and listed with Acc_EnumerateLoginLinks.
     */
    int Acc_CreateLoginLink(WHandle handle, long accountId, long loginId);
    int Memo_DirectDeleteGroup(WHandle handle, long id);
    int AccApp_GetAccountById(WHandle handle, long id, WLong groupId, WString name, WString url, WLong userId, WIcon icon, WString login, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    int AccApp_CreateGroup(WHandle handle, String name, long parentId, long iconId, WLong id);
    /**
     * purgeDeleted and flags steer the pass. Two counts come back: records removed and records
     * left.
     */
    int MaintainData(WHandle handle, long flags, boolean purgeDeleted, WLong removedCount, WLong remainingCount);
    /**
     * Reports only a value and a modificationDate, with no creation or deletion date.
     */
    int Acc_GetLinkValueById(WHandle handle, long linkId, long loginId, long entryId, WString value, WTimestamp modificationDate);
    int AccWeb_EnumerateGroups(WHandle handle, long parentId, FNGroups callback, long flags, Object userData);
    int Bookmark_DirectDeleteBookmark(WHandle handle, long id);
    int Bookmark_GetGroupCount(WHandle handle, long parentId, WLong count);
    int Acc_CreateLinkValue(WHandle handle, long linkId, long loginId, long entryId, String value);
    int Acc_GetLoginLinksCount(WHandle handle, long accountId, WLong count);
    int Memo_CreateGroup(WHandle handle, String name, long parentId, long iconId, WLong id);
    int Memo_GetGroup(WHandle handle, long parentId, long index, WLong id, WIcon icon, WString name, WTimestamp creationDate, WTimestamp modificationDate);
    /**
     * Another argument-free call, separate from GlobalInit.
     */
    int InitCrypto();
    int Bookmark_GetExternalFieldById(WHandle handle, long id, WLong parentId, WString fieldName, WData data, WLong userId, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    /**
     * Takes a login id with no accountId and reports no account id. Acc_GetLogin, by contrast, is
     * reached through its account.
     */
    int Acc_GetLoginById(WHandle handle, long id, WString name, WString login, WString password, WLong userId, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate, WTimestamp accessDate);
    int Memo_ModifySecureMemo(WHandle handle, long id, String name, long groupId, long iconId, String memo);
    int AccApp_GetAccount(WHandle handle, long groupId, long index, WLong id, WString name, WString url, WLong userId, WIcon icon, WString login, WTimestamp creationDate, WTimestamp modificationDate);
    int Login_ModifyExternalField(WHandle handle, long id, WData data, long userId);
    int Identity_EnumerateValues(WHandle handle, long entryId, FNIdentityValues callback, long flags, Object userData);
    int Identity_DeleteCreditCard(WHandle handle, long id, long userId);
    int Identity_GetCCValueCount(WHandle handle, long creditCardId, WLong count);
    int Acc_GetAccountFieldById(WHandle handle, long id, WLong accountId, WLong key, WString name, WString data, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    int Icon_Modify(WHandle handle, long id, WData data, long userId);
    int AccWeb_UndeleteAccount(WHandle handle, long id);
    int Memo_EnumerateGroup(WHandle handle, long parentId, FNGroups callback, long flags, Object userData);
    /**
     * Works by path and user name only. No password is taken.
     */
    int DeleteUserFromDatabase(String dbPath, String userName);
    int AccApp_GetAccountCount(WHandle handle, long groupId, WLong count);
    int Memo_EnumerateExternalFields(WHandle handle, long memoId, FNMetadata callback, long flags, Object userData);
    int Identity_UndeleteBankAccount(WHandle handle, long id);
    int Bookmark_UndeleteBookmark(WHandle handle, long id);
    int Memo_UndeleteExternalField(WHandle handle, long id);
    /**
     * Four phone parts go in and one role-value string comes out. RoleValueToPhone splits such a
     * string back into the same four parts.
     */
    int PhoneToRoleValue(String countryCode, String areaCode, String number, String extension, WString roleValue);
    int Memo_UndeleteSecureMemo(WHandle handle, long id);
    /**
     * No wrapper output, so the comparison result can only be the int return. The mode selects how
     * the URLs are compared.
     */
    int AccWeb_CompareUrls(String url1, String url2, long mode);
    int RoleValueToBool(String roleValue, WBoolean value);
    int Bookmark_DirectDeleteGroup(WHandle handle, long id);
    int Memo_GetSecureMemoCount(WHandle handle, long groupId, WLong count);
    int Bookmark_GetGroupById(WHandle handle, long id, WLong parentId, WIcon icon, WString name, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    /**
     * No flags argument, as with PwdHistory_EnumerateEntries and SynchronizeDatabases.
     */
    int EnumerateUsersInDatabase(String dbPath, FNUserInDatabase callback, Object userData);
    /**
     * Path and credentials go in and the handle comes out last. That handle is the first argument
     * of the handle-based calls, and CloseDatabase takes it back.
     */
    int OpenDatabase(String dbPath, String userName, String password, WHandle handle);
    int Acc_UndeleteAccountField(WHandle handle, long id);
    int Group_GetExternalFieldCount(WHandle handle, long groupId, WLong count);
    int RoleValueToPhone(String roleValue, WString countryCode, WString areaCode, WString number, WString extension);
    /**
     * The encoded URL comes back in the WString. The mode is passed after it, unlike most methods,
     * where outputs come last.
     */
    int AccWeb_EncodeUrlToSplittedForm(String url, WString encoded, long mode);
    /**
     * Takes only a path and has no wrapper output, so the answer is the int return.
     */
    int IsDatabaseCompatible(String dbPath);
    int AccApp_ModifyAccount(WHandle handle, long id, String name, String url, long groupId, long iconId, String login, long userId, WLong loginId);
    /**
     * Takes an iconId, though neither login getter reports an icon.
     */
    int Acc_ModifyLogin(WHandle handle, long id, String name, String login, String password, long iconId, long userId);
    int Identity_GetCreditCardCount(WHandle handle, long entryId, WLong count);
    int Bookmark_GetExternalFieldCount(WHandle handle, long bookmarkId, WLong count);
    int Memo_GetGroupCount(WHandle handle, long parentId, WLong count);
    /**
     * Handle-wide rather than per record, giving one timestamp for the whole open database.
     */
    int GetLastModificationDate(WHandle handle, WTimestamp modificationDate);
    int Identity_ModifyCreditCard(WHandle handle, long id, String name);
    int Acc_DeleteAccountField(WHandle handle, long id, long userId);
    int Memo_ModifyGroup(WHandle handle, long id, String name, long parentId, long iconId);
    int Identity_UndeleteCCValue(WHandle handle, long creditCardId, long key);
    /**
     * The accountId comes after the login data, and the new login id lands in the WLong.
     */
    int Acc_CreateLogin(WHandle handle, String name, String login, String password, long accountId, long iconId, long userId, WLong id);
    int AccApp_GetGroupById(WHandle handle, long id, WLong parentId, WIcon icon, WString name, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    /**
     * The password history is walked by index with no parent. PwdHistory_GetEntryCount bounds that
     * index.
     */
    int PwdHistory_GetEntry(WHandle handle, long index, WLong id, WString password, WString comment, WTimestamp creationDate);
    int Identity_ModifyEntry(WHandle handle, long id, String name);
    int Login_CreateExternalField(WHandle handle, long loginId, String fieldName, WData data, long userId, WLong id);
    int Identity_UndeleteCreditCard(WHandle handle, long id);
    int ModifyExternalField(WHandle handle, long id, WData data, long userId);
    int Identity_UndeleteEntry(WHandle handle, long id);
    int Acc_DirectDeleteLogin(WHandle handle, long accountId, long loginId);
    /**
     * Takes a path, user and password for both source and target rather than handles. A sync
     * callback and caller Object ride along.
     */
    int SynchronizeDatabases(String sourcePath, String sourceUser, String sourcePassword, String targetPath, String targetUser, String targetPassword, FNSyncCallback callback, Object userData);
    int Identity_EnumerateEntries(WHandle handle, FNIdentityEntries callback, long flags, Object userData);
    int Acc_UndeleteLinkValue(WHandle handle, long linkId, long loginId, long entryId);
    int Memo_DeleteGroup(WHandle handle, long id, long userId);
    /**
     * Lists links per account. Acc_EnumLinkValues then takes linkId and loginId but no entryId.
     */
    int Acc_EnumerateLoginLinks(WHandle handle, long accountId, FNLinks callback, long flags, Object userData);
    int Identity_GetCreditCardById(WHandle handle, long id, WLong entryId, WString name, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    int Identity_GetBAValueCount(WHandle handle, long bankAccountId, WLong count);
    int Bookmark_CreateBookmark(WHandle handle, String name, long groupId, long iconId, String url, WLong id);
    int Identity_EnumerateCCValues(WHandle handle, long creditCardId, FNIdentityValues callback, long flags, Object userData);
    /**
     * Counts top-level identity entries, so nothing but the handle is needed.
     */
    int Identity_GetEntryCount(WHandle handle, WLong count);
    int Identity_GetEntryById(WHandle handle, long id, WString name, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    int Acc_ModifyLinkValue(WHandle handle, long linkId, long loginId, long entryId, String value);
    int Acc_DirectDeleteAccountField(WHandle handle, long id);
    int AccApp_ModifyGroup(WHandle handle, long id, String name, long parentId, long iconId);
    int Bookmark_GetBookmarkCount(WHandle handle, long groupId, WLong count);
    int Identity_UndeleteBAValue(WHandle handle, long bankAccountId, long key);
    int Identity_GetCreditCard(WHandle handle, long entryId, long index, WLong id, WString name, WTimestamp creationDate, WTimestamp modificationDate);
    int AccApp_UndeleteGroup(WHandle handle, long id);
    /**
     * Omits entryId, which the single link-value calls need. It covers every entry for the given
     * link and login.
     */
    int Acc_EnumLinkValues(WHandle handle, long linkId, long loginId, FNLinkValues callback, long flags, Object userData);
    int Bookmark_DirectDeleteExternalField(WHandle handle, long id);
    int Bookmark_UndeleteGroup(WHandle handle, long id);
    /**
     * Lists the handle-level external fields that CreateExternalField adds without a parent.
     */
    int EnumerateExternalFields(WHandle handle, FNMetadata callback, long flags, Object userData);
    int GetExternalField(WHandle handle, long index, WLong id, WString fieldName, WData data, WLong userId, WTimestamp creationDate, WTimestamp modificationDate);
    int GetExternalFieldById(WHandle handle, long id, WString fieldName, WData data, WLong userId, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    int GetExternalFieldCount(WHandle handle, WLong count);
    int Group_DirectDeleteExternalField(WHandle handle, long id);
    int Group_EnumerateExternalFields(WHandle handle, long groupId, FNMetadata callback, long flags, Object userData);
    int Identity_CreateCreditCard(WHandle handle, long entryId, String name, WLong id);
    int Identity_DirectDeleteCreditCard(WHandle handle, long id);
    int Identity_DirectDeleteEntry(WHandle handle, long id);
    int Identity_GetCCValueById(WHandle handle, long creditCardId, long key, WString value, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    int Identity_ModifyCCValue(WHandle handle, long creditCardId, long key, String value);
    int Login_UndeleteExternalField(WHandle handle, long id);
    int Memo_DirectDeleteExternalField(WHandle handle, long id);
    int Memo_GetExternalField(WHandle handle, long memoId, long index, WLong id, WString fieldName, WData data, WLong userId, WTimestamp creationDate, WTimestamp modificationDate);
    int Memo_GetExternalFieldById(WHandle handle, long id, WLong parentId, WString fieldName, WData data, WLong userId, WTimestamp creationDate, WTimestamp modificationDate, WTimestamp deletionDate);
    /**
     * Takes only the handle and has no undelete counterpart among the PwdHistory calls.
     */
    int PwdHistory_Clear(WHandle handle);
    /**
     * Looks up one history entry by the id that PwdHistory_CreateEntry yielded. Password, comment
     * and creation date come back.
     */
    int PwdHistory_GetEntryByID(WHandle handle, long id, WString password, WString comment, WTimestamp creationDate);
    int PwdHistory_GetEntryCount(WHandle handle, WLong count);
    /**
     * Takes the master password again on an already open handle, distinct from ChangePassword,
     * which sets a new one.
     */
    int ReenterMasterPassword(WHandle handle, String password);
}
