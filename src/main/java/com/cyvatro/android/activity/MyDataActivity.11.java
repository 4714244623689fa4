/*
 * Opens saved web accounts and offers installed apps that can be linked to existing web accounts.
 * `launch` opens a URL either in a Custom Tab, when the chosen browser package supports one, or
 * through `MiscMethods.openUrl`. Before that it may show the quick-access floating button with the
 * chosen login, if the needed permissions are granted. `selectLogin` and `getLogins` build a pick
 * list of an item's logins from the application-wide login list. `autoCreateAppAccountsDialog`
 * runs a background search that first waits for the `possibleAccount` flag to clear, then shows a
 * multi-select dialog whose checked apps go to `createLinkedAppAccounts`.
 */
package com.cyvatro.android.activity;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.customtabs.CustomTabsIntent;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nispok.snackbar.Snackbar;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.QuickAccessService;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountLogin;
import com.cyvatro.android.model.acc.AccountWeb;
import com.melritix.viprepasswordvault.R;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ontopia.utils.spfork.HashMap;

import org.chromium.customtabsclient.shared.CustomTabActivityHelper;
import org.chromium.customtabsclient.shared.CustomTabsHelper;

public class MyDataActivity extends SherlockFragmentActivity implements CyvaTroConstants
{
  /**
   * Maps package name to display name; the sort comparator reads it directly, and each search
   * copies it into its own map.
   */
  public HashMap<String, String> globalNamesMapApps;
  /**
   * Maps package name to its `ResolveInfo`; the search copies it so the dialog adapter can turn a
   * package string back into a `ResolveInfo`.
   */
  public HashMap<String, ResolveInfo> globalPkgsMapApps;

  /**
   * True while a search task is running, so that `autoCreateAppAccountsDialog` cannot start a
   * second search at the same time.
   */
  public AtomicBoolean autoCreateAppAccounts;

  private CustomTabActivityHelper customTabActivityHelper;
  /**
   * While false, `launch` never takes the Custom Tab path.
   */
  private boolean customTabsSupported = false;
  private long sleep;

  /**
   * `item` must be an `AccountWeb`, or the casts below throw. When `appfromWL` is true, the
   * floating window is skipped and access is granted through `PINProtection` instead.
   */
  public void launch(final SPItem item, final ResolveInfo rI, final AccountLogin login, boolean appfromWL)
  {
    final String app = rI.activityInfo.applicationInfo.packageName;
    String url = ((AccountWeb) item).getUrl();
    if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;

    // The Custom Tab path is used only when the resolved package appears in
    // `CustomTabsHelper.getPackages()`.
    if (customTabsSupported && Arrays.asList(CustomTabsHelper.getPackages()).contains(app))
    {
      // If a permission is missing, `startFloatWindow` has already started the request flow and
      // returns false, so nothing is opened. Here it gets a null `ResolveInfo` and the stored URL
      // without the added scheme.
      if (!appfromWL && login != null && !startFloatWindow(item.getName(), login, null, ((AccountWeb) item).getUrl()))
      {
        return;
      }

      CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(customTabActivityHelper.getSession());
      builder.setShowTitle(false);
      // from right to left
      builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
      builder.setExitAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
      CustomTabsIntent customTabsIntent = builder.build();
      CustomTabsHelper.addKeepAliveExtra(this, customTabsIntent.intent);
      // The fallback runs when no Custom Tab can be shown and opens the same URI through
      // `MiscMethods.openUrl` with the original `ResolveInfo`.
      CustomTabActivityHelper.openCustomTab(this, customTabsIntent, Uri.parse(url), new CustomTabActivityHelper.CustomTabFallback()
      {
        @Override
        public void openUri(Activity activity, Uri uri)
        {
          MiscMethods.openUrl(MyDataActivity.this, rI, uri.toString());
        }
      });
    }

    if (appfromWL)
    {
      // Access is granted for this package and the normalized URL before the URL is opened below.
      PINProtection.allowAccess(rI.activityInfo.applicationInfo.packageName, url);
    }

    // Short-circuit order matters: `startFloatWindow` is called only when `appfromWL` is false and
    // a login exists. A false result means a permission request was started, so the URL is not
    // opened.
    if (appfromWL || login == null || startFloatWindow(item.getName(), login, rI, ((AccountWeb) item).getUrl()))
    {
      MiscMethods.openUrl(this, rI, url);
    }
  }

  /**
   * Shows a dialog listing the item's logins; `itemClickListener` receives positions in the
   * reversed order built below.
   */
  public void selectLogin(SPItem item, final AdapterView.OnItemClickListener itemClickListener)
  {
    SPDialog dialog = new SPDialog(this);
    dialog.setTitle(R.string.select_login);

    List<AccountLogin> logins = getLogins(item);

    AccountLogin[] loginItems = new AccountLogin[logins.size()];
    // Reverses the list, so logins [a, b, c] appear as [c, b, a].
    for (int i = 0; i < loginItems.length; i++)
      loginItems[i] = logins.get(logins.size() - i - 1);

    ArrayAdapter<AccountLogin> adapter = new ArrayAdapter<AccountLogin>(this, R.layout.simple_list_item, loginItems)
    {
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        View v = super.getView(position, convertView, parent);

        // Falls back to the description when the username is null or empty.
        String t = getItem(position).getUsername();
        if (t == null || t.equals(""))
          t = getItem(position).getDescription();
        ((TextView) v.findViewById(android.R.id.text1)).setText(t);
        return v;
      }
    };

    dialog.setItems(adapter, itemClickListener);
    dialog.show();
  }

  /**
   * Checks usage-stats access first and overlay permission second. The first missing one triggers
   * its handler and the method returns false. Only when both pass is the button shown with the
   * login's credentials, plus the package name if `info` is non-null.
   */
  public boolean startFloatWindow(String title, AccountLogin login, ResolveInfo info, String url)
  {
    if (QuickAccessService.needPermissionForUsageStat(this))
    {
      QuickAccessService.handleUsageStatPermission(this);
      return false;
    }
    if (!QuickAccessService.allowedOverlayPermission(this))
    {
      QuickAccessService.handleOverlayPermission(this);
      return false;
    }

    QuickAccessService.showQuickAccessButton(this, title, login.getUsername(), login.getPassword(), info != null ? info.activityInfo.applicationInfo.packageName : null, url);
    return true;
  }

  /**
   * An item with id -1 gets a single placeholder login, also with id -1. Otherwise every login
   * whose account ID matches is added through `cloneLogin` instead of the shared instance.
   */
  public List<AccountLogin> getLogins(SPItem acc)
  {
    List<AccountLogin> logins = new ArrayList<AccountLogin>();
    if (acc.getId() == -1)
    {
      AccountLogin defL = new AccountLogin();
      defL.setId(-1);
      logins.add(defL);
    } else
    {
      CyvaTroApp app = (CyvaTroApp) getApplicationContext();
      for (AccountLogin l : app.logins)
        if (l.getAccountID() == acc.getId())
          logins.add(l.cloneLogin());
    }
    return logins;
  }

  /**
   * Dismissed when a search starts, so it does not stay over the search dialogs.
   */
  Snackbar snackbar;
  /**
   * True while the possible-accounts check runs; `doInBackground` polls it before reading
   * `possibleAccounts`.
   */
  public AtomicBoolean possibleAccount;
  /**
   * Apps paired with candidate web accounts, passed to `matchesUrl` at the start of each search.
   */
  HashMap<ResolveInfo, List<AccountWeb>> possibleAccounts;

  public void autoCreateAppAccountsDialog()
  {
    // A second call while a search is running returns at once.
    if (autoCreateAppAccounts.get() == true)
    {
      return;
    }
    if (snackbar != null && snackbar.isShowing())
    {
      snackbar.dismiss();
    }
    // Set before the task starts and cleared in `onPostExecute`.
    autoCreateAppAccounts.set(true);

    AsyncTask<Void, Void, List<String>> launchTask = new AsyncTask<Void, Void, List<String>>()
    {
      SPDialog dialog = new SPDialog(MyDataActivity.this);
      // Task-local copies of the global maps plus an icon cache, so the adapter works from a
      // snapshot taken during the search.
      public HashMap<String, String> namesmapapps = new HashMap<String, String>();
      public HashMap<String, ResolveInfo> pkgsmapapps = new HashMap<String, ResolveInfo>();
      private HashMap<ResolveInfo, Drawable> iconsmap = new HashMap<ResolveInfo, Drawable>();
      HashMap<ResolveInfo, AccountWeb> tmpfiltered = null;

      // A US-locale `Collator` gives locale-aware ordering of app names instead of raw string
      // comparison.
      final Collator collator = Collator.getInstance(Locale.US);

      @Override
      protected void onPreExecute()
      {
        dialog.setStyle(3);
        dialog.setTitle(getResources().getString(R.string.search));
        dialog.setMessage(getResources().getString(R.string.wait_please));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
      }

      @Override
      protected List<String> doInBackground(Void... params)
      {
        // wait until check possible accounts is complete
        if (possibleAccount.get() == true)
        {
          // Polls every 50 ms on the background thread; interruptions are swallowed and the loop
          // keeps waiting.
          while (possibleAccount.get() == true)
          {
            try
            {
              Thread.sleep(50);
            } catch (Exception e)
            {
            }
          }
        }

        // `tmpfiltered` pairs each app with a web account; it later supplies the row text and the
        // input for linking.
        tmpfiltered = matchesUrl(possibleAccounts);

        List<ResolveInfo> list = new ArrayList<ResolveInfo>();
        CyvaTroApp app = (CyvaTroApp) getApplicationContext();
        for (final ResolveInfo info : tmpfiltered.keySet())
        {
          if (info != null)
          {
            // skip apps that already have an app account
            boolean isExists = false;
            // An app counts as already linked when some `AccountApp` link equals its APK source
            // directory.
            for (AccountApp aa : app.appAccounts)
            {
              if (aa.getLink().equals(info.activityInfo.applicationInfo.sourceDir))
              {
                isExists = true;
                break;
              }
            }

            if (!isExists)
            {
              list.add(info);
              iconsmap.put(info, fixDrawableSize(info, getPackageManager()));
            }
          }
        }
        pkgsmapapps.putAll(globalPkgsMapApps);
        namesmapapps.putAll(globalNamesMapApps);

        Comparator<ResolveInfo> comparator = new Comparator<ResolveInfo>()
        {
          @Override
          public int compare(ResolveInfo lhs, ResolveInfo rhs)
          {
            // Orders the candidates by their display names from `globalNamesMapApps`.
            return collator.compare(globalNamesMapApps.get(lhs.activityInfo.applicationInfo.packageName),
                globalNamesMapApps.get(rhs.activityInfo.applicationInfo.packageName));
          }
        };
        Collections.sort(list, comparator);

        // Only package names go to the adapter; rows map them back to `ResolveInfo` through
        // `pkgsmapapps`.
        List<String> finallist = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++)
        {
          ResolveInfo ri = list.get(i);
          final String pkg = ri.activityInfo.applicationInfo.packageName;
          finallist.add(pkg);
        }

        return finallist;
      }

      @Override
      protected void onPostExecute(final List<String> list)
      {
        try
        {
          try
          {
            // Dismissal errors are only printed, so the flag reset and the result dialog below
            // still run.
            if (dialog != null && dialog.isShowing())
            {
              dialog.dismiss();
            }
          } catch (IllegalArgumentException e)
          {
            e.printStackTrace();
          } catch (Exception e)
          {
            e.printStackTrace();
          }
        } finally
        {
        }

        // Cleared here, so a later call can start a new search.
        autoCreateAppAccounts.set(false);

        if (list.isEmpty())
        {
          // An empty result shows a toast instead of the selection dialog.
          MiscMethods.showToast(MyDataActivity.this, getString(R.string.no_results_found), true);
        } else
        {
          final SPDialog dialog = new SPDialog(MyDataActivity.this);
          dialog.setTitle(getResources().getString(R.string.apps_for_linking));

          ArrayAdapter<String> othersAdapter = new ArrayAdapter<String>(MyDataActivity.this, R.layout.checkbox_list_item, R.id.text, list)
          {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
              View v = super.getView(position, convertView, parent);
              CheckedTextView text = (CheckedTextView) v.findViewById(R.id.text);
              TextView text1 = (TextView) v.findViewById(R.id.text1);
              ImageView iv = (ImageView) v.findViewById(R.id.imageView);
              ResolveInfo rI = pkgsmapapps.get(getItem(position));
              iv.setImageDrawable(iconsmap.get(rI));
              text.setText(namesmapapps.get(rI.activityInfo.applicationInfo.packageName));

              // Finds the account name inside the formatted message so it can be drawn in medium
              // weight. For example, in "Will be linked with Mail", `titleStart` is 20 and
              // `titleEnd` is 24.
              String title = tmpfiltered.get(rI).getName();
              String str = getString(R.string.appacc_will_be_linked_with_X, title);

              // spannable string default
              SpannableString sH = new SpannableString(str);

              // position of the account name within the text
              int titleStart = str.indexOf(title);
              int titleEnd = titleStart + title.length();

              // set fonts for the whole text and the account name
              sH.setSpan(new AssetsFontSpan(MyDataActivity.this, "roboto_light.ttf"), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              sH.setSpan(new AssetsFontSpan(MyDataActivity.this, "roboto_medium.ttf"), titleStart, titleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

              text1.setText(sH);

              return v;
            }
          };
          final ListView listView = new ListView(MyDataActivity.this);
          // Multiple choice lets the user link several apps at once; `getCheckedItemPositions` is
          // read on save.
          listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
          listView.setAdapter(othersAdapter);
          dialog.addWidgetView(listView);

          dialog.setPositiveButton(getString(R.string.save), new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              final SparseBooleanArray sp = listView.getCheckedItemPositions();
              List<ResolveInfo> outlist = new ArrayList<ResolveInfo>();
              for (int i = 0; i < sp.size(); i++)
              {
                // positions that were checked and then unchecked stay in the array with false
                if (!sp.valueAt(i))
                  continue;
                // `keyAt` is a list position, which maps to a package name and then to its
                // `ResolveInfo`.
                String s = list.get(sp.keyAt(i));
                ResolveInfo rI = pkgsmapapps.get(s);
                MiscMethods.log(namesmapapps.get(rI.activityInfo.applicationInfo.packageName));
                outlist.add(rI);
              }
              // Linking runs only when at least one app is checked; the dialog is dismissed either
              // way.
              if (!outlist.isEmpty())
              {
                createLinkedAppAccounts(outlist, tmpfiltered);
              }
              dialog.dismiss();
            }
          });

          dialog.show();
        }
      }
    };
    // The task is started through `MiscMethods.executeTask` with no parameters.
    MiscMethods.executeTask(launchTask, new Void[]{});
  }
}
