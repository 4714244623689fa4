/*
 * Stand-in for the native library "spdb-wrapper" (System.loadLibrary in SPDBInterfaceImpl), which
 * can't be had: a Robolectric shadow of SPDBInterfaceImpl that answers each SPDB_ native the
 * project calls, handing it on to SpdbEngine, with the arguments as the Java wrappers pass them.
 * The empty static initializer keeps System.loadLibrary from running.
 */
package com.selvalix.spdb.standin;

import com.selvalix.spdb.iface.SPDBInterfaceImpl;
import com.selvalix.spdb.iface.data.WData;
import com.selvalix.spdb.iface.data.WHandle;
import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.selvalix.spdb.iface.fn.FNSyncCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SPDBInterfaceImpl.class, isInAndroidSdk = false)
public class ShadowSPDBInterfaceImpl {

	@Implementation
	protected static void __staticInitializer__() {
	}

	/**
	 * Returns SpdbEngine.OK at once and does nothing else, and so do the next two methods. The
	 * native calls they replace run inside spdb-wrapper, so none of those three can report a
	 * failure here.
	 */
	@Implementation
	protected int SPDB_GlobalInit() {
		return SpdbEngine.OK;
	}

	@Implementation
	protected int SPDB_GlobalClose() {
		return SpdbEngine.OK;
	}

	@Implementation
	protected int SPDB_InitCrypto() {
		return SpdbEngine.OK;
	}

	@Implementation
	protected int SPDB_RegisterLogHandler(String path, WLong level) {
		return SpdbEngine.registerLogHandler(path, level);
	}

	@Implementation
	protected int SPDB_UnregisterLogHandler() {
		return SpdbEngine.unregisterLogHandler();
	}

	@Implementation
	protected int SPDB_IsDatabaseCompatible(WString path) {
		return SpdbEngine.isDatabaseCompatible(path);
	}

	@Implementation
	protected int SPDB_CreateDatabase(WString path, WString user, WString password, WString provider) {
		return SpdbEngine.createDatabase(path, user, password, provider);
	}

	@Implementation
	protected int SPDB_OpenDatabase(WString path, WString user, WString password, WHandle handle) {
		return SpdbEngine.openDatabase(path, user, password, handle);
	}

	@Implementation
	protected int SPDB_CloseDatabase(WHandle h) {
		return SpdbEngine.closeDatabase(h);
	}

	@Implementation
	protected int SPDB_GetLastModificationDate(WHandle h, WTimestamp date) {
		return SpdbEngine.getLastModificationDate(h, date);
	}

	@Implementation
	protected int SPDB_ChangePassword(WHandle h, WString password) {
		return SpdbEngine.changePassword(h, password);
	}

	@Implementation
	protected int SPDB_SynchronizeDatabases(WString path1, WString user1, WString password1, WString path2,
			WString user2, WString password2, FNSyncCallback callback, Object userData) {
		return SpdbEngine.synchronizeDatabases(path1, user1, password1, path2, user2, password2, callback, userData);
	}

	@Implementation
	protected int SPDB_AccApp_GetGroupCount(WHandle h, WLong parentId, WLong count) {
		return SpdbEngine.getGroupCount(SpdbEngine.APP, h, parentId, count);
	}

	@Implementation
	protected int SPDB_AccApp_GetGroup(WHandle h, WLong parentId, WLong index, WLong id, WIcon icon, WString name,
			WTimestamp created, WTimestamp modified) {
		return SpdbEngine.getGroup(SpdbEngine.APP, h, parentId, index, id, icon, name, created, modified);
	}

	@Implementation
	protected int SPDB_AccApp_CreateAccount(WHandle h, WString name, WString url, WLong type, WIcon icon, WString
			comment, WLong groupId, WLong id, WLong foundByUrl) {
		return SpdbEngine.createAccount(SpdbEngine.APP, h, name, url, type, icon, comment, groupId, id, foundByUrl);
	}

	@Implementation
	protected int SPDB_AccApp_ModifyAccount(WHandle h, WLong id, WString name, WString url, WLong type, WIcon
			icon, WString comment, WLong groupId, WLong foundByUrl) {
		return SpdbEngine.modifyAccount(SpdbEngine.APP, h, id, name, url, type, icon, comment, groupId, foundByUrl);
	}

	@Implementation
	protected int SPDB_AccApp_DeleteAccount(WHandle h, WLong id, WLong fDelete) {
		return SpdbEngine.deleteAccount(SpdbEngine.APP, h, id);
	}

	@Implementation
	protected int SPDB_AccApp_GetAccountCount(WHandle h, WLong groupId, WLong count) {
		return SpdbEngine.getAccountCount(SpdbEngine.APP, h, groupId, count);
	}

	@Implementation
	protected int SPDB_AccApp_GetAccount(WHandle h, WLong groupId, WLong index, WLong id, WString name, WString
			url, WLong type, WIcon icon, WString comment, WTimestamp created, WTimestamp modified) {
		return SpdbEngine.getAccount(SpdbEngine.APP, h, groupId, index, id, name, url, type, icon, comment, created,
			modified);
	}

	@Implementation
	protected int SPDB_AccApp_GetAccountById(WHandle h, WLong id, WLong groupId, WString name, WString url, WLong
			type, WIcon icon, WString comment, WTimestamp created, WTimestamp modified, WTimestamp deleted) {
		return SpdbEngine.getAccountById(SpdbEngine.APP, h, id, groupId, name, url, type, icon, comment, created,
			modified, deleted);
	}

	@Implementation
	protected int SPDB_AccWeb_GetGroupCount(WHandle h, WLong parentId, WLong count) {
		return SpdbEngine.getGroupCount(SpdbEngine.WEB, h, parentId, count);
	}

	@Implementation
	protected int SPDB_AccWeb_GetGroup(WHandle h, WLong parentId, WLong index, WLong id, WIcon icon, WString name,
			WTimestamp created, WTimestamp modified) {
		return SpdbEngine.getGroup(SpdbEngine.WEB, h, parentId, index, id, icon, name, created, modified);
	}

	@Implementation
	protected int SPDB_AccWeb_CreateAccount(WHandle h, WString name, WString url, WLong type, WIcon icon, WString
			comment, WLong groupId, WLong id, WLong foundByUrl) {
		return SpdbEngine.createAccount(SpdbEngine.WEB, h, name, url, type, icon, comment, groupId, id, foundByUrl);
	}

	@Implementation
	protected int SPDB_AccWeb_ModifyAccount(WHandle h, WLong id, WString name, WString url, WLong type, WIcon
			icon, WString comment, WLong groupId, WLong foundByUrl) {
		return SpdbEngine.modifyAccount(SpdbEngine.WEB, h, id, name, url, type, icon, comment, groupId, foundByUrl);
	}

	@Implementation
	protected int SPDB_AccWeb_DeleteAccount(WHandle h, WLong id, WLong fDelete) {
		return SpdbEngine.deleteAccount(SpdbEngine.WEB, h, id);
	}

	@Implementation
	protected int SPDB_AccWeb_GetAccountCount(WHandle h, WLong groupId, WLong count) {
		return SpdbEngine.getAccountCount(SpdbEngine.WEB, h, groupId, count);
	}

	@Implementation
	protected int SPDB_AccWeb_GetAccount(WHandle h, WLong groupId, WLong index, WLong id, WString name, WString
			url, WLong type, WIcon icon, WString comment, WTimestamp created, WTimestamp modified) {
		return SpdbEngine.getAccount(SpdbEngine.WEB, h, groupId, index, id, name, url, type, icon, comment, created,
			modified);
	}

	@Implementation
	protected int SPDB_AccWeb_GetAccountById(WHandle h, WLong id, WLong groupId, WString name, WString url, WLong
			type, WIcon icon, WString comment, WTimestamp created, WTimestamp modified, WTimestamp deleted) {
		return SpdbEngine.getAccountById(SpdbEngine.WEB, h, id, groupId, name, url, type, icon, comment, created,
			modified, deleted);
	}

	@Implementation
	protected int SPDB_Bookmark_GetGroupCount(WHandle h, WLong parentId, WLong count) {
		return SpdbEngine.getGroupCount(SpdbEngine.BOOKMARK, h, parentId, count);
	}

	@Implementation
	protected int SPDB_Bookmark_GetGroup(WHandle h, WLong parentId, WLong index, WLong id, WIcon icon, WString
			name, WTimestamp created, WTimestamp modified) {
		return SpdbEngine.getGroup(SpdbEngine.BOOKMARK, h, parentId, index, id, icon, name, created, modified);
	}

	@Implementation
	protected int SPDB_Memo_GetGroupCount(WHandle h, WLong parentId, WLong count) {
		return SpdbEngine.getGroupCount(SpdbEngine.MEMO, h, parentId, count);
	}

	@Implementation
	protected int SPDB_Memo_GetGroup(WHandle h, WLong parentId, WLong index, WLong id, WIcon icon, WString name,
			WTimestamp created, WTimestamp modified) {
		return SpdbEngine.getGroup(SpdbEngine.MEMO, h, parentId, index, id, icon, name, created, modified);
	}

	@Implementation
	protected int SPDB_Bookmark_CreateGroup(WHandle h, WString name, WLong parentId, WIcon icon, WLong id) {
		return SpdbEngine.createGroup(SpdbEngine.BOOKMARK, h, name, parentId, icon, id);
	}

	@Implementation
	protected int SPDB_AccWeb_CompareUrls(WString url1, WString url2, WLong mode) {
		return SpdbEngine.compareUrls(url1.getValue(), url2.getValue(), mode.getValue());
	}

	@Implementation
	protected int SPDB_Acc_CreateLogin(WHandle h, WString user, WString password, WString description, WLong
			flags, WTimestamp expiration, WLong accountId, WLong id) {
		return SpdbEngine.createLogin(h, user, password, description, flags, expiration, accountId, id);
	}

	@Implementation
	protected int SPDB_Acc_ModifyLogin(WHandle h, WLong id, WString user, WString password, WString description,
			WLong flags, WTimestamp expiration) {
		return SpdbEngine.modifyLogin(h, id, user, password, description, flags, expiration);
	}

	@Implementation
	protected int SPDB_Acc_DeleteLogin(WHandle h, WLong loginId, WLong accountId, WLong fDelete) {
		return SpdbEngine.deleteLogin(h, loginId, accountId);
	}

	@Implementation
	protected int SPDB_Acc_CreateLoginLink(WHandle h, WLong loginId, WLong accountId) {
		return SpdbEngine.createLoginLink(h, loginId, accountId);
	}

	@Implementation
	protected int SPDB_Acc_GetLoginCount(WHandle h, WLong accountId, WLong count) {
		return SpdbEngine.getLoginCount(h, accountId, count);
	}

	@Implementation
	protected int SPDB_Acc_GetLogin(WHandle h, WLong accountId, WLong index, WLong id, WString user, WString
			password, WString description, WLong flags, WTimestamp expiration, WTimestamp created, WTimestamp modified) {
		return SpdbEngine.getLogin(h, accountId, index, id, user, password, description, flags, expiration, created,
			modified);
	}

	@Implementation
	protected int SPDB_Acc_GetLoginById(WHandle h, WLong id, WString user, WString password, WString description,
			WLong flags, WTimestamp expiration, WTimestamp created, WTimestamp modified, WTimestamp deleted) {
		return SpdbEngine.getLoginById(h, id, user, password, description, flags, expiration, created, modified,
			deleted);
	}

	@Implementation
	protected int SPDB_Acc_GetLoginLinksCount(WHandle h, WLong loginId, WLong count) {
		return SpdbEngine.getLoginLinksCount(h, loginId, count);
	}

	@Implementation
	protected int SPDB_Acc_CreateAccountField(WHandle h, WLong accountId, WLong type, WString name, WString value,
			WLong id) {
		return SpdbEngine.createAccountField(h, accountId, type, name, value, id);
	}

	@Implementation
	protected int SPDB_Acc_ModifyAccountField(WHandle h, WLong id, WLong type, WString name, WString value) {
		return SpdbEngine.modifyAccountField(h, id, type, name, value);
	}

	@Implementation
	protected int SPDB_Acc_GetAccountFieldCount(WHandle h, WLong accountId, WLong count) {
		return SpdbEngine.getAccountFieldCount(h, accountId, count);
	}

	@Implementation
	protected int SPDB_Acc_GetAccountField(WHandle h, WLong accountId, WLong index, WLong id, WLong type, WString
			name, WString value, WTimestamp created, WTimestamp modified) {
		return SpdbEngine.getAccountField(h, accountId, index, id, type, name, value, created, modified);
	}

	@Implementation
	protected int SPDB_Icon_Create(WHandle h, WData data, WLong length, WLong id) {
		return SpdbEngine.createIcon(h, data, length, id);
	}

	@Implementation
	protected int SPDB_Icon_Modify(WHandle h, WLong id, WData data, WLong length) {
		return SpdbEngine.modifyIcon(h, id, data, length);
	}

	@Implementation
	protected int SPDB_Icon_GetById(WHandle h, WLong id, WData data, WLong size) {
		return SpdbEngine.getIcon(h, id, data, size);
	}

	@Implementation
	protected int SPDB_Bookmark_GetBookmarkCount(WHandle h, WLong groupId, WLong count) {
		return SpdbEngine.getItemCount("bm", h, groupId, count);
	}

	@Implementation
	protected int SPDB_Bookmark_GetBookmark(WHandle h, WLong groupId, WLong index, WLong id, WIcon icon, WString
			name, WString url, WTimestamp created, WTimestamp modified) {
		return SpdbEngine.getBookmark(h, groupId, index, id, icon, name, url, created, modified);
	}

	@Implementation
	protected int SPDB_Bookmark_GetBookmarkById(WHandle h, WLong id, WLong groupId, WIcon icon, WString name,
			WString url, WTimestamp created, WTimestamp modified, WTimestamp deleted) {
		return SpdbEngine.getBookmarkById(h, id, groupId, icon, name, url, created, modified, deleted);
	}

	@Implementation
	protected int SPDB_Bookmark_CreateBookmark(WHandle h, WString name, WIcon icon, WLong groupId, WString url,
			WLong id) {
		return SpdbEngine.createBookmark(h, name, icon, groupId, url, id);
	}

	@Implementation
	protected int SPDB_Bookmark_ModifyBookmark(WHandle h, WLong id, WString name, WIcon icon, WLong groupId,
			WString url) {
		return SpdbEngine.modifyBookmark(h, id, name, icon, groupId, url);
	}

	@Implementation
	protected int SPDB_Bookmark_DeleteBookmark(WHandle h, WLong id, WLong fDelete) {
		return SpdbEngine.deleteItem("bm", h, id);
	}

	@Implementation
	protected int SPDB_Memo_GetSecureMemoCount(WHandle h, WLong groupId, WLong count) {
		return SpdbEngine.getItemCount("memo", h, groupId, count);
	}

	@Implementation
	protected int SPDB_Memo_GetSecureMemo(WHandle h, WLong groupId, WLong index, WLong id, WIcon icon, WString
			name, WString memo, WLong maxSize, WTimestamp created, WTimestamp modified) {
		return SpdbEngine.getMemo(h, groupId, index, id, icon, name, memo, maxSize, created, modified);
	}

	@Implementation
	protected int SPDB_Memo_GetSecureMemoById(WHandle h, WLong id, WLong groupId, WIcon icon, WString name,
			WString memo, WLong maxSize, WTimestamp created, WTimestamp modified, WTimestamp deleted) {
		return SpdbEngine.getMemoById(h, id, groupId, icon, name, memo, maxSize, created, modified, deleted);
	}

	@Implementation
	protected int SPDB_Memo_CreateSecureMemo(WHandle h, WString name, WIcon icon, WLong groupId, WString memo,
			WLong id) {
		return SpdbEngine.createMemo(h, name, icon, groupId, memo, id);
	}

	@Implementation
	protected int SPDB_Memo_ModifySecureMemo(WHandle h, WLong id, WString name, WIcon icon, WLong groupId, WString
			memo) {
		return SpdbEngine.modifyMemo(h, id, name, icon, groupId, memo);
	}

	@Implementation
	protected int SPDB_Memo_DeleteSecureMemo(WHandle h, WLong id, WLong fDelete) {
		return SpdbEngine.deleteItem("memo", h, id);
	}

	@Implementation
	protected int SPDB_Identity_GetEntryCount(WHandle h, WLong count) {
		return SpdbEngine.getEntryCount("ident", h, null, count);
	}

	@Implementation
	protected int SPDB_Identity_GetEntry(WHandle h, WLong index, WLong id, WString name, WTimestamp created,
			WTimestamp modified) {
		return SpdbEngine.getEntry("ident", h, null, index, id, name, created, modified);
	}

	@Implementation
	protected int SPDB_Identity_GetEntryById(WHandle h, WLong id, WString name, WTimestamp created, WTimestamp
			modified, WTimestamp deleted) {
		return SpdbEngine.getEntryById("ident", h, id, null, name, created, modified, deleted);
	}

	@Implementation
	protected int SPDB_Identity_CreateEntry(WHandle h, WString name, WLong id) {
		return SpdbEngine.createEntry("ident", h, null, name, id);
	}

	@Implementation
	protected int SPDB_Identity_ModifyEntry(WHandle h, WLong id, WString name) {
		return SpdbEngine.modifyEntry("ident", h, id, name);
	}

	@Implementation
	protected int SPDB_Identity_DeleteEntry(WHandle h, WLong id, WLong fDelete) {
		return SpdbEngine.deleteItem("ident", h, id);
	}

	@Implementation
	protected int SPDB_Identity_GetBankAccountCount(WHandle h, WLong identityId, WLong count) {
		return SpdbEngine.getEntryCount("ba", h, identityId, count);
	}

	@Implementation
	protected int SPDB_Identity_GetBankAccount(WHandle h, WLong identityId, WLong index, WLong id, WString name,
			WTimestamp created, WTimestamp modified) {
		return SpdbEngine.getEntry("ba", h, identityId, index, id, name, created, modified);
	}

	@Implementation
	protected int SPDB_Identity_GetBankAccountById(WHandle h, WLong id, WLong identityId, WString name, WTimestamp
			created, WTimestamp modified, WTimestamp deleted) {
		return SpdbEngine.getEntryById("ba", h, id, identityId, name, created, modified, deleted);
	}

	@Implementation
	protected int SPDB_Identity_CreateBankAccount(WHandle h, WLong identityId, WString name, WLong id) {
		return SpdbEngine.createEntry("ba", h, identityId, name, id);
	}

	@Implementation
	protected int SPDB_Identity_ModifyBankAccount(WHandle h, WLong id, WString name) {
		return SpdbEngine.modifyEntry("ba", h, id, name);
	}

	@Implementation
	protected int SPDB_Identity_DeleteBankAccount(WHandle h, WLong id, WLong fDelete) {
		return SpdbEngine.deleteItem("ba", h, id);
	}

	@Implementation
	protected int SPDB_Identity_GetCreditCardCount(WHandle h, WLong identityId, WLong count) {
		return SpdbEngine.getEntryCount("cc", h, identityId, count);
	}

	@Implementation
	protected int SPDB_Identity_GetCreditCard(WHandle h, WLong identityId, WLong index, WLong id, WString name,
			WTimestamp created, WTimestamp modified) {
		return SpdbEngine.getEntry("cc", h, identityId, index, id, name, created, modified);
	}

	@Implementation
	protected int SPDB_Identity_GetCreditCardById(WHandle h, WLong id, WLong identityId, WString name, WTimestamp
			created, WTimestamp modified, WTimestamp deleted) {
		return SpdbEngine.getEntryById("cc", h, id, identityId, name, created, modified, deleted);
	}

	@Implementation
	protected int SPDB_Identity_CreateCreditCard(WHandle h, WLong identityId, WString name, WLong id) {
		return SpdbEngine.createEntry("cc", h, identityId, name, id);
	}

	@Implementation
	protected int SPDB_Identity_ModifyCreditCard(WHandle h, WLong id, WString name) {
		return SpdbEngine.modifyEntry("cc", h, id, name);
	}

	@Implementation
	protected int SPDB_Identity_DeleteCreditCard(WHandle h, WLong id, WLong fDelete) {
		return SpdbEngine.deleteItem("cc", h, id);
	}

	@Implementation
	protected int SPDB_Identity_GetValueCount(WHandle h, WLong parentId, WLong count) {
		return SpdbEngine.getValueCount("ival", h, parentId, count);
	}

	@Implementation
	protected int SPDB_Identity_GetValue(WHandle h, WLong parentId, WLong index, WLong key, WString value,
			WTimestamp created, WTimestamp modified) {
		return SpdbEngine.getValue("ival", h, parentId, index, key, value, created, modified);
	}

	@Implementation
	protected int SPDB_Identity_GetValueById(WHandle h, WLong parentId, WLong key, WString value, WTimestamp
			created, WTimestamp modified, WTimestamp deleted) {
		return SpdbEngine.getValueById("ival", h, parentId, key, value, created, modified, deleted);
	}

	@Implementation
	protected int SPDB_Identity_CreateValue(WHandle h, WLong parentId, WLong key, WString value) {
		return SpdbEngine.createValue("ival", h, parentId, key, value);
	}

	@Implementation
	protected int SPDB_Identity_ModifyValue(WHandle h, WLong parentId, WLong key, WString value) {
		return SpdbEngine.modifyValue("ival", h, parentId, key, value);
	}

	@Implementation
	protected int SPDB_Identity_DeleteValue(WHandle h, WLong parentId, WLong key, WLong fDelete) {
		return SpdbEngine.deleteValue("ival", h, parentId, key);
	}

	@Implementation
	protected int SPDB_Identity_GetBAValueCount(WHandle h, WLong parentId, WLong count) {
		return SpdbEngine.getValueCount("baval", h, parentId, count);
	}

	@Implementation
	protected int SPDB_Identity_GetBAValue(WHandle h, WLong parentId, WLong index, WLong key, WString value,
			WTimestamp created, WTimestamp modified) {
		return SpdbEngine.getValue("baval", h, parentId, index, key, value, created, modified);
	}

	@Implementation
	protected int SPDB_Identity_GetBAValueById(WHandle h, WLong parentId, WLong key, WString value, WTimestamp
			created, WTimestamp modified, WTimestamp deleted) {
		return SpdbEngine.getValueById("baval", h, parentId, key, value, created, modified, deleted);
	}

	@Implementation
	protected int SPDB_Identity_CreateBAValue(WHandle h, WLong parentId, WLong key, WString value) {
		return SpdbEngine.createValue("baval", h, parentId, key, value);
	}

	@Implementation
	protected int SPDB_Identity_ModifyBAValue(WHandle h, WLong parentId, WLong key, WString value) {
		return SpdbEngine.modifyValue("baval", h, parentId, key, value);
	}

	@Implementation
	protected int SPDB_Identity_DeleteBAValue(WHandle h, WLong parentId, WLong key, WLong fDelete) {
		return SpdbEngine.deleteValue("baval", h, parentId, key);
	}

	@Implementation
	protected int SPDB_Identity_GetCCValueCount(WHandle h, WLong parentId, WLong count) {
		return SpdbEngine.getValueCount("ccval", h, parentId, count);
	}

	@Implementation
	protected int SPDB_Identity_GetCCValue(WHandle h, WLong parentId, WLong index, WLong key, WString value,
			WTimestamp created, WTimestamp modified) {
		return SpdbEngine.getValue("ccval", h, parentId, index, key, value, created, modified);
	}

	@Implementation
	protected int SPDB_Identity_GetCCValueById(WHandle h, WLong parentId, WLong key, WString value, WTimestamp
			created, WTimestamp modified, WTimestamp deleted) {
		return SpdbEngine.getValueById("ccval", h, parentId, key, value, created, modified, deleted);
	}

	@Implementation
	protected int SPDB_Identity_CreateCCValue(WHandle h, WLong parentId, WLong key, WString value) {
		return SpdbEngine.createValue("ccval", h, parentId, key, value);
	}

	@Implementation
	protected int SPDB_Identity_ModifyCCValue(WHandle h, WLong parentId, WLong key, WString value) {
		return SpdbEngine.modifyValue("ccval", h, parentId, key, value);
	}

	@Implementation
	protected int SPDB_Identity_DeleteCCValue(WHandle h, WLong parentId, WLong key, WLong fDelete) {
		return SpdbEngine.deleteValue("ccval", h, parentId, key);
	}

	@Implementation
	protected int SPDB_CreateExternalField(WHandle h, WString key, WData data, WLong length, WLong id) {
		return SpdbEngine.createExternalField(h, key, data, length, id);
	}

	@Implementation
	protected int SPDB_DeleteExternalField(WHandle h, WLong id, WLong fDelete) {
		return SpdbEngine.deleteItem("ext", h, id);
	}

	@Implementation
	protected int SPDB_GetExternalFieldCount(WHandle h, WLong count) {
		return SpdbEngine.getExternalFieldCount(h, count);
	}

	@Implementation
	protected int SPDB_GetExternalField(WHandle h, WLong index, WLong id, WString key, WData data, WLong size,
			WTimestamp created, WTimestamp modified) {
		return SpdbEngine.getExternalField(h, index, id, key, data, size, created, modified);
	}

	@Implementation
	protected int SPDB_GetExternalFieldById(WHandle h, WLong id, WString key, WData data, WLong size, WTimestamp
			created, WTimestamp modified, WTimestamp deleted) {
		return SpdbEngine.getExternalFieldById(h, id, key, data, size, created, modified, deleted);
	}

	@Implementation
	protected int SPDB_TimeStampToRoleValue(WTimestamp ticks, WString value) {
		return SpdbEngine.timeStampToRoleValue(ticks, value);
	}

	@Implementation
	protected int SPDB_RoleValueToTimeStamp(WString value, WTimestamp ticks) {
		return SpdbEngine.roleValueToTimeStamp(value, ticks);
	}
}
