package com.selvalix.spdb.iface;

import com.selvalix.spdb.iface.data.WBoolean;
import com.selvalix.spdb.iface.data.WData;
import com.selvalix.spdb.iface.data.WHandle;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.selvalix.spdb.iface.fn.FNMetadata;
import com.selvalix.spdb.iface.fn.FNPwdHistory;

/**
 * Every method follows the same order: log the inputs, make one native call, log the status code
 * together with the out-parameters, and return the code unchanged. No method throws on a failed
 * native call, so callers must check the returned int. Long and string inputs are wrapped in new
 * W* objects, while caller-supplied W* objects are passed through so the native side can fill
 * them.
 */
public class SPDBInterfaceImpl implements SPDBInterface {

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
        // The callback and user-data object are logged as given, before the native call starts
        // invoking the callback.
        logCall(dbHandle_in, lPivotId_in, fnMetadata_in, lEFlags_in, pUserData_in);
        // Plain long arguments are wrapped in new WLong objects because the native entry points
        // take wrapper types only. The wrappers are built per call and not shared, so the native
        // side can never change the caller's primitive values.
        int ret = SPDB_Memo_EnumerateExternalFields(dbHandle_in, new WLong(lPivotId_in), fnMetadata_in, new WLong(lEFlags_in), pUserData_in);
        // Enumeration returns nothing but the status code, so only ret is logged. The per-field
        // data reaches the caller through fnMetadata_in, once per external field, with
        // pUserData_in passed back on each call.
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
        // plFieldId_out is not logged here because it is an output that holds nothing meaningful
        // until the native call returns. It is logged with the result instead.
        logCall(dbHandle_in, lPivotId_in, szKey_in, pValue_in, lValueLength_in);
        // The key string is wrapped in a new WString for the native call. pValue_in and
        // plFieldId_out are passed as the caller's own objects, so the caller sees the new field
        // ID in plFieldId_out after a successful call.
        int ret = SPDB_Bookmark_CreateExternalField(dbHandle_in, new WLong(lPivotId_in), new WString(szKey_in), pValue_in, new WLong(lValueLength_in), plFieldId_out);
        // plFieldId_out is logged with the status code, so a failed call shows whatever the native
        // side left in it next to the non-zero-success code.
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
        // fDelete_in is passed through as a long and is not checked here. Its meaning is defined
        // by the native call alone.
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
        // lValueLength_in is passed unchecked against the size of pValue_in. Keeping the two
        // consistent is the caller's duty.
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
        // plCount_out is filled by the native call and logged afterwards. An index passed to the
        // GetExternalField methods refers to this same set of fields.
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
        // plValueLength_inout is logged before the call so the log shows the buffer size the
        // caller offered. It is logged again after the call, when it holds the value length.
        // Comparing the two shows when the buffer was too small.
        logCall(dbHandle_in, lPivotId_in, lIndex_in, plValueLength_inout);
        int ret = SPDB_Bookmark_GetExternalField(dbHandle_in, new WLong(lPivotId_in), new WLong(lIndex_in), plFieldId_out, szKey_out, pValue_out, plValueLength_inout, pdCreated_out, pdModified_out);
        // Every out-parameter is logged after the native call, because only then do they hold the
        // results. If the call fails, they show whatever the native side left in them, so read
        // them together with ret.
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
        // plMaxValueLength_inout is both input and output, so it appears in both the entry and the
        // result log. On entry it is the buffer size, on return the value length.
        logCall(dbHandle_in, lFieldId_in, plMaxValueLength_inout);
        int ret = SPDB_Bookmark_GetExternalFieldById(dbHandle_in, new WLong(lFieldId_in), plPivotId_out, szKey_out, pValue_out, plMaxValueLength_inout, pdCreated_out, pdModified_out, pdDeleted_out);
        // This result log includes pdDeleted_out, which the index-based lookup does not return. A
        // field found by ID may already be deleted.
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
        // Like the memo variant, the field data reaches the caller only through fnMetadata_in. The
        // returned status code is the only value logged.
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
        // As in Bookmark_GetExternalField, the in-out length is logged on entry as the buffer size
        // and again after the call as the value length.
        logCall(dbHandle_in, lPivotId_in, lIndex_in, plValueLength_inout);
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
        // The in-out length is logged before the call as the caller's buffer size. It is logged
        // again after the call as the actual value length.
        logCall(dbHandle_in, lFieldId_in, plMaxValueLength_inout);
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
        // The in-out length is logged before the call as the buffer size. It is logged again
        // afterwards, when it has become the value length.
        logCall(dbHandle_in, lPivotId_in, lIndex_in, plMaxValueLength_inout);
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
        // The in-out length is logged before and after the native call, so the two logged values
        // can be compared to see whether the buffer was large enough.
        logCall(dbHandle_in, lFieldId_in, plMaxValueLength_inout);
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
        int ret = SPDB_Group_EnumerateExternalFields(dbHandle_in, new WLong(lPivotId_in), fnMetadata_in, new WLong(lEFlags_in), pUserData_in);
        logCallResult(ret);
        return ret;
    }

    /**
     * Converts a long integer to a role-value string.
     *
     * @param lValue_in The integer to convert.
     * @param szRoleValue_in Role value string, wrapped and passed to the native call.
     * @return Status code of the native call.
     */
    @Override
    public int LongToRoleValue(long lValue_in, String szRoleValue_in) {
        logCall(lValue_in, szRoleValue_in);
        // Both arguments are inputs wrapped in new objects, and the only thing logged after the
        // call is ret. Nothing from the native call reaches the caller except the status code.
        int ret = SPDB_LongToRoleValue(new WLong(lValue_in), new WString(szRoleValue_in));
        logCallResult(ret);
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
        // lValue_out is the caller's own object, so the converted value is visible to the caller
        // after return. It is logged with ret.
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
        // The boolean is wrapped in a new WBoolean for the native call. The role-value string
        // comes back in the caller's szRoleValue_out.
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
        // tsValue_in arrives as a raw long and is wrapped in a WTimestamp only for the native
        // call. The caller never handles a WTimestamp here.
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
        // tsValue_out is filled in place by the native call and logged with ret.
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
        // Each phone part is wrapped separately in the order country code, area code, local
        // number, extension. The native call takes them by position, so this order must not
        // change.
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
        // The four out-buffers are filled in the same order as PhoneToRoleValue takes its inputs:
        // country code, area code, local number, extension.
        int ret = SPDB_RoleValueToPhone(new WString(szRoleValue_in), szCountryCode_out, szAreaCode_out, szLocalNumber_out, szExt_out);
        // All four parts are logged after the call, in the same order in which they were filled.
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
        // szPassword_in is left out of the logged arguments on purpose, so the plaintext never
        // reaches the call log. Adding it here would defeat the rule stated in the method comment.
        logCall(dbHandle_in, szUrl_in);
        // The password is wrapped only for the native call and passed nowhere else in this method.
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
        // Only the index is logged on entry. The password buffer is not an input, so leaving it
        // out here costs nothing in diagnosis.
        logCall(dbHandle_in, lIndex_in);
        int ret = SPDB_PwdHistory_GetEntry(dbHandle_in, new WLong(lIndex_in), plEntryID_out, szPassword_out, szUrl_out, pdCreated_out);
        // Only the entry ID, URL and creation date are handed to the result log. szPassword_out is
        // left out on purpose, so the stored password never reaches the log, even though the
        // native call has just filled it. Anything added to this call must keep the password out
        // of the list.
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
        // Only the entry ID is logged on entry. The output buffers, including the password, are
        // left out of the log.
        logCall(dbHandle_in, lEntryID_in);
        int ret = SPDB_PwdHistory_GetEntryByID(dbHandle_in, new WLong(lEntryID_in), szPassword_out, szUrl_out, pdCreated_out);
        // Same rule as in PwdHistory_GetEntry: szPassword_out is filled by the native call but
        // never passed to logCallResult. Only the URL and creation date are logged.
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
        // The whole history is cleared with one native call and only ret is logged. No count or
        // list of the removed entries is kept here.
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
        // History items reach the caller only through fnPwdHistory_in. The enumeration itself logs
        // just the callback, the user data and ret, not the item data.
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
        // The AccApp and AccWeb variants take the same arguments but call separate native
        // functions. Do not route one through the other.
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
        // The login ID is passed before the account ID, the reverse of the parameter order used by
        // Acc_UndeleteLinkValue. The native call takes them by position.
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
        // The order here is account, login, field. Swapping any two IDs would point the native
        // call at a different item without any error being raised here.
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
        // The owning identity ID comes first and the value ID second, matching the native
        // parameter order.
        int ret = SPDB_Identity_UndeleteValue(dbHandle_in, new WLong(lIdentityId_in), new WLong(lValueId_in));
        logCallResult(ret);
        return ret;
    }

}
