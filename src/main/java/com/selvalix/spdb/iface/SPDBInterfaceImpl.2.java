package com.selvalix.spdb.iface;
import com.selvalix.spdb.iface.data.WHandle;
import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.selvalix.spdb.iface.fn.FNAccountFields;
import com.selvalix.spdb.iface.fn.FNGroups;
import com.selvalix.spdb.iface.fn.FNLinkValues;
import com.selvalix.spdb.iface.fn.FNLinks;
import com.selvalix.spdb.iface.fn.FNLogins;
import com.selvalix.spdb.iface.fn.FNMemos;

/**
 * Implementation of SPDB library interfaces.
 */
public class SPDBInterfaceImpl implements SPDBInterface {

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
    // The wrapped arguments are built fresh for each call, so the caller's primitives and strings
    // are never handed to the lower-level function directly. Only plFieldId_out is the caller's
    // own holder, and it receives the new id.
    int ret = SPDB_Acc_CreateAccountField(
        dbHandle_in, 
        new WLong(lAccountId_in), 
        new WLong(lFieldType_in),
        new WString(szFieldName_in), 
        new WString(szFieldValue_in), 
        plFieldId_out);
    // The result is logged only after the call returns, because the out holder is filled by that
    // call. Logging it earlier would record its value from before the call.
    logCallResult(ret, plFieldId_out);
    // The status code is returned unchanged. Callers must check it before trusting plFieldId_out.
    return ret;
  }

  /**
   * Every method below follows the same order: log the inputs, call the SPDB_ counterpart with
   * wrapped arguments, log the status and outputs, then return the status. Keep that order when
   * adding a method, so each call has an entry and a result line in the log.
   */
  @Override
  public int Acc_DeleteAccountField(WHandle dbHandle_in, long lFieldId_in, long fDelete_in) {
    logCall(dbHandle_in, lFieldId_in, fDelete_in);
    // fDelete_in is passed through as a wrapped long without being checked here. Any meaning it
    // has is decided by the callee.
    int ret = SPDB_Acc_DeleteAccountField(dbHandle_in, new WLong(lFieldId_in), new WLong(fDelete_in));
    logCallResult(ret);
    return ret;
  }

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
    // szFieldValue_in still goes to the callee in full. Only the log line above replaces it with
    // "***".
    int ret = SPDB_Acc_ModifyAccountField(
        dbHandle_in, 
        new WLong(lFieldId_in), 
        new WLong(lFieldType_in),
        new WString(szFieldName_in), 
        new WString(szFieldValue_in));
    logCallResult(ret);
    return ret;
  }

  @Override
  public int Acc_GetAccountFieldCount(WHandle dbHandle_in, long lAccountId_in, WLong plCount_out) {
    logCall(dbHandle_in, lAccountId_in);
    // plCount_out is passed by reference and filled by the callee. The same holder is then logged,
    // so the result line shows the count the caller will see.
    int ret = SPDB_Acc_GetAccountFieldCount(dbHandle_in, new WLong(lAccountId_in), plCount_out);
    logCallResult(ret, plCount_out);
    return ret;
  }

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
    // Only the lookup keys are logged on entry. All the out holders are still unfilled at this
    // point.
    logCall(dbHandle_in, lAccountId_in, lIndex_in);
    // lIndex_in is wrapped without any range check here. An index outside the count from
    // Acc_GetAccountFieldCount is left to the callee to reject through ret.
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
    // Unlike Acc_GetAccountField, this lookup also returns pdDeleted_out.
    logCall(dbHandle_in, lFieldId_in);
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

  @Override
  public int Acc_EnumerateAccountFields(
      WHandle dbHandle_in, 
      long lAccountId_in, 
      FNAccountFields fnAccountFields_in,
      long lEFlags_in, 
      Object pUserData_in) 
  {
    logCall(dbHandle_in, lAccountId_in, fnAccountFields_in, lEFlags_in, pUserData_in);
    // fnAccountFields_in and pUserData_in are passed on as they are. Whatever the callback does
    // happens inside this call, before the result is logged.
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
    // pExpirationDate_in arrives as a plain long and is wrapped in a WTimestamp. Any conversion of
    // that number takes place in WTimestamp, not here.
    int ret = SPDB_Acc_CreateLogin(
        dbHandle_in, 
        new WString(szUserName_in), 
        new WString(szPassword_in),
        new WString(szDescription_in), 
        new WLong(lLoginFlags_in), 
        new WTimestamp(pExpirationDate_in), 
        new WLong(lAccountId_in),
        plLoginId_out);
    // Only the new login id is logged. The password that was passed in never appears in either log
    // line.
    logCallResult(ret, plLoginId_out);
    return ret;
  }

  @Override
  public int Acc_CreateLoginLink(WHandle dbHandle_in, long lLoginId_in, long lAccountId_in) {
    logCall(dbHandle_in, lLoginId_in, lAccountId_in);
    // Both ids are passed as they are. This wrapper does not check that the login or the account
    // exists.
    int ret = SPDB_Acc_CreateLoginLink(dbHandle_in, new WLong(lLoginId_in), new WLong(lAccountId_in));
    logCallResult(ret);
    return ret;
  }

  @Override
  public int Acc_EnumerateLoginLinks(
      WHandle dbHandle_in, 
      long lLoginId_in, 
      FNLinks fnLinks_in,
      long lEFlags_in, 
      Object pUserData_in) 
  {
    logCall(dbHandle_in, lLoginId_in, fnLinks_in, lEFlags_in, pUserData_in);
    int ret = SPDB_Acc_EnumerateLoginLinks(
        dbHandle_in, 
        new WLong(lLoginId_in), 
        fnLinks_in, 
        new WLong(lEFlags_in),
        pUserData_in);
    logCallResult(ret);
    return ret;
  }

  @Override
  public int Acc_GetLoginLinksCount(WHandle dbHandle_in, long lLoginId_in, WLong plCount_out) {
    logCall(dbHandle_in, lLoginId_in);
    // The count is filled into plCount_out, which is logged after the call returns.
    int ret = SPDB_Acc_GetLoginLinksCount(dbHandle_in, new WLong(lLoginId_in), plCount_out);
    logCallResult(ret, plCount_out);
    return ret;
  }

  @Override
  public int Acc_DeleteLogin(WHandle dbHandle_in, long lLoginId_in, long lAccountId_in, long fDelete_in) {
    logCall(dbHandle_in, lLoginId_in, lAccountId_in, fDelete_in);
    // lAccountId_in is passed together with lLoginId_in, so the delete names a login within an
    // account rather than a login alone.
    int ret = SPDB_Acc_DeleteLogin(dbHandle_in, new WLong(lLoginId_in), new WLong(lAccountId_in), new WLong(fDelete_in));
    logCallResult(ret);
    return ret;
  }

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
    // As in Acc_CreateLogin, the expiration value is wrapped as a WTimestamp, and the real
    // password reaches the callee even though it is masked in the log.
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

  @Override
  public int Acc_GetLoginCount(WHandle dbHandle_in, long lAccountId_in, WLong plCount_out) {
    logCall(dbHandle_in, lAccountId_in);
    int ret = SPDB_Acc_GetLoginCount(dbHandle_in, new WLong(lAccountId_in), plCount_out);
    logCallResult(ret, plCount_out);
    return ret;
  }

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
    // szPassword_out is filled by the callee and handed back to the caller unmasked. Only the
    // logged copy is replaced by "***".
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
    // Unlike Acc_GetLogin, this lookup has no account or login id output, but it does return
    // pdDeleted_out.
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

  @Override
  public int Acc_EnumerateLogins(
      WHandle dbHandle_in, 
      long lAccountId_in, 
      FNLogins fnLogins_in,
      long lEFlags_in, 
      Object pUserData_in) 
  {
    logCall(dbHandle_in, lAccountId_in, fnLogins_in, lEFlags_in, pUserData_in);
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
    // The link value is keyed by account, login and field ids together. All three are passed even
    // though only szValue_in carries data.
    int ret = SPDB_Acc_CreateLinkValue(
        dbHandle_in, 
        new WLong(lAccountId_in), 
        new WLong(lLoginId_in), 
        new WLong(lFieldId_in),
        new WString(szValue_in));
    logCallResult(ret);
    return ret;
  }

  @Override
  public int Acc_DeleteLinkValue(
      WHandle dbHandle_in, 
      long lAccountId_in, 
      long lLoginId_in, 
      long lFieldId_in, 
      long fDelete_in) 
  {
    logCall(dbHandle_in, lAccountId_in, lLoginId_in, lFieldId_in, fDelete_in);
    // All three ids identify the link value being deleted, the same as when it was created.
    int ret = SPDB_Acc_DeleteLinkValue(
        dbHandle_in, 
        new WLong(lAccountId_in), 
        new WLong(lLoginId_in), 
        new WLong(lFieldId_in), 
        new WLong(fDelete_in));
    logCallResult(ret);
    return ret;
  }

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
    int ret = SPDB_Acc_ModifyLinkValue(
        dbHandle_in, 
        new WLong(lAccountId_in), 
        new WLong(lLoginId_in), 
        new WLong(lFieldId_in),
        new WString(szValue_in));
    logCallResult(ret);
    return ret;
  }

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
    // szValue_out may hold sensitive data, so the result line logs "***" in its place.
    // pdDeleted_out is logged normally.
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
    // Enumeration takes both an account and a login id, which narrows the results to one account
    // and login pair.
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
    
    // Icon_in is a long wrapped in a WIcon. The conversion, if any, is done by WIcon.
    int ret = SPDB_Memo_CreateGroup(
        dbHandle_in, 
        new WString(szName_in), 
        new WLong(lParentId_in), 
        new WIcon(Icon_in), 
        plGroupId_out);

    logCallResult(ret, plGroupId_out);
    return ret;
  }

  @Override
  public int Memo_DeleteGroup(WHandle dbHandle_in, long lGroupId_in, long fDelete_in) {
    logCall(dbHandle_in, lGroupId_in, fDelete_in);
    
    int ret = SPDB_Memo_DeleteGroup(
        dbHandle_in, 
        new WLong(lGroupId_in), 
        new WLong(fDelete_in));
    
    logCallResult(ret);

    return ret;
  }

  @Override
  public int Memo_ModifyGroup(WHandle dbHandle_in, long lGroupId_in, String szName_in, long nIcon_in, long lParentId_in) {
    logCall(dbHandle_in, lGroupId_in, szName_in, nIcon_in, lParentId_in);
    
    // The parameter order here differs from Memo_CreateGroup: the icon comes before the parent id.
    // Keep the wrapped arguments in this order.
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
    
    // Groups are fetched by position under lParentId_in. Use Memo_GetGroupCount with the same
    // parent to get the range of valid indexes.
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
        
    // The id is forwarded unchanged to the lookup.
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

    // szMemo_in reaches the callee in full. Only the log line masks it.
    int ret = SPDB_Memo_CreateSecureMemo(
        dbHandle_in,
        new WString(szName_in),
        new WIcon(nIcon_in),
        new WLong(lGroupId_in), 
        new WString(szMemo_in),
        plMemoId_out);

    logCallResult(ret, plMemoId_out);
    
    return ret;
  }

  @Override
  public int Memo_DeleteSecureMemo(WHandle dbHandle_in, long lMemoId_in, long fDelete_in) {
    logCall(dbHandle_in, lMemoId_in, fDelete_in);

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
    
    // The memo text is masked in the log, but the name and icon are logged as given.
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
    // plMaxSize_inout is both input and output. It is logged here with its value on entry, and
    // logged again after the call with whatever value the callee leaves in it.
    logCall(dbHandle_in, lGroupId_in, lIndex_in, plMaxSize_inout);
    
    // szMemo_out is filled together with plMaxSize_inout. The caller should read both, and ret,
    // before using the memo text.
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
    logCall(dbHandle_in, lMemoId_in, plMaxSize_inout);
    
    // This call has the same in-and-out size handling as Memo_GetSecureMemo. It also returns the
    // group id and the deleted timestamp.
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
    
    // fnMemos_in runs within this call, so any log output it produces appears between this
    // method's entry and result lines.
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

    // The new identity id is written into plIdentityId_out by the callee, then logged.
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

    // fDelete_in is passed through as a wrapped long, the same as for the other delete methods.
    int ret = SPDB_Identity_DeleteEntry(
        dbHandle_in,
        new WLong(lIdentityId_in),
        new WLong(fDelete_in));

    logCallResult(ret);
    
    return ret;
  }

}
