package com.selvalix.spdb.iface;

import android.text.TextUtils;
import android.util.Log;
import com.selvalix.spdb.iface.data.WHandle;
import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.selvalix.spdb.iface.fn.FNAccounts;
import com.selvalix.spdb.iface.fn.FNGroups;
import com.cyvatro.android.CyvaTroApp;

import java.io.File;

/**
 * Java face of the native spdb-wrapper library: each method boxes primitive and String arguments
 * into W* holders and passes them to a matching SPDB_ native call. The native int result is passed
 * back unchanged, and caller-supplied *_out holders are filled by the native side.
 */
public class SPDBInterfaceImpl implements SPDBInterface {

	public static final boolean DEBUG = false;

	String logpath = null;
	String prefix = "SPDB";
	public static boolean LOGGING = false;

	static {
		// Runs once when the class is first loaded. If the library cannot be found, loading fails
		// with UnsatisfiedLinkError and no method of this class can be used.
		System.loadLibrary("spdb-wrapper");

	}

	@Override
	public int InitCrypto() {
		int ret;

		// Index 3 of the current thread's stack is taken as the frame that called InitCrypto,
		// since the lower entries belong to getStackTrace and this method itself. If the stack is
		// shorter than four frames, no caller can be named and the native init is skipped.
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		if (stack.length < 4) {
			// -1 means only that the native init was never attempted; it is not a code returned by
			// the native library.
			ret = -1;
		} else {
			Log.d("SPDB", "-> call: " + stack[3].getMethodName());
			ret = SPDB_InitCrypto();
		}

		return ret;
	}

	/**
	 * Empty body, so calls that pass primitives still box them into an array on every wrapper call
	 * even though nothing is logged.
	 */
	private void logCall(Object... params) {
	}

	private void logCallResult(int ret, Object... params) {
	}

	/**
	 * Joins arguments with a trailing ", " after every item, null included: (a, null) gives "a,
	 * null, ". An empty array gives "".
	 */
	private String formatArgs(Object[] params) {
		String ret = "";
		for (Object item : params) {
			if (item == null) {
				ret = ret + "null, ";
			} else {
				ret = ret + item.toString() + ", ";
			}
		}

		return ret;
	}

	/**
	 * Does nothing unless LOGGING is set. An already registered handler is dropped first, so
	 * calling this twice leaves a single native log handler.
	 */
	public void logInit() {
		if (!LOGGING) return;
		logClose();

		// With no log_path, logpath keeps its earlier value, which may be null, and that is what
		// is handed to the native side.
		if (!TextUtils.isEmpty(CyvaTroApp.log_path))
			logpath = CyvaTroApp.log_path + prefix + ".txt";

		// The 5 is passed to the native log handler as given.
		SPDB_RegisterLogHandler(logpath, new WLong(5L));
	}

	public void logClose() {
		if (!LOGGING) return;
		// The native handler is unregistered before the file is inspected, so the size check sees
		// everything the native side wrote.
		int ret = SPDB_UnregisterLogHandler();

		//------------------------------------------------------------------------------- если закрыть лог смогли, то удаляем его, если он пустой
		if (ret == 0) {
			try {
				if (!TextUtils.isEmpty(logpath)) {
					File f = new File(logpath);
					// File.length() also returns 0 when the file does not exist, and delete() then
					// just returns false. Either way nothing is thrown for a missing file.
					if (f.length() == 0) {
						f.delete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public int IsDatabaseCompatible(String szFilePath_in) {
		int ret = 0;

		logCall();

		ret = SPDB_IsDatabaseCompatible(new WString(szFilePath_in));

		logCallResult(ret);

		return ret;
	}

	@Override
	public int GlobalInit() {
		int ret = 0;

		logCall();

		ret = SPDB_GlobalInit();

		logCallResult(ret);

		logInit();

		return ret;
	}

	@Override
	public int GlobalClose() {
		int ret = 0;
		// Logging is torn down before the native global close, in the opposite order to
		// GlobalInit, so the handler is never left registered with a library that has shut down.
		logClose();

		logCall();

		ret = SPDB_GlobalClose();

		logCallResult(ret);

		return ret;
	}

	@Override
	public int AccApp_CreateGroup(WHandle dbHandle_in, String szName_in, long lParentId_in, long nIcon_in, WLong plGroupId_out) {
		int ret = 0;

		logCall(dbHandle_in, szName_in, lParentId_in, nIcon_in);

		// The icon is wrapped in WIcon rather than WLong, while the other numeric inputs use
		// WLong, so the native side receives a different holder type for it.
		ret = SPDB_AccApp_CreateGroup(dbHandle_in, new WString(szName_in), new WLong(lParentId_in), new WIcon(nIcon_in), plGroupId_out);

		logCallResult(ret, plGroupId_out);

		return ret;
	}

	@Override
	public int AccWeb_CreateGroup(WHandle dbHandle_in, String szName_in, long lParentId_in, long nIcon_in, WLong plGroupId_out) {
		int ret = 0;

		logCall(dbHandle_in, szName_in, lParentId_in, nIcon_in);

		ret = SPDB_AccWeb_CreateGroup(dbHandle_in, new WString(szName_in), new WLong(lParentId_in), new WIcon(nIcon_in), plGroupId_out);

		logCallResult(ret, plGroupId_out);

		return ret;
	}

	@Override
	public int AccApp_DeleteGroup(WHandle dbHandle_in, long lGroupId_in, long fDelete_in) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in, fDelete_in);

		ret = SPDB_AccApp_DeleteGroup(dbHandle_in, new WLong(lGroupId_in), new WLong(fDelete_in));

		logCallResult(ret);

		return ret;
	}

	@Override
	public int AccWeb_DeleteGroup(WHandle dbHandle_in, long lGroupId_in, long fDelete_in) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in, fDelete_in);

		ret = SPDB_AccWeb_DeleteGroup(dbHandle_in, new WLong(lGroupId_in), new WLong(fDelete_in));

		logCallResult(ret);

		return ret;
	}

	@Override
	public int AccApp_ModifyGroup(WHandle dbHandle_in, long lGroupId_in, String szName_in, long nIcon_in, long lParentId_in) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in, szName_in, nIcon_in, lParentId_in);

		ret = SPDB_AccApp_ModifyGroup(dbHandle_in, new WLong(lGroupId_in), new WString(szName_in), new WIcon(nIcon_in), new WLong(lParentId_in));

		logCallResult(ret);

		return ret;
	}

	@Override
	public int AccWeb_ModifyGroup(WHandle dbHandle_in, long lGroupId_in, String szName_in, long nIcon_in, long lParentId_in) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in, szName_in, nIcon_in, lParentId_in);

		ret = SPDB_AccWeb_ModifyGroup(dbHandle_in, new WLong(lGroupId_in), new WString(szName_in), new WIcon(nIcon_in), new WLong(lParentId_in));

		logCallResult(ret);

		return ret;
	}

	@Override
	public int AccApp_GetGroupCount(WHandle dbHandle_in, long lParentId_in, WLong plCount_out) {
		int ret = 0;

		logCall(dbHandle_in, lParentId_in);

		ret = SPDB_AccApp_GetGroupCount(dbHandle_in, new WLong(lParentId_in), plCount_out);

		logCallResult(ret, plCount_out);

		return ret;
	}

	@Override
	public int AccWeb_GetGroupCount(WHandle dbHandle_in, long lParentId_in, WLong plCount_out) {
		int ret = 0;

		logCall(dbHandle_in, lParentId_in);

		ret = SPDB_AccWeb_GetGroupCount(dbHandle_in, new WLong(lParentId_in), plCount_out);

		logCallResult(ret, plCount_out);

		return ret;
	}

	@Override
	public int AccApp_GetGroup(WHandle dbHandle_in, long lParentId_in, long lIndex_in, WLong plGroupId_out, WIcon pIcon_out,
							   WString szName_out, WTimestamp pdCreated_out, WTimestamp pdModified_out) {
		int ret = 0;

		logCall(dbHandle_in, lParentId_in, lIndex_in);

		ret = SPDB_AccApp_GetGroup(dbHandle_in, new WLong(lParentId_in), new WLong(lIndex_in),
				plGroupId_out, pIcon_out, szName_out, pdCreated_out, pdModified_out);

		logCallResult(ret, plGroupId_out, pIcon_out, szName_out, pdCreated_out, pdModified_out);

		return ret;
	}

	@Override
	public int AccWeb_GetGroup(WHandle dbHandle_in, long lParentId_in, long lIndex_in, WLong plGroupId_out, WIcon pIcon_out,
							   WString szName_out, WTimestamp pdCreated_out, WTimestamp pdModified_out) {
		int ret = 0;

		logCall(dbHandle_in, lParentId_in, lIndex_in);

		ret = SPDB_AccWeb_GetGroup(dbHandle_in, new WLong(lParentId_in), new WLong(lIndex_in),
				plGroupId_out, pIcon_out, szName_out, pdCreated_out, pdModified_out);

		logCallResult(ret, plGroupId_out, pIcon_out, szName_out, pdCreated_out, pdModified_out);

		return ret;
	}

	@Override
	public int AccApp_GetGroupById(WHandle dbHandle_in, long lGroupId_in, WLong plParentId_out, WIcon pIcon_out,
								   WString szName_out, WTimestamp pdCreated_out, WTimestamp pdModified_out, WTimestamp pdDeleted_out) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in);

		ret = SPDB_AccApp_GetGroupById(dbHandle_in, new WLong(lGroupId_in),
				plParentId_out, pIcon_out, szName_out, pdCreated_out, pdModified_out, pdDeleted_out);

		logCallResult(ret, plParentId_out, pIcon_out, szName_out, pdCreated_out, pdModified_out, pdDeleted_out);

		return ret;
	}

	@Override
	public int AccWeb_GetGroupById(WHandle dbHandle_in, long lGroupId_in, WLong plParentId_out, WIcon pIcon_out,
								   WString szName_out, WTimestamp pdCreated_out, WTimestamp pdModified_out, WTimestamp pdDeleted_out) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in);

		ret = SPDB_AccWeb_GetGroupById(dbHandle_in, new WLong(lGroupId_in),
				plParentId_out, pIcon_out, szName_out, pdCreated_out, pdModified_out, pdDeleted_out);

		logCallResult(ret, plParentId_out, pIcon_out, szName_out, pdCreated_out, pdModified_out, pdDeleted_out);

		return ret;
	}

	@Override
	public int AccApp_EnumerateGroups(WHandle dbHandle_in, long lParentId_in, FNGroups fnGroups_in, long lEflags_in, Object pUserData_in) {
		int ret = 0;

		logCall(dbHandle_in, lParentId_in, fnGroups_in, lEflags_in, pUserData_in);

		ret = SPDB_AccApp_EnumerateGroups(dbHandle_in, new WLong(lParentId_in), fnGroups_in, new WLong(lEflags_in), pUserData_in);

		logCallResult(ret);

		return ret;
	}

	@Override
	public int AccWeb_EnumerateGroups(WHandle dbHandle_in, long lParentId_in, FNGroups fnGroups_in, long lEflags_in, Object pUserData_in) {
		int ret = 0;

		logCall(dbHandle_in, lParentId_in, fnGroups_in, lEflags_in, pUserData_in);

		ret = SPDB_AccWeb_EnumerateGroups(dbHandle_in, new WLong(lParentId_in), fnGroups_in, new WLong(lEflags_in), pUserData_in);

		logCallResult(ret);

		return ret;
	}

	@Override
	public int AccApp_CreateAccount(WHandle dbHandle_in, String szName_in, String szUrl_in, long nType_in, long nIcon_in,
									String szComment_in, long lGroupId_in, WLong plAccountId_out, WLong plAccountIdFoundByUrl_out) {
		int ret = 0;

		logCall(dbHandle_in, szName_in, szUrl_in, nType_in, nIcon_in, szComment_in, lGroupId_in);

		ret = SPDB_AccApp_CreateAccount(dbHandle_in, new WString(szName_in), new WString(szUrl_in), new WLong(nType_in), new WIcon(nIcon_in),
				new WString(szComment_in), new WLong(lGroupId_in), plAccountId_out, plAccountIdFoundByUrl_out);

		logCallResult(ret, plAccountId_out, plAccountIdFoundByUrl_out);

		return ret;
	}

	@Override
	public int AccWeb_CreateAccount(WHandle dbHandle_in, String szName_in, String szUrl_in, long nType_in, long nIcon_in,
									String szComment_in, long lGroupId_in, WLong plAccountId_out, WLong plAccountIdFoundByUrl_out) {
		int ret = 0;

		logCall(dbHandle_in, szName_in, szUrl_in, nType_in, nIcon_in, szComment_in, lGroupId_in);

		ret = SPDB_AccWeb_CreateAccount(dbHandle_in, new WString(szName_in), new WString(szUrl_in), new WLong(nType_in), new WIcon(nIcon_in),
				new WString(szComment_in), new WLong(lGroupId_in), plAccountId_out, plAccountIdFoundByUrl_out);

		logCallResult(ret, plAccountId_out, plAccountIdFoundByUrl_out);

		return ret;
	}

	@Override
	public int AccApp_DeleteAccount(WHandle dbHandle_in, long lAccountId_in, long fDelete_in) {
		int ret = 0;

		logCall(dbHandle_in, lAccountId_in, fDelete_in);

		ret = SPDB_AccApp_DeleteAccount(dbHandle_in, new WLong(lAccountId_in), new WLong(fDelete_in));

		logCallResult(ret);

		return ret;
	}

	@Override
	public int AccWeb_DeleteAccount(WHandle dbHandle_in, long lAccountId_in, long fDelete_in) {
		int ret = 0;

		logCall(dbHandle_in, lAccountId_in, fDelete_in);

		ret = SPDB_AccWeb_DeleteAccount(dbHandle_in, new WLong(lAccountId_in), new WLong(fDelete_in));

		logCallResult(ret);

		return ret;
	}

	@Override
	public int AccApp_ModifyAccount(WHandle dbHandle_in, long lAccountId_in, String szName_in, String szUrl_in, long nType_in,
									long nIcon_in, String szComment_in, long lNewGroupId_in, WLong plAccountIdFoundByUrl_out) {
		int ret = 0;

		logCall(dbHandle_in, lAccountId_in, szName_in, szUrl_in, nType_in, nIcon_in, szComment_in, lNewGroupId_in);

		ret = SPDB_AccApp_ModifyAccount(dbHandle_in, new WLong(lAccountId_in), new WString(szName_in),
				new WString(szUrl_in), new WLong(nType_in), new WIcon(nIcon_in),
				new WString(szComment_in), new WLong(lNewGroupId_in), plAccountIdFoundByUrl_out);

		logCallResult(ret, plAccountIdFoundByUrl_out);

		return ret;
	}

	@Override
	public int AccWeb_ModifyAccount(WHandle dbHandle_in, long lAccountId_in, String szName_in, String szUrl_in, long nType_in,
									long nIcon_in, String szComment_in, long lNewGroupId_in, WLong plAccountIdFoundByUrl_out) {
		int ret = 0;

		logCall(dbHandle_in, lAccountId_in, szName_in, szUrl_in, nType_in, nIcon_in, szComment_in, lNewGroupId_in);

		ret = SPDB_AccWeb_ModifyAccount(dbHandle_in, new WLong(lAccountId_in), new WString(szName_in),
				new WString(szUrl_in), new WLong(nType_in), new WIcon(nIcon_in),
				new WString(szComment_in), new WLong(lNewGroupId_in), plAccountIdFoundByUrl_out);

		logCallResult(ret, plAccountIdFoundByUrl_out);

		return ret;
	}

	@Override
	public int AccApp_GetAccountCount(WHandle dbHandle_in, long lGroupId_in, WLong plCount_out) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in);

		ret = SPDB_AccApp_GetAccountCount(dbHandle_in, new WLong(lGroupId_in), plCount_out);

		logCallResult(ret, plCount_out);

		return ret;
	}

	@Override
	public int AccWeb_GetAccountCount(WHandle dbHandle_in, long lGroupId_in, WLong plCount_out) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in);

		ret = SPDB_AccWeb_GetAccountCount(dbHandle_in, new WLong(lGroupId_in), plCount_out);

		logCallResult(ret, plCount_out);

		return ret;
	}

	@Override
	public int AccApp_GetAccount(WHandle dbHandle_in, long lGroupId_in, long lIndex_in, WLong plAccountId_out, WString szName_out,
								 WString szUrl_out, WLong nType_out, WIcon pIcon_out, WString szComment_out, WTimestamp pdCreated_out,
								 WTimestamp pdModified_out) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in, lIndex_in);

		ret = SPDB_AccApp_GetAccount(dbHandle_in, new WLong(lGroupId_in), new WLong(lIndex_in), plAccountId_out,
				szName_out, szUrl_out, nType_out, pIcon_out, szComment_out, pdCreated_out, pdModified_out);

		logCallResult(ret, plAccountId_out, szName_out, szUrl_out, nType_out, pIcon_out, szComment_out, pdCreated_out, pdModified_out);

		return ret;
	}

	@Override
	public int AccWeb_GetAccount(WHandle dbHandle_in, long lGroupId_in, long lIndex_in, WLong plAccountId_out, WString szName_out,
								 WString szUrl_out, WLong nType_out, WIcon pIcon_out, WString szComment_out, WTimestamp pdCreated_out,
								 WTimestamp pdModified_out) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in, lIndex_in);

		ret = SPDB_AccWeb_GetAccount(dbHandle_in, new WLong(lGroupId_in), new WLong(lIndex_in), plAccountId_out,
				szName_out, szUrl_out, nType_out, pIcon_out, szComment_out, pdCreated_out, pdModified_out);

		logCallResult(ret, plAccountId_out, szName_out, szUrl_out, nType_out, pIcon_out, szComment_out, pdCreated_out, pdModified_out);

		return ret;
	}

	@Override
	public int AccApp_GetAccountById(WHandle dbHandle_in, long lAccountId_in, WLong plGroupId_out, WString szName_out,
									 WString szUrl_out, WLong nType_out, WIcon pIcon_out, WString szComment_out, WTimestamp pdCreated_out,
									 WTimestamp pdModified_out, WTimestamp pdDeleted_out) {
		int ret = 0;

		logCall(dbHandle_in, lAccountId_in);

		ret = SPDB_AccApp_GetAccountById(dbHandle_in, new WLong(lAccountId_in), plGroupId_out, szName_out, szUrl_out,
				nType_out, pIcon_out, szComment_out, pdCreated_out, pdModified_out, pdDeleted_out);

		logCallResult(ret, plGroupId_out, szName_out, szUrl_out, nType_out, pIcon_out, szComment_out, pdCreated_out,
				pdModified_out, pdDeleted_out);

		return ret;
	}

	@Override
	public int AccWeb_GetAccountById(WHandle dbHandle_in, long lAccountId_in, WLong plGroupId_out, WString szName_out,
									 WString szUrl_out, WLong nType_out, WIcon pIcon_out, WString szComment_out, WTimestamp pdCreated_out,
									 WTimestamp pdModified_out, WTimestamp pdDeleted_out) {
		int ret = 0;

		logCall(dbHandle_in, lAccountId_in);

		ret = SPDB_AccWeb_GetAccountById(dbHandle_in, new WLong(lAccountId_in), plGroupId_out, szName_out, szUrl_out,
				nType_out, pIcon_out, szComment_out, pdCreated_out, pdModified_out, pdDeleted_out);

		logCallResult(ret, plGroupId_out, szName_out, szUrl_out, nType_out, pIcon_out, szComment_out, pdCreated_out,
				pdModified_out, pdDeleted_out);

		return ret;
	}

	@Override
	public int AccApp_EnumerateAccounts(WHandle dbHandle_in, long lGroupId_in, FNAccounts fnAccounts_in, long lEFlags_in, Object pUserData_in) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in, fnAccounts_in, lEFlags_in, pUserData_in);

		ret = SPDB_AccApp_EnumerateAccounts(dbHandle_in, new WLong(lGroupId_in), fnAccounts_in, new WLong(lEFlags_in), pUserData_in);

		logCallResult(ret);

		return ret;
	}

	@Override
	public int AccWeb_EnumerateAccounts(WHandle dbHandle_in, long lGroupId_in, FNAccounts fnAccounts_in, long lEFlags_in, Object pUserData_in) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in, fnAccounts_in, lEFlags_in, pUserData_in);

		ret = SPDB_AccWeb_EnumerateAccounts(dbHandle_in, new WLong(lGroupId_in), fnAccounts_in, new WLong(lEFlags_in), pUserData_in);

		logCallResult(ret);

		return ret;
	}

	@Override
	public int AccApp_EnumerateAccountsByUrl(WHandle dbHandle_in, String wszUrl_in, long lAccountTypeBitmask_in, FNAccounts fnAccounts_in, long lEFlags_in, Object pUserData_in) {
		int ret = 0;

		logCall(dbHandle_in, wszUrl_in, lAccountTypeBitmask_in, fnAccounts_in, lEFlags_in, pUserData_in);

		ret = SPDB_AccApp_EnumerateAccountsByUrl(dbHandle_in, new WString(wszUrl_in), new WLong(lAccountTypeBitmask_in), fnAccounts_in, new WLong(lEFlags_in), pUserData_in);

		logCallResult(ret);

		return ret;
	}

	@Override
	public int AccWeb_EnumerateAccountsByUrl(WHandle dbHandle_in, String wszUrl_in, long lEntryTypeBitmask_in, FNAccounts fnAccounts_in, long lEFlags_in, Object pUserData_in) {
		int ret = 0;

		logCall(dbHandle_in, wszUrl_in, lEntryTypeBitmask_in, fnAccounts_in, lEFlags_in, pUserData_in);

		ret = SPDB_AccWeb_EnumerateAccountsByUrl(dbHandle_in, new WString(wszUrl_in), new WLong(lEntryTypeBitmask_in), fnAccounts_in, new WLong(lEFlags_in), pUserData_in);

		logCallResult(ret);

		return ret;
	}

	@Override
	public int AccWeb_EncodeUrlToSplittedForm(String wszUrl_in, WString pwszCommaUrl_out, long lBitmask_in) {
		int ret = 0;

		logCall(wszUrl_in, lBitmask_in);

		ret = SPDB_AccWeb_EncodeUrlToSplittedForm(new WString(wszUrl_in), pwszCommaUrl_out, new WLong(lBitmask_in));

		logCallResult(ret, pwszCommaUrl_out);

		return ret;
	}

	@Override
	public int AccWeb_CompareUrls(String wszUrl1_in, String wszUrl2_in, long lBitmask_in) {
		int ret;

		logCall(wszUrl1_in, wszUrl2_in, lBitmask_in);

		ret = SPDB_AccWeb_CompareUrls(new WString(wszUrl1_in), new WString(wszUrl2_in), new WLong(lBitmask_in));

		logCallResult(ret);

		return ret;
	}

}
