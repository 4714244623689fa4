/*
 * Turns installed Android apps that were matched to saved web accounts into app-type accounts in
 * the password database, doing the database work off the UI thread. createLinkedAppAccounts starts
 * an AsyncTask. onPreExecute shows a blocking wait dialog. doInBackground opens an SPDBManager
 * and, for each ResolveInfo in outlist, builds an account from globalNamesMapApps, the device
 * name, the APK path, an icon and the matched web account's comment and logins. onPostExecute
 * dismisses the dialog, shows a toast, re-runs matchesUrl over possibleAccounts and calls
 * onResumeInner. The in-memory lists in CyvaTroApp (appAccounts, appGroups, logins) are
 * updated alongside each database write so they stay in step with the stored data.
 */
package com.cyvatro.android.activity;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selvalix.spdb.iface.data.WData;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.SPItemsGroup;
import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountLogin;
import com.cyvatro.android.model.acc.AccountWeb;
import com.melritix.viprepasswordvault.R;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.ontopia.utils.spfork.HashMap;

/**
 * Activity that drives linking of installed apps to stored accounts; the two maps below are shared
 * between the task started here and matchesUrl.
 */
public class MyDataActivity extends SherlockFragmentActivity implements CyvaTroConstants {

    /**
     * Package name to display name, read in doInBackground with each app's package name; a missing
     * entry leaves name null, and string concatenation then puts the text "null" at the front of
     * the account name.
     */
    public HashMap<String, String> globalNamesMapApps;
    /**
     * Candidate web accounts for each app; onPostExecute passes it to matchesUrl, so it must be
     * filled before createLinkedAppAccounts runs.
     */
    HashMap<ResolveInfo, List<AccountWeb>> possibleAccounts;

    /**
     * Every ResolveInfo in outlist must be a key of tmpfiltered, because doInBackground calls
     * tmpfiltered.get(ri) and dereferences the result for the comment and the logins. This method
     * returns at once, and the accounts are created later on the task's background thread.
     */
    public void createLinkedAppAccounts(final List<ResolveInfo> outlist, final HashMap<ResolveInfo, AccountWeb> tmpfiltered) {

            AsyncTask<Void, Void, Integer> launchTask = new AsyncTask<Void, Void, Integer>() {
                // Built with the task, on the calling thread, so the same dialog instance is shown
                // in onPreExecute and dismissed in onPostExecute.
                SPDialog dialog = new SPDialog(MyDataActivity.this);
                // Result codes of doInBackground; in onPostExecute only successfully (0) gives the
                // success toast, and any other value gives the failure toast.
                final int                               cannt_open_db = 1;
                final int                               cannt_create_acc = 2;
                final int                               successfully = 0;


                @Override
                protected void onPreExecute()
                {
                    // Indeterminate and not cancelable, so the user waits until onPostExecute
                    // dismisses it.
                    dialog.setStyle(3);
                    dialog.setTitle(getResources().getString(R.string.apps_for_linking));
                    dialog.setMessage(getResources().getString(R.string.wait_please));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.show();
                }

                // Upper-cases only the first character and keeps the rest unchanged, e.g. "acme"
                // becomes "Acme" while "Acme" is returned as is; null or empty input gives "" and
                // not null.
                private String capitalize(String s)
                {
                    if ((s != null) && s.length() != 0)
                    {
                        char first = s.charAt(0);
                        if (Character.isUpperCase(first))
                        {
                            return s;
                        }
                        else
                        {
                            return Character.toUpperCase(first) + s.substring(1);
                        }
                    }
                    else
                    {
                        return "";
                    }
                }

                @Override
                protected Integer doInBackground(Void... params)
                {
                    // A fresh manager per run; a nonzero open result ends the whole batch with
                    // cannt_open_db before any app is handled.
                    final SPDBManager spdbManager = new SPDBManager(MyDataActivity.this);
                    final int res = spdbManager.open();
                    if (res != 0)
                    {
                        return cannt_open_db;
                    }
                    else
                    {
                        // Apps are handled one by one, and any failure for an app logs a message
                        // and moves to the next, so the task still returns successfully even when
                        // no account was created.
                        for (ResolveInfo ri : outlist)
                        {
                            String name = globalNamesMapApps.get(ri.activityInfo.applicationInfo.packageName);
                            final AccountApp newAcc = new AccountApp();
                            String manufacturer = Build.MANUFACTURER;
                            String model = Build.MODEL;
                            String deviceName;
                            // When the model already begins with the manufacturer, only the model
                            // is used, to avoid repeating it: manufacturer "acme" with model "acme
                            // X1" gives "Acme X1", while model "X1" gives "Acme X1" as well.
                            if (model.startsWith(manufacturer))
                            {
                                deviceName = capitalize(model);
                            }
                            else
                            {
                                deviceName = capitalize(manufacturer) + " " + model;
                            }
                            // With name "Maps" and device "Acme X1" the account is named "Maps -
                            // Acme X1".
                            newAcc.setName(name + " - " + deviceName);
                            // The stored URL is derived from the APK path (sourceDir);
                            // onPostExecute later compares each account's getLink() with the raw
                            // sourceDir to find apps already linked.
                            newAcc.setUrl(newAcc.convertToSPBDUrl(ri.activityInfo.applicationInfo.sourceDir));
                            newAcc.setComment(tmpfiltered.get(ri).getComment());
                            // Name, link and logins are checked in that order before anything is
                            // written, so an app skipped here leaves no record in the database.
                            if (newAcc.getName() == null || TextUtils.isEmpty(newAcc.getName().trim()))
                            {
                                MiscMethods.log(getResources().getString(R.string.cannot_save_account)+" "+getResources().getString(R.string.provide_name_for_account));
                                continue;
                            }
                            String link = newAcc.getLink();
                            if (link == null || TextUtils.isEmpty(link.trim()))
                            {
                                MiscMethods.log(getResources().getString(R.string.cannot_save_account)+" "+getResources().getString(R.string.provide_url_for_account));
                                continue;
                            }
                            // The logins of the matched web account become this account's logins;
                            // with none, the app is skipped.
                            List<AccountLogin> loginListItems = getLogins(tmpfiltered.get(ri));
                            if (loginListItems.size() == 0)
                            {
                                MiscMethods.log(getResources().getString(R.string.cannot_save_account)+" "+getResources().getString(R.string.provide_login_for_account));
                                continue;
                            }
                            // aID receives the new account's id from AccApp_CreateAccount; iconID
                            // starts at 0 and stays 0 when there is no launcher icon or
                            // Icon_Create fails, so the account is then created without an icon
                            // instead of failing.
                            WLong aID = new WLong();
                            WLong iconID = new WLong();
                            iconID.setValue(0L);
                            final byte[] baIcon = MiscMethods.GetSmallestLaunсherIcon(MyDataActivity.this, ri);
                            if (baIcon != null)
                            {
                                int canCreateIcon = spdbManager.spdb.Icon_Create(spdbManager.dbHandle,
                                        new WData(baIcon),
                                        baIcon.length,
                                        iconID);
                                // Resetting to 0 means a failed create always passes 0 as the icon
                                // id, whatever was written into iconID.
                                if (canCreateIcon != 0) iconID.setValue(0L);
                            }
                            // Returns 0 on success; the last out-parameter is not read.
                            int canCreateApp = spdbManager.spdb.AccApp_CreateAccount(spdbManager.dbHandle,
                                    newAcc.getName(),
                                    newAcc.getUrl(),
                                    3L,
                                    iconID.getValue(),
                                    newAcc.getComment(),
                                    newAcc.getGroupID(),
                                    aID,
                                    new WLong());
                            if (canCreateApp != 0)
                            {

                                MiscMethods.log(getResources().getString(R.string.could_not_create_account));
                                continue;

                            }
                            // The id must be set before saveLogins, which uses newAcc.getId() for
                            // every field lookup, field write and login link.
                            newAcc.setId(aID.getValue());
                            final String loginsError = saveLogins(spdbManager, newAcc, loginListItems);
                            if (loginsError != null)
                            {
                                MiscMethods.log(getResources().getString(R.string.error_while_saving));
                                continue;
                            }
                            // Only an account that reloads from the database is added to
                            // app.appAccounts and counted in its groups; the account_created log
                            // below is written whether or not the reload succeeded.
                            if (newAcc.load(spdbManager, aID.getValue()) == 0)
                            {
                                CyvaTroApp app = (CyvaTroApp) getApplicationContext();
                                app.appAccounts.add(newAcc);
                                // Increase the item count of the account's group and all its parent groups
                                final long gID = newAcc.getGroupID();
                                long groupID = gID;
                                final List <SPItemsGroup> groups = app.appGroups;
                                // Walks up the group chain until id 0: for an account in group 7
                                // whose parent is 3, whose parent is 0, groups 7 and 3 each gain
                                // one item. Every id on the chain must be present in appGroups,
                                // because groupID only advances when a matching group is found.
                                while (groupID != 0)
                                {
                                    for (SPItemsGroup g : groups)
                                    {
                                        if (g.getId() == groupID)
                                        {
                                            g.setItemsCount(g.getItemsCount() + 1);
                                            groupID = g.getParentGroupID();
                                            break;
                                        }
                                    }
                                }
                            }
                            MiscMethods.log(getResources().getString(R.string.account_created));
                        }
                        // Closed only on this path, which is the only one where open succeeded.
                        spdbManager.close();
                    }
                    return successfully;
                }

                // Links the given logins to newAcc and sets the account's auto-submit fields. It
                // returns null when every link worked, otherwise one error line per failed login.
                // Steps: find existing auto-submit fields, link logins from last to first, point
                // auto-submit at the first login that links, then switch auto-submit off unless
                // exactly one login was saved.
                private String saveLogins(final SPDBManager spdbManager,
                                  final SPItem newAcc,
                                  final List<AccountLogin> loginListItems)
                {
                    String result = "";
                    final CyvaTroApp app = (CyvaTroApp) getApplicationContext();
                    boolean autoLoginSet = false;
                    WLong submitFieldID = null, loginIDFieldID = null;
                    WLong fCount = new WLong();

                    // Look up existing auto-submit (1879048194) and auto-submit login ID (1879048195) fields
                    int retVal = spdbManager.spdb.Acc_GetAccountFieldCount(spdbManager.dbHandle, newAcc.getId(), fCount);
                    // If the field count cannot be read, both field ids stay null and the fields
                    // are created later instead of modified.
                    if (retVal == 0)
                    {
                        for (int i = 0; i < fCount.getValue(); i++)
                        {
                            WLong fid = new WLong();
                            WLong fType = new WLong();
                            WString fName = new WString();
                            WString fValue = new WString();
                            if (spdbManager.spdb.Acc_GetAccountField(
                                                spdbManager.dbHandle,
                                                newAcc.getId(),
                                                i,
                                                fid,
                                                fType,
                                                fName,
                                                fValue,
                                                new WTimestamp(),
                                                new WTimestamp())
                                            == 0)
                            {
                                // The same two type codes are used below when the fields are
                                // created or modified, so a field found here is updated in place
                                // rather than duplicated.
                                if (fType.getValue() == 1879048194L)
                                {
                                    submitFieldID = fid;
                                }
                                else if (fType.getValue() == 1879048195L)
                                {
                                    loginIDFieldID = fid;
                                }
                            }
                        }
                    }
                    // loginsSavedNumber counts successful links; i numbers the logins with empty
                    // usernames so each gets its own label, e.g. "1 - Maps - Acme X1", then "2 -
                    // Maps - Acme X1".
                    int loginsSavedNumber = 0;
                    int i = 0;
                    // Runs from the end of the list, so the auto-submit login is the last list
                    // entry that links successfully.
                    for (int ii = loginListItems.size() - 1; ii >= 0; ii--)
                    {
                        final AccountLogin currentLogin = loginListItems.get(ii).cloneLogin();
                        String username = currentLogin.getUsername();
                        final String password = currentLogin.getPassword();
                        if (username == null)
                        {
                            // A null username is treated as empty, which makes it counted by i and
                            // labelled by number below.
                            username = "";
                        }

                        if (username != null)
                        {
                            long  lID = currentLogin.getId();
                            final String description = currentLogin.getDescription();
                            final WLong lid = new WLong();

                            String defaultDescription;
                            if (!username.equals(""))
                            {
                                defaultDescription = null;
                            }
                            else
                            {
                                i++;
                                defaultDescription = i + " - " + newAcc.getName();
                            }

                            // Links the existing login with id lID to the new account; 0 means
                            // success.
                            retVal = spdbManager.spdb.Acc_CreateLoginLink(
                                    spdbManager.dbHandle,
                                    lID,
                                    newAcc.getId()
                            );
                            lID = lid.getValue();
                            if (retVal == 0)
                            {
                                // On success the login carries the new account id and is added to
                                // app.logins, keeping the in-memory list in step with the
                                // database.
                                currentLogin.setAccountID(newAcc.getId());
                                app.logins.add(currentLogin);
                                MiscMethods.log("Linked login created");
                            }
                            else
                            {
                                if (retVal != 0)
                                {
                                    MiscMethods.log("Cannt create linked login");
                                }
                                else
                                {
                                    MiscMethods.log("Cannt load Linked login");
                                }
                            }

                            if (retVal != 0)
                            {
                                // The message names the login by its username, or by the
                                // normalised username (the empty string) when it has none, e.g.
                                // "... alice.\n".
                                result += getResources().getString(R.string.could_not_save_login)+" " +
                                        (currentLogin.getUsername() == null || currentLogin.getUsername().equals("")
                                                ? username
                                                : currentLogin.getUsername()
                                        ) + ".\n";
                            }
                            else
                            {
                                //Spružiť 'AutoSubmit' (ak sa to ešte nepodarilo) - ak sa to nepodarí,
                                //pokračovať ďalej - nie je to kritická chyba
                                loginsSavedNumber++;
                                // Auto-submit is written only once; after autoLoginSet is true,
                                // later successes only raise loginsSavedNumber.
                                if (!autoLoginSet)
                                {
                                    //AUTOSUBMIT - START
                                    if (submitFieldID != null)
                                    {
                                        retVal = spdbManager.spdb.Acc_ModifyAccountField(spdbManager.dbHandle,
                                                                                         submitFieldID.getValue(),
                                                                                         1879048194L,
                                                                                         "SPDB_ACCFLD_AutoSubmit",
                                                                                         "1");
                                    }
                                    else
                                    {
                                        WLong sfid = new WLong();

                                        retVal = spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle,
                                                                                         newAcc.getId(),
                                                                                         1879048194L,
                                                                                         "SPDB_ACCFLD_AutoSubmit",
                                                                                         "1",
                                                                                         sfid);
                                        if (retVal == 0)
                                        {
                                            // Keeping the new id makes a later attempt in this
                                            // call modify the field instead of creating a second
                                            // one.
                                            submitFieldID = sfid;
                                        }
                                    }
                                    if (retVal == 0)
                                    {
                                        //AUTOSUBMIT_LOGINID -- START
                                        String autoSubmitLoginID;
                                        // An empty-username login is identified by its numbered
                                        // label with the current i; any other login by its id as
                                        // decimal text.
                                        if (username.equals(""))
                                        {
                                            autoSubmitLoginID = i + " - " + newAcc.getName();
                                        }
                                        else
                                        {
                                            autoSubmitLoginID = "" + lID;
                                        }
                                        if (loginIDFieldID != null)
                                        {
                                            retVal = spdbManager.spdb.Acc_ModifyAccountField(spdbManager.dbHandle,
                                                                                             loginIDFieldID.getValue(),
                                                                                             1879048195L,
                                                                                             "SPDB_ACCFLD_AutoSubmitLoginID",
                                                                                             autoSubmitLoginID);
                                        }
                                        else
                                        {
                                            WLong lidfid = new WLong();
                                            retVal = spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle,
                                                                                             newAcc.getId(),
                                                                                             1879048195L,
                                                                                             "SPDB_ACCFLD_AutoSubmitLoginID",
                                                                                             autoSubmitLoginID,
                                                                                             lidfid);
                                            if (retVal == 0) loginIDFieldID = lidfid;
                                        }
                                        // autoLoginSet becomes true only when both fields were
                                        // written; if the login-id write fails, the next linked
                                        // login tries both again.
                                        if (retVal == 0)
                                        {
                                            autoLoginSet = true;
                                        }
                                        //AUTOSUBMIT_LOGINID - END
                                    }

                                    //AUTOSUBMIT - END
                                }
                            }
                        }
                        else
                        {
                            result += getResources().getString(R.string.could_not_save_login_empty_username) + "\n";
                        }
                    }
                    // Since autoLoginSet implies at least one saved login, auto-submit is set to
                    // "0" unless exactly one login was saved: with two linked logins it ends as
                    // "0", with one it stays "1". Errors from these calls are not checked and do
                    // not add to the result.
                    if (!autoLoginSet || (autoLoginSet && loginsSavedNumber > 1))
                    {
                        //AUTOSUBMIT --- VYPNÚŤ
                        if (submitFieldID != null)
                        {
                            spdbManager.spdb.Acc_ModifyAccountField(spdbManager.dbHandle,
                                                                    submitFieldID.getValue(),
                                                                    1879048194L,
                                                                    "SPDB_ACCFLD_AutoSubmit",
                                                                    "0");
                        }
                        else
                        {
                            spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle,
                                                                    newAcc.getId(),
                                                                    1879048194L,
                                                                    "SPDB_ACCFLD_AutoSubmit",
                                                                    "0",
                                                                    new WLong());
                        }
                    }
                    // Returning null instead of "" lets doInBackground treat any non-null result
                    // as a failure and skip adding the account to the in-memory list.
                    if (result.equals(""))
                    {
                        result = null;
                    }
                    return result;
                }

                // Runs on the UI thread after doInBackground; exceptions from dismissing the
                // dialog are printed and swallowed so the toast and refresh still happen.
                @Override
                protected void onPostExecute(Integer i)
                {
                    try
                    {
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                    }
                    catch (final IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (final Exception e)
                    {
                        e.printStackTrace();
                    }
                    // successfully can serve as a case label only because it is a final int
                    // initialised with a constant; without final this would not compile.
                    switch(i)
                    {
                        case successfully:
                            MiscMethods.showToast(MyDataActivity.this,
                                    getResources().getString(R.string.account_created),
                                    false);
                            break;
                        default:
                            MiscMethods.showToast(MyDataActivity.this,
                                    getResources().getString(R.string.could_not_create_account),
                                    false);
                    }

                    // Matches apps to web accounts again and collects those whose sourceDir equals
                    // no app account's getLink(), using app.appAccounts as updated by
                    // doInBackground.
                    HashMap<ResolveInfo, AccountWeb> tmpfiltered =  matchesUrl(possibleAccounts);
                    List<ResolveInfo> l = new ArrayList<ResolveInfo>();

                    CyvaTroApp app = (CyvaTroApp) getApplicationContext();

                    //porovnám podľa url aplikáciu na zmluchacovanie udajov, ktoré sú už uložené nižšie v db
                    Set<ResolveInfo> set = tmpfiltered.keySet();
                    for (ResolveInfo ri: set)
                    {
                        boolean isExists = false;
                        for (AccountApp aa : app.appAccounts)
                        {
                            if (aa.getLink().equals(ri.activityInfo.applicationInfo.sourceDir))
                            {
                                isExists = true;
                                break;
                            }
                        }
                        if (!isExists)
                        {
                            l.add(ri);
                        }
                    }

                    // Called last, after the in-memory account and group lists have been changed
                    // in the background.
                    onResumeInner();
                }
            };
            MiscMethods.executeTask(launchTask, new Void[0]);
    }

    private String getScheme(String url) throws Exception{
        if(!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()) {
            return new URI(url).getScheme();
        }
        return null;
    }
    /**
     * Pairs each app with at most one web account: the URL built from its package name is compared
     * with each candidate's URL, and the first one the database engine reports equal wins. Apps
     * with no equal URL are absent from the result. Each non-null key must map to a non-null list,
     * since the list is iterated without a check.
     */
    private HashMap<ResolveInfo, AccountWeb> matchesUrl(HashMap<ResolveInfo, List<AccountWeb>> filtered)
    {
        final SPDBManager spdbManager = new SPDBManager(MyDataActivity.this);

        HashMap<ResolveInfo, AccountWeb> tmpfiltered = new HashMap<ResolveInfo, AccountWeb>();
        Set<ResolveInfo> set = filtered.keySet();
        //použi brutal-force algoritmus momentálne
        for (ResolveInfo ri: set)
        {
            // Null keys are skipped, so they never appear in the result.
            if (ri == null) continue;
            List<AccountWeb> accounts = filtered.get(ri);
            for (AccountWeb account: accounts)
            {
                String url = packageToLink(ri.activityInfo.applicationInfo.packageName);
                String url1 = account.getUrl();
                String url2 = url;
                try {
                    String schm = getScheme(url2);
                    if(TextUtils.isEmpty(schm)) {
                        if (url2.contains("://")) {
                            url2 = "http" + url2.substring(url2.indexOf("://"), url2.length());
                        } else {
                            url2 = "http://" + url2;
                        }
                    }
                    schm = getScheme(url1);
                    if(TextUtils.isEmpty(schm)) {
                        if (url1.contains("://")) {
                            url1 = "http" + url1.substring(url1.indexOf("://"), url1.length());
                        } else {
                            url1 = "http://" + url1;
                        }
                    }

                    URL u1 = new URL(url1);
                    URL u2 = new URL(url2);

                    if (!u1.getProtocol().equals(u2.getProtocol())) {
                        u1 = new URL(u2.getProtocol(), u1.getHost(), u1.getPort(), u1.getFile());
                    }
                    if (!u1.getHost().startsWith("www.")) {
                        u1 = new URL(u1.getProtocol(), "www." + u1.getHost(), u1.getPort(), u1.getFile());
                    }
                    if (!u2.getHost().startsWith("www.")) {
                        u2 = new URL(u2.getProtocol(), "www." + u2.getHost(), u2.getPort(), u2.getFile());
                    }
                    url1 = u1.toExternalForm();
                    url2 = u2.toExternalForm();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The candidate account's type is passed along with both URLs; a result of 0
                // counts as a match, and break keeps the first match for this app.
                int ret = spdbManager.spdb.AccWeb_CompareUrls(url1, url2, account.getType());
                if (ret == 0)
                {
                    tmpfiltered.put(ri, account);
                    break;
                }
            }
        }
        return tmpfiltered;
    }

}
