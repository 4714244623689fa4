package com.selvalix.spdb.iface;
import com.selvalix.spdb.iface.data.WHandle;
import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.selvalix.spdb.iface.fn.FNAccountFields;
import com.selvalix.spdb.iface.fn.FNAccounts;
import com.selvalix.spdb.iface.fn.FNGroups;
import com.selvalix.spdb.iface.fn.FNLinkValues;
import com.selvalix.spdb.iface.fn.FNLinks;
import com.selvalix.spdb.iface.fn.FNLogins;

/** 
 * Low-level library wrapper
 */

public class SPDBInterfaceImpl implements SPDBInterface {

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
        // The call is logged before the native call runs, so an entry with the group id exists
        // even if the native call throws instead of returning.
        logCall (dbHandle_in, lGroupId_in);
        // The native layer takes wrapper objects rather than primitives, so the id is boxed into a
        // new WLong on every call; no wrapper is shared between calls.
        int ret = SPDB_Bookmark_UndeleteGroup (dbHandle_in, new WLong (lGroupId_in));
        // The return code is logged unchanged and then returned as is; this wrapper does not turn
        // any status into an exception.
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
        // Same pattern as the group undelete. The bookmark id is boxed into a fresh WLong for the
        // native call.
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
        // This unprefixed variant and the Memo, Bookmark, Login and Group variants below take the
        // same single field id. Only the native entry point differs, so calling the wrong wrapper
        // compiles without complaint.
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
        // Identical in shape to the unprefixed variant. Only the native function name selects the
        // memo scope.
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
        // The App and Web variants differ only in the native function they reach. Both box the
        // group id the same way.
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
        // This maps to the two-argument native delete. The three-argument
        // SPDB_AccApp_DeleteAccount, which takes flags, is a separate entry point and is not used
        // here.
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
        // The native delete takes only the field id, with no account id. This differs from
        // SPDB_Acc_DeleteAccountField, which also needs the account.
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
        // Logged in the same order as passed: login id first, then account id.
        logCall (dbHandle_in, lLoginId_in, lAccountId_in);
        // The argument order is login id, then account id, matching the native declaration. Both
        // are long, so swapping them at a call site would compile silently and act on the wrong
        // records.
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
        // Logged in the order account, login, field, the same order the native call uses.
        logCall (dbHandle_in, lAccountId_in, lLoginId_in, lFieldId_in);
        // The order here is account id, login id, field id. This is the reverse of the
        // login-then-account order used by Acc_DirectDeleteLogin, so the two must not be assumed
        // to match.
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
        // The memo group delete takes only the group id. No flags are passed.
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
        // Only the memo id is passed; no group id is needed for the native delete.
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
        // The undelete goes through the native library by bank account id alone.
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
        // The bank account id comes before the value id. Both are long, so the order is not
        // checked by the compiler.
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
        // The credit card id comes before the value id, the same order used by the bank account
        // value calls.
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
        // Only the identity id is passed. Values under the entry are addressed separately by
        // Identity_DirectDeleteValue.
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
        // The identity id comes first, then the value id, matching the parameter order of this
        // method.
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
        // The argument order is bank account id, then value id, the same as in
        // Identity_UndeleteBAValue.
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
        // The credit card id comes first, then the value id.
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
        // The bookmark group delete takes only the group id.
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
        // The unprefixed variant of the external field delete. The Memo, Bookmark, Login and Group
        // variants below have the same signature and differ only in their native target.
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
        // Only the handle is logged here, because the timestamp is an output that has not been
        // filled yet.
        logCall (dbHandle_in);
        // The caller supplies pdLastModified_out, and the native call writes the result into it.
        // The method itself creates no timestamp object.
        int ret = SPDB_GetLastModificationDate (dbHandle_in, pdLastModified_out);
        // The out value is logged after the call, so the log shows what the native layer wrote, or
        // whatever the object held before if the call left it untouched.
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

}
