/*
 * Bridges the SPDB interface to the native library spdb-wrapper, which the class loads once when
 * it is initialised. Each public method boxes its primitive and String arguments into W* wrapper
 * objects and passes them, together with the caller's own output wrappers, to a private native
 * method. It then returns that method's int status unchanged. Apart from InitCrypto, each
 * interface method calls logCall before the native call and logCallResult after it; passwords,
 * field values and memo text are replaced by "***" or by masked(), or left out, before reaching
 * those calls. GlobalInit registers the native log handler after library init and GlobalClose
 * removes it before shutdown. JNI binds arguments by position, so the parameter names in the
 * native declarations do not describe what the wrappers pass.
 */
package com.selvalix.spdb.iface;

import android.text.TextUtils;
import android.util.Log;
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
import com.cyvatro.android.CyvaTroApp;

import java.io.File;

/**
 * Holds no per-database state: every database operation receives its WHandle from the caller, so
 * one instance can serve several open databases. Its only instance state is logpath, which logInit
 * sets and logClose reads, plus the constant file stem in prefix.
 */
public class SPDBInterfaceImpl implements SPDBInterface {

	/**
	 * Compile-time constant set to false; because it is static final, any branch elsewhere that
	 * tests it is dropped by the compiler while it stays false.
	 */
	public static final boolean DEBUG = false;

	/**
	 * Full path of the native log file. It stays null until logInit sees a non-empty
	 * CyvaTroApp.log_path, and logClose later reads it to find and remove an empty log. A logInit
	 * call that finds log_path empty keeps whatever value was stored before.
	 */
	String logpath = null;
	/**
	 * File-name stem for the log: logInit appends it and ".txt" to the log directory, so a
	 * log_path of "/data/logs/" yields "/data/logs/SPDB.txt".
	 */
	String prefix = "SPDB";
	/**
	 * Static and not final, so it can be switched at run time and is shared by all instances;
	 * logInit and logClose both return at once while it is false, so no native log handler is
	 * registered or unregistered.
	 */
	public static boolean LOGGING = false;

	static {
		// Runs once, when the class is initialised. If the library cannot be found, loadLibrary
		// throws UnsatisfiedLinkError and class initialisation fails, so none of the native
		// methods below can be reached.
		System.loadLibrary("spdb-wrapper");

	}

	/**
	 * Walks the current thread's stack to log the name of the frame at index 3 under tag SPDB,
	 * then runs the native crypto init and returns its status. Unlike the other interface methods,
	 * it does not call logCall or logCallResult.
	 */
	@Override
	public int InitCrypto() {
		int ret;

		// getStackTrace lists this thread's frames innermost first; the frame at index 3 is the
		// one whose method name is written to logcat below.
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// Guards the stack[3] read: with fewer than four frames that index would throw
		// ArrayIndexOutOfBoundsException, so the method returns -1 instead and skips native init
		// entirely.
		if (stack.length < 4) {
			ret = -1;
		} else {
			// Log.d writes to logcat whatever the LOGGING switch says; that switch only governs
			// the native file log set up by logInit.
			Log.d("SPDB", "-> call: " + stack[3].getMethodName());
			// The status from native init is returned unchanged, so callers see whatever code the
			// library reports.
			ret = SPDB_InitCrypto();
		}

		return ret;
	}

	/**
	 * Receives the arguments of a wrapper call just before the native call. Its body is empty, so
	 * the values passed here, including the masked placeholders, produce no output, and the
	 * wrapper's result never depends on it. Callers still build the varargs array on each call.
	 */
	private void logCall(Object... params) {
	}

	/**
	 * Counterpart of logCall: it receives the native status and the output wrappers after the
	 * call. Its body is also empty, so it cannot change ret or the contents of any wrapper.
	 */
	private void logCallResult(int ret, Object... params) {
	}

	/**
	 * Joins the toString() of each parameter, followed by ", ", and writes "null" for null
	 * entries. For example, {"a", null, 7L} becomes "a, null, 7, " with the trailing separator
	 * kept. An empty array gives "". The array itself must be non-null, or the for-each loop
	 * throws NullPointerException.
	 */
	private String formatArgs(Object[] params) {
		String ret = "";
		for (Object item : params) {
			if (item == null) {
				ret = ret + "null, ";
			} else {
				// For wrapper objects this uses each W* class's own toString(), so what appears
				// depends on those classes.
				ret = ret + item.toString() + ", ";
			}
		}

		return ret;
	}

	/**
	 * Registers the native log handler when LOGGING is on. It first calls logClose, so an earlier
	 * handler is unregistered, and its file is removed if empty, before a new handler is
	 * registered with level WLong(5).
	 */
	public void logInit() {
		if (!LOGGING) return;
		// logClose also runs the empty-file cleanup on the current logpath. A second logInit
		// therefore deletes a zero-length log left by the first before logpath may change.
		logClose();

		// Only a non-empty log_path changes logpath. No separator is inserted, so log_path must
		// already end with one; otherwise the stem is glued onto the last directory name, and
		// "/logs" gives "/logsSPDB.txt".
		if (!TextUtils.isEmpty(CyvaTroApp.log_path))
			logpath = CyvaTroApp.log_path + prefix + ".txt";

		// If log_path was empty on this call and on every earlier one, logpath is still null, and
		// null is what the native side receives as the path. The status returned by the
		// registration is not examined.
		SPDB_RegisterLogHandler(logpath, new WLong(5L));
	}

	/**
	 * Unregisters the native log handler when LOGGING is on. If that succeeds, it deletes the log
	 * file when the file is empty, so a session that logged nothing leaves no file behind.
	 */
	public void logClose() {
		if (!LOGGING) return;
		// A return value of 0 is treated as success; any other value leaves the file untouched.
		int ret = SPDB_UnregisterLogHandler();

		//------------------------------------------------------------------------------- если закрыть лог смогли, то удаляем его, если он пустой
		if (ret == 0) {
			try {
				// Skips the check when logpath is still null or empty; new File(null) would throw
				// NullPointerException.
				if (!TextUtils.isEmpty(logpath)) {
					// The File object is built from the same path string that logInit handed to
					// the native handler, so it refers to the file just closed.
					File f = new File(logpath);
					// File.length() returns 0 both for an empty file and for a missing one. For a
					// missing file, delete() simply returns false, so the branch has no effect.
					if (f.length() == 0) {
						// The boolean result of delete() is not checked; a file that cannot be
						// removed stays on disk with nothing reported.
						f.delete();
					}
				}
			} catch (Exception e) {
				// Any exception thrown by the file checks, for instance a SecurityException, is
				// printed and swallowed, so the cleanup can never make GlobalClose or logInit
				// fail.
				e.printStackTrace();
			}
		}

	}

	/**
	 * Checks a database file given by path; no WHandle is taken, so it can be called while no
	 * database is open. The path is boxed in a WString and the native status is returned as is.
	 */
	@Override
	public int IsDatabaseCompatible(String szFilePath_in) {
		int ret = 0;

		logCall();

		// A null path is still wrapped in a WString rather than rejected, so null handling is left
		// to WString and the native side.
		ret = SPDB_IsDatabaseCompatible(new WString(szFilePath_in));

		logCallResult(ret);

		return ret;
	}

	/**
	 * Initialises the native library first and only then sets up the file log, so the log handler
	 * is registered with an already initialised library. The returned status is that of
	 * SPDB_GlobalInit alone; the logging setup cannot change it.
	 */
	@Override
	public int GlobalInit() {
		int ret = 0;

		logCall();

		// Takes no arguments; it initialises library-wide state that is not tied to any database
		// handle.
		ret = SPDB_GlobalInit();

		logCallResult(ret);

		// Runs even when SPDB_GlobalInit reports a failure, because ret is not checked first.
		logInit();

		return ret;
	}

	/**
	 * Mirror of GlobalInit in reverse order: the log handler is unregistered, and an empty log
	 * file removed, before the library is shut down.
	 */
	@Override
	public int GlobalClose() {
		int ret = 0;
		// Placed before the native close so the handler is gone before SPDB_GlobalClose runs; its
		// outcome is not reflected in the value returned.
		logClose();

		logCall();

		// Returns only the shutdown status; after this call, GlobalInit is what sets the library
		// up again.
		ret = SPDB_GlobalClose();

		logCallResult(ret);

		return ret;
	}

	/**
	 * Creates a group under lParentId_in through the AccApp native entry point. Name, parent id
	 * and icon are boxed as WString, WLong and WIcon. The caller's plGroupId_out object is passed
	 * as the fifth argument, which the native declaration names lFlags_in; JNI passes by position,
	 * so that name has no effect.
	 */
	@Override
	public int AccApp_CreateGroup(WHandle dbHandle_in, String szName_in, long lParentId_in, long nIcon_in, WLong plGroupId_out) {
		int ret = 0;

		// Logs the caller's raw values before boxing, so a log would show plain longs and Strings
		// rather than wrapper objects.
		logCall(dbHandle_in, szName_in, lParentId_in, nIcon_in);

		// nIcon_in travels as a WIcon rather than a WLong, so the native side receives the icon
		// through its own wrapper type.
		ret = SPDB_AccApp_CreateGroup(dbHandle_in, new WString(szName_in), new WLong(lParentId_in), new WIcon(nIcon_in), plGroupId_out);

		// plGroupId_out is passed again after the native call, so the log sees whatever value the
		// call left in it.
		logCallResult(ret, plGroupId_out);

		return ret;
	}

	/**
	 * Same sequence as AccApp_CreateGroup, but the boxed values and plGroupId_out go to the AccWeb
	 * native function.
	 */
	@Override
	public int AccWeb_CreateGroup(WHandle dbHandle_in, String szName_in, long lParentId_in, long nIcon_in, WLong plGroupId_out) {
		int ret = 0;

		logCall(dbHandle_in, szName_in, lParentId_in, nIcon_in);

		// Argument order and boxing are identical to the AccApp variant; only the native target
		// differs.
		ret = SPDB_AccWeb_CreateGroup(dbHandle_in, new WString(szName_in), new WLong(lParentId_in), new WIcon(nIcon_in), plGroupId_out);

		logCallResult(ret, plGroupId_out);

		return ret;
	}

	/**
	 * Deletes a group by id. fDelete_in is passed on as a WLong flag whose meaning is decided
	 * natively, whereas AccApp_DirectDeleteGroup takes no flag at all.
	 */
	@Override
	public int AccApp_DeleteGroup(WHandle dbHandle_in, long lGroupId_in, long fDelete_in) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in, fDelete_in);

		// Id and flag are both boxed as WLong. There is no output wrapper, so logCallResult
		// receives only the status.
		ret = SPDB_AccApp_DeleteGroup(dbHandle_in, new WLong(lGroupId_in), new WLong(fDelete_in));

		logCallResult(ret);

		return ret;
	}

	/**
	 * AccWeb counterpart of AccApp_DeleteGroup; the id and flag are boxed the same way.
	 */
	@Override
	public int AccWeb_DeleteGroup(WHandle dbHandle_in, long lGroupId_in, long fDelete_in) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in, fDelete_in);

		ret = SPDB_AccWeb_DeleteGroup(dbHandle_in, new WLong(lGroupId_in), new WLong(fDelete_in));

		logCallResult(ret);

		return ret;
	}

	/**
	 * Sends the new name, icon and parent of an existing group in one native call. The Java order
	 * is id, name, icon, parent, and the native call receives them in that same order.
	 */
	@Override
	public int AccApp_ModifyGroup(WHandle dbHandle_in, long lGroupId_in, String szName_in, long nIcon_in, long lParentId_in) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in, szName_in, nIcon_in, lParentId_in);

		// The parent id is the last argument. The native declaration names that slot lFlags_in,
		// but the value sent is lParentId_in.
		ret = SPDB_AccApp_ModifyGroup(dbHandle_in, new WLong(lGroupId_in), new WString(szName_in), new WIcon(nIcon_in), new WLong(lParentId_in));

		logCallResult(ret);

		return ret;
	}

	/**
	 * AccWeb counterpart of AccApp_ModifyGroup, with the same argument order and boxing.
	 */
	@Override
	public int AccWeb_ModifyGroup(WHandle dbHandle_in, long lGroupId_in, String szName_in, long nIcon_in, long lParentId_in) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in, szName_in, nIcon_in, lParentId_in);

		ret = SPDB_AccWeb_ModifyGroup(dbHandle_in, new WLong(lGroupId_in), new WString(szName_in), new WIcon(nIcon_in), new WLong(lParentId_in));

		logCallResult(ret);

		return ret;
	}

	/**
	 * Counts the groups under one parent. The count is written into the caller's plCount_out and
	 * the int return is only the status, so callers must read both.
	 */
	@Override
	public int AccApp_GetGroupCount(WHandle dbHandle_in, long lParentId_in, WLong plCount_out) {
		int ret = 0;

		logCall(dbHandle_in, lParentId_in);

		// plCount_out occupies the native slot named lFlags_in; the name there does not reflect
		// what is passed.
		ret = SPDB_AccApp_GetGroupCount(dbHandle_in, new WLong(lParentId_in), plCount_out);

		logCallResult(ret, plCount_out);

		return ret;
	}

	/**
	 * AccWeb counterpart of AccApp_GetGroupCount; the count again comes back through plCount_out.
	 */
	@Override
	public int AccWeb_GetGroupCount(WHandle dbHandle_in, long lParentId_in, WLong plCount_out) {
		int ret = 0;

		logCall(dbHandle_in, lParentId_in);

		ret = SPDB_AccWeb_GetGroupCount(dbHandle_in, new WLong(lParentId_in), plCount_out);

		logCallResult(ret, plCount_out);

		return ret;
	}

	/**
	 * Reads one group by parent id and position, not by group id. Five output wrappers, for id,
	 * icon, name, created and modified, are passed through and all logged afterwards.
	 */
	@Override
	public int AccApp_GetGroup(WHandle dbHandle_in, long lParentId_in, long lIndex_in, WLong plGroupId_out, WIcon pIcon_out,
							   WString szName_out, WTimestamp pdCreated_out, WTimestamp pdModified_out) {
		int ret = 0;

		logCall(dbHandle_in, lParentId_in, lIndex_in);

		// The native declaration names its second and third slots lGroupId_in and
		// lParentGroupId_in, but the values sent are the parent id and the index, in that order.
		ret = SPDB_AccApp_GetGroup(dbHandle_in, new WLong(lParentId_in), new WLong(lIndex_in),
				plGroupId_out, pIcon_out, szName_out, pdCreated_out, pdModified_out);

		logCallResult(ret, plGroupId_out, pIcon_out, szName_out, pdCreated_out, pdModified_out);

		return ret;
	}

	/**
	 * AccWeb counterpart of AccApp_GetGroup; the same five outputs follow the two boxed selectors.
	 */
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

	/**
	 * Looks a group up by its id and returns its parent through plParentId_out, along with icon,
	 * name and three timestamps; pdDeleted_out is the extra output compared with the positional
	 * read.
	 */
	@Override
	public int AccApp_GetGroupById(WHandle dbHandle_in, long lGroupId_in, WLong plParentId_out, WIcon pIcon_out,
								   WString szName_out, WTimestamp pdCreated_out, WTimestamp pdModified_out, WTimestamp pdDeleted_out) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in);

		// The last timestamp slot is named pdAccessed_in in the native declaration but receives
		// pdDeleted_out.
		ret = SPDB_AccApp_GetGroupById(dbHandle_in, new WLong(lGroupId_in),
				plParentId_out, pIcon_out, szName_out, pdCreated_out, pdModified_out, pdDeleted_out);

		logCallResult(ret, plParentId_out, pIcon_out, szName_out, pdCreated_out, pdModified_out, pdDeleted_out);

		return ret;
	}

	/**
	 * AccWeb counterpart of AccApp_GetGroupById with the same seven outputs in the same order.
	 */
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

	/**
	 * Passes an FNGroups callback and the caller's pUserData_in straight to the native enumerator,
	 * together with the parent id and lEflags_in, both boxed as WLong.
	 */
	@Override
	public int AccApp_EnumerateGroups(WHandle dbHandle_in, long lParentId_in, FNGroups fnGroups_in, long lEflags_in, Object pUserData_in) {
		int ret = 0;

		logCall(dbHandle_in, lParentId_in, fnGroups_in, lEflags_in, pUserData_in);

		// Callback and user-data objects are not wrapped; the same references the caller gave are
		// handed to native code.
		ret = SPDB_AccApp_EnumerateGroups(dbHandle_in, new WLong(lParentId_in), fnGroups_in, new WLong(lEflags_in), pUserData_in);

		logCallResult(ret);

		return ret;
	}

	/**
	 * AccWeb counterpart of AccApp_EnumerateGroups; callback and user data again pass through
	 * unwrapped.
	 */
	@Override
	public int AccWeb_EnumerateGroups(WHandle dbHandle_in, long lParentId_in, FNGroups fnGroups_in, long lEflags_in, Object pUserData_in) {
		int ret = 0;

		logCall(dbHandle_in, lParentId_in, fnGroups_in, lEflags_in, pUserData_in);

		ret = SPDB_AccWeb_EnumerateGroups(dbHandle_in, new WLong(lParentId_in), fnGroups_in, new WLong(lEflags_in), pUserData_in);

		logCallResult(ret);

		return ret;
	}

	/**
	 * Creates an account in group lGroupId_in and passes two output wrappers, plAccountId_out and
	 * plAccountIdFoundByUrl_out, both of which are logged after the call. nType_in is boxed as
	 * WLong and nIcon_in as WIcon.
	 */
	@Override
	public int AccApp_CreateAccount(WHandle dbHandle_in, String szName_in, String szUrl_in, long nType_in, long nIcon_in,
									String szComment_in, long lGroupId_in, WLong plAccountId_out, WLong plAccountIdFoundByUrl_out) {
		int ret = 0;

		logCall(dbHandle_in, szName_in, szUrl_in, nType_in, nIcon_in, szComment_in, lGroupId_in);

		// Seven inputs are boxed in declaration order. The native declaration's names, such as
		// sLogin_in and lFlags_in, do not line up with these values; only the position counts.
		ret = SPDB_AccApp_CreateAccount(dbHandle_in, new WString(szName_in), new WString(szUrl_in), new WLong(nType_in), new WIcon(nIcon_in),
				new WString(szComment_in), new WLong(lGroupId_in), plAccountId_out, plAccountIdFoundByUrl_out);

		logCallResult(ret, plAccountId_out, plAccountIdFoundByUrl_out);

		return ret;
	}

	/**
	 * AccWeb counterpart of AccApp_CreateAccount with the same two output wrappers.
	 */
	@Override
	public int AccWeb_CreateAccount(WHandle dbHandle_in, String szName_in, String szUrl_in, long nType_in, long nIcon_in,
									String szComment_in, long lGroupId_in, WLong plAccountId_out, WLong plAccountIdFoundByUrl_out) {
		int ret = 0;

		logCall(dbHandle_in, szName_in, szUrl_in, nType_in, nIcon_in, szComment_in, lGroupId_in);

		// The URL is the second boxed value and the comment the sixth, the same positions as in
		// the AccApp call.
		ret = SPDB_AccWeb_CreateAccount(dbHandle_in, new WString(szName_in), new WString(szUrl_in), new WLong(nType_in), new WIcon(nIcon_in),
				new WString(szComment_in), new WLong(lGroupId_in), plAccountId_out, plAccountIdFoundByUrl_out);

		logCallResult(ret, plAccountId_out, plAccountIdFoundByUrl_out);

		return ret;
	}

	/**
	 * Deletes an account by id with a delete flag; AccApp_DirectDeleteAccount is the variant
	 * without a flag.
	 */
	@Override
	public int AccApp_DeleteAccount(WHandle dbHandle_in, long lAccountId_in, long fDelete_in) {
		int ret = 0;

		logCall(dbHandle_in, lAccountId_in, fDelete_in);

		ret = SPDB_AccApp_DeleteAccount(dbHandle_in, new WLong(lAccountId_in), new WLong(fDelete_in));

		logCallResult(ret);

		return ret;
	}

	/**
	 * AccWeb counterpart of AccApp_DeleteAccount.
	 */
	@Override
	public int AccWeb_DeleteAccount(WHandle dbHandle_in, long lAccountId_in, long fDelete_in) {
		int ret = 0;

		logCall(dbHandle_in, lAccountId_in, fDelete_in);

		ret = SPDB_AccWeb_DeleteAccount(dbHandle_in, new WLong(lAccountId_in), new WLong(fDelete_in));

		logCallResult(ret);

		return ret;
	}

	/**
	 * Sends every editable account property in one native call, including the target group
	 * lNewGroupId_in. plAccountIdFoundByUrl_out is the only output.
	 */
	@Override
	public int AccApp_ModifyAccount(WHandle dbHandle_in, long lAccountId_in, String szName_in, String szUrl_in, long nType_in,
									long nIcon_in, String szComment_in, long lNewGroupId_in, WLong plAccountIdFoundByUrl_out) {
		int ret = 0;

		logCall(dbHandle_in, lAccountId_in, szName_in, szUrl_in, nType_in, nIcon_in, szComment_in, lNewGroupId_in);

		// The account id leads and the new group id trails, with the same five property values
		// between them as in CreateAccount.
		ret = SPDB_AccApp_ModifyAccount(dbHandle_in, new WLong(lAccountId_in), new WString(szName_in),
				new WString(szUrl_in), new WLong(nType_in), new WIcon(nIcon_in),
				new WString(szComment_in), new WLong(lNewGroupId_in), plAccountIdFoundByUrl_out);

		logCallResult(ret, plAccountIdFoundByUrl_out);

		return ret;
	}

	/**
	 * AccWeb counterpart of AccApp_ModifyAccount with identical argument order.
	 */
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

	/**
	 * Counts the accounts in one group; the count comes back in plCount_out and the int return is
	 * the status.
	 */
	@Override
	public int AccApp_GetAccountCount(WHandle dbHandle_in, long lGroupId_in, WLong plCount_out) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in);

		ret = SPDB_AccApp_GetAccountCount(dbHandle_in, new WLong(lGroupId_in), plCount_out);

		logCallResult(ret, plCount_out);

		return ret;
	}

	/**
	 * AccWeb counterpart of AccApp_GetAccountCount.
	 */
	@Override
	public int AccWeb_GetAccountCount(WHandle dbHandle_in, long lGroupId_in, WLong plCount_out) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in);

		ret = SPDB_AccWeb_GetAccountCount(dbHandle_in, new WLong(lGroupId_in), plCount_out);

		logCallResult(ret, plCount_out);

		return ret;
	}

	/**
	 * Reads the account at position lIndex_in within lGroupId_in. Eight output wrappers are passed
	 * straight through in the order they are declared here.
	 */
	@Override
	public int AccApp_GetAccount(WHandle dbHandle_in, long lGroupId_in, long lIndex_in, WLong plAccountId_out, WString szName_out,
								 WString szUrl_out, WLong nType_out, WIcon pIcon_out, WString szComment_out, WTimestamp pdCreated_out,
								 WTimestamp pdModified_out) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in, lIndex_in);

		// nType_out occupies the slot the native declaration calls lFlags_in; as with all natives
		// here, only the position binds.
		ret = SPDB_AccApp_GetAccount(dbHandle_in, new WLong(lGroupId_in), new WLong(lIndex_in), plAccountId_out,
				szName_out, szUrl_out, nType_out, pIcon_out, szComment_out, pdCreated_out, pdModified_out);

		logCallResult(ret, plAccountId_out, szName_out, szUrl_out, nType_out, pIcon_out, szComment_out, pdCreated_out, pdModified_out);

		return ret;
	}

	/**
	 * AccWeb counterpart of AccApp_GetAccount with the same eight outputs.
	 */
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

	/**
	 * By-id variant: the owning group is returned through plGroupId_out and pdDeleted_out is
	 * added. The account id is the only input besides the handle.
	 */
	@Override
	public int AccApp_GetAccountById(WHandle dbHandle_in, long lAccountId_in, WLong plGroupId_out, WString szName_out,
									 WString szUrl_out, WLong nType_out, WIcon pIcon_out, WString szComment_out, WTimestamp pdCreated_out,
									 WTimestamp pdModified_out, WTimestamp pdDeleted_out) {
		int ret = 0;

		logCall(dbHandle_in, lAccountId_in);

		// The native declaration names the third slot lFlags_in, but it receives plGroupId_out.
		ret = SPDB_AccApp_GetAccountById(dbHandle_in, new WLong(lAccountId_in), plGroupId_out, szName_out, szUrl_out,
				nType_out, pIcon_out, szComment_out, pdCreated_out, pdModified_out, pdDeleted_out);

		logCallResult(ret, plGroupId_out, szName_out, szUrl_out, nType_out, pIcon_out, szComment_out, pdCreated_out,
				pdModified_out, pdDeleted_out);

		return ret;
	}

	/**
	 * AccWeb counterpart of AccApp_GetAccountById.
	 */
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

	/**
	 * Passes an FNAccounts callback, the group id and lEFlags_in to the native enumerator; the
	 * user data is passed as is.
	 */
	@Override
	public int AccApp_EnumerateAccounts(WHandle dbHandle_in, long lGroupId_in, FNAccounts fnAccounts_in, long lEFlags_in, Object pUserData_in) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in, fnAccounts_in, lEFlags_in, pUserData_in);

		ret = SPDB_AccApp_EnumerateAccounts(dbHandle_in, new WLong(lGroupId_in), fnAccounts_in, new WLong(lEFlags_in), pUserData_in);

		logCallResult(ret);

		return ret;
	}

	/**
	 * AccWeb counterpart of AccApp_EnumerateAccounts.
	 */
	@Override
	public int AccWeb_EnumerateAccounts(WHandle dbHandle_in, long lGroupId_in, FNAccounts fnAccounts_in, long lEFlags_in, Object pUserData_in) {
		int ret = 0;

		logCall(dbHandle_in, lGroupId_in, fnAccounts_in, lEFlags_in, pUserData_in);

		ret = SPDB_AccWeb_EnumerateAccounts(dbHandle_in, new WLong(lGroupId_in), fnAccounts_in, new WLong(lEFlags_in), pUserData_in);

		logCallResult(ret);

		return ret;
	}

	/**
	 * Enumerates accounts matched against a URL and filtered by lAccountTypeBitmask_in. The URL is
	 * boxed as WString, the bitmask and lEFlags_in as WLong, and the callback and user data are
	 * passed through.
	 */
	@Override
	public int AccApp_EnumerateAccountsByUrl(WHandle dbHandle_in, String wszUrl_in, long lAccountTypeBitmask_in, FNAccounts fnAccounts_in, long lEFlags_in, Object pUserData_in) {
		int ret = 0;

		logCall(dbHandle_in, wszUrl_in, lAccountTypeBitmask_in, fnAccounts_in, lEFlags_in, pUserData_in);

		// The native declaration names these slots lFlags_in and lMaxCount_in, but they receive
		// the type bitmask and the enumeration flags respectively.
		ret = SPDB_AccApp_EnumerateAccountsByUrl(dbHandle_in, new WString(wszUrl_in), new WLong(lAccountTypeBitmask_in), fnAccounts_in, new WLong(lEFlags_in), pUserData_in);

		logCallResult(ret);

		return ret;
	}

	/**
	 * AccWeb counterpart; the bitmask parameter here is named lEntryTypeBitmask_in but fills the
	 * same native slot as the AccApp one.
	 */
	@Override
	public int AccWeb_EnumerateAccountsByUrl(WHandle dbHandle_in, String wszUrl_in, long lEntryTypeBitmask_in, FNAccounts fnAccounts_in, long lEFlags_in, Object pUserData_in) {
		int ret = 0;

		logCall(dbHandle_in, wszUrl_in, lEntryTypeBitmask_in, fnAccounts_in, lEFlags_in, pUserData_in);

		ret = SPDB_AccWeb_EnumerateAccountsByUrl(dbHandle_in, new WString(wszUrl_in), new WLong(lEntryTypeBitmask_in), fnAccounts_in, new WLong(lEFlags_in), pUserData_in);

		logCallResult(ret);

		return ret;
	}

	/**
	 * Needs no database handle. It converts one URL into the split form written into
	 * pwszCommaUrl_out, under options chosen by lBitmask_in.
	 */
	@Override
	public int AccWeb_EncodeUrlToSplittedForm(String wszUrl_in, WString pwszCommaUrl_out, long lBitmask_in) {
		int ret = 0;

		logCall(wszUrl_in, lBitmask_in);

		// The output wrapper sits between the URL and the bitmask, matching the native
		// declaration's order.
		ret = SPDB_AccWeb_EncodeUrlToSplittedForm(new WString(wszUrl_in), pwszCommaUrl_out, new WLong(lBitmask_in));

		logCallResult(ret, pwszCommaUrl_out);

		return ret;
	}

	/**
	 * Compares two URLs without a database handle. There is no output wrapper, so the int returned
	 * from the native call is the only way a result can come back.
	 */
	@Override
	public int AccWeb_CompareUrls(String wszUrl1_in, String wszUrl2_in, long lBitmask_in) {
		// ret is left unassigned until the native call; the other wrappers start from 0, but both
		// forms end with the native value.
		int ret;

		logCall(wszUrl1_in, wszUrl2_in, lBitmask_in);

		// Both URLs are boxed separately and the bitmask follows, so the order of the two strings
		// is kept as given.
		ret = SPDB_AccWeb_CompareUrls(new WString(wszUrl1_in), new WString(wszUrl2_in), new WLong(lBitmask_in));

		logCallResult(ret);

		return ret;
	}

	/*
	 * Implementation of SPDB library interfaces.
	 */

  //---------------------------------------------------
  // Account fields operations 
  //---------------------------------------------------  

  @Override
  public int Acc_CreateAccountField(
      WHandle dbHandle_in, 
      long lAccountId_in, 
      long lFieldType_in,
      String szFieldName_in, 
      String szFieldValue_in, 
      WLong plFieldId_out) 
  {
    // the field value is masked so that it never reaches the log
    logCall(dbHandle_in, lAccountId_in, lFieldType_in, szFieldName_in, "***");
    // Five boxed inputs plus plFieldId_out. The field value reaches native code unmasked; masking
    // only affects what is given to logCall.
    int ret = SPDB_Acc_CreateAccountField(
        dbHandle_in, 
        new WLong(lAccountId_in), 
        new WLong(lFieldType_in),
        new WString(szFieldName_in), 
        new WString(szFieldValue_in), 
        plFieldId_out);
    // Only the new field id is logged after the call, so the value never appears in either log
    // call.
    logCallResult(ret, plFieldId_out);
    return ret;
  }

  /**
   * Deletes an account field by its own id alone, with no account id; fDelete_in goes through as a
   * WLong flag.
   */
  @Override
  public int Acc_DeleteAccountField(WHandle dbHandle_in, long lFieldId_in, long fDelete_in) {
    logCall(dbHandle_in, lFieldId_in, fDelete_in);
    // The native names are lAccountId_in and lFieldId_in, but the values sent are the field id and
    // the delete flag.
    int ret = SPDB_Acc_DeleteAccountField(dbHandle_in, new WLong(lFieldId_in), new WLong(fDelete_in));
    logCallResult(ret);
    return ret;
  }

  /**
   * Changes the type, name and value of a field addressed by lFieldId_in alone; the owning account
   * is not passed.
   */
  @Override
  public int Acc_ModifyAccountField(
      WHandle dbHandle_in, 
      long lFieldId_in, 
      long lFieldType_in,
      String szFieldName_in, 
      String szFieldValue_in) 
  {
    // the field value is masked so that it never reaches the log
    logCall(dbHandle_in, lFieldId_in, lFieldType_in, szFieldName_in, "***");
    // The value is sent to native code in full; only logCall sees "***".
    int ret = SPDB_Acc_ModifyAccountField(
        dbHandle_in, 
        new WLong(lFieldId_in), 
        new WLong(lFieldType_in),
        new WString(szFieldName_in), 
        new WString(szFieldValue_in));
    logCallResult(ret);
    return ret;
  }

  /**
   * Counts the fields of one account; the count comes back through plCount_out.
   */
  @Override
  public int Acc_GetAccountFieldCount(WHandle dbHandle_in, long lAccountId_in, WLong plCount_out) {
    logCall(dbHandle_in, lAccountId_in);
    // The native declaration calls the output slot lFlags_in; it receives plCount_out.
    int ret = SPDB_Acc_GetAccountFieldCount(dbHandle_in, new WLong(lAccountId_in), plCount_out);
    logCallResult(ret, plCount_out);
    return ret;
  }

  /**
   * Reads the field at lIndex_in of an account into six output wrappers. szFieldValue_out is
   * filled like the others, but the WString itself is never given to logCallResult.
   */
  @Override
  public int Acc_GetAccountField(
      WHandle dbHandle_in, 
      long lAccountId_in, 
      long lIndex_in,
      WLong plFieldId_out, 
      WLong plFieldType_out, 
      WString szFieldName_out,
      WString szFieldValue_out, 
      WTimestamp pdCreated_out, 
      WTimestamp pdModified_out) 
  {
    logCall(dbHandle_in, lAccountId_in, lIndex_in);
    // The native names for the fourth to sixth slots are lGroupId_in, lFlags_in and sName_out, but
    // they receive the field id, field type and field name outputs.
    int ret = SPDB_Acc_GetAccountField(
        dbHandle_in, 
        new WLong(lAccountId_in), 
        new WLong(lIndex_in),
        plFieldId_out, 
        plFieldType_out, 
        szFieldName_out, 
        szFieldValue_out, 
        pdCreated_out, 
        pdModified_out);
    // the field value is masked so that it never reaches the log
    logCallResult(ret, plFieldId_out, plFieldType_out, szFieldName_out, "***", pdCreated_out, pdModified_out);
    return ret;
  }

  /**
   * By-id read of an account field. plAccountId_out returns the owning account, the by-id
   * counterpart of the account id that Acc_GetAccountField takes as input.
   */
  @Override
  public int Acc_GetAccountFieldById(
      WHandle dbHandle_in, 
      long lFieldId_in, 
      WLong plAccountId_out,
      WLong plFieldType_out, 
      WString szFieldName_out, 
      WString szFieldValue_out, 
      WTimestamp pdCreated_out,
      WTimestamp pdModified_out, 
      WTimestamp pdDeleted_out) 
  {
    logCall(dbHandle_in, lFieldId_in);
    // Eight wrappers follow the boxed field id; the first native slot after the handle is named
    // lAccountId_in but carries the field id.
    int ret = SPDB_Acc_GetAccountFieldById(
        dbHandle_in, 
        new WLong(lFieldId_in), 
        plAccountId_out,
        plFieldType_out, 
        szFieldName_out, 
        szFieldValue_out, 
        pdCreated_out, 
        pdModified_out, 
        pdDeleted_out);
    // the field value is masked so that it never reaches the log
    logCallResult(ret, plAccountId_out, plFieldType_out, szFieldName_out, "***", pdCreated_out, pdModified_out, pdDeleted_out);
    return ret;
  }

  /**
   * Passes an FNAccountFields callback for one account to the native enumerator.
   */
  @Override
  public int Acc_EnumerateAccountFields(
      WHandle dbHandle_in, 
      long lAccountId_in, 
      FNAccountFields fnAccountFields_in,
      long lEFlags_in, 
      Object pUserData_in) 
  {
    logCall(dbHandle_in, lAccountId_in, fnAccountFields_in, lEFlags_in, pUserData_in);
    // The account id and lEFlags_in are boxed as WLong; the callback and user data are passed
    // unchanged.
    int ret = SPDB_Acc_EnumerateAccountFields(dbHandle_in, 
        new WLong(lAccountId_in), 
        fnAccountFields_in, 
        new WLong(lEFlags_in), 
        pUserData_in);
    logCallResult(ret);
    return ret;
  }

  //---------------------------------------------------
  // Account logins operations 
  //---------------------------------------------------
  
  @Override
  public int Acc_CreateLogin(
      WHandle dbHandle_in, 
      String szUserName_in, 
      String szPassword_in,
      String szDescription_in, 
      long lLoginFlags_in, 
      long pExpirationDate_in, 
      long lAccountId_in,
      WLong plLoginId_out) 
  {
    // the password is masked so that it never reaches the log
    logCall(dbHandle_in, szUserName_in, "***", szDescription_in, lLoginFlags_in, pExpirationDate_in, lAccountId_in);
    // pExpirationDate_in is a plain long boxed into a WTimestamp. User name, password and
    // description follow as WStrings in that order, and the password is sent unmasked.
    int ret = SPDB_Acc_CreateLogin(
        dbHandle_in, 
        new WString(szUserName_in), 
        new WString(szPassword_in),
        new WString(szDescription_in), 
        new WLong(lLoginFlags_in), 
        new WTimestamp(pExpirationDate_in), 
        new WLong(lAccountId_in),
        plLoginId_out);
    // Only the new login id is logged after the call.
    logCallResult(ret, plLoginId_out);
    return ret;
  }

  /**
   * Links an existing login to an account using the two ids; no new id is produced, only a status.
   */
  @Override
  public int Acc_CreateLoginLink(WHandle dbHandle_in, long lLoginId_in, long lAccountId_in) {
    logCall(dbHandle_in, lLoginId_in, lAccountId_in);
    // Login id first, account id second, the same order in which the native declaration names
    // them.
    int ret = SPDB_Acc_CreateLoginLink(dbHandle_in, new WLong(lLoginId_in), new WLong(lAccountId_in));
    logCallResult(ret);
    return ret;
  }

  /**
   * Walks the links of one login with an FNLinks callback; the login id is the only selector.
   */
  @Override
  public int Acc_EnumerateLoginLinks(
      WHandle dbHandle_in, 
      long lLoginId_in, 
      FNLinks fnLinks_in,
      long lEFlags_in, 
      Object pUserData_in) 
  {
    logCall(dbHandle_in, lLoginId_in, fnLinks_in, lEFlags_in, pUserData_in);
    // The login id and flags are boxed as WLong; the callback and user data pass through
    // unchanged.
    int ret = SPDB_Acc_EnumerateLoginLinks(
        dbHandle_in, 
        new WLong(lLoginId_in), 
        fnLinks_in, 
        new WLong(lEFlags_in),
        pUserData_in);
    logCallResult(ret);
    return ret;
  }

  /**
   * Counts the links of one login; the result comes back in plCount_out.
   */
  @Override
  public int Acc_GetLoginLinksCount(WHandle dbHandle_in, long lLoginId_in, WLong plCount_out) {
    logCall(dbHandle_in, lLoginId_in);
    int ret = SPDB_Acc_GetLoginLinksCount(dbHandle_in, new WLong(lLoginId_in), plCount_out);
    logCallResult(ret, plCount_out);
    return ret;
  }

  /**
   * Needs both the login id and the account id, unlike the field delete that uses the field id
   * alone. The flag is the third value boxed.
   */
  @Override
  public int Acc_DeleteLogin(WHandle dbHandle_in, long lLoginId_in, long lAccountId_in, long fDelete_in) {
    logCall(dbHandle_in, lLoginId_in, lAccountId_in, fDelete_in);
    int ret = SPDB_Acc_DeleteLogin(dbHandle_in, new WLong(lLoginId_in), new WLong(lAccountId_in), new WLong(fDelete_in));
    logCallResult(ret);
    return ret;
  }

  /**
   * Sends the full login record: user name, password, description, flags and expiry. There is no
   * output wrapper.
   */
  @Override
  public int Acc_ModifyLogin(
      WHandle dbHandle_in, 
      long lLoginId_in, 
      String szUserName_in,
      String szPassword_in, 
      String szDescription_in, 
      long lLoginFlags_in, 
      long pExpirationDate_in) 
  {
    // the password is masked so that it never reaches the log
    logCall(dbHandle_in, lLoginId_in, szUserName_in, "***", szDescription_in, lLoginFlags_in, pExpirationDate_in);
    // The expiry goes through as a new WTimestamp, the same conversion Acc_CreateLogin uses.
    int ret = SPDB_Acc_ModifyLogin(
        dbHandle_in, 
        new WLong(lLoginId_in), 
        new WString(szUserName_in),
        new WString(szPassword_in), 
        new WString(szDescription_in), 
        new WLong(lLoginFlags_in), 
        new WTimestamp(pExpirationDate_in));
    logCallResult(ret);
    return ret;
  }

  /**
   * Counts the logins of an account; the count comes back in plCount_out.
   */
  @Override
  public int Acc_GetLoginCount(WHandle dbHandle_in, long lAccountId_in, WLong plCount_out) {
    logCall(dbHandle_in, lAccountId_in);
    int ret = SPDB_Acc_GetLoginCount(dbHandle_in, new WLong(lAccountId_in), plCount_out);
    logCallResult(ret, plCount_out);
    return ret;
  }

  /**
   * Reads the login at lIndex_in of an account. There are eight outputs, and the password output
   * is left out of logCallResult in favour of "***".
   */
  @Override
  public int Acc_GetLogin(
      WHandle dbHandle_in, 
      long lAccountId_in, 
      long lIndex_in, 
      WLong plLoginId_out,
      WString szUserName_out, 
      WString szPassword_out, 
      WString szDescription_out,
      WLong plLoginFlags_out, 
      WTimestamp pExpirationDate_out, 
      WTimestamp pdCreated_out, 
      WTimestamp pdModified_out) 
  {
    logCall(dbHandle_in, lAccountId_in, lIndex_in);
    // The native names the second and third slots lLoginId_in and lAccountId_in, but they receive
    // the account id and the index.
    int ret = SPDB_Acc_GetLogin(
        dbHandle_in, 
        new WLong(lAccountId_in), 
        new WLong(lIndex_in), 
        plLoginId_out,
        szUserName_out, 
        szPassword_out, 
        szDescription_out, 
        plLoginFlags_out, 
        pExpirationDate_out, 
        pdCreated_out, 
        pdModified_out);
    // the password is masked so that it never reaches the log
    logCallResult(ret, plLoginId_out, szUserName_out, "***", szDescription_out, plLoginFlags_out, pExpirationDate_out, pdCreated_out, pdModified_out);
    return ret;
  }

  /**
   * There is no login id output, since the id is the input. The remaining outputs mirror
   * Acc_GetLogin, plus pdDeleted_out.
   */
  @Override
  public int Acc_GetLoginById(
      WHandle dbHandle_in, 
      long lLoginId_in, 
      WString szUserName_out, 
      WString szPassword_out,
      WString szDescription_out, 
      WLong plLoginFlags_out, 
      WTimestamp pExpirationDate_out, 
      WTimestamp pdCreated_out,
      WTimestamp pdModified_out, 
      WTimestamp pdDeleted_out) 
  {
    logCall(dbHandle_in, lLoginId_in);
    // Eight output wrappers follow the boxed login id in the order declared above.
    int ret = SPDB_Acc_GetLoginById(
        dbHandle_in, 
        new WLong(lLoginId_in), 
        szUserName_out, 
        szPassword_out,
        szDescription_out, 
        plLoginFlags_out, 
        pExpirationDate_out, 
        pdCreated_out,
        pdModified_out, 
        pdDeleted_out);
    // the password is masked so that it never reaches the log
    logCallResult(ret, szUserName_out, "***", szDescription_out, plLoginFlags_out, pExpirationDate_out, pdCreated_out, pdModified_out, pdDeleted_out);
    return ret;
  }

  /**
   * Passes an FNLogins callback for one account to the native enumerator.
   */
  @Override
  public int Acc_EnumerateLogins(
      WHandle dbHandle_in, 
      long lAccountId_in, 
      FNLogins fnLogins_in,
      long lEFlags_in, 
      Object pUserData_in) 
  {
    logCall(dbHandle_in, lAccountId_in, fnLogins_in, lEFlags_in, pUserData_in);
    // Account id and flags are boxed; the callback and user data pass through.
    int ret = SPDB_Acc_EnumerateLogins(
        dbHandle_in, 
        new WLong(lAccountId_in), 
        fnLogins_in, 
        new WLong(lEFlags_in), 
        pUserData_in);
    logCallResult(ret);
    return ret;
  }

  
  //---------------------------------------------------
  // Link values operations
  //---------------------------------------------------
  
  @Override
  public int Acc_CreateLinkValue(
      WHandle dbHandle_in, 
      long lAccountId_in, 
      long lLoginId_in, 
      long lFieldId_in,
      String szValue_in) 
  {
    // the value is masked so that it never reaches the log
    logCall(dbHandle_in, lAccountId_in, lLoginId_in, lFieldId_in, "***");
    // A link value is keyed by the triple of account, login and field id, and no id is returned,
    // so later calls must repeat the same triple. The value is sent unmasked.
    int ret = SPDB_Acc_CreateLinkValue(
        dbHandle_in, 
        new WLong(lAccountId_in), 
        new WLong(lLoginId_in), 
        new WLong(lFieldId_in),
        new WString(szValue_in));
    // There is no output wrapper, so only the status is logged.
    logCallResult(ret);
    return ret;
  }

  /**
   * Deletes the link value selected by the same account, login and field triple, passing
   * fDelete_in as a fourth WLong.
   */
  @Override
  public int Acc_DeleteLinkValue(
      WHandle dbHandle_in, 
      long lAccountId_in, 
      long lLoginId_in, 
      long lFieldId_in, 
      long fDelete_in) 
  {
    // The whole triple and the flag are logged, since none of them is secret.
    logCall(dbHandle_in, lAccountId_in, lLoginId_in, lFieldId_in, fDelete_in);
    int ret = SPDB_Acc_DeleteLinkValue(
        dbHandle_in, 
        new WLong(lAccountId_in), 
        new WLong(lLoginId_in), 
        new WLong(lFieldId_in), 
        new WLong(fDelete_in));
    logCallResult(ret);
    return ret;
  }

  /**
   * Replaces the value stored under the account, login and field triple.
   */
  @Override
  public int Acc_ModifyLinkValue(
      WHandle dbHandle_in, 
      long lAccountId_in, 
      long lLoginId_in, 
      long lFieldId_in,
      String szValue_in) 
  {
    // the value is masked so that it never reaches the log
    logCall(dbHandle_in, lAccountId_in, lLoginId_in, lFieldId_in, "***");
    // The new value goes to native code in full; the log call above received "***".
    int ret = SPDB_Acc_ModifyLinkValue(
        dbHandle_in, 
        new WLong(lAccountId_in), 
        new WLong(lLoginId_in), 
        new WLong(lFieldId_in),
        new WString(szValue_in));
    logCallResult(ret);
    return ret;
  }

  /**
   * Read addressed by the same account, login and field triple. Only the value and pdDeleted_out
   * are outputs, and the value is masked in the log.
   */
  @Override
  public int Acc_GetLinkValueById(
      WHandle dbHandle_in, 
      long lAccountId_in, 
      long lLoginId_in,
      long lFieldId_in, 
      WString szValue_out, 
      WTimestamp pdDeleted_out) 
  {
    logCall(dbHandle_in, lAccountId_in, lLoginId_in, lFieldId_in);
    // The last native slot is named pdModified_in but receives pdDeleted_out.
    int ret = SPDB_Acc_GetLinkValueById(
        dbHandle_in, 
        new WLong(lAccountId_in), 
        new WLong(lLoginId_in),
        new WLong(lFieldId_in), 
        szValue_out, 
        pdDeleted_out);
    // the value is masked so that it never reaches the log
    logCallResult(ret, "***", pdDeleted_out);
    return ret;
  }

  /**
   * Enumerates the link values of one account and login pair through an FNLinkValues callback.
   */
  @Override
  public int Acc_EnumLinkValues(
      WHandle dbHandle_in,
      long lAccountId_in, 
      long lLoginId_in, 
      FNLinkValues fnlinkValues_in, 
      long lEFlags_in,
      Object pUserData_in) 
  {
    logCall(dbHandle_in, lAccountId_in, lLoginId_in, fnlinkValues_in, lEFlags_in, pUserData_in);
    // Two ids and the flags are boxed; the callback and user data are passed through.
    int ret = SPDB_Acc_EnumLinkValues(
        dbHandle_in,
        new WLong(lAccountId_in), 
        new WLong(lLoginId_in), 
        fnlinkValues_in, 
        new WLong(lEFlags_in),
        pUserData_in);
    logCallResult(ret);
    return ret;
  }

  //---------------------------------------------------
  // Memo Groups operations
  //---------------------------------------------------
  
  @Override
  public int Memo_CreateGroup(WHandle dbHandle_in, String szName_in, long lParentId_in, long Icon_in, WLong plGroupId_out) {
    logCall(dbHandle_in, szName_in, lParentId_in, Icon_in);
    
    // Same shape as AccApp_CreateGroup: name, parent id and icon are boxed, the new id goes
    // through plGroupId_out, and the call is routed to the memo group native function.
    int ret = SPDB_Memo_CreateGroup(
        dbHandle_in, 
        new WString(szName_in), 
        new WLong(lParentId_in), 
        new WIcon(Icon_in), 
        plGroupId_out);

    // The new group id is logged after the call, as in the other create calls.
    logCallResult(ret, plGroupId_out);
    return ret;
  }

  @Override
  public int Memo_DeleteGroup(WHandle dbHandle_in, long lGroupId_in, long fDelete_in) {
    logCall(dbHandle_in, lGroupId_in, fDelete_in);
    
    // Group id and flag are boxed as WLong, the same pattern as the account group deletes.
    int ret = SPDB_Memo_DeleteGroup(
        dbHandle_in, 
        new WLong(lGroupId_in), 
        new WLong(fDelete_in));
    
    logCallResult(ret);

    return ret;
  }

  /**
   * Changes the name, icon and parent of a memo group in one call.
   */
  @Override
  public int Memo_ModifyGroup(WHandle dbHandle_in, long lGroupId_in, String szName_in, long nIcon_in, long lParentId_in) {
    logCall(dbHandle_in, lGroupId_in, szName_in, nIcon_in, lParentId_in);
    
    // The native declaration names its slots parentId, name, icon and groupId, but the values sent
    // are the group id, name, icon and parent id, in that order.
    int ret = SPDB_Memo_ModifyGroup(
        dbHandle_in,
        new WLong(lGroupId_in), 
        new WString(szName_in), 
        new WIcon(nIcon_in),
        new WLong(lParentId_in));

    logCallResult(ret);
    
    return ret;
  }

  @Override
  public int Memo_GetGroupCount(WHandle dbHandle_in, long lParentId_in, WLong plCount_out) {
    logCall(dbHandle_in, lParentId_in);
    
    // Counts the memo groups under lParentId_in; the value comes back in plCount_out.
    int ret = SPDB_Memo_GetGroupCount(
        dbHandle_in,
        new WLong(lParentId_in), 
        plCount_out);
    
    logCallResult(ret, plCount_out);
    
    return ret;
  }

  @Override
  public int Memo_GetGroup(
      WHandle dbHandle_in, 
      long lParentId_in, 
      long lIndex_in, 
      WLong plGroupId_out,
      WIcon pIcon_out, 
      WString szName_out, 
      WTimestamp pdCreated_out, 
      WTimestamp pdModified_out) 
  {
    logCall(dbHandle_in, lParentId_in, lIndex_in);
    
    // The native names are parentId, sequence and groupId, and they match what is sent: parent id,
    // index, and the group id output.
    int ret = SPDB_Memo_GetGroup(
        dbHandle_in,
        new WLong(lParentId_in), 
        new WLong(lIndex_in), 
        plGroupId_out,
        pIcon_out, 
        szName_out, 
        pdCreated_out, 
        pdModified_out);
    
    logCallResult(ret, plGroupId_out, pIcon_out, szName_out, pdCreated_out, pdModified_out);
    
    return ret;
  }

  @Override
  public int Memo_GetGroupById(
      WHandle dbHandle_in, 
      long lGouprId_in, 
      WLong plParentId_out,
      WIcon pIcon_out, 
      WString szName_out, 
      WTimestamp pdCreated_out,
      WTimestamp pdModified_out, 
      WTimestamp pdDeleted_out) 
  {
    logCall(dbHandle_in, lGouprId_in);
        
    // The native declaration calls the second slot parentId, but it receives the group id being
    // looked up; plParentId_out fills the slot named groupId.
    int ret = SPDB_Memo_GetGroupById(
        dbHandle_in,
        new WLong(lGouprId_in), 
        plParentId_out,
        pIcon_out, 
        szName_out, 
        pdCreated_out,
        pdModified_out, 
        pdDeleted_out);

    logCallResult(ret, plParentId_out, pIcon_out, szName_out, pdCreated_out, pdModified_out, pdDeleted_out);

    return ret;
  }

  @Override
  public int Memo_EnumerateGroup(
      WHandle dbHandle_in, 
      long lParentId_in, 
      FNGroups fnGroups_in,
      long lEFlags_in, 
      Object pUserData_in) 
  {
    logCall(dbHandle_in, lParentId_in, fnGroups_in, lEFlags_in, pUserData_in);

    // Parent id and flags are boxed; the FNGroups callback is the same callback type the account
    // group enumerators use.
    int ret = SPDB_Memo_EnumerateGroup(
        dbHandle_in,
        new WLong(lParentId_in), 
        fnGroups_in,
        new WLong(lEFlags_in), 
        pUserData_in);
    
    logCallResult(ret);
    
    return ret;
  }

  //---------------------------------------------------
  // Secure memos operations
  //---------------------------------------------------
  
  @Override
  public int Memo_CreateSecureMemo(
      WHandle dbHandle_in, 
      String szName_in, 
      long nIcon_in, 
      long lGroupId_in, 
      String szMemo_in,
      WLong plMemoId_out) 
  {
    // the memo text is masked so that it never reaches the log
    logCall(dbHandle_in, szName_in, nIcon_in, lGroupId_in, "***");

    // The memo text is the fifth argument and reaches native code unmasked. The order here is
    // name, icon, group id, text, whereas the group calls put the parent id before the icon.
    int ret = SPDB_Memo_CreateSecureMemo(
        dbHandle_in,
        new WString(szName_in),
        new WIcon(nIcon_in),
        new WLong(lGroupId_in), 
        new WString(szMemo_in),
        plMemoId_out);

    // Only the new memo id is logged after the call.
    logCallResult(ret, plMemoId_out);
    
    return ret;
  }

  @Override
  public int Memo_DeleteSecureMemo(WHandle dbHandle_in, long lMemoId_in, long fDelete_in) {
    logCall(dbHandle_in, lMemoId_in, fDelete_in);

    // Memo id and delete flag are boxed as WLong.
    int ret = SPDB_Memo_DeleteSecureMemo(
        dbHandle_in,
        new WLong(lMemoId_in), 
        new WLong(fDelete_in));

    logCallResult(ret);
    
    return ret;
    
  }

  @Override
  public int Memo_ModifySecureMemo(
      WHandle dbHandle_in, 
      long lMemoId_in, 
      String szName_in, 
      long Icon_in, 
      long lGroupId_in,
      String szMemo_in) 
  {
    // the memo text is masked so that it never reaches the log
    logCall(dbHandle_in, lMemoId_in, szName_in, Icon_in, lGroupId_in, "***");
    
    // The native declaration labels the second and fifth slots groupId and memoId, but the values
    // sent there are the memo id and the group id.
    int ret = SPDB_Memo_ModifySecureMemo(
        dbHandle_in,
        new WLong(lMemoId_in), 
        new WString(szName_in), 
        new WIcon(Icon_in), 
        new WLong(lGroupId_in),
        new WString(szMemo_in));
    
    logCallResult(ret);
    
    return ret;
  }

  @Override
  public int Memo_GetSecureMemoCount(WHandle dbHandle_in, long lGroupId_in, WLong plCount_out) {
    logCall(dbHandle_in, lGroupId_in);
    
    // The count of memos in lGroupId_in comes back through plCount_out.
    int ret = SPDB_Memo_GetSecureMemoCount(
        dbHandle_in,
        new WLong(lGroupId_in), 
        plCount_out);

    logCallResult(ret, plCount_out);

    return ret;
  }

  @Override
  public int Memo_GetSecureMemo(
      WHandle dbHandle_in, 
      long lGroupId_in, 
      long lIndex_in, 
      WLong plMemoId_out,
      WIcon pIcon_out, 
      WString szName_out, 
      WString szMemo_out, 
      WLong plMaxSize_inout, 
      WTimestamp pdCreated_out,
      WTimestamp pdModified_out) 
  {
    // plMaxSize_inout is logged before the call as well as after it, so both the value the caller
    // set and the value left by the native call are recorded.
    logCall(dbHandle_in, lGroupId_in, lIndex_in, plMaxSize_inout);
    
    // The same plMaxSize_inout object is handed to native code between the two log calls. The
    // native declaration names that slot msgType, but it receives this size wrapper.
    int ret = SPDB_Memo_GetSecureMemo(
        dbHandle_in,
        new WLong(lGroupId_in), 
        new WLong(lIndex_in), 
        plMemoId_out,
        pIcon_out, 
        szName_out, 
        szMemo_out, 
        plMaxSize_inout, 
        pdCreated_out,
        pdModified_out);

    // the memo text is masked so that it never reaches the log
    logCallResult(ret, plMemoId_out, pIcon_out, szName_out, "***", plMaxSize_inout, pdCreated_out, pdModified_out);
    
    return ret;
  }

  @Override
  public int Memo_GetSecureMemoById(
      WHandle dbHandle_in, 
      long lMemoId_in, 
      WLong plGroupId_out, 
      WIcon pIcon_out,
      WString szName_out,
      WString szMemo_out, 
      WLong plMaxSize_inout, 
      WTimestamp pdCreated_out, 
      WTimestamp pdModified_out,
      WTimestamp pdDeleted_out) 
  {
    // As in Memo_GetSecureMemo, the in-out size is logged on the way in.
    logCall(dbHandle_in, lMemoId_in, plMaxSize_inout);
    
    // The native names the second and third slots groupId and memoId, but they receive the memo id
    // and the group id output.
    int ret = SPDB_Memo_GetSecureMemoById(
        dbHandle_in,
        new WLong(lMemoId_in), 
        plGroupId_out, 
        pIcon_out,
        szName_out,
        szMemo_out, 
        plMaxSize_inout, 
        pdCreated_out, 
        pdModified_out,
        pdDeleted_out);
    
    // the memo text is masked so that it never reaches the log
    logCallResult(ret, plGroupId_out, pIcon_out, szName_out, "***", plMaxSize_inout, pdCreated_out, pdModified_out, pdDeleted_out);
    
    return ret;
  }

  @Override
  public int Memo_EnumerateSecureMemos(
      WHandle dbHandle_in, 
      long lGroupId_in, 
      FNMemos fnMemos_in,
      long lEFlags_in,
      Object pUserData_in) 
  {
    logCall(dbHandle_in, lGroupId_in, fnMemos_in, lEFlags_in, pUserData_in);
    
    // Group id and flags are boxed; the FNMemos callback and user data pass through.
    int ret = SPDB_Memo_EnumerateSecureMemos(
        dbHandle_in,
        new WLong(lGroupId_in), 
        fnMemos_in,
        new WLong(lEFlags_in),
        pUserData_in);
    
    logCallResult(ret);
    
    return ret;
  }

  //---------------------------------------------------
  // Identity Manager operations
  //---------------------------------------------------
  
  @Override
  public int Identity_CreateEntry(WHandle dbHandle_in, String szName_in, WLong plIdentityId_out) {
    logCall(dbHandle_in, szName_in);

    // Creates an identity from its name alone; the new id comes back in plIdentityId_out.
    int ret = SPDB_Identity_CreateEntry(
        dbHandle_in,
        new WString(szName_in),
        plIdentityId_out);

    logCallResult(ret, plIdentityId_out);

    return ret;
  }

  @Override
  public int Identity_DeleteEntry(WHandle dbHandle_in, long lIdentityId_in, long fDelete_in) {
    logCall(dbHandle_in, lIdentityId_in, fDelete_in);

    // Identity id and delete flag are boxed as WLong; Identity_DirectDeleteEntry is the variant
    // without a flag.
    int ret = SPDB_Identity_DeleteEntry(
        dbHandle_in,
        new WLong(lIdentityId_in),
        new WLong(fDelete_in));

    logCallResult(ret);
    
    return ret;
  }

  @Override
  public int Identity_ModifyEntry(
      WHandle dbHandle_in,
      long lIdentityId_in,
      String szName_in)
  {
    logCall(dbHandle_in, lIdentityId_in, szName_in);

    // Only the name can be changed through this call.
    int ret = SPDB_Identity_ModifyEntry(
        dbHandle_in,
        new WLong(lIdentityId_in),
        new WString(szName_in));

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_GetEntryCount(
      WHandle dbHandle_in,
      WLong plCount_out)
  {
    // Only the handle is passed, so the count is not narrowed by any id.
    logCall(dbHandle_in);

    // plCount_out fills the slot the native declaration names personCount.
    int ret = SPDB_Identity_GetEntryCount(
        dbHandle_in,
        plCount_out);

    logCallResult(ret, plCount_out);

    return ret;
  }

  @Override
  public int Identity_GetEntry(
      WHandle dbHandle_in,
      long lIndex_in,
      WLong plIdentityId_out,
      WString szName_out,
      WTimestamp pdCreated_out,
      WTimestamp pdModified_out)
  {
    logCall(dbHandle_in, lIndex_in);

    // The index selects an identity across the whole database; there is no parent id.
    int ret = SPDB_Identity_GetEntry(
        dbHandle_in,
        new WLong(lIndex_in),
        plIdentityId_out,
        szName_out,
        pdCreated_out,
        pdModified_out);

    logCallResult(ret, plIdentityId_out, szName_out, pdCreated_out, pdModified_out);

    return ret;
  }

  @Override
  public int Identity_GetEntryById(
      WHandle dbHandle_in,
      long lIdentityId_in,
      WString szName_out,
      WTimestamp pdCreated_out,
      WTimestamp pdModified_out,
      WTimestamp pdDeleted_out)
  {
    logCall(dbHandle_in, lIdentityId_in);

    // Four outputs follow the boxed id; the last native slot is named accessed but receives
    // pdDeleted_out.
    int ret = SPDB_Identity_GetEntryById(
        dbHandle_in,
        new WLong(lIdentityId_in),
        szName_out,
        pdCreated_out,
        pdModified_out,
        pdDeleted_out);

    logCallResult(ret, szName_out, pdCreated_out, pdModified_out, pdDeleted_out);

    return ret;
  }

  @Override
  public int Identity_EnumerateEntries(
      WHandle dbHandle_in,
      FNIdentityEntries fnIdentityEntries_in,
      long lFlags_in,
      Object context)
  {
    // Only the handle and flags are logged; the callback and context are left out of logCall,
    // unlike the account enumerators.
    logCall(dbHandle_in, lFlags_in);

    // The callback and context are still passed through to native code.
    int ret = SPDB_Identity_EnumerateEntries(
        dbHandle_in,
        fnIdentityEntries_in,
        new WLong(lFlags_in),
        context);

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_CreateValue(
      WHandle dbHandle_in,
      long lIdentityId_in,
      long lKey_in,
      String szValue_in)
  {
    // Identity values are keyed by identity id plus lKey_in rather than by an id of their own, so
    // create, modify, delete and get-by-id all take that pair. The value is logged as "***".
    logCall(dbHandle_in, lIdentityId_in, lKey_in, "***");

    // The value is sent in full; the native names typeId and data match the key and the value.
    int ret = SPDB_Identity_CreateValue(
        dbHandle_in,
        new WLong(lIdentityId_in),
        new WLong(lKey_in),
        new WString(szValue_in));

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_ModifyValue(
      WHandle dbHandle_in,
      long lIdentityId_in,
      long lKey_in,
      String szValue_in)
  {
    // Same pair and masking as Identity_CreateValue.
    logCall(dbHandle_in, lIdentityId_in, lKey_in, "***");

    // The native declaration names the third slot value, but it receives lKey_in.
    int ret = SPDB_Identity_ModifyValue(
        dbHandle_in,
        new WLong(lIdentityId_in),
        new WLong(lKey_in),
        new WString(szValue_in));

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_DeleteValue(
      WHandle dbHandle_in,
      long lIdentityId_in,
      long lKey_in,
      long fDelete_in)
  {
    // The key and flag are logged in clear, since neither carries the value.
    logCall(dbHandle_in, lIdentityId_in, lKey_in, fDelete_in);

    // The delete flag is the fourth argument, after the identity id and the key.
    int ret = SPDB_Identity_DeleteValue(
        dbHandle_in,
        new WLong(lIdentityId_in),
        new WLong(lKey_in),
        new WLong(fDelete_in));

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_GetValueCount(
      WHandle dbHandle_in,
      long lIdentityId_in,
      WLong plCount_out)
  {
    logCall(dbHandle_in, lIdentityId_in);

    // The count of values for one identity comes back in plCount_out.
    int ret = SPDB_Identity_GetValueCount(
        dbHandle_in,
        new WLong(lIdentityId_in),
        plCount_out);

    logCallResult(ret, plCount_out);

    return ret;
  }

  @Override
  public int Identity_GetValue(
      WHandle dbHandle_in,
      long lIdentityId_in,
      long lIndex_in,
      WLong plKey_out,
      WString szValue_out,
      WTimestamp pdCreated_out,
      WTimestamp pdModified_out)
  {
    // A positional read: lIndex_in selects the value, and plKey_out reports which key sits at that
    // position.
    logCall(dbHandle_in, lIdentityId_in, lIndex_in);

    // The native declaration names the slots typeId, valuePosition and data, but they receive the
    // index, plKey_out and the value output.
    int ret = SPDB_Identity_GetValue(
        dbHandle_in,
        new WLong(lIdentityId_in),
        new WLong(lIndex_in),
        plKey_out,
        szValue_out,
        pdCreated_out,
        pdModified_out);

    // The value output is replaced by "***"; the key and timestamps are logged as they are.
    logCallResult(ret, plKey_out, "***", pdCreated_out, pdModified_out);

    return ret;
  }

  @Override
  public int Identity_GetValueById(
      WHandle dbHandle_in,
      long lIdentityId_in,
      long lKey_in,
      WString szValue_out,
      WTimestamp pdCreated_out,
      WTimestamp pdModified_out,
      WTimestamp pdDeleted_out)
  {
    // Addressed by the same identity id and key pair used for create and modify.
    logCall(dbHandle_in, lIdentityId_in, lKey_in);

    int ret = SPDB_Identity_GetValueById(
        dbHandle_in,
        new WLong(lIdentityId_in),
        new WLong(lKey_in),
        szValue_out,
        pdCreated_out,
        pdModified_out,
        pdDeleted_out);

    // The value is masked; the three timestamps are logged, including pdDeleted_out.
    logCallResult(ret, "***", pdCreated_out, pdModified_out, pdDeleted_out);

    return ret;
  }

  @Override
  public int Identity_EnumerateValues(
      WHandle dbHandle_in,
      long lIdentityId_in,
      FNIdentityValues fnIdentityValues_in,
      long lFlags_in,
      Object context)
  {
    // As in Identity_EnumerateEntries, the callback and context are not logged.
    logCall(dbHandle_in, lIdentityId_in, lFlags_in);

    // The identity id and flags are boxed; the FNIdentityValues callback is the same type used for
    // the bank account and credit card values.
    int ret = SPDB_Identity_EnumerateValues(
        dbHandle_in,
        new WLong(lIdentityId_in),
        fnIdentityValues_in,
        new WLong(lFlags_in),
        context);

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_CreateBAValue(
      WHandle dbHandle_in,
      long lBankAccountId_in,
      long lKey_in,
      String szValue_in)
  {
    // Bank account values use the same key-based scheme as identity values, but they are keyed by
    // lBankAccountId_in; the value is masked in the log.
    logCall(dbHandle_in, lBankAccountId_in, lKey_in, "***");

    // The native names are accountId, typeId and data, matching the bank account id, key and
    // value.
    int ret = SPDB_Identity_CreateBAValue(
        dbHandle_in,
        new WLong(lBankAccountId_in),
        new WLong(lKey_in),
        new WString(szValue_in));

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_ModifyBAValue(
      WHandle dbHandle_in,
      long lBankAccountId_in,
      long lKey_in,
      String szValue_in)
  {
    // Same bank account id and key pair as the create call.
    logCall(dbHandle_in, lBankAccountId_in, lKey_in, "***");

    // The native declaration calls the key slot valuePosition; it receives lKey_in.
    int ret = SPDB_Identity_ModifyBAValue(
        dbHandle_in,
        new WLong(lBankAccountId_in),
        new WLong(lKey_in),
        new WString(szValue_in));

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_DeleteBAValue(
      WHandle dbHandle_in,
      long lBankAccountId_in,
      long lKey_in,
      long fDelete_in)
  {
    // Bank account id, key and flag are logged in clear.
    logCall(dbHandle_in, lBankAccountId_in, lKey_in, fDelete_in);

    // Three WLongs follow the handle: bank account id, key and delete flag.
    int ret = SPDB_Identity_DeleteBAValue(
        dbHandle_in,
        new WLong(lBankAccountId_in),
        new WLong(lKey_in),
        new WLong(fDelete_in));

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_GetBAValueCount(
      WHandle dbHandle_in,
      long lBankAccountId_in,
      WLong plCount_out)
  {
    logCall(dbHandle_in, lBankAccountId_in);

    // The count of values for one bank account comes back in plCount_out.
    int ret = SPDB_Identity_GetBAValueCount(
        dbHandle_in,
        new WLong(lBankAccountId_in),
        plCount_out);

    logCallResult(ret, plCount_out);

    return ret;
  }

  @Override
  public int Identity_GetBAValue(
      WHandle dbHandle_in,
      long lBankAccountId_in,
      long lIndex_in,
      WLong plKey_out,
      WString szValue_out,
      WTimestamp pdCreated_out,
      WTimestamp pdModified_out)
  {
    logCall(dbHandle_in, lBankAccountId_in, lIndex_in);

    // A positional read: lIndex_in selects the value and plKey_out reports its key. The native
    // names groupId, sequence and valuePosition receive the bank account id, index and key output.
    int ret = SPDB_Identity_GetBAValue(
        dbHandle_in,
        new WLong(lBankAccountId_in),
        new WLong(lIndex_in),
        plKey_out,
        szValue_out,
        pdCreated_out,
        pdModified_out);

    // The value output is masked, as for identity values.
    logCallResult(ret, plKey_out, "***", pdCreated_out, pdModified_out);

    return ret;
  }

  @Override
  public int Identity_GetBAValueById(
      WHandle dbHandle_in,
      long lBankAccountId_in,
      long lKey_in,
      WString szValue_out,
      WTimestamp pdCreated_out,
      WTimestamp pdModified_out,
      WTimestamp pdDeleted_out)
  {
    logCall(dbHandle_in, lBankAccountId_in, lKey_in);

    // Read by the bank account id and key pair; the value is masked in the log call below.
    int ret = SPDB_Identity_GetBAValueById(
        dbHandle_in,
        new WLong(lBankAccountId_in),
        new WLong(lKey_in),
        szValue_out,
        pdCreated_out,
        pdModified_out,
        pdDeleted_out);

    logCallResult(ret, "***", pdCreated_out, pdModified_out, pdDeleted_out);

    return ret;
  }

  @Override
  public int Identity_EnumerateBAValues(
      WHandle dbHandle_in,
      long lBankAccountId_in,
      FNIdentityValues fnIdentityValues_in,
      long lFlags_in,
      Object context)
  {
    // Only the bank account id and flags are logged; the callback and context pass to native code
    // without being logged.
    logCall(dbHandle_in, lBankAccountId_in, lFlags_in);

    int ret = SPDB_Identity_EnumerateBAValues(
        dbHandle_in,
        new WLong(lBankAccountId_in),
        fnIdentityValues_in,
        new WLong(lFlags_in),
        context);

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_CreateCCValue(
      WHandle dbHandle_in,
      long lCreditCardId_in,
      long lKey_in,
      String szValue_in)
  {
    // Credit card values follow the same key-based pattern, keyed by lCreditCardId_in, with the
    // value masked in the log.
    logCall(dbHandle_in, lCreditCardId_in, lKey_in, "***");

    // The native names ccId, typeId and data match the card id, key and value.
    int ret = SPDB_Identity_CreateCCValue(
        dbHandle_in,
        new WLong(lCreditCardId_in),
        new WLong(lKey_in),
        new WString(szValue_in));

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_ModifyCCValue(
      WHandle dbHandle_in,
      long lCreditCardId_in,
      long lKey_in,
      String szValue_in)
  {
    logCall(dbHandle_in, lCreditCardId_in, lKey_in, "***");

    // The native declaration names the first id slot groupId, but it receives lCreditCardId_in.
    int ret = SPDB_Identity_ModifyCCValue(
        dbHandle_in,
        new WLong(lCreditCardId_in),
        new WLong(lKey_in),
        new WString(szValue_in));

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_DeleteCCValue(
      WHandle dbHandle_in,
      long lCreditCardId_in,
      long lKey_in,
      long fDelete_in)
  {
    // Card id, key and flag are logged in clear.
    logCall(dbHandle_in, lCreditCardId_in, lKey_in, fDelete_in);

    // The delete flag is the last of three WLongs.
    int ret = SPDB_Identity_DeleteCCValue(
        dbHandle_in,
        new WLong(lCreditCardId_in),
        new WLong(lKey_in),
        new WLong(fDelete_in));

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_GetCCValueCount(
      WHandle dbHandle_in,
      long lCreditCardId_in,
      WLong plCount_out)
  {
    logCall(dbHandle_in, lCreditCardId_in);

    // The count of values for one credit card comes back in plCount_out.
    int ret = SPDB_Identity_GetCCValueCount(
        dbHandle_in,
        new WLong(lCreditCardId_in),
        plCount_out);

    logCallResult(ret, plCount_out);

    return ret;
  }

  @Override
  public int Identity_GetCCValue(
      WHandle dbHandle_in,
      long lCreditCardId_in,
      long lIndex_in,
      WLong plKey_out,
      WString szValue_out,
      WTimestamp pdCreated_out,
      WTimestamp pdModified_out)
  {
    logCall(dbHandle_in, lCreditCardId_in, lIndex_in);

    // lIndex_in selects the value; the native names sequence and valuePosition receive the index
    // and plKey_out.
    int ret = SPDB_Identity_GetCCValue(
        dbHandle_in,
        new WLong(lCreditCardId_in),
        new WLong(lIndex_in),
        plKey_out,
        szValue_out,
        pdCreated_out,
        pdModified_out);

    // The value output is masked; the key and timestamps are logged.
    logCallResult(ret, plKey_out, "***", pdCreated_out, pdModified_out);

    return ret;
  }

  @Override
  public int Identity_GetCCValueById(
      WHandle dbHandle_in,
      long lCreditCardId_in,
      long lKey_in,
      WString szValue_out,
      WTimestamp pdCreated_out,
      WTimestamp pdModified_out,
      WTimestamp pdDeleted_out)
  {
    logCall(dbHandle_in, lCreditCardId_in, lKey_in);

    // Read by the card id and key pair; the native slot names baId and accessed receive the card
    // id and pdDeleted_out.
    int ret = SPDB_Identity_GetCCValueById(
        dbHandle_in,
        new WLong(lCreditCardId_in),
        new WLong(lKey_in),
        szValue_out,
        pdCreated_out,
        pdModified_out,
        pdDeleted_out);

    logCallResult(ret, "***", pdCreated_out, pdModified_out, pdDeleted_out);

    return ret;
  }

  @Override
  public int Identity_EnumerateCCValues(
      WHandle dbHandle_in,
      long lCreditCardId_in,
      FNIdentityValues fnIdentityValues_in,
      long lFlags_in,
      Object context)
  {
    // Card id and flags are the only logged values.
    logCall(dbHandle_in, lCreditCardId_in, lFlags_in);

    int ret = SPDB_Identity_EnumerateCCValues(
        dbHandle_in,
        new WLong(lCreditCardId_in),
        fnIdentityValues_in,
        new WLong(lFlags_in),
        context);

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_CreateBankAccount(
      WHandle dbHandle_in,
      long lIdentityId_in,
      String szName_in,
      WLong plBankAccountId_out)
  {
    logCall(dbHandle_in, lIdentityId_in, szName_in);

    // Creates a bank account under an identity; the new id comes back in plBankAccountId_out.
    int ret = SPDB_Identity_CreateBankAccount(
        dbHandle_in,
        new WLong(lIdentityId_in),
        new WString(szName_in),
        plBankAccountId_out);

    logCallResult(ret, plBankAccountId_out);

    return ret;
  }

  @Override
  public int Identity_ModifyBankAccount(
      WHandle dbHandle_in,
      long lBankAccountId_in,
      String szName_in)
  {
    logCall(dbHandle_in, lBankAccountId_in, szName_in);

    // Only the name of a bank account can be changed through this call.
    int ret = SPDB_Identity_ModifyBankAccount(
        dbHandle_in,
        new WLong(lBankAccountId_in),
        new WString(szName_in));

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_DeleteBankAccount(
      WHandle dbHandle_in,
      long lBankAccountId_in,
      long fDelete_in)
  {
    logCall(dbHandle_in, lBankAccountId_in, fDelete_in);

    // Bank account id and delete flag are boxed as WLong.
    int ret = SPDB_Identity_DeleteBankAccount(
        dbHandle_in,
        new WLong(lBankAccountId_in),
        new WLong(fDelete_in));

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_GetBankAccountCount(
      WHandle dbHandle_in,
      long lIdentityId_in,
      WLong plCount_out)
  {
    logCall(dbHandle_in, lIdentityId_in);

    // Counts the bank accounts of one identity; the native names its id slot bankId, but it
    // receives the identity id.
    int ret = SPDB_Identity_GetBankAccountCount(
        dbHandle_in,
        new WLong(lIdentityId_in),
        plCount_out);

    logCallResult(ret, plCount_out);

    return ret;
  }

  @Override
  public int Identity_GetBankAccount(
      WHandle dbHandle_in,
      long lIdentityId_in,
      long lIndex_in,
      WLong plBankAccountId_out,
      WString szName_out,
      WTimestamp pdCreated_out,
      WTimestamp pdModified_out)
  {
    logCall(dbHandle_in, lIdentityId_in, lIndex_in);

    // The native names groupId, sequence and accountId receive the identity id, index and
    // plBankAccountId_out.
    int ret = SPDB_Identity_GetBankAccount(
        dbHandle_in,
        new WLong(lIdentityId_in),
        new WLong(lIndex_in),
        plBankAccountId_out,
        szName_out,
        pdCreated_out,
        pdModified_out);

    logCallResult(ret, plBankAccountId_out, szName_out, pdCreated_out, pdModified_out);

    return ret;
  }

  @Override
  public int Identity_GetBankAccountById(
      WHandle dbHandle_in,
      long lBankAccountId_in,
      WLong plIdentityId_out,
      WString szName_out,
      WTimestamp pdCreated_out,
      WTimestamp pdModified_out,
      WTimestamp pdDeleted_out)
  {
    logCall(dbHandle_in, lBankAccountId_in);

    // plIdentityId_out reports the owning identity; the native names it baId.
    int ret = SPDB_Identity_GetBankAccountById(
        dbHandle_in,
        new WLong(lBankAccountId_in),
        plIdentityId_out,
        szName_out,
        pdCreated_out,
        pdModified_out,
        pdDeleted_out);

    logCallResult(ret, plIdentityId_out, szName_out, pdCreated_out, pdModified_out, pdDeleted_out);

    return ret;
  }

  @Override
  public int Identity_EnumerateBankAccounts(
      WHandle dbHandle_in,
      long lIdentityId_in,
      FNBankAccounts fnBankAccounts_in,
      long lFlags_in,
      Object context)
  {
    logCall(dbHandle_in, lIdentityId_in, lFlags_in);

    // The identity id and flags are boxed; the FNBankAccounts callback is passed through.
    int ret = SPDB_Identity_EnumerateBankAccounts(
        dbHandle_in,
        new WLong(lIdentityId_in),
        fnBankAccounts_in,
        new WLong(lFlags_in),
        context);

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_CreateCreditCard(
      WHandle dbHandle_in,
      long lIdentityId_in,
      String szName_in,
      WLong plCreditCardId_out)
  {
    logCall(dbHandle_in, lIdentityId_in, szName_in);

    // Creates a credit card under an identity; the new id comes back in plCreditCardId_out.
    int ret = SPDB_Identity_CreateCreditCard(
        dbHandle_in,
        new WLong(lIdentityId_in),
        new WString(szName_in),
        plCreditCardId_out);

    logCallResult(ret, plCreditCardId_out);

    return ret;
  }

  @Override
  public int Identity_ModifyCreditCard(
      WHandle dbHandle_in,
      long lCreditCardId_in,
      String szName_in)
  {
    logCall(dbHandle_in, lCreditCardId_in, szName_in);

    // Only the name is changed; the native declaration calls the card id baId and the name
    // bankName.
    int ret = SPDB_Identity_ModifyCreditCard(
        dbHandle_in,
        new WLong(lCreditCardId_in),
        new WString(szName_in));

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_DeleteCreditCard(
      WHandle dbHandle_in,
      long lCreditCardId_in,
      long fDelete_in)
  {
    logCall(dbHandle_in, lCreditCardId_in, fDelete_in);

    // Card id and delete flag are boxed as WLong.
    int ret = SPDB_Identity_DeleteCreditCard(
        dbHandle_in,
        new WLong(lCreditCardId_in),
        new WLong(fDelete_in));

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Identity_GetCreditCardCount(
      WHandle dbHandle_in,
      long lIdentityId_in,
      WLong plCount_out)
  {
    logCall(dbHandle_in, lIdentityId_in);

    // Counts the credit cards of one identity; the count comes back in plCount_out.
    int ret = SPDB_Identity_GetCreditCardCount(
        dbHandle_in,
        new WLong(lIdentityId_in),
        plCount_out);

    logCallResult(ret, plCount_out);

    return ret;
  }

  @Override
  public int Identity_GetCreditCard(
      WHandle dbHandle_in,
      long lIdentityId_in,
      long lIndex_in,
      WLong plCreditCardId_out,
      WString szName_out,
      WTimestamp pdCreated_out,
      WTimestamp pdModified_out)
  {
    logCall(dbHandle_in, lIdentityId_in, lIndex_in);

    // The native names groupId, sequence and accountId receive the identity id, index and
    // plCreditCardId_out.
    int ret = SPDB_Identity_GetCreditCard(
        dbHandle_in,
        new WLong(lIdentityId_in),
        new WLong(lIndex_in),
        plCreditCardId_out,
        szName_out,
        pdCreated_out,
        pdModified_out);

    logCallResult(ret, plCreditCardId_out, szName_out, pdCreated_out, pdModified_out);

    return ret;
  }

  @Override
  public int Identity_GetCreditCardById(
      WHandle dbHandle_in,
      long lCreditCardId_in,
      WLong plIdentityId_out,
      WString szName_out,
      WTimestamp pdCreated_out,
      WTimestamp pdModified_out,
      WTimestamp pdDeleted_out)
  {
    logCall(dbHandle_in, lCreditCardId_in);

    // plIdentityId_out reports the owning identity; the last native slot, named accessed, receives
    // pdDeleted_out.
    int ret = SPDB_Identity_GetCreditCardById(
        dbHandle_in,
        new WLong(lCreditCardId_in),
        plIdentityId_out,
        szName_out,
        pdCreated_out,
        pdModified_out,
        pdDeleted_out);

    logCallResult(ret, plIdentityId_out, szName_out, pdCreated_out, pdModified_out, pdDeleted_out);

    return ret;
  }

  @Override
  public int Identity_EnumerateCreditCards(
      WHandle dbHandle_in,
      long lIdentityId_in,
      FNCreditCards fnCreditCards_in,
      long lFlags_in,
      Object context)
  {
    logCall(dbHandle_in, lIdentityId_in, lFlags_in);

    // Identity id and flags are boxed; the FNCreditCards callback and context pass through.
    int ret = SPDB_Identity_EnumerateCreditCards(
        dbHandle_in,
        new WLong(lIdentityId_in),
        fnCreditCards_in,
        new WLong(lFlags_in),
        context);

    logCallResult(ret);

    return ret;
  }

  //---------------------------------------------------
  // Icon operations
  //---------------------------------------------------
  
  @Override
  public int Icon_Create(
      WHandle dbHandle_in,
      WData pIconData_in,
      long lSize_in,
      WLong plIconId_out)
  {
    // pIconData_in is given to logCall as the WData object itself, not as a copy of its bytes.
    logCall(dbHandle_in, pIconData_in, lSize_in);

    // lSize_in is the length of the icon data in bytes. The new icon id is written into plIconId_out.
    int ret = SPDB_Icon_Create(
        dbHandle_in,
        pIconData_in,
        new WLong(lSize_in),
        plIconId_out);

    // Only the new icon id is logged after the call.
    logCallResult(ret, plIconId_out);

    return ret;
  }

  @Override
  public int Icon_Delete(
      WHandle dbHandle_in,
      long lIconId_in)
  {
    logCall(dbHandle_in, lIconId_in);

    // Deletes by icon id alone, with no flag, unlike the entry deletes that take fDelete_in.
    int ret = SPDB_Icon_Delete(
        dbHandle_in,
        new WLong(lIconId_in));

    logCallResult(ret);

    return ret;
  }

  @Override
  public int Icon_Modify(
      WHandle dbHandle_in,
      long lIconId_in,
      WData pIconData_in,
      long lSize_in)
  {
    // Icon id, data object and size are logged.
    logCall(dbHandle_in, lIconId_in, pIconData_in, lSize_in);

    // lSize_in is the length of the icon data in bytes.
    int ret = SPDB_Icon_Modify(
        dbHandle_in,
        new WLong(lIconId_in),
        pIconData_in,
        new WLong(lSize_in));

    // There is no output wrapper; the status alone reports the outcome.
    logCallResult(ret);

    return ret;
  }



    /**
     * Returns null for a null password and otherwise the fixed "********", so a log shows whether
     * a password was given but not its content or length. For example, "abc" and a long passphrase
     * both become "********".
     */
    private static String masked(String szValue_in) {
        return szValue_in == null ? null : "********";
    }

    /**
     * Reads an icon into pIconData_out. plMaxSize_inout is logged before and after the call, so
     * both its incoming value and the value left by native code are recorded.
     */
    @Override
    public int Icon_GetById(WHandle dbHandle_in, long lIconId_in, WData pIconData_out, WLong plMaxSize_inout) {

        logCall(dbHandle_in, lIconId_in, plMaxSize_inout);
        

        // The native declaration names the last slot iconType, but it receives plMaxSize_inout.
        int ret = this.SPDB_Icon_GetById(dbHandle_in, new WLong(lIconId_in), pIconData_out, plMaxSize_inout);

        logCallResult(ret, pIconData_out, plMaxSize_inout);

        return ret;

    }

    /**
     * Passes only the handle to the native release; the WHandle object itself is not changed in
     * Java.
     */
    @Override
    public int ReleaseEncryptionKey(WHandle dbHandle_in) {

        logCall(dbHandle_in);
        

        // The status is returned as is; no Java-side state depends on it.
        int ret = this.SPDB_ReleaseEncryptionKey(dbHandle_in);

        logCallResult(ret);

        return ret;

    }

    /**
     * Creates a new database file with an initial user. No handle is returned; OpenDatabase is the
     * method here that yields one.
     */
    @Override
    public int CreateDatabase(String szFilename_in,
                              String szUsername_in,
                              String szMasterPassword_in,
                              String szCryptoProvider_in) {

        // The password is replaced by masked() for the log; file name, user name and crypto
        // provider are logged in clear.
        logCall(szFilename_in, szUsername_in, masked(szMasterPassword_in), szCryptoProvider_in);
        

        // The password reaches native code in clear as a WString. The four values go by position
        // into slots the native declaration names databaseName, masterPassword, cryptoName and
        // rootDescription, so the user name lands in the slot named masterPassword.
        int ret = this.SPDB_CreateDatabase(new WString(szFilename_in),
                                           new WString(szUsername_in),
                                           new WString(szMasterPassword_in),
                                           new WString(szCryptoProvider_in));

        logCallResult(ret);

        return ret;

    }

    /**
     * The only method here that yields a WHandle: pdbHandle_out is passed to the native call, and
     * it is the handle the per-database methods expect.
     */
    @Override
    public int OpenDatabase(String szFilename_in,
                            String szUserName_in,
                            String szMasterPassword_in,
                            WHandle pdbHandle_out) {

        // Only the password is masked; the path and user name are logged in clear.
        logCall(szFilename_in, szUserName_in, masked(szMasterPassword_in));

        // The native declaration names its slots databaseName, masterPassword, providerGUID and
        // result, but they receive the file name, user name, password and handle output.
        int ret = this.SPDB_OpenDatabase(new WString(szFilename_in),
                                         new WString(szUserName_in),
                                         new WString(szMasterPassword_in),
                                         pdbHandle_out);

        // pdbHandle_out is logged after the call, so a log would show the handle object once
        // native code has set it.
        logCallResult(ret, pdbHandle_out);

        return ret;

    }

    /**
     * Closes the database behind the handle; the WHandle object is not cleared in Java.
     */
    @Override
    public int CloseDatabase(WHandle dbHandle_in) {

        logCall(dbHandle_in);

        int ret = this.SPDB_CloseDatabase(dbHandle_in);

        logCallResult(ret);

        return ret;

    }

    /**
     * Adds a user to an open database and returns its id in plUserId_out. This call selects the
     * database by handle, whereas DeleteUserFromDatabase and the user listing methods take a file
     * name.
     */
    @Override
    public int AddUserToDatabase(WHandle dbHandle_in,
                                    String szUserName_in,
                                    String szMasterPassword_in,
                                    String szCryptoProvider_in,
                                    WLong plUserId_out) {

        // The master password is masked for the log and sent unmasked below.
        logCall(dbHandle_in, szUserName_in, masked(szMasterPassword_in), szCryptoProvider_in);
        

        // The native declaration names the slots name, password, initials and salt; they receive
        // the user name, password, crypto provider and plUserId_out.
        int ret = this.SPDB_AddUserToDatabase(dbHandle_in,
                                        new WString(szUserName_in),
                                        new WString(szMasterPassword_in),
                                        new WString(szCryptoProvider_in),
                                        plUserId_out);

        logCallResult(ret, plUserId_out);

        return ret;

    }

    /**
     * Works on a file path rather than an open handle, and takes no password.
     */
    @Override
    public int DeleteUserFromDatabase(String szFilename_in, String szUsername_in) {

        logCall(szFilename_in, szUsername_in);
        

        // Both values are boxed as WString and sent in the order databaseName, userName.
        int ret = this.SPDB_DeleteUserFromDatabase(new WString(szFilename_in),
                                             new WString(szUsername_in));

        logCallResult(ret);

        return ret;

    }

    /**
     * Counts users from a file path; the count comes back in plCount_out.
     */
    @Override
    public int GetUsersCountInDatabase(String szFilename_in, WLong plCount_out) {

        logCall(szFilename_in);
        

        int ret = this.SPDB_GetUsersCountInDatabase(new WString(szFilename_in),
                                            plCount_out);

        logCallResult(ret, plCount_out);

        return ret;

    }

    /**
     * Reads the user name at position lIndex_in of the file's user list into szUserName_out.
     */
    @Override
    public int GetUserInDatabase(String szFilename_in, long lIndex_in, WString szUserName_out) {

        logCall(szFilename_in, lIndex_in);
        

        // The native declaration calls the output slot initials; it receives szUserName_out.
        int ret = this.SPDB_GetUserInDatabase(new WString(szFilename_in),
                                        new WLong(lIndex_in),
                                        szUserName_out);

        logCallResult(ret, szUserName_out);

        return ret;

    }

    /**
     * Enumerates a file's users through FNUserInDatabase without opening the database; the user
     * data is passed through.
     */
    @Override
    public int EnumerateUsersInDatabase(String szFilename_in, FNUserInDatabase fnUserInDatabase_in, Object pUserData_in) {

        logCall(szFilename_in, fnUserInDatabase_in, pUserData_in);
        

        // Only the file name is boxed; the callback and user data go through as the caller gave
        // them.
        int ret = this.SPDB_EnumerateUsersInDatabase(new WString(szFilename_in),
                                               fnUserInDatabase_in,
                                               pUserData_in);

        logCallResult(ret);

        return ret;

    }

    /**
     * Sends the master password again for an already open handle; it is masked in the log only.
     */
    @Override
    public int ReenterMasterPassword(WHandle dbHandle_in, String szMasterPassword_in) {

        logCall(dbHandle_in, masked(szMasterPassword_in));
        

        int ret = this.SPDB_ReenterMasterPassword(dbHandle_in, new WString(szMasterPassword_in));

        logCallResult(ret);

        return ret;
    }

    /**
     * Works on two database files at once, each with its own user name and password. Both
     * passwords are masked separately for the log, and fnSyncCallback_in and pUserData_in are
     * passed through.
     */
    @Override
    public int SynchronizeDatabases(String szFilename1_in,
                                    String szUserName1_in,
                                    String szMasterPassword1_in,
                                    String szFilename2_in,
                                    String szUserName2_in,
                                    String szMasterPassword2_in,
                                    FNSyncCallback fnSyncCallback_in,
                                    Object pUserData_in) {

        logCall(szFilename1_in, szUserName1_in, masked(szMasterPassword1_in), szFilename2_in, szUserName2_in, masked(szMasterPassword2_in), fnSyncCallback_in, pUserData_in);
        

        // The native declaration names its six string slots databaseSrc, databaseDst, passwordSrc,
        // passwordDst, providerName and lastRun, but they receive file 1, user 1, password 1, file
        // 2, user 2 and password 2 in that order.
        int ret = this.SPDB_SynchronizeDatabases(new WString(szFilename1_in),
                                      new WString(szUserName1_in),
                                      new WString(szMasterPassword1_in),
                                      new WString(szFilename2_in),
                                      new WString(szUserName2_in),
                                      new WString(szMasterPassword2_in),
                                      fnSyncCallback_in,
                                      pUserData_in);

        logCallResult(ret);

        return ret;
    }

    /**
     * Passes the purge timeout boxed as WLong and the unused-icon switch as WBoolean. The two
     * WLong outputs, named for purged records and icons, are logged afterwards.
     */
    @Override
    public int MaintainData(WHandle dbHandle_in, long lPurgeTimeout_in, boolean lPurgeUnusedIcons_in, WLong plPurgetRecords_out, WLong plPurgedIcons_out) {
        
        logCall(dbHandle_in, lPurgeTimeout_in, lPurgeUnusedIcons_in);
    
        // The native names cmd, started, currentPercent and interrupt receive the timeout, the
        // icon switch and the two count outputs.
        int ret = this.SPDB_MaintainData(dbHandle_in, new WLong(lPurgeTimeout_in), new WBoolean(lPurgeUnusedIcons_in), plPurgetRecords_out, plPurgedIcons_out);

        logCallResult(ret, plPurgetRecords_out, plPurgedIcons_out);
        
        return ret;
    
    }

    /**
     * Sends a new password for the open database; it is masked in the log and sent in clear.
     */
    @Override
    public int ChangePassword(WHandle dbHandle_in, String szNewPassword_in) {
        
        logCall(dbHandle_in, masked(szNewPassword_in));
        
        // The native declaration names its slot masterPassword; it receives szNewPassword_in.
        int ret = this.SPDB_ChangePassword(dbHandle_in, new WString(szNewPassword_in));
        
        logCallResult(ret);
    
        return ret;
        
    }

    /**
     * Sends a new master password together with a new crypto provider name for the open database.
     */
    @Override
    public int ChangeCryptoProvider(WHandle dbHandle_in, String szNewMasterPassword_in, String szNewCryptoProvider_in) {
        
        logCall(dbHandle_in, masked(szNewMasterPassword_in), szNewCryptoProvider_in);
    
        // The native slots are named oldProvider and newProvider, but they receive the new master
        // password and the new provider.
        int ret = this.SPDB_ChangeCryptoProvider(dbHandle_in, new WString(szNewMasterPassword_in), new WString(szNewCryptoProvider_in));

        logCallResult(ret);
        
        return ret;
    
    }

    @Override
    public int Bookmark_CreateGroup(WHandle dbHandle_in, String szName_in, long lParentId_in, long nIcon_in, WLong plGroupId_out) {
        
        logCall(dbHandle_in, szName_in, lParentId_in, nIcon_in);
        
        // Same boxing as the account and memo group creates; the new id comes back in
        // plGroupId_out.
        int ret = this.SPDB_Bookmark_CreateGroup(dbHandle_in, new WString(szName_in), new WLong(lParentId_in), new WIcon(nIcon_in), plGroupId_out);
        
        logCallResult(ret, plGroupId_out);
        
        return ret;
        
    }

    @Override
    public int Bookmark_DeleteGroup(WHandle dbHandle_in, long lGroupId_in, long fDelete_in) {

        logCall(dbHandle_in, lGroupId_in, fDelete_in);
        
        // Group id and delete flag are boxed as WLong.
        int ret = this.SPDB_Bookmark_DeleteGroup(dbHandle_in, new WLong(lGroupId_in), new WLong(fDelete_in));
        
        logCallResult(ret);
        
        return ret;

    }

    @Override
    public int Bookmark_ModifyGroup(WHandle dbHandle_in, long lGroupId_in, String szName_in, long nIcon_in, long lParentId_in) {

        logCall(dbHandle_in, lGroupId_in, szName_in, nIcon_in, lParentId_in);
        
        // Group id, name, icon and parent are sent in that order, as for the other modify-group
        // calls.
        int ret = this.SPDB_Bookmark_ModifyGroup(dbHandle_in, new WLong(lGroupId_in), new WString(szName_in), new WIcon(nIcon_in), new WLong(lParentId_in));

        logCallResult(ret);
        
        return ret;
        
    }

    @Override
    public int Bookmark_GetGroupCount(WHandle dbHandle_in, long lParentId_in, WLong plCount_out) {
        
        logCall(dbHandle_in, lParentId_in);
        
        // The count of child groups comes back in plCount_out.
        int ret = this.SPDB_Bookmark_GetGroupCount(dbHandle_in, new WLong(lParentId_in), plCount_out);

        logCallResult(ret, plCount_out);
        
        return ret;

    }

    @Override
    public int Bookmark_GetGroup(WHandle dbHandle_in,
                                 long lParentId_in,
                                 long lIndex_in,
                                 WLong plGroupId_out,
                                 WIcon pIcon_out,
                                 WString szName_out,
                                 WTimestamp pdCreated_out,
                                 WTimestamp pdMOdified_out) {

        logCall(dbHandle_in, lParentId_in, lIndex_in);
        
        // The native names parentId, groupId and sequence receive the parent id, index and
        // plGroupId_out.
        int ret = this.SPDB_Bookmark_GetGroup(dbHandle_in, new WLong(lParentId_in), new WLong(lIndex_in), plGroupId_out, pIcon_out, szName_out, pdCreated_out, pdMOdified_out);
        
        logCallResult(ret, plGroupId_out, pIcon_out, szName_out, pdCreated_out, pdMOdified_out);
        
        return ret;

    }

    @Override
    public int Bookmark_GetGroupById(WHandle dbHandle_in,
                                     long lGouprId_in,
                                     WLong plParentId_out,
                                     WIcon pIcon_out,
                                     WString szName_out,
                                     WTimestamp pdCreated_out,
                                     WTimestamp pdModified_out,
                                     WTimestamp pdDeleted_out) {

        logCall(dbHandle_in, lGouprId_in);
        
        // The native names parentId and groupId receive the group id and plParentId_out.
        int ret = this.SPDB_Bookmark_GetGroupById(dbHandle_in, new WLong(lGouprId_in), plParentId_out, pIcon_out, szName_out, pdCreated_out, pdModified_out, pdDeleted_out);

        logCallResult(ret, plParentId_out, pIcon_out, szName_out, pdCreated_out, pdModified_out, pdDeleted_out);
        
        return ret;
        
    }

    @Override
    public int Bookmark_EnumerateGroup(WHandle dbHandle_in,
                                       long lParentId_in,
                                       FNGroups fnGroups_in,
                                       long lEFlags_in,
                                       Object pUserData_in) {

        logCall(dbHandle_in, lParentId_in, fnGroups_in, lEFlags_in, pUserData_in);
        
        // Parent id and flags are boxed; the FNGroups callback and user data pass through.
        int ret = this.SPDB_Bookmark_EnumerateGroup(dbHandle_in, new WLong(lParentId_in), fnGroups_in, new WLong(lEFlags_in), pUserData_in);
        
        logCallResult(ret);
        
        return ret;
        
    }

    @Override
    public int Bookmark_CreateBookmark(WHandle dbHandle_in,
                                       String szName_in,
                                       long Icon_in,
                                       long lGroupId_in,
                                       String szBookmark_in,
                                       WLong plBookmarkId_out) {

        // All inputs, including szBookmark_in, are given to logCall in clear.
        logCall(dbHandle_in, szName_in, Icon_in, lGroupId_in, szBookmark_in);
        
        // The order is name, icon, group id, bookmark text, then the id output; the native names
        // web and id match the last two.
        int ret = this.SPDB_Bookmark_CreateBookmark(dbHandle_in, new WString(szName_in), new WIcon(Icon_in), new WLong(lGroupId_in), new WString(szBookmark_in), plBookmarkId_out);

        logCallResult(ret, plBookmarkId_out);
        
        return ret;
            
    }

    @Override
    public int Bookmark_DeleteBookmark(WHandle dbHandle_in, long lBookmarkId_in, long fDelete_in) {

        logCall(dbHandle_in, lBookmarkId_in, fDelete_in);
        
        // Bookmark id and delete flag are boxed as WLong.
        int ret = this.SPDB_Bookmark_DeleteBookmark(dbHandle_in, new WLong(lBookmarkId_in), new WLong(fDelete_in));

        logCallResult(ret);
        
        return ret;
        
    }

    @Override
    public int Bookmark_ModifyBookmark(WHandle dbHandle_in,
                                       long lBookmarkId_in,
                                       String szName_in,
                                       long Icon_in,
                                       long lGroupId_in,
                                       String szBookmark_in) {

        logCall(dbHandle_in, lBookmarkId_in, szName_in, Icon_in, lGroupId_in, szBookmark_in);
        
        // The native names groupId and bookmarkId receive the bookmark id and the group id, in
        // that order.
        int ret = this.SPDB_Bookmark_ModifyBookmark(dbHandle_in, new WLong(lBookmarkId_in), new WString(szName_in), new WIcon(Icon_in), new WLong(lGroupId_in), new WString(szBookmark_in));
        
        logCallResult(ret);
        
        return ret;

    }

    @Override
    public int Bookmark_GetBookmarkCount(WHandle dbHandle_in, long lGroupId_in, WLong plCount_out) {

        logCall(dbHandle_in, lGroupId_in);
        
        // Counts the bookmarks in one group; the result comes back in plCount_out.
        int ret = this.SPDB_Bookmark_GetBookmarkCount(dbHandle_in, new WLong(lGroupId_in), plCount_out);

        logCallResult(ret, plCount_out);
        
        return ret;

    }

    @Override
    public int Bookmark_GetBookmark(WHandle dbHandle_in,
                                    long lGroupId_in,
                                    long lIndex_in,
                                    WLong plBookmarkId_out,
                                    WIcon pIcon_out,
                                    WString szName_out,
                                    WString szBookmark_out,
                                    WTimestamp pdCreated_out,
                                    WTimestamp pdModified_out) {

        logCall(dbHandle_in, lGroupId_in, lIndex_in);

        // The native names bookmarkType and sequence receive the index and plBookmarkId_out.
        int ret = this.SPDB_Bookmark_GetBookmark(dbHandle_in, new WLong(lGroupId_in), new WLong(lIndex_in), plBookmarkId_out, pIcon_out, szName_out, szBookmark_out, pdCreated_out, pdModified_out);
        
        logCallResult(ret, plBookmarkId_out, pIcon_out, szName_out, szBookmark_out, pdCreated_out, pdModified_out);
        
        return ret;

    }

    @Override
    public int Bookmark_GetBookmarkById(WHandle dbHandle_in,
                                        long lBookmarkId_in,
                                        WLong plGroupId_out,
                                        WIcon pIcon_out,
                                        WString szName_out,
                                        WString szBookmark_out,
                                        WTimestamp pdCreated_out,
                                        WTimestamp pdModified_out,
                                        WTimestamp pdDeleted_out) {

        logCall(dbHandle_in, lBookmarkId_in);
        
        // The native names groupId and bookmarkId receive the bookmark id and plGroupId_out.
        int ret = this.SPDB_Bookmark_GetBookmarkById(dbHandle_in, new WLong(lBookmarkId_in), plGroupId_out, pIcon_out, szName_out, szBookmark_out, pdCreated_out, pdModified_out, pdDeleted_out);

        logCallResult(ret, plGroupId_out, pIcon_out, szName_out, szBookmark_out, pdCreated_out, pdModified_out, pdDeleted_out);
        
        return ret;
        
    }

    @Override
    public int Bookmark_EnumerateBookmarks(WHandle dbHandle_in,
                                           long lGroupId_in,
                                           FNBookmarks fnBookmarks_in,
                                           long lEFlags_in,
                                           Object pUserData_in) {

        logCall(dbHandle_in, lGroupId_in, fnBookmarks_in, lEFlags_in, pUserData_in);
        
        // Group id and flags are boxed; the FNBookmarks callback is passed through.
        int ret = this.SPDB_Bookmark_EnumerateBookmarks(dbHandle_in, new WLong(lGroupId_in), fnBookmarks_in, new WLong(lEFlags_in), pUserData_in);
        
        logCallResult(ret);
        
        return ret;
        
    }

    /**
     * Creates a database-level external field with no pivot entry: a key string and a WData value
     * of lValueLength_in bytes.
     */
    @Override
    public int CreateExternalField(WHandle dbHandle_in, String szKey_in, WData pValue_in, long lValueLength_in, WLong plFieldId_out) {

        logCall(dbHandle_in, szKey_in, pValue_in, lValueLength_in);

        // The native declaration names the length slot type; it receives the boxed
        // lValueLength_in.
        int ret = this.SPDB_CreateExternalField(dbHandle_in, new WString(szKey_in), pValue_in, new WLong(lValueLength_in), plFieldId_out);
        
        logCallResult(ret, plFieldId_out);
        
        return ret;

    }

    @Override
    public int DeleteExternalField(WHandle dbHandle_in, long lFieldId_in, long fDelete_in) {
        
        logCall(dbHandle_in, lFieldId_in, fDelete_in);
        
        // Field id and delete flag are boxed as WLong.
        int ret = this.SPDB_DeleteExternalField(dbHandle_in, new WLong(lFieldId_in), new WLong(fDelete_in));
        
        logCallResult(ret);
        
        return ret;
        
    }

    @Override
    public int ModifyExternalField(WHandle dbHandle_in, long lFieldId_in, WData pValue_in, long lValueLength_in) {

        logCall(dbHandle_in, lFieldId_in, pValue_in, lValueLength_in);
        
        // The native declaration names the first WLong sequence and the last type, but they
        // receive the field id and the value length.
        int ret = this.SPDB_ModifyExternalField(dbHandle_in, new WLong(lFieldId_in), pValue_in, new WLong(lValueLength_in));
        
        logCallResult(ret);
        
        return ret;
        
    }

    @Override
    public int GetExternalFieldCount(WHandle dbHandle_in, WLong plCount_out) {

        logCall(dbHandle_in);
        
        // Counts the database-level external fields; there is no pivot id.
        int ret = this.SPDB_GetExternalFieldCount(dbHandle_in, plCount_out);
        
        logCallResult(ret, plCount_out);
        
        return ret;
        
    }

    @Override
    public int GetExternalField(WHandle dbHandle_in,
                                long lIndex_in,
                                WLong plFieldId_out,
                                WString szKey_out,
                                WData pValue_out,
                                WLong plValueLength_inout,
                                WTimestamp pdCreated_out,
                                WTimestamp pdModified_out) {

        // The length wrapper is logged before the call so its incoming value is recorded.
        logCall(dbHandle_in, lIndex_in, plValueLength_inout);

        // The native names fieldId, name, value and type receive plFieldId_out, szKey_out,
        // pValue_out and plValueLength_inout.
        int ret = this.SPDB_GetExternalField(dbHandle_in, new WLong(lIndex_in), plFieldId_out, szKey_out, pValue_out, plValueLength_inout, pdCreated_out, pdModified_out);
        
        logCallResult(ret, plFieldId_out, szKey_out, pValue_out, plValueLength_inout, pdCreated_out, pdModified_out);
        
        return ret;

    }

    @Override
    public int GetExternalFieldById(WHandle dbHandle_in,
                                    long lFieldId_in,
                                    WString szKey_out,
                                    WData pValue_out,
                                    WLong plMaxValueLength_inout,
                                    WTimestamp pdCreated_out,
                                    WTimestamp pdModified_out,
                                    WTimestamp pdDeleted_out) {

        logCall(dbHandle_in, lFieldId_in, plMaxValueLength_inout);

        // The in-out length sits between the value buffer and the timestamps, in the slot the
        // native declaration names type.
        int ret = this.SPDB_GetExternalFieldById(dbHandle_in, new WLong(lFieldId_in), szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out, pdDeleted_out);

        logCallResult(ret, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out, pdDeleted_out);
        
        return ret;

    }

    @Override
    public int EnumerateExternalFields(WHandle dbHandle_in,
                                       FNMetadata fnMetadata_in,
                                       long lEFlags_in,
                                       Object pUserData_in) {

        logCall(dbHandle_in, fnMetadata_in, lEFlags_in, pUserData_in);
        
        // Handle, callback, flags and user data go through in that order; there is no pivot id.
        int ret = this.SPDB_EnumerateExternalFields(dbHandle_in, fnMetadata_in, new WLong(lEFlags_in), pUserData_in);
        
        logCallResult(ret);
        
        return ret;
        
    }

    /**
     * Memo-scoped variant of CreateExternalField: lPivotId_in selects the secure memo that owns
     * the field.
     */
    @Override
    public int Memo_CreateExternalField(WHandle dbHandle_in, long lPivotId_in, String szKey_in, WData pValue_in, long lValueLength_in, WLong plFieldId_out) {

        logCall(dbHandle_in, lPivotId_in, szKey_in, pValue_in, lValueLength_in);

        // The pivot id is boxed ahead of the key, value and length.
        int ret = this.SPDB_Memo_CreateExternalField(dbHandle_in, new WLong(lPivotId_in), new WString(szKey_in), pValue_in, new WLong(lValueLength_in), plFieldId_out);
        
        logCallResult(ret, plFieldId_out);
        
        return ret;
        
    }

    @Override
    public int Memo_DeleteExternalField(WHandle dbHandle_in, long lFieldId_in, long fDelete_in) {

        logCall(dbHandle_in, lFieldId_in, fDelete_in);

        // Field id and delete flag are boxed; the memo id is not needed.
        int ret = this.SPDB_Memo_DeleteExternalField(dbHandle_in, new WLong(lFieldId_in), new WLong(fDelete_in));
        
        logCallResult(ret);
        
        return ret;
        
    }

    @Override
    public int Memo_ModifyExternalField(WHandle dbHandle_in, long lFieldId_in, WData pValue_in, long lValueLength_in) {

        logCall(dbHandle_in, lFieldId_in, pValue_in, lValueLength_in);

        // Takes the field id alone; the owning memo is not passed.
        int ret = this.SPDB_Memo_ModifyExternalField(dbHandle_in, new WLong(lFieldId_in), pValue_in, new WLong(lValueLength_in));
        
        logCallResult(ret);
        
        return ret;
        
    }

    @Override
    public int Memo_GetExternalFieldCount(WHandle dbHandle_in, long lPivotId_in, WLong plCount_out) {
        
        logCall(dbHandle_in, lPivotId_in);
        
        // Counts the external fields of the memo given by lPivotId_in.
        int ret = this.SPDB_Memo_GetExternalFieldCount(dbHandle_in, new WLong(lPivotId_in), plCount_out);
        
        logCallResult(ret, plCount_out);
        
        return ret;

    }

    @Override
    public int Memo_GetExternalField(WHandle dbHandle_in,
                                     long lPivotId_in,
                                     long lIndex_in,
                                     WLong plFieldId_out,
                                     WString szKey_out,
                                     WData pValue_out,
                                     WLong plMaxValueLength_inout,
                                     WTimestamp pdCreated_out,
                                     WTimestamp pdModified_out) {

        // The in-out length is logged before the call, as for the other external-field reads.
        logCall(dbHandle_in, lPivotId_in, lIndex_in, plMaxValueLength_inout);
        
        // Pivot id and index are boxed; the native names sequence and fieldId receive the index
        // and plFieldId_out.
        int ret = this.SPDB_Memo_GetExternalField(dbHandle_in, new WLong(lPivotId_in), new WLong(lIndex_in), plFieldId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out);
        
        logCallResult(ret, plFieldId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out);
        
        return ret;
        
    }

    @Override
    public int Memo_GetExternalFieldById(WHandle dbHandle_in, long lFieldId_in, WLong plPivotId_out, WString szKey_out, WData pValue_out, WLong plMaxValueLength_inout, WTimestamp pdCreated_out, WTimestamp pdModified_out, WTimestamp pdDeleted_out) {
        
        // Only the field id and the in-out length are logged before the call.
        logCall(dbHandle_in, lFieldId_in, plMaxValueLength_inout);

        // The native names memoId and fieldId receive the field id and plPivotId_out.
        int ret = this.SPDB_Memo_GetExternalFieldById(dbHandle_in, new WLong(lFieldId_in), plPivotId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out, pdDeleted_out);

        logCallResult(ret, plPivotId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out, pdDeleted_out);
        
        return ret;

    }



    /**
     * Enumerates external field metadata that is associated with secure memos.
     *
     * @param dbHandle_in Database handle.
     * @param lPivotId_in Entry ID of the secure memo.
     * @param fnMetadata_in The function which will be called for each external field.
     * @param lEFlags_in Enumeration flags.
     * @param pUserData_in User-data that will be passed to the callback-function in each call.
     * @return Status code of the native call.
     */
    @Override
    public int Memo_EnumerateExternalFields(WHandle dbHandle_in, long lPivotId_in, FNMetadata fnMetadata_in, long lEFlags_in, Object pUserData_in) {
        logCall(dbHandle_in, lPivotId_in, fnMetadata_in, lEFlags_in, pUserData_in);
        // Pivot id and flags are boxed as WLong; the FNMetadata callback and user data pass
        // through unchanged.
        int ret = SPDB_Memo_EnumerateExternalFields(dbHandle_in, new WLong(lPivotId_in), fnMetadata_in, new WLong(lEFlags_in), pUserData_in);
        logCallResult(ret);
        return ret;
    }

    /**
     * Creates a new external field associated with a Bookmark.
     *
     * @param dbHandle_in Database handle.
     * @param lPivotId_in Entry ID of the Bookmark to use.
     * @param szKey_in Key string.
     * @param pValue_in Content of the field.
     * @param lValueLength_in Number of Bytes stored in {@code pValue_in}
     * @param plFieldId_out Returns the ID of the new external field.
     * @return Status code of the native call.
     */
    @Override
    public int Bookmark_CreateExternalField(WHandle dbHandle_in, long lPivotId_in, String szKey_in, WData pValue_in, long lValueLength_in, WLong plFieldId_out) {
        logCall(dbHandle_in, lPivotId_in, szKey_in, pValue_in, lValueLength_in);
        // The native declaration names the length slot type and the id output id; the pivot id
        // fills the slot named bookmarkId.
        int ret = SPDB_Bookmark_CreateExternalField(dbHandle_in, new WLong(lPivotId_in), new WString(szKey_in), pValue_in, new WLong(lValueLength_in), plFieldId_out);
        logCallResult(ret, plFieldId_out);
        return ret;
    }

    /**
     * Deletes an external field of a Bookmark.
     *
     * @param dbHandle_in Database handle.
     * @param lFieldId_in ID of the external field to delete.
     * @param fDelete_in Delete flag passed to the native call.
     * @return Status code of the native call.
     */
    @Override
    public int Bookmark_DeleteExternalField(WHandle dbHandle_in, long lFieldId_in, long fDelete_in) {
        logCall(dbHandle_in, lFieldId_in, fDelete_in);
        // The field id alone selects the field; the flag is boxed as WLong.
        int ret = SPDB_Bookmark_DeleteExternalField(dbHandle_in, new WLong(lFieldId_in), new WLong(fDelete_in));
        logCallResult(ret);
        return ret;
    }

    /**
     * Replaces the content of an external field of a Bookmark.
     *
     * @param dbHandle_in Database handle.
     * @param lFieldId_in ID of the field to be modified.
     * @param pValue_in New content of the field.
     * @param lValueLength_in Number of Bytes stored in {@code pValue_in}
     * @return Status code of the native call.
     */
    @Override
    public int Bookmark_ModifyExternalField(WHandle dbHandle_in, long lFieldId_in, WData pValue_in, long lValueLength_in) {
        logCall(dbHandle_in, lFieldId_in, pValue_in, lValueLength_in);
        // The native names groupId, value and fieldId receive the field id, the value and the
        // length.
        int ret = SPDB_Bookmark_ModifyExternalField(dbHandle_in, new WLong(lFieldId_in), pValue_in, new WLong(lValueLength_in));
        logCallResult(ret);
        return ret;
    }

    /**
     * Returns the number of all external fields associated with a Bookmark.
     *
     * @param dbHandle_in Database handle.
     * @param lPivotId_in Entry ID of the Bookmark.
     * @param plCount_out Number of external fields.
     * @return Status code of the native call.
     */
    @Override
    public int Bookmark_GetExternalFieldCount(WHandle dbHandle_in, long lPivotId_in, WLong plCount_out) {
        logCall(dbHandle_in, lPivotId_in);
        // The native declaration names the pivot slot groupId; it receives the bookmark's entry
        // id.
        int ret = SPDB_Bookmark_GetExternalFieldCount(dbHandle_in, new WLong(lPivotId_in), plCount_out);
        logCallResult(ret, plCount_out);
        return ret;
    }

    /**
     * Returns the field data for an external field of a Bookmark by its index.
     *
     * @param dbHandle_in Database handle.
     * @param lPivotId_in Entry ID of the Bookmark.
     * @param lIndex_in Index of the field to query.
     * @param plFieldId_out Returns the internal ID of the external field.
     * @param szKey_out Returns the Key-string.
     * @param pValue_out Returns the content of the field.
     * @param plValueLength_inout Size of the buffer in {@code pValue_out}; after the call, the length of the value.
     * @param pdCreated_out Returns the creation-date of the field.
     * @param pdModified_out Returns the time of the last change of the field.
     * @return Status code of the native call.
     */
    @Override
    public int Bookmark_GetExternalField(WHandle dbHandle_in, long lPivotId_in, long lIndex_in, WLong plFieldId_out, WString szKey_out, WData pValue_out, WLong plValueLength_inout, WTimestamp pdCreated_out, WTimestamp pdModified_out) {
        logCall(dbHandle_in, lPivotId_in, lIndex_in, plValueLength_inout);
        // The native names groupId, sequence and fieldId receive the pivot id, the index and
        // plFieldId_out; the in-out length fills the slot named fieldType.
        int ret = SPDB_Bookmark_GetExternalField(dbHandle_in, new WLong(lPivotId_in), new WLong(lIndex_in), plFieldId_out, szKey_out, pValue_out, plValueLength_inout, pdCreated_out, pdModified_out);
        logCallResult(ret, plFieldId_out, szKey_out, pValue_out, plValueLength_inout, pdCreated_out, pdModified_out);
        return ret;
    }

    /**
     * Returns the field data for an external field of a Bookmark by its field-ID.
     *
     * @param dbHandle_in Database handle.
     * @param lFieldId_in Field ID of the field to query.
     * @param plPivotId_out Returns the entry ID of the Bookmark.
     * @param szKey_out Returns the Key-string.
     * @param pValue_out Returns the content of the field.
     * @param plMaxValueLength_inout Size of the buffer in {@code pValue_out}; after the call, the length of the value.
     * @param pdCreated_out Returns the creation-date of the field.
     * @param pdModified_out Returns the time of the last change of the field.
     * @param pdDeleted_out Returns the time of deletion of the field.
     * @return Status code of the native call.
     */
    @Override
    public int Bookmark_GetExternalFieldById(WHandle dbHandle_in, long lFieldId_in, WLong plPivotId_out, WString szKey_out, WData pValue_out, WLong plMaxValueLength_inout, WTimestamp pdCreated_out, WTimestamp pdModified_out, WTimestamp pdDeleted_out) {
        logCall(dbHandle_in, lFieldId_in, plMaxValueLength_inout);
        // The native names groupId and fieldId receive the field id and plPivotId_out.
        int ret = SPDB_Bookmark_GetExternalFieldById(dbHandle_in, new WLong(lFieldId_in), plPivotId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out, pdDeleted_out);
        logCallResult(ret, plPivotId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out, pdDeleted_out);
        return ret;
    }

    /**
     * Enumerates external field metadata that is associated with Bookmarks.
     *
     * @param dbHandle_in Database handle.
     * @param lPivotId_in Entry ID of the Bookmark.
     * @param fnMetadata_in The function which will be called for each external field.
     * @param lEFlags_in Enumeration flags.
     * @param pUserData_in User-data that will be passed to the callback-function in each call.
     * @return Status code of the native call.
     */
    @Override
    public int Bookmark_EnumerateExternalFields(WHandle dbHandle_in, long lPivotId_in, FNMetadata fnMetadata_in, long lEFlags_in, Object pUserData_in) {
        logCall(dbHandle_in, lPivotId_in, fnMetadata_in, lEFlags_in, pUserData_in);
        // The same call shape as the memo and group enumerators, routed to the bookmark native
        // function.
        int ret = SPDB_Bookmark_EnumerateExternalFields(dbHandle_in, new WLong(lPivotId_in), fnMetadata_in, new WLong(lEFlags_in), pUserData_in);
        logCallResult(ret);
        return ret;
    }

    /**
     * Creates a new external field associated with a Log-In.
     *
     * @param dbHandle_in Database handle.
     * @param lPivotId_in Entry ID of the Log-In to use.
     * @param szKey_in Key string.
     * @param pValue_in Content of the field.
     * @param lValueLength_in Number of Bytes stored in {@code pValue_in}
     * @param plFieldId_out Returns the ID of the new external field.
     * @return Status code of the native call.
     */
    @Override
    public int Login_CreateExternalField(WHandle dbHandle_in, long lPivotId_in, String szKey_in, WData pValue_in, long lValueLength_in, WLong plFieldId_out) {
        logCall(dbHandle_in, lPivotId_in, szKey_in, pValue_in, lValueLength_in);
        // The pivot id is the login's entry id and fills the slot the native declaration names
        // loginId.
        int ret = SPDB_Login_CreateExternalField(dbHandle_in, new WLong(lPivotId_in), new WString(szKey_in), pValue_in, new WLong(lValueLength_in), plFieldId_out);
        logCallResult(ret, plFieldId_out);
        return ret;
    }

    /**
     * Deletes an external field of a Log-In.
     *
     * @param dbHandle_in Database handle.
     * @param lFieldId_in ID of the external field to delete.
     * @param fDelete_in Delete flag passed to the native call.
     * @return Status code of the native call.
     */
    @Override
    public int Login_DeleteExternalField(WHandle dbHandle_in, long lFieldId_in, long fDelete_in) {
        logCall(dbHandle_in, lFieldId_in, fDelete_in);
        // Field id and flag are boxed as WLong.
        int ret = SPDB_Login_DeleteExternalField(dbHandle_in, new WLong(lFieldId_in), new WLong(fDelete_in));
        logCallResult(ret);
        return ret;
    }

    /**
     * Replaces the content of an external field of a Log-In.
     *
     * @param dbHandle_in Database handle.
     * @param lFieldId_in ID of the field to be modified.
     * @param pValue_in New content of the field.
     * @param lValueLength_in Number of Bytes stored in {@code pValue_in}
     * @return Status code of the native call.
     */
    @Override
    public int Login_ModifyExternalField(WHandle dbHandle_in, long lFieldId_in, WData pValue_in, long lValueLength_in) {
        logCall(dbHandle_in, lFieldId_in, pValue_in, lValueLength_in);
        // The native declaration names the length slot type.
        int ret = SPDB_Login_ModifyExternalField(dbHandle_in, new WLong(lFieldId_in), pValue_in, new WLong(lValueLength_in));
        logCallResult(ret);
        return ret;
    }

    /**
     * Returns the number of all external fields associated with a Log-In.
     *
     * @param dbHandle_in Database handle.
     * @param lPivotId_in Entry ID of the Log-In.
     * @param plCount_out Number of external fields.
     * @return Status code of the native call.
     */
    @Override
    public int Login_GetExternalFieldCount(WHandle dbHandle_in, long lPivotId_in, WLong plCount_out) {
        logCall(dbHandle_in, lPivotId_in);
        // The count of a login's external fields comes back in plCount_out.
        int ret = SPDB_Login_GetExternalFieldCount(dbHandle_in, new WLong(lPivotId_in), plCount_out);
        logCallResult(ret, plCount_out);
        return ret;
    }

    /**
     * Returns the field data for an external field of a Log-In by its index.
     *
     * @param dbHandle_in Database handle.
     * @param lPivotId_in Entry ID of the Log-In.
     * @param lIndex_in Index of the field to query.
     * @param plFieldId_out Returns the internal ID of the external field.
     * @param szKey_out Returns the Key-string.
     * @param pValue_out Returns the content of the field.
     * @param plValueLength_inout Size of the buffer in {@code pValue_out}; after the call, the length of the value.
     * @param pdCreated_out Returns the creation-date of the field.
     * @param pdModified_out Returns the time of the last change of the field.
     * @return Status code of the native call.
     */
    @Override
    public int Login_GetExternalField(WHandle dbHandle_in, long lPivotId_in, long lIndex_in, WLong plFieldId_out, WString szKey_out, WData pValue_out, WLong plValueLength_inout, WTimestamp pdCreated_out, WTimestamp pdModified_out) {
        logCall(dbHandle_in, lPivotId_in, lIndex_in, plValueLength_inout);
        // The native names sequence and fieldId receive the index and plFieldId_out, and fieldType
        // receives the in-out length.
        int ret = SPDB_Login_GetExternalField(dbHandle_in, new WLong(lPivotId_in), new WLong(lIndex_in), plFieldId_out, szKey_out, pValue_out, plValueLength_inout, pdCreated_out, pdModified_out);
        logCallResult(ret, plFieldId_out, szKey_out, pValue_out, plValueLength_inout, pdCreated_out, pdModified_out);
        return ret;
    }

    /**
     * Returns the field data for an external field of a Log-In by its field-ID.
     *
     * @param dbHandle_in Database handle.
     * @param lFieldId_in Field ID of the field to query.
     * @param plPivotId_out Returns the entry ID of the Log-In.
     * @param szKey_out Returns the Key-string.
     * @param pValue_out Returns the content of the field.
     * @param plMaxValueLength_inout Size of the buffer in {@code pValue_out}; after the call, the length of the value.
     * @param pdCreated_out Returns the creation-date of the field.
     * @param pdModified_out Returns the time of the last change of the field.
     * @param pdDeleted_out Returns the time of deletion of the field.
     * @return Status code of the native call.
     */
    @Override
    public int Login_GetExternalFieldById(WHandle dbHandle_in, long lFieldId_in, WLong plPivotId_out, WString szKey_out, WData pValue_out, WLong plMaxValueLength_inout, WTimestamp pdCreated_out, WTimestamp pdModified_out, WTimestamp pdDeleted_out) {
        logCall(dbHandle_in, lFieldId_in, plMaxValueLength_inout);
        // The native names loginId and fieldId receive the field id and plPivotId_out.
        int ret = SPDB_Login_GetExternalFieldById(dbHandle_in, new WLong(lFieldId_in), plPivotId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out, pdDeleted_out);
        logCallResult(ret, plPivotId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out, pdDeleted_out);
        return ret;
    }

    /**
     * Enumerates external field metadata that is associated with Log-Ins.
     *
     * @param dbHandle_in Database handle.
     * @param lPivotId_in Entry ID of the Log-In.
     * @param fnMetadata_in The function which will be called for each external field.
     * @param lEFlags_in Enumeration flags.
     * @param pUserData_in User-data that will be passed to the callback-function in each call.
     * @return Status code of the native call.
     */
    @Override
    public int Login_EnumerateExternalFields(WHandle dbHandle_in, long lPivotId_in, FNMetadata fnMetadata_in, long lEFlags_in, Object pUserData_in) {
        logCall(dbHandle_in, lPivotId_in, fnMetadata_in, lEFlags_in, pUserData_in);
        // Pivot id and flags are boxed; the callback and user data pass through.
        int ret = SPDB_Login_EnumerateExternalFields(dbHandle_in, new WLong(lPivotId_in), fnMetadata_in, new WLong(lEFlags_in), pUserData_in);
        logCallResult(ret);
        return ret;
    }

    /**
     * Creates a new external field associated with a Group.
     *
     * @param dbHandle_in Database handle.
     * @param lPivotId_in Entry ID of the Group to use.
     * @param szKey_in Key string.
     * @param pValue_in Content of the field.
     * @param lValueLength_in Number of Bytes stored in {@code pValue_in}
     * @param plFieldId_out Returns the ID of the new external field.
     * @return Status code of the native call.
     */
    @Override
    public int Group_CreateExternalField(WHandle dbHandle_in, long lPivotId_in, String szKey_in, WData pValue_in, long lValueLength_in, WLong plFieldId_out) {
        logCall(dbHandle_in, lPivotId_in, szKey_in, pValue_in, lValueLength_in);
        // The pivot id is the group's entry id and fills the slot the native declaration names
        // groupId.
        int ret = SPDB_Group_CreateExternalField(dbHandle_in, new WLong(lPivotId_in), new WString(szKey_in), pValue_in, new WLong(lValueLength_in), plFieldId_out);
        logCallResult(ret, plFieldId_out);
        return ret;
    }

    /**
     * Deletes an external field of a Group.
     *
     * @param dbHandle_in Database handle.
     * @param lFieldId_in ID of the external field to delete.
     * @param fDelete_in Delete flag passed to the native call.
     * @return Status code of the native call.
     */
    @Override
    public int Group_DeleteExternalField(WHandle dbHandle_in, long lFieldId_in, long fDelete_in) {
        logCall(dbHandle_in, lFieldId_in, fDelete_in);
        // Field id and flag are boxed as WLong.
        int ret = SPDB_Group_DeleteExternalField(dbHandle_in, new WLong(lFieldId_in), new WLong(fDelete_in));
        logCallResult(ret);
        return ret;
    }

    /**
     * Replaces the content of an external field of a Group.
     *
     * @param dbHandle_in Database handle.
     * @param lFieldId_in ID of the field to be modified.
     * @param pValue_in New content of the field.
     * @param lValueLength_in Number of Bytes stored in {@code pValue_in}
     * @return Status code of the native call.
     */
    @Override
    public int Group_ModifyExternalField(WHandle dbHandle_in, long lFieldId_in, WData pValue_in, long lValueLength_in) {
        logCall(dbHandle_in, lFieldId_in, pValue_in, lValueLength_in);
        // The native declaration names the length slot type.
        int ret = SPDB_Group_ModifyExternalField(dbHandle_in, new WLong(lFieldId_in), pValue_in, new WLong(lValueLength_in));
        logCallResult(ret);
        return ret;
    }

    /**
     * Returns the number of all external fields associated with a Group.
     *
     * @param dbHandle_in Database handle.
     * @param lPivotId_in Entry ID of the Group.
     * @param plCount_out Number of external fields.
     * @return Status code of the native call.
     */
    @Override
    public int Group_GetExternalFieldCount(WHandle dbHandle_in, long lPivotId_in, WLong plCount_out) {
        logCall(dbHandle_in, lPivotId_in);
        // The count of a group's external fields comes back in plCount_out.
        int ret = SPDB_Group_GetExternalFieldCount(dbHandle_in, new WLong(lPivotId_in), plCount_out);
        logCallResult(ret, plCount_out);
        return ret;
    }

    /**
     * Returns the field data for an external field of a Group by its index.
     *
     * @param dbHandle_in Database handle.
     * @param lPivotId_in Entry ID of the Group.
     * @param lIndex_in Index of the field to query.
     * @param plFieldId_out Returns the internal ID of the external field.
     * @param szKey_out Returns the Key-string.
     * @param pValue_out Returns the content of the field.
     * @param plMaxValueLength_inout Size of the buffer in {@code pValue_out}; after the call, the length of the value.
     * @param pdCreated_out Returns the creation-date of the field.
     * @param pdModified_out Returns the time of the last change of the field.
     * @return Status code of the native call.
     */
    @Override
    public int Group_GetExternalField(WHandle dbHandle_in, long lPivotId_in, long lIndex_in, WLong plFieldId_out, WString szKey_out, WData pValue_out, WLong plMaxValueLength_inout, WTimestamp pdCreated_out, WTimestamp pdModified_out) {
        logCall(dbHandle_in, lPivotId_in, lIndex_in, plMaxValueLength_inout);
        // The native names sequence and fieldId receive the index and plFieldId_out.
        int ret = SPDB_Group_GetExternalField(dbHandle_in, new WLong(lPivotId_in), new WLong(lIndex_in), plFieldId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out);
        logCallResult(ret, plFieldId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out);
        return ret;
    }

    /**
     * Returns the field data for an external field of a Group by its field-ID.
     *
     * @param dbHandle_in Database handle.
     * @param lFieldId_in Field ID of the field to refer to.
     * @param plPivotId_out Returns the entry ID of the Group.
     * @param szKey_out Returns the key of the field.
     * @param pValue_out Returns the content of the field.
     * @param plMaxValueLength_inout Size of the buffer in {@code pValue_out}; after the call, the length of the value.
     * @param pdCreated_out Returns the creation-date of the field.
     * @param pdModified_out Returns the time of the last change of the field.
     * @param pdDeleted_out Returns the time of deletion of the field.
     * @return Status code of the native call.
     */
    @Override
    public int Group_GetExternalFieldById(WHandle dbHandle_in, long lFieldId_in, WLong plPivotId_out, WString szKey_out, WData pValue_out, WLong plMaxValueLength_inout, WTimestamp pdCreated_out, WTimestamp pdModified_out, WTimestamp pdDeleted_out) {
        logCall(dbHandle_in, lFieldId_in, plMaxValueLength_inout);
        // The native names groupId and fieldId receive the field id and plPivotId_out.
        int ret = SPDB_Group_GetExternalFieldById(dbHandle_in, new WLong(lFieldId_in), plPivotId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out, pdDeleted_out);
        logCallResult(ret, plPivotId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out, pdDeleted_out);
        return ret;
    }

    /**
     * Enumerates external field metadata that is associated with Groups.
     *
     * @param dbHandle_in Database handle.
     * @param lPivotId_in Entry ID of the Group.
     * @param fnMetadata_in The function which will be called for each external field.
     * @param lEFlags_in Enumeration flags.
     * @param pUserData_in User-data that will be passed to the callback-function in each call.
     * @return Status code of the native call.
     */
    @Override
    public int Group_EnumerateExternalFields(WHandle dbHandle_in, long lPivotId_in, FNMetadata fnMetadata_in, long lEFlags_in, Object pUserData_in) {
        logCall(dbHandle_in, lPivotId_in, fnMetadata_in, lEFlags_in, pUserData_in);
        // Same shape as the bookmark and login enumerators, routed to the group native function.
        int ret = SPDB_Group_EnumerateExternalFields(dbHandle_in, new WLong(lPivotId_in), fnMetadata_in, new WLong(lEFlags_in), pUserData_in);
        logCallResult(ret);
        return ret;
    }

    /**
     * Converts a long integer to a role-value string.
     *
     * @param lValue_in The integer to convert.
     * @param szRoleValue_out Role value string.
     * @return Status code of the native call.
     */
    @Override
    public int LongToRoleValue(long lValue_in, WString szRoleValue_out) {
        logCall(lValue_in);
        // Needs no handle; the long is boxed as WLong and the string comes back through
        // szRoleValue_out.
        int ret = SPDB_LongToRoleValue(new WLong(lValue_in), szRoleValue_out);
        logCallResult(ret, szRoleValue_out);
        return ret;
    }

    /**
     * Converts a role-value string to an integer.
     *
     * @param szRoleValue_in String to convert.
     * @param lValue_out Integer-value.
     * @return Status code of the native call.
     */
    @Override
    public int RoleValueToLong(String szRoleValue_in, WLong lValue_out) {
        logCall(szRoleValue_in);
        // The inverse conversion; the boxed string goes in and the number comes back in
        // lValue_out.
        int ret = SPDB_RoleValueToLong(new WString(szRoleValue_in), lValue_out);
        logCallResult(ret, lValue_out);
        return ret;
    }

    /**
     * Converts a boolean into a role-value string.
     *
     * @param bValue_in The value to convert.
     * @param szRoleValue_out Buffer which receives the role value string.
     * @return Status code of the native call.
     */
    @Override
    public int BoolToRoleValue(boolean bValue_in, WString szRoleValue_out) {
        logCall(bValue_in);
        // The boolean is boxed as WBoolean; the string comes back in szRoleValue_out.
        int ret = SPDB_BoolToRoleValue(new WBoolean(bValue_in), szRoleValue_out);
        logCallResult(ret, szRoleValue_out);
        return ret;
    }

    /**
     * Converts a role-value string into a boolean.
     *
     * @param szRoleValue_in String to convert.
     * @param bValue_out Boolean-value.
     * @return Status code of the native call.
     */
    @Override
    public int RoleValueToBool(String szRoleValue_in, WBoolean bValue_out) {
        logCall(szRoleValue_in);
        // The parsed boolean is left in bValue_out, which is logged after the call.
        int ret = SPDB_RoleValueToBool(new WString(szRoleValue_in), bValue_out);
        logCallResult(ret, bValue_out);
        return ret;
    }

    /**
     * Converts a timestamp to a role-value string.
     *
     * @param tsValue_in The value to convert.
     * @param szRoleValue_out Buffer which receives the role value string.
     * @return Status code of the native call.
     */
    @Override
    public int TimeStampToRoleValue(long tsValue_in, WString szRoleValue_out) {
        logCall(tsValue_in);
        // The long is boxed as a WTimestamp, the same wrapper the login expiry uses.
        int ret = SPDB_TimeStampToRoleValue(new WTimestamp(tsValue_in), szRoleValue_out);
        logCallResult(ret, szRoleValue_out);
        return ret;
    }

    /**
     * Converts a role-value string into a timestamp.
     *
     * @param szRoleValue_in String to convert.
     * @param tsValue_out Returns the timestamp.
     * @return Status code of the native call.
     */
    @Override
    public int RoleValueToTimeStamp(String szRoleValue_in, WTimestamp tsValue_out) {
        logCall(szRoleValue_in);
        // The parsed timestamp comes back in tsValue_out.
        int ret = SPDB_RoleValueToTimeStamp(new WString(szRoleValue_in), tsValue_out);
        logCallResult(ret, tsValue_out);
        return ret;
    }

    /**
     * Converts a phone number from different parts into a role-value string.
     *
     * @param szCountryCode_in Country Code.
     * @param szAreaCode_in Area Code.
     * @param szLocalNumber_in Local Number.
     * @param szExt_in Extension.
     * @param szRoleValue_out Buffer which receives the role value string.
     * @return Status code of the native call.
     */
    @Override
    public int PhoneToRoleValue(String szCountryCode_in, String szAreaCode_in, String szLocalNumber_in, String szExt_in, WString szRoleValue_out) {
        logCall(szCountryCode_in, szAreaCode_in, szLocalNumber_in, szExt_in);
        // The four parts are boxed in the order country, area, local, extension; the native names
        // the last two number and subnumber.
        int ret = SPDB_PhoneToRoleValue(new WString(szCountryCode_in), new WString(szAreaCode_in), new WString(szLocalNumber_in), new WString(szExt_in), szRoleValue_out);
        logCallResult(ret, szRoleValue_out);
        return ret;
    }

    /**
     * Converts a role-value string into its phone number parts.
     *
     * @param szRoleValue_in The string to convert.
     * @param szCountryCode_out Buffer which receives the Country Code.
     * @param szAreaCode_out Buffer which receives the Area Code.
     * @param szLocalNumber_out Buffer which receives the Local Number.
     * @param szExt_out Buffer which receives the Extension.
     * @return Status code of the native call.
     */
    @Override
    public int RoleValueToPhone(String szRoleValue_in, WString szCountryCode_out, WString szAreaCode_out, WString szLocalNumber_out, WString szExt_out) {
        logCall(szRoleValue_in);
        // One input string is split into the four output wrappers in the same order
        // PhoneToRoleValue takes them.
        int ret = SPDB_RoleValueToPhone(new WString(szRoleValue_in), szCountryCode_out, szAreaCode_out, szLocalNumber_out, szExt_out);
        logCallResult(ret, szCountryCode_out, szAreaCode_out, szLocalNumber_out, szExt_out);
        return ret;
    }

    /**
     * Adds an entry to the password history. The password itself is kept out of the log.
     *
     * @param dbHandle_in Database handle.
     * @param szPassword_in Password to be backed up.
     * @param szUrl_in URL of the associated entry.
     * @param plEntryId_out Returns the entry ID of the new entry.
     * @return Status code of the native call.
     */
    @Override
    public int PwdHistory_CreateEntry(WHandle dbHandle_in, String szPassword_in, String szUrl_in, WLong plEntryId_out) {
        // The password is left out of logCall entirely rather than replaced by a placeholder, so
        // the logged arguments are the handle and URL only.
        logCall(dbHandle_in, szUrl_in);
        // The native declaration names the slots oldPassword and reason; the URL goes into the
        // slot named reason.
        int ret = SPDB_PwdHistory_CreateEntry(dbHandle_in, new WString(szPassword_in), new WString(szUrl_in), plEntryId_out);
        logCallResult(ret, plEntryId_out);
        return ret;
    }

    /**
     * Returns the number of items in the password history.
     *
     * @param dbHandle_in Database handle.
     * @param plCount_out Returns the number of items in the password history.
     * @return Status code of the native call.
     */
    @Override
    public int PwdHistory_GetEntryCount(WHandle dbHandle_in, WLong plCount_out) {
        logCall(dbHandle_in);
        int ret = SPDB_PwdHistory_GetEntryCount(dbHandle_in, plCount_out);
        logCallResult(ret, plCount_out);
        return ret;
    }

    /**
     * Returns data about an entry in the password history, addressed by its index. The password itself is kept out of the log.
     *
     * @param dbHandle_in Database handle.
     * @param lIndex_in Index of the item to query.
     * @param plEntryID_out Returns the entry ID of the history item.
     * @param szPassword_out Returns the password stored in this entry.
     * @param szUrl_out Returns the URL of the entry which owned the password.
     * @param pdCreated_out Returns the date of creation of the item.
     * @return Status code of the native call.
     */
    @Override
    public int PwdHistory_GetEntry(WHandle dbHandle_in, long lIndex_in, WLong plEntryID_out, WString szPassword_out, WString szUrl_out, WTimestamp pdCreated_out) {
        logCall(dbHandle_in, lIndex_in);
        int ret = SPDB_PwdHistory_GetEntry(dbHandle_in, new WLong(lIndex_in), plEntryID_out, szPassword_out, szUrl_out, pdCreated_out);
        // szPassword_out is left out of logCallResult, so only the id, URL and timestamp are
        // logged.
        logCallResult(ret, plEntryID_out, szUrl_out, pdCreated_out);
        return ret;
    }

    /**
     * Returns data about an entry in the password history, addressed by its entry ID. The password itself is kept out of the log.
     *
     * @param dbHandle_in Database handle.
     * @param lEntryID_in Entry ID of the history item to query.
     * @param szPassword_out Returns the password stored in this entry.
     * @param szUrl_out Returns the URL of the entry which owned the password.
     * @param pdCreated_out Returns the date of creation of the item.
     * @return Status code of the native call.
     */
    @Override
    public int PwdHistory_GetEntryByID(WHandle dbHandle_in, long lEntryID_in, WString szPassword_out, WString szUrl_out, WTimestamp pdCreated_out) {
        logCall(dbHandle_in, lEntryID_in);
        int ret = SPDB_PwdHistory_GetEntryByID(dbHandle_in, new WLong(lEntryID_in), szPassword_out, szUrl_out, pdCreated_out);
        // The password output is again left out of the log; the URL and timestamp are logged.
        logCallResult(ret, szUrl_out, pdCreated_out);
        return ret;
    }

    /**
     * Deletes the complete password history.
     *
     * @param dbHandle_in Database handle.
     * @return Status code of the native call.
     */
    @Override
    public int PwdHistory_Clear(WHandle dbHandle_in) {
        logCall(dbHandle_in);
        // Takes only the handle; there is no flag, so the whole history is addressed at once.
        int ret = SPDB_PwdHistory_Clear(dbHandle_in);
        logCallResult(ret);
        return ret;
    }

    /**
     * Enumerates the password-history items.
     *
     * @param dbHandle_in Database handle.
     * @param fnPwdHistory_in The function which will be called for each history item.
     * @param pUserData_in User-data that will be passed to the callback-function in each call.
     * @return Status code of the native call.
     */
    @Override
    public int PwdHistory_EnumerateEntries(WHandle dbHandle_in, FNPwdHistory fnPwdHistory_in, Object pUserData_in) {
        logCall(dbHandle_in, fnPwdHistory_in, pUserData_in);
        // Unlike the other enumerators, no flags argument is taken or passed.
        int ret = SPDB_PwdHistory_EnumerateEntries(dbHandle_in, fnPwdHistory_in, pUserData_in);
        logCallResult(ret);
        return ret;
    }

    /**
     * Undeletes a group.
     *
     * @param dbHandle_in Database handle.
     * @param lGroupId_in ID of the group to undelete.
     * @return Status code of the native call.
     */
    @Override
    public int AccApp_UndeleteGroup(WHandle dbHandle_in, long lGroupId_in) {
        logCall(dbHandle_in, lGroupId_in);
        // Takes no flag; the group id is the only selector.
        int ret = SPDB_AccApp_UndeleteGroup(dbHandle_in, new WLong(lGroupId_in));
        logCallResult(ret);
        return ret;
    }

    /**
     * Undeletes a group.
     *
     * @param dbHandle_in Database handle.
     * @param lGroupId_in ID of the group to undelete.
     * @return Status code of the native call.
     */
    @Override
    public int AccWeb_UndeleteGroup(WHandle dbHandle_in, long lGroupId_in) {
        logCall(dbHandle_in, lGroupId_in);
        // AccWeb counterpart of AccApp_UndeleteGroup.
        int ret = SPDB_AccWeb_UndeleteGroup(dbHandle_in, new WLong(lGroupId_in));
        logCallResult(ret);
        return ret;
    }

    /**
     * Undeletes an account.
     *
     * @param dbHandle_in Database handle.
     * @param lAccountId_in ID of the account to undelete.
     * @return Status code of the native call.
     */
    @Override
    public int AccApp_UndeleteAccount(WHandle dbHandle_in, long lAccountId_in) {
        logCall(dbHandle_in, lAccountId_in);
        // Account id only, boxed as WLong.
        int ret = SPDB_AccApp_UndeleteAccount(dbHandle_in, new WLong(lAccountId_in));
        logCallResult(ret);
        return ret;
    }

    /**
     * Undeletes an account.
     *
     * @param dbHandle_in Database handle.
     * @param lAccountId_in ID of the account to undelete.
     * @return Status code of the native call.
     */
    @Override
    public int AccWeb_UndeleteAccount(WHandle dbHandle_in, long lAccountId_in) {
        logCall(dbHandle_in, lAccountId_in);
        // AccWeb counterpart of AccApp_UndeleteAccount.
        int ret = SPDB_AccWeb_UndeleteAccount(dbHandle_in, new WLong(lAccountId_in));
        logCallResult(ret);
        return ret;
    }

    /**
     * Undeletes an account field.
     *
     * @param dbHandle_in Database handle.
     * @param lFieldId_in ID of the account-field to undelete.
     * @return Status code of the native call.
     */
    @Override
    public int Acc_UndeleteAccountField(WHandle dbHandle_in, long lFieldId_in) {
        logCall(dbHandle_in, lFieldId_in);
        // Field id only, mirroring Acc_DeleteAccountField, which also needs no account id.
        int ret = SPDB_Acc_UndeleteAccountField(dbHandle_in, new WLong(lFieldId_in));
        logCallResult(ret);
        return ret;
    }

    /**
     * Undeletes an account login.
     *
     * @param dbHandle_in Database handle.
     * @param lLoginId_in ID of the account login to undelete.
     * @param lAccountId_in ID of the account that owns the account login.
     * @return Status code of the native call.
     */
    @Override
    public int Acc_UndeleteLogin(WHandle dbHandle_in, long lLoginId_in, long lAccountId_in) {
        logCall(dbHandle_in, lLoginId_in, lAccountId_in);
        // Needs both the login and the account id, matching the ids Acc_DeleteLogin takes.
        int ret = SPDB_Acc_UndeleteLogin(dbHandle_in, new WLong(lLoginId_in), new WLong(lAccountId_in));
        logCallResult(ret);
        return ret;
    }

    /**
     * Undeletes a link-value.
     *
     * @param dbHandle_in Database handle.
     * @param lAccountId_in ID of the account that owns the link-value to undelete.
     * @param lLoginId_in ID of the login that owns the link-value to undelete.
     * @param lFieldId_in ID of the link-value to undelete.
     * @return Status code of the native call.
     */
    @Override
    public int Acc_UndeleteLinkValue(WHandle dbHandle_in, long lAccountId_in, long lLoginId_in, long lFieldId_in) {
        logCall(dbHandle_in, lAccountId_in, lLoginId_in, lFieldId_in);
        // The account, login and field triple identifies the link value, as in the create and
        // delete calls.
        int ret = SPDB_Acc_UndeleteLinkValue(dbHandle_in, new WLong(lAccountId_in), new WLong(lLoginId_in), new WLong(lFieldId_in));
        logCallResult(ret);
        return ret;
    }

    /**
     * Undeletes a memo group.
     *
     * @param dbHandle_in Database handle.
     * @param lGroupId_in ID of the group to undelete.
     * @return Status code of the native call.
     */
    @Override
    public int Memo_UndeleteGroup(WHandle dbHandle_in, long lGroupId_in) {
        logCall(dbHandle_in, lGroupId_in);
        // Memo group id only.
        int ret = SPDB_Memo_UndeleteGroup(dbHandle_in, new WLong(lGroupId_in));
        logCallResult(ret);
        return ret;
    }

    /**
     * Undeletes a secure memo.
     *
     * @param dbHandle_in Database handle.
     * @param lMemoId_in ID of the memo to undelete.
     * @return Status code of the native call.
     */
    @Override
    public int Memo_UndeleteSecureMemo(WHandle dbHandle_in, long lMemoId_in) {
        logCall(dbHandle_in, lMemoId_in);
        // Memo id only.
        int ret = SPDB_Memo_UndeleteSecureMemo(dbHandle_in, new WLong(lMemoId_in));
        logCallResult(ret);
        return ret;
    }

    /**
     * Undeletes an identity.
     *
     * @param dbHandle_in Database handle.
     * @param lIdentityId_in ID of the identity to undelete.
     * @return Status code of the native call.
     */
    @Override
    public int Identity_UndeleteEntry(WHandle dbHandle_in, long lIdentityId_in) {
        logCall(dbHandle_in, lIdentityId_in);
        // Identity id only.
        int ret = SPDB_Identity_UndeleteEntry(dbHandle_in, new WLong(lIdentityId_in));
        logCallResult(ret);
        return ret;
    }

    /**
     * Undeletes an identity-value of an identity.
     *
     * @param dbHandle_in Database handle.
     * @param lIdentityId_in ID of the identity that owns the value.
     * @param lValueId_in ID of the identity-value to undelete.
     * @return Status code of the native call.
     */
    @Override
    public int Identity_UndeleteValue(WHandle dbHandle_in, long lIdentityId_in, long lValueId_in) {
        logCall(dbHandle_in, lIdentityId_in, lValueId_in);
        // The native declaration names the second WLong type; it receives lValueId_in.
        int ret = SPDB_Identity_UndeleteValue(dbHandle_in, new WLong(lIdentityId_in), new WLong(lValueId_in));
        logCallResult(ret);
        return ret;
    }


	/*
	 * Low-level library wrapper
	 */

	//=====================================4===============
	//	Bookmark
	//=======================================================

    /**
     * Undelete Group
     */
    @Override
    public int Bookmark_UndeleteGroup
        (WHandle dbHandle_in, long lGroupId_in)
    {
        logCall (dbHandle_in, lGroupId_in);
        // Bookmark group id only, with no flag.
        int ret = SPDB_Bookmark_UndeleteGroup (dbHandle_in, new WLong (lGroupId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Undelete Bookmark
     */
    @Override
    public int Bookmark_UndeleteBookmark
        (WHandle dbHandle_in, long lBookmarkId_in)
    {
        logCall (dbHandle_in, lBookmarkId_in);
        // The native declaration names the slot groupId, but it receives the bookmark id.
        int ret = SPDB_Bookmark_UndeleteBookmark (dbHandle_in, new WLong (lBookmarkId_in));
        logCallResult (ret);
        return ret;
    }

	//=====================================5===============
	//	General
	//=======================================================

    /**
     * Undelete External Field
     */
    @Override
    public int UndeleteExternalField
        (WHandle dbHandle_in, long lFieldId_in)
    {
        logCall (dbHandle_in, lFieldId_in);
        // Database-level external field, addressed by field id alone.
        int ret = SPDB_UndeleteExternalField (dbHandle_in, new WLong (lFieldId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Undelete External Field
     */
    @Override
    public int Memo_UndeleteExternalField
        (WHandle dbHandle_in, long lFieldId_in)
    {
        logCall (dbHandle_in, lFieldId_in);
        // Memo-scoped external field, addressed by field id alone.
        int ret = SPDB_Memo_UndeleteExternalField (dbHandle_in, new WLong (lFieldId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Undelete External Field
     */
    @Override
    public int Bookmark_UndeleteExternalField
        (WHandle dbHandle_in, long lFieldId_in)
    {
        logCall (dbHandle_in, lFieldId_in);
        // Bookmark-scoped external field, addressed by field id alone.
        int ret = SPDB_Bookmark_UndeleteExternalField (dbHandle_in, new WLong (lFieldId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Undelete External Field
     */
    @Override
    public int Login_UndeleteExternalField
        (WHandle dbHandle_in, long lFieldId_in)
    {
        logCall (dbHandle_in, lFieldId_in);
        // Login-scoped external field, addressed by field id alone.
        int ret = SPDB_Login_UndeleteExternalField (dbHandle_in, new WLong (lFieldId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Undelete External Field
     */
    @Override
    public int Group_UndeleteExternalField
        (WHandle dbHandle_in, long lFieldId_in)
    {
        logCall (dbHandle_in, lFieldId_in);
        // Group-scoped external field, addressed by field id alone.
        int ret = SPDB_Group_UndeleteExternalField (dbHandle_in, new WLong (lFieldId_in));
        logCallResult (ret);
        return ret;
    }

	//=====================================6===============
	//	Shared accounts
	//=======================================================

    /**
     * Delete Group
     */
    @Override
    public int AccApp_DirectDeleteGroup
        (WHandle dbHandle_in, long lGroupId_in)
    {
        logCall (dbHandle_in, lGroupId_in);
        // Unlike AccApp_DeleteGroup, no fDelete_in flag is passed.
        int ret = SPDB_AccApp_DirectDeleteGroup (dbHandle_in, new WLong (lGroupId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete Group
     */
    @Override
    public int AccWeb_DirectDeleteGroup
        (WHandle dbHandle_in, long lGroupId_in)
    {
        logCall (dbHandle_in, lGroupId_in);
        // AccWeb counterpart, again without a delete flag.
        int ret = SPDB_AccWeb_DirectDeleteGroup (dbHandle_in, new WLong (lGroupId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete Account
     */
    @Override
    public int AccApp_DirectDeleteAccount
        (WHandle dbHandle_in, long lAccountId_in)
    {
        logCall (dbHandle_in, lAccountId_in);
        // Account id only, with no delete flag.
        int ret = SPDB_AccApp_DirectDeleteAccount (dbHandle_in, new WLong (lAccountId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete Account
     */
    @Override
    public int AccWeb_DirectDeleteAccount
        (WHandle dbHandle_in, long lAccountId_in)
    {
        logCall (dbHandle_in, lAccountId_in);
        // AccWeb counterpart of the flagless account delete.
        int ret = SPDB_AccWeb_DirectDeleteAccount (dbHandle_in, new WLong (lAccountId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete Account Field
     */
    @Override
    public int Acc_DirectDeleteAccountField
        (WHandle dbHandle_in, long lFieldId_in)
    {
        logCall (dbHandle_in, lFieldId_in);
        // Field id only, with no delete flag.
        int ret = SPDB_Acc_DirectDeleteAccountField (dbHandle_in, new WLong (lFieldId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete Login
     */
    @Override
    public int Acc_DirectDeleteLogin
        (WHandle dbHandle_in, long lLoginId_in, long lAccountId_in)
    {
        logCall (dbHandle_in, lLoginId_in, lAccountId_in);
        // Login id and account id, with no delete flag.
        int ret = SPDB_Acc_DirectDeleteLogin (dbHandle_in, new WLong (lLoginId_in), new WLong (lAccountId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete Link Value
     */
    @Override
    public int Acc_DirectDeleteLinkValue
        (WHandle dbHandle_in, long lAccountId_in, long lLoginId_in, long lFieldId_in)
    {
        logCall (dbHandle_in, lAccountId_in, lLoginId_in, lFieldId_in);
        // The full account, login and field triple, with no delete flag.
        int ret = SPDB_Acc_DirectDeleteLinkValue (dbHandle_in, new WLong (lAccountId_in), new WLong (lLoginId_in), new WLong (lFieldId_in));
        logCallResult (ret);
        return ret;
    }

	//=====================================7===============
	//	Secure Memos
	//=======================================================

    /**
     * Delete Group
     */
    @Override
    public int Memo_DirectDeleteGroup
        (WHandle dbHandle_in, long lGroupId_in)
    {
        logCall (dbHandle_in, lGroupId_in);
        // Memo group id only.
        int ret = SPDB_Memo_DirectDeleteGroup (dbHandle_in, new WLong (lGroupId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete Secure Memo
     */
    @Override
    public int Memo_DirectDeleteSecureMemo
        (WHandle dbHandle_in, long lMemoId_in)
    {
        logCall (dbHandle_in, lMemoId_in);
        // Memo id only.
        int ret = SPDB_Memo_DirectDeleteSecureMemo (dbHandle_in, new WLong (lMemoId_in));
        logCallResult (ret);
        return ret;
    }

	//=====================================5===============
	//	Identity
	//=======================================================

    /**
     * Undelete Bank Account
     */
    @Override
    public int Identity_UndeleteBankAccount
        (WHandle dbHandle_in, long lBankAccountId_in)
    {
        logCall (dbHandle_in, lBankAccountId_in);
        // Bank account id only.
        int ret = SPDB_Identity_UndeleteBankAccount (dbHandle_in, new WLong (lBankAccountId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Undelete Bank Account Value
     */
    @Override
    public int Identity_UndeleteBAValue
        (WHandle dbHandle_in, long lBankAccountId_in, long lValueId_in)
    {
        logCall (dbHandle_in, lBankAccountId_in, lValueId_in);
        // The native names the value slot value; it receives lValueId_in.
        int ret = SPDB_Identity_UndeleteBAValue (dbHandle_in, new WLong (lBankAccountId_in), new WLong (lValueId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Undelete Credit Card
     */
    @Override
    public int Identity_UndeleteCreditCard
        (WHandle dbHandle_in, long lCreditCardId_in)
    {
        logCall (dbHandle_in, lCreditCardId_in);
        // Credit card id only.
        int ret = SPDB_Identity_UndeleteCreditCard (dbHandle_in, new WLong (lCreditCardId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Undelete Credit Card Value
     */
    @Override
    public int Identity_UndeleteCCValue
        (WHandle dbHandle_in, long lCreditCardId_in, long lValueId_in)
    {
        logCall (dbHandle_in, lCreditCardId_in, lValueId_in);
        // Card id and value id, boxed in that order.
        int ret = SPDB_Identity_UndeleteCCValue (dbHandle_in, new WLong (lCreditCardId_in), new WLong (lValueId_in));
        logCallResult (ret);
        return ret;
    }

	//=====================================8===============
	//	Identity
	//=======================================================

    /**
     * Delete Entry
     */
    @Override
    public int Identity_DirectDeleteEntry
        (WHandle dbHandle_in, long lIdentityId_in)
    {
        logCall (dbHandle_in, lIdentityId_in);
        // Identity id only, with no flag.
        int ret = SPDB_Identity_DirectDeleteEntry (dbHandle_in, new WLong (lIdentityId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete Value
     */
    @Override
    public int Identity_DirectDeleteValue
        (WHandle dbHandle_in, long lIdentityId_in, long lValueId_in)
    {
        logCall (dbHandle_in, lIdentityId_in, lValueId_in);
        // The native declaration names the second slot type; it receives lValueId_in.
        int ret = SPDB_Identity_DirectDeleteValue (dbHandle_in, new WLong (lIdentityId_in), new WLong (lValueId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete Bank Account
     */
    @Override
    public int Identity_DirectDeleteBankAccount
        (WHandle dbHandle_in, long lBankAccountId_in)
    {
        logCall (dbHandle_in, lBankAccountId_in);
        // Bank account id only.
        int ret = SPDB_Identity_DirectDeleteBankAccount (dbHandle_in, new WLong (lBankAccountId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete Bank Account Value
     */
    @Override
    public int Identity_DirectDeleteBAValue
        (WHandle dbHandle_in, long lBankAccountId_in, long lValueId_in)
    {
        logCall (dbHandle_in, lBankAccountId_in, lValueId_in);
        // The native declaration names the second slot typeId; it receives lValueId_in.
        int ret = SPDB_Identity_DirectDeleteBAValue (dbHandle_in, new WLong (lBankAccountId_in), new WLong (lValueId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete Credit Card
     */
    @Override
    public int Identity_DirectDeleteCreditCard
        (WHandle dbHandle_in, long lCreditCardId_in)
    {
        logCall (dbHandle_in, lCreditCardId_in);
        // Credit card id only.
        int ret = SPDB_Identity_DirectDeleteCreditCard (dbHandle_in, new WLong (lCreditCardId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete Credit Card Value
     */
    @Override
    public int Identity_DirectDeleteCCValue
        (WHandle dbHandle_in, long lCreditCardId_in, long lValueId_in)
    {
        logCall (dbHandle_in, lCreditCardId_in, lValueId_in);
        // Card id and value id, with no flag.
        int ret = SPDB_Identity_DirectDeleteCCValue (dbHandle_in, new WLong (lCreditCardId_in), new WLong (lValueId_in));
        logCallResult (ret);
        return ret;
    }

	//=====================================9===============
	//	Bookmark
	//=======================================================

    /**
     * Delete Group
     */
    @Override
    public int Bookmark_DirectDeleteGroup
        (WHandle dbHandle_in, long lGroupId_in)
    {
        logCall (dbHandle_in, lGroupId_in);
        // Bookmark group id only.
        int ret = SPDB_Bookmark_DirectDeleteGroup (dbHandle_in, new WLong (lGroupId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete Bookmark
     */
    @Override
    public int Bookmark_DirectDeleteBookmark
        (WHandle dbHandle_in, long lBookmarkId_in)
    {
        logCall (dbHandle_in, lBookmarkId_in);
        // Bookmark id only.
        int ret = SPDB_Bookmark_DirectDeleteBookmark (dbHandle_in, new WLong (lBookmarkId_in));
        logCallResult (ret);
        return ret;
    }

	//====================================10===============
	//	General
	//=======================================================

    /**
     * Delete External Field
     */
    @Override
    public int DirectDeleteExternalField
        (WHandle dbHandle_in, long lFieldId_in)
    {
        logCall (dbHandle_in, lFieldId_in);
        // Database-level field id only.
        int ret = SPDB_DirectDeleteExternalField (dbHandle_in, new WLong (lFieldId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete External Field
     */
    @Override
    public int Memo_DirectDeleteExternalField
        (WHandle dbHandle_in, long lFieldId_in)
    {
        logCall (dbHandle_in, lFieldId_in);
        // Memo field id only.
        int ret = SPDB_Memo_DirectDeleteExternalField (dbHandle_in, new WLong (lFieldId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete External Field
     */
    @Override
    public int Bookmark_DirectDeleteExternalField
        (WHandle dbHandle_in, long lFieldId_in)
    {
        logCall (dbHandle_in, lFieldId_in);
        // Bookmark field id only.
        int ret = SPDB_Bookmark_DirectDeleteExternalField (dbHandle_in, new WLong (lFieldId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete External Field
     */
    @Override
    public int Login_DirectDeleteExternalField
        (WHandle dbHandle_in, long lFieldId_in)
    {
        logCall (dbHandle_in, lFieldId_in);
        // Login field id only.
        int ret = SPDB_Login_DirectDeleteExternalField (dbHandle_in, new WLong (lFieldId_in));
        logCallResult (ret);
        return ret;
    }

    /**
     * Delete External Field
     */
    @Override
    public int Group_DirectDeleteExternalField
        (WHandle dbHandle_in, long lFieldId_in)
    {
        logCall (dbHandle_in, lFieldId_in);
        // Group field id only.
        int ret = SPDB_Group_DirectDeleteExternalField (dbHandle_in, new WLong (lFieldId_in));
        logCallResult (ret);
        return ret;
    }

	//====================================11===============
	//	General
	//=======================================================

    /**
     * Retrieve Last Modification Date
     */
    @Override
    public int GetLastModificationDate
        (WHandle dbHandle_in, WTimestamp pdLastModified_out)
    {
        // Only the handle is logged; the date comes back in pdLastModified_out, which is logged
        // afterwards.
        logCall (dbHandle_in);
        // The native declaration names the output value; it receives pdLastModified_out.
        int ret = SPDB_GetLastModificationDate (dbHandle_in, pdLastModified_out);
        logCallResult (ret, pdLastModified_out);
        return ret;
    }
	//=====================================1===============
	//	Shared accounts
	//=======================================================

    /**
     * Create Group
     */
    private native int SPDB_AccApp_CreateGroup
        (WHandle dbHandle_in, WString sName_in, WLong lParentGroupId_in, WIcon icon_in, WLong lFlags_in);

    /**
     * Modify Group
     */
    private native int SPDB_AccApp_ModifyGroup
        (WHandle dbHandle_in, WLong lGroupId_in, WString sName_in, WIcon icon_in, WLong lFlags_in);

    /**
     * Undelete Group
     */
    private native int SPDB_AccApp_UndeleteGroup
        (WHandle dbHandle_in, WLong lGroupId_in);

    /**
     * Delete Group
     */
    private native int SPDB_AccApp_DeleteGroup
        (WHandle dbHandle_in, WLong lGroupId_in, WLong lFlags_in);

    /**
     * Delete Group
     */
    private native int SPDB_AccApp_DirectDeleteGroup
        (WHandle dbHandle_in, WLong lGroupId_in);

    /**
     * Get Group
     */
    private native int SPDB_AccApp_GetGroup
        (WHandle dbHandle_in, WLong lGroupId_in, WLong lParentGroupId_in, WLong lFlags_in, WIcon icon_in, WString sName_out, WTimestamp pdCreated_in, WTimestamp pdModified_in);

    /**
     * Get Group by Id
     */
    private native int SPDB_AccApp_GetGroupById
        (WHandle dbHandle_in, WLong lGroupId_in, WLong lFlags_in, WIcon icon_in, WString sName_out, WTimestamp pdCreated_in, WTimestamp pdModified_in, WTimestamp pdAccessed_in);

    /**
     * Get Group Count
     */
    private native int SPDB_AccApp_GetGroupCount
        (WHandle dbHandle_in, WLong lParentGroupId_in, WLong lFlags_in);

    /**
     * Enumerate Groups
     */
    private native int SPDB_AccApp_EnumerateGroups
        (WHandle dbHandle_in, WLong lParentGroupId_in, FNGroups fnGroups_in, WLong lFlags_in, Object context);

    /**
     * Create Account
     */
    private native int SPDB_AccApp_CreateAccount
        (WHandle dbHandle_in, WString sName_in, WString sLogin_in, WLong lGroupId_in, WIcon icon_in, WString sNote_in, WLong lFlags_in, WLong lLoginId_in, WLong lAccountId_out);

    /**
     * Modify Account
     */
    private native int SPDB_AccApp_ModifyAccount
        (WHandle dbHandle_in, WLong lAccountId_in, WString sName_in, WString sLogin_in, WLong lGroupId_in, WIcon icon_in, WString sNote_in, WLong lFlags_in, WLong lLoginId_in);

    /**
     * Undelete Account
     */
    private native int SPDB_AccApp_UndeleteAccount
        (WHandle dbHandle_in, WLong lAccountId_in);

    /**
     * Delete Account
     */
    private native int SPDB_AccApp_DeleteAccount
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lFlags_in);

    /**
     * Delete Account
     */
    private native int SPDB_AccApp_DirectDeleteAccount
        (WHandle dbHandle_in, WLong lAccountId_in);

    /**
     * Get Account
     */
    private native int SPDB_AccApp_GetAccount
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lGroupId_in, WLong lLoginId_in, WString sName_out, WString sLogin_out, WLong lFlags_in, WIcon icon_in, WString sNote_in, WTimestamp pdCreated_in, WTimestamp pdModified_in);

    /**
     * Get Account by Id
     */
    private native int SPDB_AccApp_GetAccountById
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lFlags_in, WString sName_out, WString sLogin_out, WLong lGroupId_out, WIcon icon_in, WString sNote_in, WTimestamp pdCreated_in, WTimestamp pdModified_in, WTimestamp pdAccessed_in);

    /**
     * Get Account Count
     */
    private native int SPDB_AccApp_GetAccountCount
        (WHandle dbHandle_in, WLong lGroupId_in, WLong lFlags_in);

    /**
     * Enumerate Accounts
     */
    private native int SPDB_AccApp_EnumerateAccounts
        (WHandle dbHandle_in, WLong lGroupId_in, FNAccounts fnAccounts_in, WLong lFlags_in, Object context);

    /**
     * Enumerate Accounts by Url
     */
    private native int SPDB_AccApp_EnumerateAccountsByUrl
        (WHandle dbHandle_in, WString sUrl_in, WLong lFlags_in, FNAccounts fnAccounts_in, WLong lMaxCount_in, Object context);

	//=====================================2===============
	//	Shared accounts
	//=======================================================

    /**
     * Compare Urls
     */
    private native int SPDB_AccWeb_CompareUrls
        (WString sUrl1_in, WString sUrl2_in, WLong lFlags_in);

	//=====================================3===============
	//	Shared accounts
	//=======================================================

    /**
     * Encode Url to its Splitted Form
     */
    private native int SPDB_AccWeb_EncodeUrlToSplittedForm
        (WString sUrl_in, WString sSplitted_out, WLong lFlags_in);

	//=====================================4===============
	//	Shared accounts
	//=======================================================

    /**
     * Create Group
     */
    private native int SPDB_AccWeb_CreateGroup
        (WHandle dbHandle_in, WString sName_in, WLong lParentGroupId_in, WIcon icon_in, WLong lFlags_in);

    /**
     * Modify Group
     */
    private native int SPDB_AccWeb_ModifyGroup
        (WHandle dbHandle_in, WLong lGroupId_in, WString sName_in, WIcon icon_in, WLong lFlags_in);

    /**
     * Undelete Group
     */
    private native int SPDB_AccWeb_UndeleteGroup
        (WHandle dbHandle_in, WLong lGroupId_in);

    /**
     * Delete Group
     */
    private native int SPDB_AccWeb_DeleteGroup
        (WHandle dbHandle_in, WLong lGroupId_in, WLong lFlags_in);

    /**
     * Delete Group
     */
    private native int SPDB_AccWeb_DirectDeleteGroup
        (WHandle dbHandle_in, WLong lGroupId_in);

    /**
     * Get Group
     */
    private native int SPDB_AccWeb_GetGroup
        (WHandle dbHandle_in, WLong lGroupId_in, WLong lParentGroupId_in, WLong lFlags_in, WIcon icon_in, WString sName_out, WTimestamp pdCreated_in, WTimestamp pdModified_in);

    /**
     * Get Group by Id
     */
    private native int SPDB_AccWeb_GetGroupById
        (WHandle dbHandle_in, WLong lGroupId_in, WLong lFlags_in, WIcon icon_in, WString sName_out, WTimestamp pdCreated_in, WTimestamp pdModified_in, WTimestamp pdAccessed_in);

    /**
     * Get Group Count
     */
    private native int SPDB_AccWeb_GetGroupCount
        (WHandle dbHandle_in, WLong lParentGroupId_in, WLong lFlags_in);

    /**
     * Enumerate Groups
     */
    private native int SPDB_AccWeb_EnumerateGroups
        (WHandle dbHandle_in, WLong lParentGroupId_in, FNGroups fnGroups_in, WLong lFlags_in, Object context);

    /**
     * Create Account
     */
    private native int SPDB_AccWeb_CreateAccount
        (WHandle dbHandle_in, WString sName_in, WString sLogin_in, WLong lGroupId_in, WIcon icon_in, WString sNote_in, WLong lFlags_in, WLong lLoginId_in, WLong lAccountId_out);

    /**
     * Modify Account
     */
    private native int SPDB_AccWeb_ModifyAccount
        (WHandle dbHandle_in, WLong lAccountId_in, WString sName_in, WString sLogin_in, WLong lGroupId_in, WIcon icon_in, WString sNote_in, WLong lFlags_in, WLong lLoginId_in);

    /**
     * Undelete Account
     */
    private native int SPDB_AccWeb_UndeleteAccount
        (WHandle dbHandle_in, WLong lAccountId_in);

    /**
     * Delete Account
     */
    private native int SPDB_AccWeb_DeleteAccount
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lFlags_in);

    /**
     * Delete Account
     */
    private native int SPDB_AccWeb_DirectDeleteAccount
        (WHandle dbHandle_in, WLong lAccountId_in);

    /**
     * Get Account
     */
    private native int SPDB_AccWeb_GetAccount
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lGroupId_in, WLong lLoginId_in, WString sName_out, WString sLogin_out, WLong lFlags_in, WIcon icon_in, WString sNote_in, WTimestamp pdCreated_in, WTimestamp pdModified_in);

    /**
     * Get Account by Id
     */
    private native int SPDB_AccWeb_GetAccountById
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lFlags_in, WString sName_out, WString sLogin_out, WLong lGroupId_out, WIcon icon_in, WString sNote_in, WTimestamp pdCreated_in, WTimestamp pdModified_in, WTimestamp pdAccessed_in);

    /**
     * Get Account Count
     */
    private native int SPDB_AccWeb_GetAccountCount
        (WHandle dbHandle_in, WLong lGroupId_in, WLong lFlags_in);

    /**
     * Enumerate Accounts
     */
    private native int SPDB_AccWeb_EnumerateAccounts
        (WHandle dbHandle_in, WLong lGroupId_in, FNAccounts fnAccounts_in, WLong lFlags_in, Object context);

    /**
     * Enumerate Accounts by Url
     */
    private native int SPDB_AccWeb_EnumerateAccountsByUrl
        (WHandle dbHandle_in, WString sUrl_in, WLong lFlags_in, FNAccounts fnAccounts_in, WLong lMaxCount_in, Object context);

	//=====================================5===============
	//	Shared accounts
	//=======================================================

    /**
     * Create Account Field
     */
    private native int SPDB_Acc_CreateAccountField
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lFieldId_in, WString sName_in, WString sValue_in, WLong lFlags_in);

    /**
     * Delete Account Field
     */
    private native int SPDB_Acc_DeleteAccountField
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lFieldId_in);

    /**
     * Undelete Account Field
     */
    private native int SPDB_Acc_UndeleteAccountField
        (WHandle dbHandle_in, WLong lFieldId_in);

    /**
     * Delete Account Field
     */
    private native int SPDB_Acc_DirectDeleteAccountField
        (WHandle dbHandle_in, WLong lFieldId_in);

    /**
     * Modify Account Field
     */
    private native int SPDB_Acc_ModifyAccountField
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lFieldId_in, WString sName_in, WString sValue_in);

    /**
     * Get Account Field
     */
    private native int SPDB_Acc_GetAccountField
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lFieldId_in, WLong lGroupId_in, WLong lFlags_in, WString sName_out, WString sValue_out, WTimestamp pdCreated_in, WTimestamp pdModified_in);

    /**
     * Get Account Field by Id
     */
    private native int SPDB_Acc_GetAccountFieldById
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lFieldId_in, WLong lFlags_in, WString sName_out, WString sValue_out, WTimestamp pdCreated_in, WTimestamp pdModified_in, WTimestamp pdAccessed_in);

    /**
     * Get Account Field Count
     */
    private native int SPDB_Acc_GetAccountFieldCount
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lFlags_in);

    /**
     * Enumerate Account Fields
     */
    private native int SPDB_Acc_EnumerateAccountFields
        (WHandle dbHandle_in, WLong lAccountId_in, FNAccountFields fnAccountFields_in, WLong lFlags_in, Object context);

    /**
     * Create Login
     */
    private native int SPDB_Acc_CreateLogin
        (WHandle dbHandle_in, WString sName_in, WString sLogin_in, WString sPassword_in, WLong lFlags_in, WTimestamp pdExpires_in, WLong lAccountId_in, WLong lLoginId_out);

    /**
     * Undelete Login
     */
    private native int SPDB_Acc_UndeleteLogin
        (WHandle dbHandle_in, WLong lLoginId_in, WLong lAccountId_in);

    /**
     * Delete Login
     */
    private native int SPDB_Acc_DeleteLogin
        (WHandle dbHandle_in, WLong lLoginId_in, WLong lAccountId_in, WLong lFlags_in);

    /**
     * Delete Login
     */
    private native int SPDB_Acc_DirectDeleteLogin
        (WHandle dbHandle_in, WLong lLoginId_in, WLong lAccountId_in);

    /**
     * Modify Login
     */
    private native int SPDB_Acc_ModifyLogin
        (WHandle dbHandle_in, WLong lLoginId_in, WString sName_in, WString sLogin_in, WString sPassword_in, WLong lFlags_in, WTimestamp pdExpires_in);

    /**
     * Get Login
     */
    private native int SPDB_Acc_GetLogin
        (WHandle dbHandle_in, WLong lLoginId_in, WLong lAccountId_in, WLong lFlags_in, WString sName_out, WString sLogin_out, WString sPassword_out, WLong lGroupId_out, WTimestamp pdCreated_in, WTimestamp pdModified_in, WTimestamp pdExpires_in);

    /**
     * Get Login by Id
     */
    private native int SPDB_Acc_GetLoginById
        (WHandle dbHandle_in, WLong lLoginId_in, WString sName_out, WString sLogin_out, WString sPassword_out, WLong lFlags_in, WTimestamp pdCreated_in, WTimestamp pdModified_in, WTimestamp pdAccessed_in, WTimestamp pdExpires_in);

    /**
     * Get Login Count
     */
    private native int SPDB_Acc_GetLoginCount
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lFlags_in);

    /**
     * Enumerate Logins
     */
    private native int SPDB_Acc_EnumerateLogins
        (WHandle dbHandle_in, WLong lAccountId_in, FNLogins fnLogins_in, WLong lFlags_in, Object context);

    /**
     * Create Login Link
     */
    private native int SPDB_Acc_CreateLoginLink
        (WHandle dbHandle_in, WLong lLoginId_in, WLong lAccountId_in);

    /**
     * Get Login Links Count
     */
    private native int SPDB_Acc_GetLoginLinksCount
        (WHandle dbHandle_in, WLong lLoginId_in, WLong lFlags_in);

    /**
     * Enumerate Login Links
     */
    private native int SPDB_Acc_EnumerateLoginLinks
        (WHandle dbHandle_in, WLong lLoginId_in, FNLinks fnLinks_in, WLong lFlags_in, Object context);

    /**
     * Create Link Value
     */
    private native int SPDB_Acc_CreateLinkValue
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lLoginId_in, WLong lFieldId_in,  WString sValue_in);

    /**
     * Modify Link Value
     */
    private native int SPDB_Acc_ModifyLinkValue
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lLoginId_in, WLong lFieldId_in,  WString sValue_in);

    /**
     * Undelete Link Value
     */
    private native int SPDB_Acc_UndeleteLinkValue
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lLoginId_in, WLong lFieldId_in);

    /**
     * Delete Link Value
     */
    private native int SPDB_Acc_DeleteLinkValue
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lLoginId_in, WLong lFieldId_in, WLong lFlags_in);

    /**
     * Delete Link Value
     */
    private native int SPDB_Acc_DirectDeleteLinkValue
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lLoginId_in, WLong lFieldId_in);

    /**
     * Get Link Value by Id
     */
    private native int SPDB_Acc_GetLinkValueById
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lLoginId_in, WLong lFieldId_in,  WString sValue_out, WTimestamp pdModified_in);

    /**
     * Enumerate Link Values
     */
    private native int SPDB_Acc_EnumLinkValues
        (WHandle dbHandle_in, WLong lAccountId_in, WLong lLoginId_in, FNLinkValues fnLinkValues_in, WLong lFlags_in, Object context);


	/*
	 * Implementation class that binds the SPDB interface to its native library.
	 * The declarations here are native entry points for bookmarks, identities,
	 * memos, password history, login and database-level operations.
	 */

	private native int SPDB_AddUserToDatabase(WHandle handle, WString name,
			WString password, WString initials, WLong salt);

	/**
	 * JNI binds these declarations by position, so the parameter names below do not always match
	 * what the wrappers pass. Here the third WLong, named groupId, carries the bookmark's group
	 * id, and id receives the new bookmark id.
	 */
	private native int SPDB_Bookmark_CreateBookmark(WHandle handle,
			WString name, WIcon icon, WLong groupId, WString web, WLong id);

	/**
	 * The slot named type receives the value length from Bookmark_CreateExternalField.
	 */
	private native int SPDB_Bookmark_CreateExternalField(WHandle handle,
			WLong bookmarkId, WString name, WData value, WLong type, WLong id);

	private native int SPDB_Bookmark_CreateGroup(WHandle handle, WString name,
			WLong parentId, WIcon icon, WLong id);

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

	private native int SPDB_Bookmark_EnumerateBookmarks(WHandle handle,
			WLong groupId, FNBookmarks callback, WLong flags, Object userData);

	private native int SPDB_Bookmark_EnumerateExternalFields(
			WHandle handle, WLong bookmarkId, FNMetadata callback,
			WLong flags, Object userData);

	private native int SPDB_Bookmark_EnumerateGroup(WHandle handle,
			WLong groupId, FNGroups callback, WLong flags, Object userData);

	/**
	 * Bookmark_GetBookmark sends the group id, the index in the slot named bookmarkType, and
	 * plBookmarkId_out in the slot named sequence.
	 */
	private native int SPDB_Bookmark_GetBookmark(WHandle handle,
			WLong groupId, WLong bookmarkType, WLong sequence, WIcon icon,
			WString name, WString data, WTimestamp created, WTimestamp modified);

	/**
	 * Bookmark_GetBookmarkById sends the bookmark id into the slot named groupId and plGroupId_out
	 * into bookmarkId.
	 */
	private native int SPDB_Bookmark_GetBookmarkById(WHandle handle,
			WLong groupId, WLong bookmarkId, WIcon icon, WString name, WString web,
			WTimestamp created, WTimestamp modified, WTimestamp accessed);

	private native int SPDB_Bookmark_GetBookmarkCount(WHandle handle,
			WLong groupId, WLong result);

	/**
	 * The slot named fieldType receives the in-out value length from Bookmark_GetExternalField.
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

	/**
	 * Bookmark_ModifyBookmark sends the bookmark id first and the group id in the slot named
	 * bookmarkId.
	 */
	private native int SPDB_Bookmark_ModifyBookmark(WHandle handle,
			WLong groupId, WString name, WIcon icon, WLong bookmarkId,
			WString data);

	/**
	 * Bookmark_ModifyExternalField sends the field id as groupId and the length as fieldId.
	 */
	private native int SPDB_Bookmark_ModifyExternalField(WHandle handle,
			WLong groupId, WData value, WLong fieldId);

	private native int SPDB_Bookmark_ModifyGroup(WHandle handle, WLong groupId,
			WString name, WIcon icon, WLong parentId);

	/**
	 * The slot named groupId receives the bookmark id from Bookmark_UndeleteBookmark.
	 */
	private native int SPDB_Bookmark_UndeleteBookmark(WHandle handle, WLong groupId);

	private native int SPDB_Bookmark_UndeleteExternalField(WHandle handle,
			WLong fieldId);

	private native int SPDB_Bookmark_UndeleteGroup(WHandle handle, WLong groupId);

	private native int SPDB_BoolToRoleValue(WBoolean value, WString result);

	/**
	 * ChangeCryptoProvider sends the new master password in the slot named oldProvider.
	 */
	private native int SPDB_ChangeCryptoProvider(WHandle handle,
			WString oldProvider, WString newProvider);

	private native int SPDB_ChangePassword(WHandle handle,
			WString masterPassword);

	/**
	 * Takes the handle of a database opened by SPDB_OpenDatabase.
	 */
	private native int SPDB_CloseDatabase(WHandle handle);

	/**
	 * CreateDatabase sends file name, user name, password and crypto provider in these four slots,
	 * whatever their names.
	 */
	private native int SPDB_CreateDatabase(WString databaseName,
			WString masterPassword, WString cryptoName, WString rootDescription);

	/**
	 * The slot named type receives the value length from CreateExternalField.
	 */
	private native int SPDB_CreateExternalField(WHandle handle,
			WString name, WData value, WLong type, WLong id);

	private native int SPDB_DeleteExternalField(WHandle handle,
			WLong fieldId, WLong userFlags);

	private native int SPDB_DeleteUserFromDatabase(WString databaseName, WString userName);

	private native int SPDB_DirectDeleteExternalField(WHandle handle, WLong fieldId);

	private native int SPDB_EnumerateExternalFields(WHandle handle,
			FNMetadata callback, WLong flags, Object userData);

	private native int SPDB_EnumerateUsersInDatabase(WString databaseName,
			FNUserInDatabase callback, Object userData );

	/**
	 * GetExternalField sends the index, then the field id, key, value and in-out length outputs.
	 */
	private native int SPDB_GetExternalField(WHandle handle, WLong sequence,
			WLong fieldId, WString name, WData value, WLong type,
			WTimestamp created, WTimestamp modified);

	private native int SPDB_GetExternalFieldById(WHandle handle,
			WLong fieldId, WString name, WData value, WLong type,
			WTimestamp created, WTimestamp modified, WTimestamp accessed);

	private native int SPDB_GetExternalFieldCount(WHandle handle, WLong count);

	/**
	 * The one native here that returns a timestamp for the whole database.
	 */
	private native int SPDB_GetLastModificationDate(WHandle handle, WTimestamp value);

	/**
	 * The slot named initials receives the caller's user-name output.
	 */
	private native int SPDB_GetUserInDatabase(WString databaseName, WLong userNumber, WString initials);

	private native int SPDB_GetUsersCountInDatabase(WString databaseName, WLong result);

	/**
	 * Called by GlobalClose after the log handler has been unregistered.
	 */
	private native int SPDB_GlobalClose();

	/**
	 * Called by GlobalInit before the log handler is registered.
	 */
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
	 * The slot named type receives the value length from Group_ModifyExternalField.
	 */
	private native int SPDB_Group_ModifyExternalField(WHandle handle,
			WLong fieldId, WData value, WLong type);

	private native int SPDB_Group_UndeleteExternalField(WHandle handle,
			WLong fieldId);

	/**
	 * The slot named type receives the icon data length from Icon_Create.
	 */
	private native int SPDB_Icon_Create(WHandle handle, WData iconData, WLong type, WLong iconId);

	private native int SPDB_Icon_Delete(WHandle handle, WLong iconId);

	/**
	 * The slot named iconType receives the in-out size from Icon_GetById.
	 */
	private native int SPDB_Icon_GetById(WHandle handle,
			WLong iconId, WData iconData, WLong iconType);

	/**
	 * The slot named iconType receives the data length from Icon_Modify.
	 */
	private native int SPDB_Icon_Modify(WHandle handle, WLong iconId,
			WData iconData, WLong iconType);

	private native int SPDB_Identity_CreateBAValue(WHandle handle, WLong accountId,
			WLong typeId, WString data);

	/**
	 * Receives the identity id, the name and the new bank account id output.
	 */
	private native int SPDB_Identity_CreateBankAccount(WHandle handle, WLong personId,
			WString bankName, WLong bankId);

	private native int SPDB_Identity_CreateCCValue(WHandle handle, WLong ccId,
			WLong typeId, WString data);

	/**
	 * Receives the identity id, the name and the new credit card id output.
	 */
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
	 * Identity_GetBAValue sends the bank account id, index, key output and value output in the
	 * slots named groupId, sequence, valuePosition and name.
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

	/**
	 * The same layout is used for credit card values: card id, index, key output, value output.
	 */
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

	/**
	 * The position comes first and the id output second, matching Identity_GetEntry.
	 */
	private native int SPDB_Identity_GetEntry(WHandle handle, WLong position,
			WLong entryId, WString personName,
			WTimestamp created, WTimestamp modified);

	private native int SPDB_Identity_GetEntryById(WHandle handle, WLong entryId,
			WString personName, WTimestamp created, WTimestamp modified,
			WTimestamp accessed);

	private native int SPDB_Identity_GetEntryCount(WHandle handle, WLong personCount);

	/**
	 * Identity_GetValue sends the identity id, index, key output and value output in the slots
	 * named personId, typeId, valuePosition and data.
	 */
	private native int SPDB_Identity_GetValue(WHandle handle, WLong personId,
			WLong typeId, WLong valuePosition, WString data, WTimestamp created,
			WTimestamp modified);

	private native int SPDB_Identity_GetValueById(WHandle handle, WLong personId,
			WLong value, WString data, WTimestamp created, WTimestamp modified,
			WTimestamp accessed);

	private native int SPDB_Identity_GetValueCount(WHandle handle, WLong personId,
			WLong valueCount);

	/**
	 * The slot named valuePosition receives lKey_in from Identity_ModifyBAValue.
	 */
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

	/**
	 * The only native call that InitCrypto makes; it takes no arguments.
	 */
	private native int SPDB_InitCrypto();

	/**
	 * Takes a boxed file path; no handle is involved.
	 */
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
	 * MaintainData sends the timeout, icon switch and two count outputs in these slots, whatever
	 * their names.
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

	/**
	 * The slot named msgType receives the in-out size from Memo_GetSecureMemo.
	 */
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

	/**
	 * Memo_ModifySecureMemo sends the memo id in the slot named groupId and the group id in the
	 * slot named memoId.
	 */
	private native int SPDB_Memo_ModifySecureMemo(WHandle handle, WLong groupId,
			WString name, WIcon icon, WLong memoId, WString data);

	private native int SPDB_Memo_UndeleteExternalField(WHandle handle, WLong fieldId);

	private native int SPDB_Memo_UndeleteGroup(WHandle handle, WLong groupId);

	private native int SPDB_Memo_UndeleteSecureMemo(WHandle handle, WLong memoId);

	/**
	 * The slots named sequence and type receive the field id and the value length.
	 */
	private native int SPDB_ModifyExternalField(WHandle handle, WLong sequence,
			WData value, WLong type);

	/**
	 * OpenDatabase sends the file name, user name, password and handle output in these slots,
	 * whatever their names.
	 */
	private native int SPDB_OpenDatabase(WString databaseName,
			WString masterPassword, WString providerGUID, WHandle result);

	private native int SPDB_PhoneToRoleValue(WString countryCode, WString areaCode,
			WString number, WString subnumber, WString result);

	private native int SPDB_PwdHistory_Clear(WHandle handle);

	/**
	 * The slot named reason receives the URL from PwdHistory_CreateEntry.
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
	 * Unlike the other natives, the path is a plain Java String rather than a WString, so logInit
	 * passes logpath directly, null included.
	 */
	private native int SPDB_RegisterLogHandler(String directory, WLong level);

	private native int SPDB_ReleaseEncryptionKey(WHandle handle);

	private native int SPDB_RoleValueToBool(WString value, WBoolean result);

	private native int SPDB_RoleValueToLong(WString value, WLong result);

	private native int SPDB_RoleValueToPhone(WString value, WString countryCode, WString areaCode,
			WString number, WString subnumber);

	private native int SPDB_RoleValueToTimeStamp(WString value, WTimestamp result);

	/**
	 * SynchronizeDatabases sends both file, user and password triples by position into these six
	 * string slots.
	 */
	private native int SPDB_SynchronizeDatabases(WString databaseSrc,
			WString databaseDst, WString passwordSrc, WString passwordDst,
			WString providerName, WString lastRun, FNSyncCallback callback, Object userData);

	private native int SPDB_TimeStampToRoleValue(WTimestamp value, WString result);

	private native int SPDB_UndeleteExternalField(WHandle handle, WLong fieldId);

	/**
	 * Its status decides whether logClose goes on to delete an empty log file.
	 */
	private native int SPDB_UnregisterLogHandler();

}
