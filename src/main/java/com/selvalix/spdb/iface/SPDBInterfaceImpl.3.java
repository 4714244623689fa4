package com.selvalix.spdb.iface;

import com.selvalix.spdb.iface.data.WBoolean;
import com.selvalix.spdb.iface.data.WData;
import com.selvalix.spdb.iface.data.WHandle;
import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.selvalix.spdb.iface.fn.FNBookmarks;
import com.selvalix.spdb.iface.fn.FNGroups;
import com.selvalix.spdb.iface.fn.FNMetadata;
import com.selvalix.spdb.iface.fn.FNSyncCallback;
import com.selvalix.spdb.iface.fn.FNUserInDatabase;

/**
 * Every public method follows the same three steps: log the arguments, delegate to the matching
 * SPDB_ method, and log the return code together with every out or in/out wrapper. The code is
 * then returned unchanged. Primitive and String inputs are boxed into fresh W* wrappers, so the
 * callee never writes back into anything the caller holds for those inputs.
 */
public class SPDBInterfaceImpl implements SPDBInterface {

    /**
     * Masking keeps null distinguishable from a supplied value in the log without ever writing the
     * secret itself. Any string, even an empty one, becomes the same fixed run of asterisks, so
     * the log cannot reveal its length or content.
     */
    private static String masked(String szValue_in) {
        return szValue_in == null ? null : "********";
    }

    @Override
    public int Icon_GetById(WHandle dbHandle_in, long lIconId_in, WData pIconData_out, WLong plMaxSize_inout) {

        // The in/out size is logged before the call so its incoming value is recorded. It is
        // logged again after the call, when it may hold the value written back. Dropping either
        // log loses one side of that exchange.
        logCall(dbHandle_in, lIconId_in, plMaxSize_inout);
        

        // A new WLong is built from the primitive id. Only caller-supplied wrappers such as
        // pIconData_out and plMaxSize_inout can carry results back.
        int ret = this.SPDB_Icon_GetById(dbHandle_in, new WLong(lIconId_in), pIconData_out, plMaxSize_inout);

        // The result log runs after the delegate returns, so it reflects whatever the call wrote
        // into the out wrappers. It runs whatever the return code is, including failure codes.
        logCallResult(ret, pIconData_out, plMaxSize_inout);

        return ret;

    }

    @Override
    public int ReleaseEncryptionKey(WHandle dbHandle_in) {

        logCall(dbHandle_in);
        

        int ret = this.SPDB_ReleaseEncryptionKey(dbHandle_in);

        logCallResult(ret);

        return ret;

    }

    @Override
    public int CreateDatabase(String szFilename_in,
                              String szUsername_in,
                              String szMasterPassword_in,
                              String szCryptoProvider_in) {

        // The master password goes to the log only through masked, while the unmasked string is
        // still wrapped and passed on below. Any new argument carrying a secret must be routed
        // through masked in the same way before it reaches logCall.
        logCall(szFilename_in, szUsername_in, masked(szMasterPassword_in), szCryptoProvider_in);
        

        int ret = this.SPDB_CreateDatabase(new WString(szFilename_in),
                                           new WString(szUsername_in),
                                           new WString(szMasterPassword_in),
                                           new WString(szCryptoProvider_in));

        logCallResult(ret);

        return ret;

    }

    @Override
    public int OpenDatabase(String szFilename_in,
                            String szUserName_in,
                            String szMasterPassword_in,
                            WHandle pdbHandle_out) {

        logCall(szFilename_in, szUserName_in, masked(szMasterPassword_in));

        // pdbHandle_out is passed through as the caller's own object, so the handle written by the
        // call is visible to the caller. It is logged after the call for the same reason.
        int ret = this.SPDB_OpenDatabase(new WString(szFilename_in),
                                         new WString(szUserName_in),
                                         new WString(szMasterPassword_in),
                                         pdbHandle_out);

        logCallResult(ret, pdbHandle_out);

        return ret;

    }

    @Override
    public int CloseDatabase(WHandle dbHandle_in) {

        logCall(dbHandle_in);

        int ret = this.SPDB_CloseDatabase(dbHandle_in);

        logCallResult(ret);

        return ret;

    }

    @Override
    public int AddUserToDatabase(WHandle dbHandle_in,
                                    String szUserName_in,
                                    String szMasterPassword_in,
                                    String szCryptoProvider_in,
                                    WLong plUserId_out) {

        logCall(dbHandle_in, szUserName_in, masked(szMasterPassword_in), szCryptoProvider_in);
        

        int ret = this.SPDB_AddUserToDatabase(dbHandle_in,
                                        new WString(szUserName_in),
                                        new WString(szMasterPassword_in),
                                        new WString(szCryptoProvider_in),
                                        plUserId_out);

        logCallResult(ret, plUserId_out);

        return ret;

    }

    @Override
    public int DeleteUserFromDatabase(String szFilename_in, String szUsername_in) {

        logCall(szFilename_in, szUsername_in);
        

        int ret = this.SPDB_DeleteUserFromDatabase(new WString(szFilename_in),
                                             new WString(szUsername_in));

        logCallResult(ret);

        return ret;

    }

    @Override
    public int GetUsersCountInDatabase(String szFilename_in, WLong plCount_out) {

        logCall(szFilename_in);
        

        // plCount_out is filled by the call and logged afterwards.
        int ret = this.SPDB_GetUsersCountInDatabase(new WString(szFilename_in),
                                            plCount_out);

        logCallResult(ret, plCount_out);

        return ret;

    }

    @Override
    public int GetUserInDatabase(String szFilename_in, long lIndex_in, WString szUserName_out) {

        logCall(szFilename_in, lIndex_in);
        

        // The index is boxed into a new WLong. szUserName_out is the caller's wrapper and receives
        // the name.
        int ret = this.SPDB_GetUserInDatabase(new WString(szFilename_in),
                                        new WLong(lIndex_in),
                                        szUserName_out);

        logCallResult(ret, szUserName_out);

        return ret;

    }

    @Override
    public int EnumerateUsersInDatabase(String szFilename_in, FNUserInDatabase fnUserInDatabase_in, Object pUserData_in) {

        // The callback and user data are passed through untouched and are only logged as objects.
        // pUserData_in is handed back to the callback as given, and this wrapper never reads it.
        logCall(szFilename_in, fnUserInDatabase_in, pUserData_in);
        

        int ret = this.SPDB_EnumerateUsersInDatabase(new WString(szFilename_in),
                                               fnUserInDatabase_in,
                                               pUserData_in);

        logCallResult(ret);

        return ret;

    }

    @Override
    public int ReenterMasterPassword(WHandle dbHandle_in, String szMasterPassword_in) {

        logCall(dbHandle_in, masked(szMasterPassword_in));
        

        int ret = this.SPDB_ReenterMasterPassword(dbHandle_in, new WString(szMasterPassword_in));

        logCallResult(ret);

        return ret;
    }

    @Override
    public int SynchronizeDatabases(String szFilename1_in,
                                    String szUserName1_in,
                                    String szMasterPassword1_in,
                                    String szFilename2_in,
                                    String szUserName2_in,
                                    String szMasterPassword2_in,
                                    FNSyncCallback fnSyncCallback_in,
                                    Object pUserData_in) {

        // Both passwords are masked separately. Adding a third credential to this call means
        // masking it here too, because logCall writes whatever it is given.
        logCall(szFilename1_in, szUserName1_in, masked(szMasterPassword1_in), szFilename2_in, szUserName2_in, masked(szMasterPassword2_in), fnSyncCallback_in, pUserData_in);
        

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

    @Override
    public int MaintainData(WHandle dbHandle_in, long lPurgeTimeout_in, boolean lPurgeUnusedIcons_in, WLong plPurgetRecords_out, WLong plPurgedIcons_out) {
        
        logCall(dbHandle_in, lPurgeTimeout_in, lPurgeUnusedIcons_in);
    
        // The boolean is wrapped in a WBoolean and the timeout in a WLong. The two counters are
        // caller-owned out wrappers, logged only after the call has filled them.
        int ret = this.SPDB_MaintainData(dbHandle_in, new WLong(lPurgeTimeout_in), new WBoolean(lPurgeUnusedIcons_in), plPurgetRecords_out, plPurgedIcons_out);

        logCallResult(ret, plPurgetRecords_out, plPurgedIcons_out);
        
        return ret;
    
    }

    @Override
    public int ChangePassword(WHandle dbHandle_in, String szNewPassword_in) {
        
        // Only the new password is passed here, and it is masked before logging, just like the
        // master password elsewhere.
        logCall(dbHandle_in, masked(szNewPassword_in));
        
        int ret = this.SPDB_ChangePassword(dbHandle_in, new WString(szNewPassword_in));
        
        logCallResult(ret);
    
        return ret;
        
    }

    @Override
    public int ChangeCryptoProvider(WHandle dbHandle_in, String szNewMasterPassword_in, String szNewCryptoProvider_in) {
        
        // The new master password is masked, but the crypto provider name is logged in clear,
        // matching CreateDatabase and AddUserToDatabase.
        logCall(dbHandle_in, masked(szNewMasterPassword_in), szNewCryptoProvider_in);
    
        int ret = this.SPDB_ChangeCryptoProvider(dbHandle_in, new WString(szNewMasterPassword_in), new WString(szNewCryptoProvider_in));

        logCallResult(ret);
        
        return ret;
    
    }

    @Override
    public int Bookmark_CreateGroup(WHandle dbHandle_in, String szName_in, long lParentId_in, long nIcon_in, WLong plGroupId_out) {
        
        logCall(dbHandle_in, szName_in, lParentId_in, nIcon_in);
        
        // nIcon_in is wrapped as a WIcon, not a WLong, even though the parameter is a long.
        // Wrappers must keep matching the delegate's signature.
        int ret = this.SPDB_Bookmark_CreateGroup(dbHandle_in, new WString(szName_in), new WLong(lParentId_in), new WIcon(nIcon_in), plGroupId_out);
        
        logCallResult(ret, plGroupId_out);
        
        return ret;
        
    }

    @Override
    public int Bookmark_DeleteGroup(WHandle dbHandle_in, long lGroupId_in, long fDelete_in) {

        logCall(dbHandle_in, lGroupId_in, fDelete_in);
        
        // fDelete_in is passed as a WLong, not a WBoolean, unlike the flag in MaintainData. The
        // same shape is used by every Delete method in this class.
        int ret = this.SPDB_Bookmark_DeleteGroup(dbHandle_in, new WLong(lGroupId_in), new WLong(fDelete_in));
        
        logCallResult(ret);
        
        return ret;

    }

    @Override
    public int Bookmark_ModifyGroup(WHandle dbHandle_in, long lGroupId_in, String szName_in, long nIcon_in, long lParentId_in) {

        logCall(dbHandle_in, lGroupId_in, szName_in, nIcon_in, lParentId_in);
        
        int ret = this.SPDB_Bookmark_ModifyGroup(dbHandle_in, new WLong(lGroupId_in), new WString(szName_in), new WIcon(nIcon_in), new WLong(lParentId_in));

        logCallResult(ret);
        
        return ret;
        
    }

    @Override
    public int Bookmark_GetGroupCount(WHandle dbHandle_in, long lParentId_in, WLong plCount_out) {
        
        logCall(dbHandle_in, lParentId_in);
        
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
        
        int ret = this.SPDB_Bookmark_GetGroup(dbHandle_in, new WLong(lParentId_in), new WLong(lIndex_in), plGroupId_out, pIcon_out, szName_out, pdCreated_out, pdMOdified_out);
        
        // All five out wrappers are logged after the call, in the same order they are passed to
        // the delegate.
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

        // The bookmark text is logged in clear alongside the name. Only password parameters are
        // masked in this class.
        logCall(dbHandle_in, szName_in, Icon_in, lGroupId_in, szBookmark_in);
        
        int ret = this.SPDB_Bookmark_CreateBookmark(dbHandle_in, new WString(szName_in), new WIcon(Icon_in), new WLong(lGroupId_in), new WString(szBookmark_in), plBookmarkId_out);

        logCallResult(ret, plBookmarkId_out);
        
        return ret;
            
    }

    @Override
    public int Bookmark_DeleteBookmark(WHandle dbHandle_in, long lBookmarkId_in, long fDelete_in) {

        logCall(dbHandle_in, lBookmarkId_in, fDelete_in);
        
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
        
        int ret = this.SPDB_Bookmark_ModifyBookmark(dbHandle_in, new WLong(lBookmarkId_in), new WString(szName_in), new WIcon(Icon_in), new WLong(lGroupId_in), new WString(szBookmark_in));
        
        logCallResult(ret);
        
        return ret;

    }

    @Override
    public int Bookmark_GetBookmarkCount(WHandle dbHandle_in, long lGroupId_in, WLong plCount_out) {

        logCall(dbHandle_in, lGroupId_in);
        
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
        
        int ret = this.SPDB_Bookmark_EnumerateBookmarks(dbHandle_in, new WLong(lGroupId_in), fnBookmarks_in, new WLong(lEFlags_in), pUserData_in);
        
        logCallResult(ret);
        
        return ret;
        
    }

    @Override
    public int CreateExternalField(WHandle dbHandle_in, String szKey_in, WData pValue_in, long lValueLength_in, WLong plFieldId_out) {

        // pValue_in is already a WData and goes to the delegate as is. lValueLength_in is wrapped
        // separately, so the delegate receives both the data and an explicit length.
        logCall(dbHandle_in, szKey_in, pValue_in, lValueLength_in);

        int ret = this.SPDB_CreateExternalField(dbHandle_in, new WString(szKey_in), pValue_in, new WLong(lValueLength_in), plFieldId_out);
        
        logCallResult(ret, plFieldId_out);
        
        return ret;

    }

    @Override
    public int DeleteExternalField(WHandle dbHandle_in, long lFieldId_in, long fDelete_in) {
        
        logCall(dbHandle_in, lFieldId_in, fDelete_in);
        
        int ret = this.SPDB_DeleteExternalField(dbHandle_in, new WLong(lFieldId_in), new WLong(fDelete_in));
        
        logCallResult(ret);
        
        return ret;
        
    }

    @Override
    public int ModifyExternalField(WHandle dbHandle_in, long lFieldId_in, WData pValue_in, long lValueLength_in) {

        logCall(dbHandle_in, lFieldId_in, pValue_in, lValueLength_in);
        
        int ret = this.SPDB_ModifyExternalField(dbHandle_in, new WLong(lFieldId_in), pValue_in, new WLong(lValueLength_in));
        
        logCallResult(ret);
        
        return ret;
        
    }

    @Override
    public int GetExternalFieldCount(WHandle dbHandle_in, WLong plCount_out) {

        logCall(dbHandle_in);
        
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

        // plValueLength_inout is logged before and after the call, so the log shows both the
        // capacity offered and the length reported. pValue_in-style buffers are not logged on
        // entry because they are only filled by the call.
        logCall(dbHandle_in, lIndex_in, plValueLength_inout);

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

        // plMaxValueLength_inout is shared between the call and both log statements. The second
        // log shows the value as the call left it.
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
        
        // Enumeration flags are wrapped as a WLong. The callback and user data go through
        // unchanged, and only the return code is logged afterwards.
        int ret = this.SPDB_EnumerateExternalFields(dbHandle_in, fnMetadata_in, new WLong(lEFlags_in), pUserData_in);
        
        logCallResult(ret);
        
        return ret;
        
    }

    @Override
    public int Memo_CreateExternalField(WHandle dbHandle_in, long lPivotId_in, String szKey_in, WData pValue_in, long lValueLength_in, WLong plFieldId_out) {

        logCall(dbHandle_in, lPivotId_in, szKey_in, pValue_in, lValueLength_in);

        // lPivotId_in is boxed like the other ids. The Memo variants differ from the plain
        // external-field methods only by this extra pivot argument, or by the pivot out value on
        // lookup by id.
        int ret = this.SPDB_Memo_CreateExternalField(dbHandle_in, new WLong(lPivotId_in), new WString(szKey_in), pValue_in, new WLong(lValueLength_in), plFieldId_out);
        
        logCallResult(ret, plFieldId_out);
        
        return ret;
        
    }

    @Override
    public int Memo_DeleteExternalField(WHandle dbHandle_in, long lFieldId_in, long fDelete_in) {

        logCall(dbHandle_in, lFieldId_in, fDelete_in);

        int ret = this.SPDB_Memo_DeleteExternalField(dbHandle_in, new WLong(lFieldId_in), new WLong(fDelete_in));
        
        logCallResult(ret);
        
        return ret;
        
    }

    @Override
    public int Memo_ModifyExternalField(WHandle dbHandle_in, long lFieldId_in, WData pValue_in, long lValueLength_in) {

        logCall(dbHandle_in, lFieldId_in, pValue_in, lValueLength_in);

        int ret = this.SPDB_Memo_ModifyExternalField(dbHandle_in, new WLong(lFieldId_in), pValue_in, new WLong(lValueLength_in));
        
        logCallResult(ret);
        
        return ret;
        
    }

    @Override
    public int Memo_GetExternalFieldCount(WHandle dbHandle_in, long lPivotId_in, WLong plCount_out) {
        
        logCall(dbHandle_in, lPivotId_in);
        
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

        logCall(dbHandle_in, lPivotId_in, lIndex_in, plMaxValueLength_inout);
        
        int ret = this.SPDB_Memo_GetExternalField(dbHandle_in, new WLong(lPivotId_in), new WLong(lIndex_in), plFieldId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out);
        
        logCallResult(ret, plFieldId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out);
        
        return ret;
        
    }

    @Override
    public int Memo_GetExternalFieldById(WHandle dbHandle_in, long lFieldId_in, WLong plPivotId_out, WString szKey_out, WData pValue_out, WLong plMaxValueLength_inout, WTimestamp pdCreated_out, WTimestamp pdModified_out, WTimestamp pdDeleted_out) {
        
        logCall(dbHandle_in, lFieldId_in, plMaxValueLength_inout);

        int ret = this.SPDB_Memo_GetExternalFieldById(dbHandle_in, new WLong(lFieldId_in), plPivotId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out, pdDeleted_out);

        // plPivotId_out is logged along with the other outputs, after the call has had the chance
        // to fill it.
        logCallResult(ret, plPivotId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out, pdDeleted_out);
        
        return ret;

    }
}
