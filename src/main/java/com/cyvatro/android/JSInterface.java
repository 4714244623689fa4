/*
 * Connects a web page's autofill script to the app's stored web accounts, app accounts, logins and
 * identities. Page script calls the @JavascriptInterface methods to report submitted or registered
 * credentials, ask for values, request a generated password or send debug data, and the class
 * answers with dialogs and then pushes JSON back through JSResponseHandler.inject as
 * sticky_set_data or sticky_generate_password calls. Matching and listing work on the in-memory
 * lists held by the CyvaTroApp application object, while each write path opens its own
 * SPDBManager, writes accounts, logins and account fields, mirrors the result into those lists and
 * closes the manager. State carried across calls is the pending follow-up payload that submitLogin
 * leaves for hasStarted, and the static set of recently used identity ids that getValue ranks
 * first. Every path that reaches the page needs handler, so nothing should call in after
 * nullCallback.
 */
package com.cyvatro.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.spdb.iface.constants.LinkCompare;
import com.selvalix.spdb.iface.data.WData;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.cyvatro.android.fontviews.AssetsFontEditText;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.fontviews.AssetsFontTextView;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.QuickAccessService;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.misc.TspGeneratePasswordSettings;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.SPItemsGroup;
import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountLogin;
import com.cyvatro.android.model.acc.AccountWeb;
import com.cyvatro.android.model.id.Identity;
import com.cyvatro.android.model.id.IdentityBankAccount;
import com.cyvatro.android.model.id.IdentityCreditCard;
import com.melritix.viprepasswordvault.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import net.ontopia.utils.spfork.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSInterface {
	public static final String JSINTERFACE_NAME = "StickyInterface";
	/**
	 * Static, so it is shared by every instance and lasts for the process. submitIdentity and the
	 * per-field pick in getValue add ids to it, and getValue moves identities whose id is in it
	 * into the first, always-visible part of its list.
	 */
	public static Set<Long> recentIdentitiesIds = new HashSet<Long>();
	/**
	 * Sentinel search pattern for getAllValues. An exact match turns the search text into "", and
	 * since every string contains "" every web and app account matches. The search dialog shows an
	 * empty field instead of this word.
	 */
	public static final String ALLACCS = "allaccs";
	/**
	 * Follow-up payload for a multi-step login form. submitLogin stores it when nextStepId is not
	 * empty, and hasStarted injects it once and then clears it.
	 */
	private String autoSubmitJson = null;
	/**
	 * Host of the page that was current when submitLogin last ran. hasStarted injects the pending
	 * payload only when the page host then equals it, ignoring case.
	 */
	private String autoSubmitHost = null;
	private Context context;
	/**
	 * Supplies the current page's URL, title and favicon and runs scripts in it. It is set to null
	 * by nullCallback.
	 */
	private JSResponseHandler handler;
	/**
	 * When true, each dialog's window type is set to TYPE_SYSTEM_ALERT before it is shown, so the
	 * dialogs are system alert windows rather than windows of the calling activity.
	 */
	private boolean isShowOverWindow = false;
	
	/**
	 * The identity field ids are the keys of the "values" object sent by submitIdentity and the
	 * Property ids whose value is sent back as "type" when a single field is picked. Changing any
	 * string changes what the page script receives.
	 */
	public static final String IDENTITY_PERSON_TITLE_ID = "identity_Person_Title";
	public static final String IDENTITY_PERSON_FIRST_NAME_ID = "identity_Person_FirstName";
	public static final String IDENTITY_PERSON_MIDDLE_NAME_ID = "identity_Person_MiddleName";
	public static final String IDENTITY_PERSON_LAST_NAME_ID = "identity_Person_LastName";
	public static final String IDENTITY_PERSON_FULL_NAME_ID = "identity_Person_FullName";
	public static final String IDENTITY_PERSON_LANGUAGE_ID = "identity_Person_Language";
	public static final String IDENTITY_PERSON_BIRTHDAY_ID = "identity_Person_Birthday";
	public static final String IDENTITY_PERSON_BIRTHPLACE_ID = "identity_Person_BirthPlace";
	public static final String IDENTITY_PERSON_PHONE_HOME_ID = "identity_Person_HomePhone";
	public static final String IDENTITY_PERSON_PHONE_CELL_ID = "identity_Person_CellularPhone";
	public static final String IDENTITY_PERSON_FAX_ID = "identity_Person_Fax";
	public static final String IDENTITY_PERSON_WEB_ID = "identity_Person_Website";
	public static final String IDENTITY_PERSON_EMAIL_ID = "identity_WebPerson_Email";
	public static final String IDENTITY_PERSON_EMAIL_CONFIRM_ID = "identity_WebPerson_EmailConfirm";
	public static final String IDENTITY_ADDRESS_COUNTRY_ID = "identity_Address_Country";
	public static final String IDENTITY_ADDRESS_STATE_ID = "identity_Address_State";
	public static final String IDENTITY_ADDRESS_CITY_ID = "identity_Address_City";
	public static final String IDENTITY_ADDRESS_ZIP_ID = "identity_Address_Zip";
	public static final String IDENTITY_ADDRESS_LINE1_ID = "identity_Address_AddressLine1";
	public static final String IDENTITY_ADDRESS_LINE2_ID = "identity_Address_AddressLine2";
	
	/**
	 * FAVOURITE_LOGIN is listed by getProperties but not written by submitIdentity, so it reaches
	 * the page only through a single-field pick.
	 */
	public static final String IDENTITY_PERSON_FAVOURITE_LOGIN_ID = "identity_Person_FavouriteLogin";
	public static final String IDENTITY_PERSON_YAHOO_ID = "identity_Person_Yahoo";
	public static final String IDENTITY_PERSON_MSN_ID = "identity_Person_Msn";
	public static final String IDENTITY_PERSON_AOL_ID = "identity_Person_Aol";
	public static final String IDENTITY_PERSON_SKYPE_ID = "identity_Person_Skype";
	public static final String IDENTITY_PERSON_ICQ_ID = "identity_Person_Icq";
	public static final String IDENTITY_PERSON_SECURITY_QUESTION_ID = "identity_Person_SecurityQuestion";
	public static final String IDENTITY_PERSON_SECURITY_ANSWER_ID = "identity_Person_SecurityAnswer";
	
	public static final String IDENTITY_BUSINESS_COMPANY_NAME_ID = "identity_Business_CompanyName";
	public static final String IDENTITY_BUSINESS_DEPARTMENT_ID = "identity_Business_Department";
	public static final String IDENTITY_BUSINESS_JOBTITLE_ID = "identity_Business_JobTitle";
	public static final String IDENTITY_BUSINESS_PHONE_ID = "identity_Business_Phone";
	public static final String IDENTITY_BUSINESS_EMAIL_ID = "identity_Business_Email";
	public static final String IDENTITY_BUSINESS_WEB_ID = "identity_Business_Website";
	public static final String IDENTITY_BUSINESS_VAT_ID = "identity_Business_VatNumber";
	public static final String IDENTITY_BUSINESS_REGISTRATION_ID_ID = "identity_Business_RegistrationId";
	public static final String IDENTITY_BUSINESS_IBAN_ID = "identity_Business_Iban";
	public static final String IDENTITY_PERSON_CURRENCY_ID = "identity_Person_Currency";
	
	/**
	 * EXPIRATION and VALIDFROM are produced only by getProperties, as dates in the device's date
	 * format. submitIdentity does not send them when it fills a whole card.
	 */
	public static final String IDENTITY_CREDITCARD_BANK_ID = "identity_CreditCard_Bank";
	public static final String IDENTITY_CREDITCARD_CUSTOMER_SERVICE_PHONE_ID = "identity_CreditCard_CustomerServicePhone";
	public static final String IDENTITY_CREDITCARD_EXPIRATION_ID = "identity_CreditCard_ExpirationDate";
	public static final String IDENTITY_CREDITCARD_INTERNATIONAL_SERVICE_PHONE_ID = "identity_CreditCard_InternationalServicePhone";
	public static final String IDENTITY_CREDITCARD_NUMBER_ID = "identity_CreditCard_CardNumber";
	public static final String IDENTITY_CREDITCARD_PIN_ID = "identity_CreditCard_CardPin";
	public static final String IDENTITY_CREDITCARD_TYPE_ID = "identity_CreditCard_Type";
	public static final String IDENTITY_CREDITCARD_USERNAME_ID = "identity_CreditCard_CardUserName";
	public static final String IDENTITY_CREDITCARD_VALIDCODE_ID = "identity_CreditCard_ValidationCode";
	public static final String IDENTITY_CREDITCARD_VALIDFROM_ID = "identity_CreditCard_ValidFrom";
	
	/**
	 * All nine bank account ids are used both by submitIdentity and by
	 * getProperties(IdentityBankAccount).
	 */
	public static final String IDENTITY_BANKACCOUNT_NUMBER_ID = "identity_BankAccount_AccountNumber";
	public static final String IDENTITY_BANKACCOUNT_OWNER_ID = "identity_BankAccount_Owner";
	public static final String IDENTITY_BANKACCOUNT_ADDRESS_ID = "identity_BankAccount_Address";
	public static final String IDENTITY_BANKACCOUNT_BANK_ID = "identity_BankAccount_Bank";
	public static final String IDENTITY_BANKACCOUNT_BRANCH_ID = "identity_BankAccount_Branch";
	public static final String IDENTITY_BANKACCOUNT_PHONE_ID = "identity_BankAccount_Phone";
	public static final String IDENTITY_BANKACCOUNT_PIN_ID = "identity_BankAccount_Pin";
	public static final String IDENTITY_BANKACCOUNT_ROUTINGNUMBER_ID = "identity_BankAccount_RoutingNumber";
	public static final String IDENTITY_BANKACCOUNT_SWIFT_ID = "identity_BankAccount_SWIFT";
	
	/**
	 * Context is used for strings, dialogs, preferences, services and the application object.
	 * resHandler must stay non-null while the page can still call in.
	 */
	public JSInterface(Context c, JSResponseHandler resHandler, boolean isShowOverWindow) {
		context = c;
		handler = resHandler;
		this.isShowOverWindow = isShowOverWindow;
	}
	
	/**
	 * Detaches from the page. Most page-facing methods dereference handler without a null check,
	 * so page calls must stop reaching this object after it runs.
	 */
	public void nullCallback() {
		handler = null;
	}
	
	/**
	 * Only logs the text. No dialog is shown.
	 */
	@JavascriptInterface
	public void alert(String txt) {
		log(txt);
	}
	
	@JavascriptInterface
	public void log(String txt) {
		MiscMethods.log(txt);
	}
	
	/**
	 * Does nothing unless submitLogin left a follow-up payload. The payload is injected only when
	 * the current page host matches autoSubmitHost ignoring case. For example, with nextStepId
	 * "step2" submitted on host A, a later call on host A injects an autosubmit=true payload for
	 * id step2, while a call on host B drops it.
	 */
	@JavascriptInterface
	public void hasStarted() {
		if (autoSubmitJson != null) {
			String host = getHost(handler.getUrl());
			if (host != null && host.equalsIgnoreCase(autoSubmitHost)) {
				handler.inject("javascript:sticky_set_data('" + jsEscape(autoSubmitJson) + "');");
			}
			// Cleared whether or not it was injected, so a payload is used at most once and cannot
			// reach a page on a later, different host.
			autoSubmitJson = null;
		}
	}
	
	/**
	 * Entry point when the page reports a submitted form. Nothing happens if the reported url is
	 * on a different host from the page or if the credentials already exist. Otherwise the number
	 * of matching web accounts decides the next step: none offers to create an account, one offers
	 * to update or add a login, and several first ask which account to use.
	 */
	@JavascriptInterface
	public void saveData(String login, String pass, String url) {
		MiscMethods.log("submitted " + login + " at " + url);
		
		String pageHost = getHost(handler.getUrl());
		// getHost returns null for an unparsable url, and equalsIgnoreCase(null) is false, so a
		// bad url on either side also ends here.
		if (pageHost == null || !pageHost.equalsIgnoreCase(getHost(url))) {
			return;
		}
		
		// hasLogin compares the username ignoring case and the password exactly, so a changed
		// password still reaches the save dialogs.
		if (!hasLogin(login, pass, url)) {
			String title = handler.getTitle();
			
			List<AccountWeb> accounts = getAccountsForUrl(url);
			
			if (accounts.isEmpty()) {
				showCreateAccDialog(url, title, login, pass);
			}
			else if (accounts.size() == 1) {
				updateOrAddLogin(accounts.get(0), login, pass);
			}
			else {
				showUpdateAccDialog(accounts, login, pass);
			}
		}
	}
	
	/**
	 * Returns null instead of throwing for a null or malformed URL. Callers treat null as no
	 * match.
	 */
	private String getHost(String url) {
		try {
			return new URL(url).getHost();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns null when the text is empty or does not match Patterns.WEB_URL. For text like
	 * "a.test/login", which has no scheme, the URI scheme is null, which callers treat like an
	 * empty one. A URISyntaxException from the URI constructor is passed on to the caller.
	 */
	private String getScheme(String url) throws Exception {
		if (!TextUtils.isEmpty(url) 
		        && Patterns.WEB_URL.matcher(url).matches()) {
		    return new URI(url).getScheme();
		}
		else {
		    return null;
		}
	}
	
	private boolean matchesUrl(AccountWeb account, String url) {
		SPDBManager m = new SPDBManager(context);
		
		String url1 = account.getUrl();
		String url2 = url;
		
		try {
			String schm2 = getScheme(url2);
			if (TextUtils.isEmpty(schm2)) {
				if (url2.contains("://")) {
					url2 = "http" + url2.substring(url2.indexOf("://"), url2.length());
				}
				else {
					url2 = "http://" + url2;
				}
			}
			String schm1 = getScheme(url1);
			if (TextUtils.isEmpty(schm1)) {
				if (url1.contains("://")) {
					url1 = "http" + url1.substring(url1.indexOf("://"), url1.length());
				}
				else {
					url1 = "http://" + url1;
				}
			}
			
			URL u1 = new URL(url1);
			URL u2 = new URL(url2);
			
			// The stored URL takes the page's protocol, so an account saved as http still compares
			// equal against the same site served over https.
			if (!u1.getProtocol().equals(u2.getProtocol())) {
				u1 = new URL(u2.getProtocol(), u1.getHost(), u1.getPort(), u1.getFile());
			}
			if (!u1.getHost().startsWith("www.")) {
				u1 = new URL(u1.getProtocol(), "www."+u1.getHost(), u1.getPort(), u1.getFile());
			}
			if (!u2.getHost().startsWith("www.")) {
				u2 = new URL(u2.getProtocol(), "www."+u2.getHost(), u2.getPort(), u2.getFile());
			}
			
			url1 = u1.toExternalForm();
			url2 = u2.toExternalForm();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		int r = m.spdb.AccWeb_CompareUrls(url1, url2, account.getType());
		return r == 0;
	}
	
	/**
	 * Searches every web account whose URL matches for a login with this username, ignoring case,
	 * and this exact password. It stops at the first hit, so the cost is at most one pass over
	 * accounts and their logins.
	 */
	private boolean hasLogin(String login, String password, String url) {
		CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
		for (AccountWeb acc : app.webAccounts) {
			if (matchesUrl(acc, url)) {
				List<AccountLogin> logins = getAccountLogins(acc);
				for (AccountLogin l : logins) {
					if (login.equalsIgnoreCase(l.getUsername()) && password.equals(l.getPassword())) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Collects every web account whose URL matches, in the order of app.webAccounts. The elements
	 * of webAccounts must be AccountWeb, because of the cast.
	 */
	private List<AccountWeb> getAccountsForUrl(String url) {
		List<AccountWeb> accounts = new ArrayList<AccountWeb>();
		
		CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
		for (SPItem spi : app.webAccounts) {
			AccountWeb account = (AccountWeb) spi;
			if (matchesUrl(account, url)) {
				accounts.add((AccountWeb) spi);
			}
		}
		
		return accounts;
	}
	
	/**
	 * Asks whether to save the submitted credentials as a new web account named after the page
	 * title. Saving creates, in order, an optional favicon icon, the account, one login, and two
	 * account fields for automatic submission. It then loads the account into app.webAccounts and
	 * raises the item counts of its groups.
	 */
	private void showCreateAccDialog(final String url, final String title, final String login, final String pass) {
		final SPDialog dialog = new SPDialog(context);
		if (isShowOverWindow) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog.setTitle(context.getString(R.string.autofill_save_webacc_title));
		String str = context.getString(R.string.autofill_save_X_account_msg, title);
		
		SpannableString titleSpan = new SpannableString(str);
		// The bold span covers the first occurrence of the title inside the formatted message.
		int titleStart = str.indexOf(title);
		int titleEnd = titleStart + title.length();
		titleSpan.setSpan(new AssetsFontSpan(context, "roboto_light.ttf"), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleSpan.setSpan(new AssetsFontSpan(context, "roboto_medium.ttf"), titleStart, titleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		dialog.setMessage(titleSpan);
		
		dialog.setPositiveButton(context.getString(R.string.save), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SPDBManager spdbManager = new SPDBManager(context);
				int result = spdbManager.open();
				// Every database step below runs only when open() returned 0. Otherwise a toast
				// reports failure and close() still runs at the end.
				if (result == 0) {
					Bitmap bm = handler.getFavicon();
					WLong iconID = new WLong(0L);
					if (bm != null) {
						try {
							int width = bm.getWidth();
							int height = bm.getHeight();
							// Scales both sides to 16 pixels, so a 32x48 favicon gets factors 0.5
							// and about 0.333 and becomes 16x16. The aspect ratio is not kept.
							float scaleWidth = 16.0F / width;
							float scaleHeight = 16.0F / height;
							// createa matrix for the manipulation
							Matrix matrix = new Matrix();
							// resize the bit map
							matrix.postScale(scaleWidth, scaleHeight);
	
							// recreate the new Bitmap
							bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
							
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
							byte[] icon = stream.toByteArray();
							stream.close();
		
							// A failed Icon_Create or any exception resets iconID to 0, so the
							// account is still created, just without an icon.
							if (icon != null)
								if (spdbManager.spdb.Icon_Create(spdbManager.dbHandle, new WData(icon), icon.length, iconID) != 0)
									iconID.setValue(0L);
						}
						catch (Exception e) {
							e.printStackTrace();
							iconID.setValue(0);
						}
					}
					
					WLong aID = new WLong();
					// aID receives the new account's id, which every later step uses.
					result = spdbManager.spdb.AccWeb_CreateAccount(
						spdbManager.dbHandle, title, url, LinkCompare.getLinkCompare(spdbManager, url), 
						iconID.getValue(), "", 0, aID, new WLong());
					
					if (result == 0) {
						CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
						
						boolean loginResult = false;
						
						WLong lid = new WLong();
						// The login gets an empty description, flags 0 and an expiration built
						// from WTimestamp.WIN_ZERO_TIMESTAMP, and lid receives its id.
						result = spdbManager.spdb.Acc_CreateLogin(spdbManager.dbHandle, login, pass, "", 0, 
								new WTimestamp(WTimestamp.WIN_ZERO_TIMESTAMP).getValue(), aID.getValue(), lid);
						
						AccountLogin l = new AccountLogin();
						// The login joins app.logins only if both creation and reload succeeded.
						// setAccountID ties it to the new account for getAccountLogins.
						if (result == 0 && l.loadById(spdbManager, lid.getValue()) == 0) {
							l.setAccountID(aID.getValue());
							app.logins.add(l);
						}
						
						if (result == 0) {
							WLong sfid = new WLong();
							// The field typed 1879048194L and named SPDB_ACCFLD_AutoSubmit is
							// written as "1". The field typed 1879048195L and named
							// SPDB_ACCFLD_AutoSubmitLoginID then holds which login to use.
							// addLogin and saveLogins look fields up by these same type numbers.
							if (spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle, aID.getValue(), 1879048194L, "SPDB_ACCFLD_AutoSubmit", "1", sfid) == 0) {
								String loginID;
								// A login with an empty username is referred to by the text "n -
								// account name" instead of its numeric id. Since this is the first
								// login, n is 1, as in "1 - Mail".
								if (login.equals("")) {
									loginID = "1 - " + title;
								}
								else {
									loginID = ""+lid.getValue();
								}
								
								WLong lidfid = new WLong();
								if (spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle, aID.getValue(), 1879048195L, "SPDB_ACCFLD_AutoSubmitLoginID", loginID, lidfid) == 0) {
									loginResult = true;
								}
							}
						}
						
						// loginResult stays false if the login or either field failed. The user is
						// alerted, but the account itself is kept and loaded below.
						if (!loginResult) {
							MiscMethods.showAlert(1,
								context.getString(R.string.error_while_saving), context.getString(R.string.could_not_save_login), context);
						}
						
						AccountWeb itemToSave = new AccountWeb();
						result = itemToSave.load(spdbManager, aID.getValue());
						if (result == 0) {
							app.webAccounts.add(itemToSave);
							long gid = itemToSave.getGroupID();
							// Walks up the group chain of the new account, adding one to each
							// group's item count. For example, with group 7 whose parent is 3 and
							// group 3 whose parent is 0, groups 7 and 3 each gain one. The walk
							// stops at id 0, or when an id is not found in webGroups or a group is
							// its own parent, since gid is then unchanged.
							while (gid != 0) {
								long currentGid = gid;
								for (SPItemsGroup group : app.webGroups) {
									if (group.getId() == gid) {
										group.setItemsCount(group.getItemsCount() + 1);
										gid = group.getParentGroupID();
										break;
									}
								}
								if (gid == currentGid) {
									break;
								}
							} 
						}
						
						MiscMethods.showToast(context, context.getString(R.string.account_created), false);
					}
					else {
						MiscMethods.showToast(context, context.getString(R.string.could_not_create_account), false);
					}
				}
				else {
					MiscMethods.showToast(context, context.getString(R.string.could_not_create_account), false);
				}
				spdbManager.close();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Lets the user choose which of several matching web accounts gets the submitted login. The
	 * title array is filled in list order, so the clicked index maps straight back into accounts.
	 */
	private void showUpdateAccDialog(final List<AccountWeb> accounts, final String login, final String pass) {
		CharSequence[] accountTitles = new CharSequence[accounts.size()];
		int i = 0;
		for (AccountWeb a : accounts) {
			accountTitles[i] = a.getName();
			i++;
		}
		
		final SPDialog accountsDialog = new SPDialog(context);
		if (isShowOverWindow) {
			accountsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		accountsDialog.setTitle(context.getString(R.string.autofill_update_account_title));
		accountsDialog.setItems(accountTitles, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int which, long arg3) {
				accountsDialog.dismiss();
				
				updateOrAddLogin(accounts.get(which), login, pass);
			}
		});
		accountsDialog.show();
	}
	
	/**
	 * Offers two choices for an account that already exists: Update replaces the values of an
	 * existing login, and Add creates another login. With exactly one login, Update applies at
	 * once. Otherwise it first shows a picker of usernames.
	 */
	private void updateOrAddLogin(final AccountWeb account, final String login, final String pass) {
		final SPDialog dialog = new SPDialog(context);
		if (isShowOverWindow) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog.setButtonsOrientation(LinearLayout.VERTICAL);
		dialog.setTitle(context.getString(R.string.autofill_save_login_title));
		dialog.setMessage(context.getString(R.string.autofill_save_login_msg));
		dialog.setPositiveButton(context.getString(R.string.update_login), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before a possible second dialog, so only the login picker remains on
				// screen.
				dialog.dismiss();
				
				final List<AccountLogin> logins = getAccountLogins(account);
				if (logins.size() == 1) {
					updateLogin(account, logins.get(0), login, pass);
				}
				else {
					CharSequence[] loginTitles = new CharSequence[logins.size()];
					int i = 0;
					for (AccountLogin l : logins) {
						loginTitles[i] = l.getUsername();
						i++;
					}
					final SPDialog loginsDialog = new SPDialog(context);
					if (isShowOverWindow) {
						loginsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					}
					loginsDialog.setTitle(context.getString(R.string.update_login));
					loginsDialog.setItems(loginTitles, new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, final int which, long arg3) {
							updateLogin(account, logins.get(which), login, pass);
						}
					});
					loginsDialog.show();
				}
			}
		});
		// Add login hands the same credentials to addLogin, which writes them as a new login of
		// this account.
		dialog.setNeutralButton(context.getString(R.string.add_login), new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addLogin(account, login, pass);
			}
		});
		dialog.show();
	}
	
	/**
	 * Adds a new login to an existing account and then rewrites the account's automatic-submission
	 * fields. The AutoSubmit field is always set to "0" here, and the AutoSubmitLoginID field
	 * points at the new login.
	 */
	private void addLogin(final AccountWeb account, final String newLogin, final String pass) {
		SPDBManager spdbManager = new SPDBManager(context);
		int result = spdbManager.open();
		if (result == 0) {
			MiscMethods.log("1");
			long accid = account.getId();
			
			WLong submitFieldID = null;
			WLong loginIDFieldID = null;
			
			WLong fCount = new WLong();
			// The existing fields are scanned by type number so they can be modified instead of
			// duplicated. When several fields share a type, the last one found wins.
			result = spdbManager.spdb.Acc_GetAccountFieldCount(spdbManager.dbHandle, accid, fCount);
			if (result == 0) {
				for (int i = 0; i < fCount.getValue(); i++) {
					WLong fid = new WLong();
					WLong fType = new WLong();
					WString fName = new WString();
					WString fValue = new WString();
					result = spdbManager.spdb.Acc_GetAccountField(spdbManager.dbHandle, accid, i, fid, fType, fName, fValue, new WTimestamp(), new WTimestamp());
					if (result == 0) {
						if (fType.getValue() == 1879048194L) {
							submitFieldID = fid;
						}
						else if (fType.getValue() == 1879048195L) {
							loginIDFieldID = fid;
						}
					}
				}
			}
			
			WLong lid = new WLong();
			String description = "";
			// A nameless login gets a description one past the current count. With loginCount 2
			// and account "Mail" it becomes "3 - Mail", the same text used below as its login id
			// after loginCount rises to 3.
			if (newLogin.equals("")) {
				description = (account.loginCount + 1) + " - " + account.getName();
			}
			result = spdbManager.spdb.Acc_CreateLogin(
				spdbManager.dbHandle, newLogin, pass, description, 0, 
				WTimestamp.convertToWinValue(new WTimestamp(WTimestamp.WIN_ZERO_TIMESTAMP).getUnixValue()),
				accid, lid);
			
			CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
			
			AccountLogin login = new AccountLogin();
			// loginCount, app.logins and the fields change only after the login was both created
			// and reloaded, which keeps the in-memory count in step with the database.
			if (result == 0 && login.loadById(spdbManager, lid.getValue()) == 0) {
				account.loginCount++;
				
				login.setAccountID(accid);
				app.logins.add(login);
				
				if (submitFieldID != null) {
					result = spdbManager.spdb.Acc_ModifyAccountField(spdbManager.dbHandle, submitFieldID.getValue(), 1879048194L, "SPDB_ACCFLD_AutoSubmit", "0");
				}
				else {
					result = spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle, accid, 1879048194L, "SPDB_ACCFLD_AutoSubmit", "0", new WLong());
				}
				if (result == 0) {
					String loginID;
					// Uses the reloaded username, so the choice between a numeric id and "n -
					// name" reflects what the database stored.
					if (login.getUsername().equals("")) {
						loginID = account.loginCount + " - " + account.getName();
					}
					else {
						loginID = ""+lid.getValue();
					}
					
					if (loginIDFieldID != null) {
						result = spdbManager.spdb.Acc_ModifyAccountField(spdbManager.dbHandle, loginIDFieldID.getValue(), 1879048195L, "SPDB_ACCFLD_AutoSubmitLoginID", loginID);
					}
					else {
						WLong lidfid = new WLong();
						if (spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle, accid, 1879048195L, "SPDB_ACCFLD_AutoSubmitLoginID", loginID, lidfid) == 0) {
						}
					}
				}
	        }
			else {
	        	MiscMethods.showToast(context, context.getString(R.string.could_not_save_login), false);
	        }
		}
		else {
			MiscMethods.showToast(context, context.getString(R.string.could_not_save_login), false);
		}
		spdbManager.close();
	}
	
	/**
	 * Overwrites an existing login's username and password, keeping its flags and expiration, and
	 * then refreshes every in-memory copy of it. The description is replaced by "count - account
	 * name" only when a named login becomes nameless. Otherwise it is kept.
	 */
	private void updateLogin(AccountWeb webAcc, final AccountLogin login, final String newLogin, final String newPass) {
		int result;
		CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
		SPDBManager spdbManager = new SPDBManager(context);
		
		result = spdbManager.open();
		if (result == 0) {
			
			String description = login.getDescription();
			if (newLogin.equals("") && !login.getUsername().equals("")) {
				description = webAcc.loginCount + " - " + webAcc.getName();
			}
			
			result = spdbManager.spdb.Acc_ModifyLogin(
				spdbManager.dbHandle, login.getId(), newLogin, 
				newPass, description, login.getFlags(),
				WTimestamp.convertToWinValue(login.getExpiration()));
			
			// loadById refreshes the passed login object itself, so it now holds the stored
			// values.
			if (result == 0 && login.loadById(spdbManager, login.getId()) == 0) {
				// Matching copies are gathered first, so the removals below do not happen while
				// app.logins is being iterated.
				Set<AccountLogin> updatelogins = new net.ontopia.utils.spfork.HashSet<AccountLogin>();
				for (Iterator<AccountLogin> iterator = app.logins.iterator(); iterator.hasNext(); ) {
                    AccountLogin l = iterator.next();
					if (l.getId() == login.getId())
                        updatelogins.add(l);
				}
				for (Iterator<AccountLogin> iterator = updatelogins.iterator(); iterator.hasNext(); ) {
                    AccountLogin l = iterator.next();
					// A copy linked under another account keeps its own accountID. It is reloaded
					// in place instead of being replaced by this login, and if the reload fails it
					// stays removed.
					if (l.isLinked() && l.getAccountID() != login.getAccountID()) {
						app.logins.remove(l);
						if (l.loadById(spdbManager, l.getId()) == 0)
							app.logins.add(l);
					}
					else {
						// Copies under the same account are swapped for the refreshed login
						// object.
						app.logins.remove(l);
						app.logins.add(login);
					}
				}
			}
		}
		spdbManager.close();
		
		// A non-zero result covers a failed open as well as a failed modification, and the toast
		// comes after close.
		if (result != 0)
			MiscMethods.showToast(context, context.getString(R.string.could_not_save_login), false);
	}
	
	// Escapes a value for embedding inside a JSON string literal
	private static String jsonEscape(String value) {
		// String.valueOf turns a null value into the text null. JSONObject.quote adds surrounding
		// quotes, which the substring strips: a"b is quoted as "a\"b" and returned as a\"b.
		String quoted = JSONObject.quote(String.valueOf(value));
		return quoted.substring(1, quoted.length() - 1);
	}
	
	// Escapes JSON text for embedding inside a single-quoted JavaScript string literal
	private static String jsEscape(String json) {
		// Backslashes are doubled before quotes are escaped. In the other order, the backslash
		// added before each quote would itself be doubled. For example, it's becomes it\'s and a\b
		// becomes a\\b.
		return json.replace("\\", "\\\\").replace("'", "\\'");
	}

	// Undoes jsEscape, for the handlers that take the JSON back out of an injected script
	public static String jsUnescape(String js) {
		// Reverses jsEscape's two steps in the opposite order.
		return js.replace("\\'", "'").replace("\\\\", "\\");
	}
	
	/**
	 * Fills and then submits a login form. The first payload, with autosubmit false, carries
	 * username, password and account name and is injected at once. The second, with autosubmit
	 * true, leaves out the account name and is passed to inject with a delay of 555. When
	 * nextStepId is not empty, a third payload for that id is held for hasStarted. nextStepId must
	 * not be null.
	 */
	private void submitLogin(final SPItem account, final String id, final AccountLogin login, final String nextStepId) {
		// Recorded on every call, so a pending follow-up is matched against the host on which this
		// login was sent.
		autoSubmitHost = getHost(handler.getUrl());
		final String jsonFill = "{ \"info\": { \"autosubmit\": \"false\", \"id\": \"" + jsonEscape(id) + "\", \"values\": {"
				+ "\"login\": \"" + jsonEscape(login.getUsername()) + "\","
				+ "\"password\": \"" + jsonEscape(login.getPassword()) + "\","
				+ "\"account\": \"" + jsonEscape(account.getName()) + "\""
				+ "} } }";
		String jsonSubmit;
		jsonSubmit = "{ \"info\": { \"autosubmit\": \"true\", \"id\": \"" + jsonEscape(id) + "\", \"values\": {"
			+ "\"login\": \"" + jsonEscape(login.getUsername()) + "\","
			+ "\"password\": \"" + jsonEscape(login.getPassword()) + "\""
			+ "} } }";

		handler.inject("javascript:sticky_set_data('" + jsEscape(jsonFill) + "');");
		handler.inject("javascript:sticky_set_data('" + jsEscape(jsonSubmit) + "');", 555);
		
		MiscMethods.log("nextStepId: " + nextStepId);
		
		if (!nextStepId.equals("")) {
			autoSubmitJson = "{ \"info\": { \"autosubmit\": \"true\", \"id\": \"" + jsonEscape(nextStepId) + "\", \"values\": {"
					+ "\"login\": \"" + jsonEscape(login.getUsername()) + "\","
					+ "\"password\": \"" + jsonEscape(login.getPassword()) + "\","
					+ "\"account\": \"" + jsonEscape(account.getName()) + "\""
					+ "} } }";
		}
	}
	
	/**
	 * Sends a whole identity, plus an optional card and bank account, as one payload with
	 * autosubmit false. org.json's put drops a key whose value is null, so empty getters simply
	 * leave that key out. Only after a successful inject is the identity's id added to
	 * recentIdentitiesIds. A JSONException aborts both steps.
	 */
	private void submitIdentity(final String id, final Identity identity, final IdentityCreditCard creditCard, final IdentityBankAccount bankAccount) {
		try {
			JSONObject fillJson = new JSONObject();
			
			JSONObject infoJson = new JSONObject();
			infoJson.put("autosubmit", "false");
			infoJson.put("id", id);
			JSONObject valuesJson = new JSONObject();
			
			valuesJson.put(IDENTITY_PERSON_TITLE_ID, identity.getTitle());
			valuesJson.put(IDENTITY_PERSON_FIRST_NAME_ID, identity.getFirstName());
			valuesJson.put(IDENTITY_PERSON_MIDDLE_NAME_ID, identity.getMiddleName());
			valuesJson.put(IDENTITY_PERSON_LAST_NAME_ID, identity.getLastName());
			valuesJson.put(IDENTITY_PERSON_FULL_NAME_ID, identity.getFullName());
			valuesJson.put(IDENTITY_PERSON_PHONE_HOME_ID, identity.getHomePhone());
			valuesJson.put(IDENTITY_PERSON_PHONE_CELL_ID, identity.getMobilePhone());
			valuesJson.put(IDENTITY_PERSON_EMAIL_ID, identity.getEmailContact());
			// The contact email is written twice, under the email key and under the confirmation
			// key.
			valuesJson.put(IDENTITY_PERSON_EMAIL_CONFIRM_ID, identity.getEmailContact());
			valuesJson.put(IDENTITY_ADDRESS_COUNTRY_ID, identity.getCountry());
			valuesJson.put(IDENTITY_ADDRESS_CITY_ID, identity.getCity());
			valuesJson.put(IDENTITY_ADDRESS_STATE_ID, identity.getState());
			valuesJson.put(IDENTITY_ADDRESS_ZIP_ID, identity.getZip());
			valuesJson.put(IDENTITY_ADDRESS_LINE1_ID, identity.getAddressLine1());
			valuesJson.put(IDENTITY_PERSON_BIRTHPLACE_ID, identity.getBirthPlace());
			valuesJson.put(IDENTITY_PERSON_LANGUAGE_ID, identity.getLanguage());
			valuesJson.put(IDENTITY_PERSON_FAX_ID, identity.getFax());
			valuesJson.put(IDENTITY_PERSON_WEB_ID, identity.getWebsiteContact());
			valuesJson.put(IDENTITY_ADDRESS_LINE2_ID, identity.getAddressLine2());
			valuesJson.put(IDENTITY_PERSON_YAHOO_ID, identity.getYahoo());
			valuesJson.put(IDENTITY_PERSON_MSN_ID, identity.getMsn());
			valuesJson.put(IDENTITY_PERSON_AOL_ID, identity.getAol());
			valuesJson.put(IDENTITY_PERSON_SKYPE_ID, identity.getSkype());
			valuesJson.put(IDENTITY_PERSON_ICQ_ID, identity.getIcq());
			valuesJson.put(IDENTITY_PERSON_SECURITY_QUESTION_ID, identity.getSecurityQuestion());
			valuesJson.put(IDENTITY_PERSON_SECURITY_ANSWER_ID, identity.getSecurityAnswer());
			valuesJson.put(IDENTITY_BUSINESS_COMPANY_NAME_ID, identity.getCompanyName());
			valuesJson.put(IDENTITY_BUSINESS_DEPARTMENT_ID, identity.getDepartment());
			valuesJson.put(IDENTITY_BUSINESS_JOBTITLE_ID, identity.getJobTitle());
			valuesJson.put(IDENTITY_BUSINESS_PHONE_ID, identity.getWorkPhone());
			valuesJson.put(IDENTITY_BUSINESS_EMAIL_ID, identity.getWorkEmail());
			valuesJson.put(IDENTITY_BUSINESS_WEB_ID, identity.getWorkWebsite());
			valuesJson.put(IDENTITY_BUSINESS_VAT_ID, identity.getVatNumber());
			valuesJson.put(IDENTITY_BUSINESS_REGISTRATION_ID_ID, identity.getRegistationID());
			valuesJson.put(IDENTITY_BUSINESS_IBAN_ID, identity.getIban());
			valuesJson.put(IDENTITY_PERSON_CURRENCY_ID, identity.getCurrency());
			
			// Card and bank keys are present only when those objects are passed, so the page
			// receives only the parts the caller chose.
			if (creditCard != null) {
				valuesJson.put(IDENTITY_CREDITCARD_BANK_ID, creditCard.getBank());
				valuesJson.put(IDENTITY_CREDITCARD_CUSTOMER_SERVICE_PHONE_ID, creditCard.getCustomerServicePhone());
				valuesJson.put(IDENTITY_CREDITCARD_INTERNATIONAL_SERVICE_PHONE_ID, creditCard.getInternationalServicePhone());
				valuesJson.put(IDENTITY_CREDITCARD_NUMBER_ID, creditCard.getNumber());
				valuesJson.put(IDENTITY_CREDITCARD_PIN_ID, creditCard.getPin());
				valuesJson.put(IDENTITY_CREDITCARD_TYPE_ID, creditCard.getType());
				valuesJson.put(IDENTITY_CREDITCARD_USERNAME_ID, creditCard.getUsername());
				valuesJson.put(IDENTITY_CREDITCARD_VALIDCODE_ID, creditCard.getValidationCode());
			}
			
			if (bankAccount != null) {
				valuesJson.put(IDENTITY_BANKACCOUNT_NUMBER_ID, bankAccount.getAccountNumber());
				valuesJson.put(IDENTITY_BANKACCOUNT_OWNER_ID, bankAccount.getAccountOwner());
				valuesJson.put(IDENTITY_BANKACCOUNT_ADDRESS_ID, bankAccount.getAddress());
				valuesJson.put(IDENTITY_BANKACCOUNT_BANK_ID, bankAccount.getBank());
				valuesJson.put(IDENTITY_BANKACCOUNT_BRANCH_ID, bankAccount.getBranch());
				valuesJson.put(IDENTITY_BANKACCOUNT_PHONE_ID, bankAccount.getPhone());
				valuesJson.put(IDENTITY_BANKACCOUNT_PIN_ID, bankAccount.getPin());
				valuesJson.put(IDENTITY_BANKACCOUNT_ROUTINGNUMBER_ID, bankAccount.getRoutingNumber());
				valuesJson.put(IDENTITY_BANKACCOUNT_SWIFT_ID, bankAccount.getSwift());
			}
			
			infoJson.put("values", valuesJson);
			fillJson.put("info", infoJson);
			
			String jsonFill = fillJson.toString();

			handler.inject("javascript:sticky_set_data('" + jsEscape(jsonFill) + "');");
			
			recentIdentitiesIds.add(identity.getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Offers stored values for a page field. type "login" goes straight to getValueForWebAccount.
	 * Types starting with "identity" build a pool of identities, plus cards and bank accounts when
	 * known is not "true", and put recently used ones first. When known is "true" and the choice
	 * is unambiguous, the values are sent at once. Otherwise an expandable list dialog is shown,
	 * whose group and child taps finish the job.
	 */
	@JavascriptInterface
	public void getValue(final String type, final String known, final String id, final String nextStepId) {
		if (type.equals("login")) {
			getValueForWebAccount("", known, id, nextStepId);
			return;
		}
		long time = System.currentTimeMillis();
		MiscMethods.log("GET VALUE " + type + " " + known + " " + id);
		
		final List<SPItem> items = new ArrayList<SPItem>();
		List<SPItem> otherItems = new ArrayList<SPItem>();
		
		CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
		if (type.startsWith("identity")) {
			List<SPItem> idItems = new ArrayList<SPItem>();
			idItems.addAll(app.identities);
			// known "true" means the page wants whole identities, so only identities are offered.
			// Otherwise cards and bank accounts are added as separate groups for picking single
			// fields.
			if (!known.equalsIgnoreCase("true")) {
				idItems.addAll(app.identityCreditCards);
				idItems.addAll(app.identityBankAccounts);
			}
			
			otherItems.addAll(idItems);
			
			int sz = otherItems.size();
			for (int i = 0; i < sz; i++) {
				SPItem identity = otherItems.get(i);
				if (recentIdentitiesIds.contains(identity.getId())) {
					items.add(identity);
				}
			}
		}
		else if (type.equals("login")) {
			otherItems.addAll(app.webAccounts);
			
			int sz = otherItems.size();
			String url = handler.getUrl();
			for (int i = 0; i < sz; i++) {
				SPItem spi = otherItems.get(i);
				AccountWeb account = (AccountWeb) spi;
				if (matchesUrl(account, url)) {
					items.add(spi);
				}
			}
		}

		// The full pool is sorted by name. It becomes the "show more" list after the primary items
		// are removed from it.
		List<SPItem> tmpItems = MiscMethods.sortSPItemsByName(otherItems);
		otherItems.clear();
		otherItems.addAll(tmpItems);
		
		MiscMethods.log("CREATE LIST " + (System.currentTimeMillis()-time));
		time = System.currentTimeMillis();
		
		if (known.equalsIgnoreCase("true")) {
			if (type.equals("login") && items.size() == 1) {
				List<AccountLogin> logins = getAccountLogins((AccountWeb) items.get(0));
				if (logins.size() == 1) {
					submitLogin((AccountWeb) items.get(0), id, logins.get(0), nextStepId);
					return;
				}
			}
			else if (type.startsWith("identity") && otherItems.size() == 1) {
				if (type.equals("identity")) { //identity
					submitIdentity(id, (Identity) otherItems.get(0), null, null);
					return;
				}
				else if (type.equals("identity_cc") && ((Identity) otherItems.get(0)).getCreditCardsCount() == 1) { //identity + cc
					for (IdentityCreditCard cc : app.identityCreditCards) {
						if (cc.getIdentityID() == ((Identity) otherItems.get(0)).getId()) {
							submitIdentity(id, (Identity) otherItems.get(0), cc, null);
							return;
						}
					}
				}
				else if (type.equals("identity_ba") && ((Identity) otherItems.get(0)).getBankAccountsCount() == 1) { //identity + ba
					for (IdentityBankAccount ba : app.identityBankAccounts) {
						if (ba.getIdentityID() == ((Identity) otherItems.get(0)).getId()) {
							submitIdentity(id, (Identity) otherItems.get(0), null, ba);
							return;
						}
					}
				}
				else if (type.equals("identity_cc_ba") && 
						((Identity) otherItems.get(0)).getCreditCardsCount() == 1 &&
						((Identity) otherItems.get(0)).getBankAccountsCount() == 1) {
					
					IdentityCreditCard card = null;
					for (IdentityCreditCard cc : app.identityCreditCards) {
						if (cc.getIdentityID() == ((Identity) otherItems.get(0)).getId()) {
							card = cc;
							break;
						}
					}
					IdentityBankAccount acc = null;
					for (IdentityBankAccount ba : app.identityBankAccounts) {
						if (ba.getIdentityID() == ((Identity) otherItems.get(0)).getId()) {
							acc = ba;
							break;
						}
					}
					submitIdentity(id, (Identity) otherItems.get(0), card, acc);
					return;
				}
			}
			
			if (items.size() == 1) {
				if (type.equals("identity") && otherItems.isEmpty()) { //identity
					submitIdentity(id, (Identity) items.get(0), null, null);
					return;
				}
				else if (type.equals("identity_cc") && otherItems.isEmpty() && ((Identity) items.get(0)).getCreditCardsCount() == 1) { //identity + cc
					for (IdentityCreditCard cc : app.identityCreditCards) {
						if (cc.getIdentityID() == ((Identity) items.get(0)).getId()) {
							submitIdentity(id, (Identity) items.get(0), cc, null);
							return;
						}
					}
				}
				else if (type.equals("identity_ba") && otherItems.isEmpty() && ((Identity) items.get(0)).getBankAccountsCount() == 1) { //identity + ba
					for (IdentityBankAccount ba : app.identityBankAccounts) {
						if (ba.getIdentityID() == ((Identity) items.get(0)).getId()) {
							submitIdentity(id, (Identity) items.get(0), null, ba);
							return;
						}
					}
				}
				else if (type.equals("identity_cc_ba") && 
						otherItems.isEmpty() &&
						((Identity) items.get(0)).getCreditCardsCount() == 1 &&
						((Identity) items.get(0)).getBankAccountsCount() == 1) {
					
					IdentityCreditCard card = null;
					for (IdentityCreditCard cc : app.identityCreditCards) {
						if (cc.getIdentityID() == ((Identity) items.get(0)).getId()) {
							card = cc;
							break;
						}
					}
					IdentityBankAccount acc = null;
					for (IdentityBankAccount ba : app.identityBankAccounts) {
						if (ba.getIdentityID() == ((Identity) items.get(0)).getId()) {
							acc = ba;
							break;
						}
					}
					submitIdentity(id, (Identity) items.get(0), card, acc);
					return;
				}
				else if (type.equals("login")) {
					List<AccountLogin> logins = getAccountLogins((AccountWeb) items.get(0));
					if (logins.size() == 1) {
						submitLogin((AccountWeb) items.get(0), id, logins.get(0), nextStepId);
						return;
					}
				}
			}
		}
		
		// Without recently used identities, the whole pool becomes the main list. removeAll then
		// leaves in otherItems only what sits behind "show more". For example, with three
		// identities of which one is recent, one is shown and two are hidden.
		if (items.isEmpty()) {
			items.addAll(otherItems);
		}
		
		otherItems.removeAll(items);
		
		// Both lists are empty only when nothing of the requested kind is stored, so the user is
		// told to create one first.
		if (items.isEmpty() && otherItems.isEmpty()) {
			if (type.startsWith("identity")) {
				MiscMethods.showAlert(2, context.getString(R.string.error), 
						context.getString(R.string.create_identity_first), context);
			}
			else if (type.equals("login")) {
				MiscMethods.showAlert(2, context.getString(R.string.error), 
						context.getString(R.string.create_webacc_first), context);
			}
		}
		else {
			MiscMethods.log("PROCESS RESULT " + (System.currentTimeMillis()-time));
			time = System.currentTimeMillis();
			
			final SPDialog dialog = new SPDialog(context);
			if (isShowOverWindow) {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			dialog.setTitle(context.getString(R.string.select_value));
			
			ExpandableListView list = new ExpandableListView(context);
			list.setChildDivider(new ColorDrawable(0));
			list.setGroupIndicator(null);
			// Returning true marks the tap as handled, so the list does not expand the group.
			// Returning false lets it expand and show the group's logins or fields.
			list.setOnGroupClickListener(new OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long groupId) {
					SPItem item = (SPItem) parent.getExpandableListAdapter().getGroup(groupPosition);
					// Group taps act only when known is "true". An identity then needs the card or
					// bank-account pickers whenever the needed count is not exactly one. With
					// zero, those pickers show a create-first alert.
					if (known.equalsIgnoreCase("true")) {
						if (item instanceof AccountWeb) {
							List<AccountLogin> logins = getAccountLogins((AccountWeb) item);
							if (logins.size() == 1) {
								submitLogin((AccountWeb) item, id, logins.get(0), nextStepId);
								dialog.dismiss();
								return true;
							}
						}
						else if (item instanceof Identity) {
							Identity identity = (Identity)item;
							if (type.equals("identity")) {
								submitIdentity(id, identity, null, null);
								dialog.dismiss();
								return true;
							}
							else if (type.equals("identity_cc")) {
								if (identity.getCreditCardsCount() == 1) {
									CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
									for (IdentityCreditCard cc : app.identityCreditCards) {
										if (cc.getIdentityID() == item.getId()) {
											submitIdentity(id, identity, cc, null);
											dialog.dismiss();
											return true;
										}
									}
								}
								else {
									selectCreditCard(id, identity, false);
									dialog.dismiss();
									return true;
								}
							}
							else if (type.equals("identity_ba")) {
								if (identity.getBankAccountsCount() == 1) {
									CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
									for (IdentityBankAccount ba : app.identityBankAccounts) {
										if (ba.getIdentityID() == item.getId()) {
											submitIdentity(id, identity, null, ba);
											dialog.dismiss();
											return true;
										}
									}
								}
								else {
									selectBankAccount(id, identity, null);
									dialog.dismiss();
									return true;
								}
							}
							else if (type.equals("identity_cc_ba")) {
								if (identity.getBankAccountsCount() == 1 && identity.getCreditCardsCount() == 1) {
									CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
									
									IdentityBankAccount acc = null;
									for (IdentityBankAccount ba : app.identityBankAccounts) {
										if (ba.getIdentityID() == item.getId()) {
											acc = ba;
											break;
										}
									}
									IdentityCreditCard card = null;
									for (IdentityCreditCard cc : app.identityCreditCards) {
										if (cc.getIdentityID() == item.getId()) {
											card = cc;
											break;
										}
									}
									submitIdentity(id, identity, card, acc);
									dialog.dismiss();
									return true;
								}
								else {
									// For the card-and-bank type, selectCreditCard with true skips
									// straight to the bank picker when the identity has exactly
									// one card.
									selectCreditCard(id, identity, true);
									dialog.dismiss();
									return true;
								}
							}
						}
					}
					return false;
				}
			});
			list.setOnChildClickListener(new OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long childId) {
					SPItem group = (SPItem) parent.getExpandableListAdapter().getGroup(groupPosition);
					MiscMethods.log(group);
					Object child = parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
					MiscMethods.log(child);
					
					// Child taps submit a whole login when known is "true". When known is "false"
					// they send one field value, tagged with its Property id as "type". known
					// values other than these two do nothing on a child tap.
					if (known.equalsIgnoreCase("true")) {
						if (child instanceof AccountLogin) {
							submitLogin(group, id, (AccountLogin) child, nextStepId);
							dialog.dismiss();
							return true;
						}
					}
					else if (known.equalsIgnoreCase("false")) {
						if (child instanceof Property) {
							// The group's id, which may belong to a card or bank account rather
							// than an identity, is remembered as recently used.
							recentIdentitiesIds.add(group.getId());
							Property property = (Property) child;
							String json = "{ \"info\": { \"autosubmit\": \"false\", \"id\": \"" + jsonEscape(id) + "\", \"values\": {"
									+ "\"unknown\": \"" + jsonEscape(property.value) + "\","
									+ "\"type\": \"" + property.id + "\""
									+ "} } }";
							
							handler.inject("javascript:sticky_set_data('" + jsEscape(json) + "');");
							dialog.dismiss();
							return true;
						}
					}
					return false;
				}
			});
			
			// The adapter keeps the same items list object, so ClickSpan can add or remove entries
			// and then call notifyDataSetChanged.
			final BaseExpandableListAdapter itemsAdapter = new AutofillListAdapter(items);
			list.setAdapter(itemsAdapter);
			
			final AssetsFontTextView messageView = new AssetsFontTextView(context);
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
			messageView.setTextColor(Color.BLACK);
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
			
			if (!otherItems.isEmpty()) {
				// Clickable "show more"/"show less" link. Each tap appends the hidden items after
				// the primary ones or removes them again, flips the label and rebuilds the text
				// with this same span. The two lists are disjoint after removeAll, so removing
				// never takes out a primary item.
				class ClickSpan extends ClickableSpan {
					private boolean showMore = true;
					
					private void init() {
						String s1 = context.getString(R.string.autofill_select_message__) + " ";
						String s2;
						if (showMore) {
							s2 = context.getString(R.string.show_more);
						}
						else {
							s2 = context.getString(R.string.show_less);
						}
						SpannableString s = new SpannableString(s1+s2);
						// Only the trailing link text, from the end of the message to the end of
						// the string, is clickable, colored and set in the medium font.
						s.setSpan(this, s1.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						s.setSpan(new ForegroundColorSpan(Color.parseColor("#0199d8")), s1.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						s.setSpan(new AssetsFontSpan(context, "roboto_medium.ttf"), s1.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						messageView.setText(s);
					}
					
					@Override
					public void onClick(View widget) {
						if (showMore) {
							items.addAll(otherItems);	
						}
						else {
							items.removeAll(otherItems);
						}
						itemsAdapter.notifyDataSetChanged();
						showMore = !showMore;
						init();
					}
				}
				
				String s1 = context.getString(R.string.autofill_select_message__) + " ";
				String s2 = context.getString(R.string.show_more);
				SpannableString s = new SpannableString(s1+s2);
				ClickableSpan clickSpan = new ClickSpan();
				s.setSpan(clickSpan, s1.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				s.setSpan(new ForegroundColorSpan(Color.parseColor("#0199d8")), s1.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				s.setSpan(new AssetsFontSpan(context, "roboto_medium.ttf"), s1.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				messageView.setText(s);
			}
			else {
				messageView.setText(R.string.autofill_select_message);
			}
			
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(messageView);
			layout.addView(list);
			
			dialog.addWidgetView(layout);
			dialog.setContentPaddingTop(0);
			dialog.show();
			
			MiscMethods.log("PREPARATE DIALOG " + (System.currentTimeMillis()-time));
			time = System.currentTimeMillis();
		}
	}
	
	/**
	 * Lists web accounts for a login field. With an empty searchPattern it keeps the accounts
	 * whose URL matches the page. Otherwise it keeps those whose lowercased name or URL contains
	 * the trimmed, lowercased pattern. The search button calls this method again with the typed
	 * text, so each search opens a new list dialog.
	 */
	public void getValueForWebAccount(final String searchPattern, final String known, final String id, final String nextStepId) {
		long time = System.currentTimeMillis();
		MiscMethods.log("GET VALUE " + known + " " + id);
		
		final List<SPItem> items = new ArrayList<SPItem>();
		List<SPItem> otherItems = new ArrayList<SPItem>();
		
		CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
		otherItems.addAll(app.webAccounts);
		
		int sz = otherItems.size();
		
		String url = handler.getUrl();

		boolean searchOnly = !TextUtils.isEmpty(searchPattern);
		String search = searchPattern;
		if (searchOnly) {
			search = search.trim().toLowerCase(Locale.getDefault());
		}
		
		for (int i = 0; i < sz; i++) {
			SPItem spi = otherItems.get(i);
			AccountWeb account = (AccountWeb) spi;

			if (searchOnly) {
				if (
					account.getName().toLowerCase(Locale.getDefault()).contains(search) ||
					account
						.getUrl()
						.toLowerCase(Locale.getDefault())
						.contains(
							search
						)
					) {
					items.add(spi);
				}
			}
			else {
				if (matchesUrl(account, url)) {
					items.add(spi);
				}
			}
		}

		List<SPItem> tmpItems = MiscMethods.sortSPItemsByName(otherItems);
		otherItems.clear();
		otherItems.addAll(tmpItems);
		
		MiscMethods.log("CREATE LIST " + (System.currentTimeMillis()-time));
		time = System.currentTimeMillis();
		
		// A single match with known "true" needs no list. One login is sent directly, and several
		// go through selectLogin.
		if (known.equalsIgnoreCase("true") && items.size() == 1) {
			List<AccountLogin> logins = getAccountLogins((AccountWeb) items.get(0));
			
			if (logins.size() == 1) {
				submitLogin((AccountWeb) items.get(0), id, logins.get(0), nextStepId);
			}
			else {
				selectLogin(items.get(0), new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3) {
						AccountLogin login = (AccountLogin)arg0.getAdapter().getItem(which);
						submitLogin(items.get(0), id, login, nextStepId);
					}
				});
			}
		}
		else {
			// With no match, every account is listed and a no-results toast is shown, so the user
			// can still pick by hand.
			if (items.isEmpty()) {
				items.addAll(otherItems);
				MiscMethods.showToast(context, context.getString(R.string.no_results_found), false);	
			}
			
			otherItems.removeAll(items);
			
			// Both lists can be empty here only when no web account exists at all. Rerunning with
			// an empty pattern then reaches the create-first alert below.
			if (items.isEmpty() && otherItems.isEmpty() && !TextUtils.isEmpty(searchPattern)) {
				getValueForWebAccount("", known, id, nextStepId);
				MiscMethods.showToast(context, context.getString(R.string.no_results_found), false);
			}
			else if (items.isEmpty() && otherItems.isEmpty()) {
				MiscMethods.showAlert(2, context.getString(R.string.error), 
						context.getString(R.string.create_webacc_first), context);
			}
			else {
				MiscMethods.log("PROCESS RESULT " + (System.currentTimeMillis()-time));
				time = System.currentTimeMillis();
				
				final SPDialog dialog = new SPDialog(context);
				if (isShowOverWindow) {
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				}
				dialog.setTitle(R.string.web_accounts);
				
				final ArrayAdapter<SPItem> adapter = new ArrayAdapter<SPItem>(
						context, R.layout.simple_list_item, items) {
					public View getView(int position, View convertView, android.view.ViewGroup parent) {
						View v = super.getView(position, convertView, parent);
						
						TextView text = (TextView) v.findViewById(android.R.id.text1);
						AccountWeb acc = (AccountWeb)getItem(position);
						
						Bitmap bitmap = MiscMethods.createBitmap(acc.getIconData());
						if (bitmap != null) {
							text.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), bitmap), null, null, null);
						}
						else {
							text.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(
									R.drawable.autofill_icon_web), null, null, null);
						}
						text.setText("  " + acc.getName());
						
						return v;
					};
				};

				dialog.setItems(adapter, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, final int which, long arg3) {
						dialog.dismiss();
						// A tapped account with one login is sent at once, and one with several
						// opens selectLogin. Both paths pass on the same field id and next step.
						final AccountWeb acc = (AccountWeb)adapter.getItem(which);
						List<AccountLogin> logins = getAccountLogins(acc);
						
						if (logins.size() == 1) {
							submitLogin(acc, id, logins.get(0), nextStepId);
						}
						else {
							selectLogin(acc, new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3) {
									AccountLogin login = (AccountLogin)arg0.getAdapter().getItem(which);
									submitLogin(acc, id, login, nextStepId);
								}
							});
						}
					}
				});
				
				dialog.setNeutralButton(context.getString(R.string.search), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final SPDialog dialog = new SPDialog(context);
						if (isShowOverWindow) {
							dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						}
						dialog.setUseMaxWidth(true);
						
						dialog.setTitle(context.getString(R.string.search));
						
						AssetsFontEditText nameField = new AssetsFontEditText(context);
				        nameField.setBackgroundResource(R.drawable.edittext_grey_selector);
				        // The field starts with the current pattern, so a search can be refined
				        // rather than typed again.
				        nameField.setText(searchPattern);
				        nameField.setTextColor(Color.BLACK);
				        dialog.setView(nameField);
				        
				        dialog.setPositiveButton(context.getString(R.string.ok), new View.OnClickListener() {
								
							@Override
							public void onClick(View v) {
								getValueForWebAccount(nameField.getText().toString(), known, id, nextStepId);
							}
						});
				        
						dialog.show();
					}
				});
				
				dialog.show();
				
				MiscMethods.log("PREPARATE DIALOG " + (System.currentTimeMillis()-time));
				time = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Finds stored credentials for the app or page described by the handler's title and URL and by
	 * pkgName. App accounts match by link or by name prefix, and web accounts match by URL or by
	 * name containment. isBrowser decides which kind is searched first. Whenever the candidates
	 * collected so far number exactly one, submitItem is tried with isAutoMatched true. Otherwise,
	 * or when it declines, a list dialog opens, or the search service is started.
	 */
	public void getAllValues(final String searchPattern, final String pkgName, final boolean autoDetect, final boolean isBrowser) {
		long time = System.currentTimeMillis();
		boolean importAll = false;
		
		final List<SPItem> items = new ArrayList<SPItem>();
		List<SPItem> otherItems = new ArrayList<SPItem>();
		
		CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
		
		boolean searchOnly = !TextUtils.isEmpty(searchPattern);
		String search = searchPattern;
		if (searchOnly) {
			search = search.trim().toLowerCase(Locale.getDefault());
		}
		// The sentinel is compared with the raw pattern, so only the exact word ALLACCS selects
		// every account.
		if (searchOnly && searchPattern.equals(ALLACCS)) {
			search = "";
		}
		// handler must return a non-null title and URL, since both are lowercased at once.
		String appname = handler.getTitle().toLowerCase(Locale.getDefault());
		String sourceDir = handler.getUrl().toLowerCase(Locale.getDefault());
		String weburl = handler.getUrl();
		String packageUrl = QuickAccessService.packageToLink(pkgName);
		if (!isBrowser) {
			for (AccountApp account : app.appAccounts) {
				String accName = account.getName().toString().toLowerCase(Locale.getDefault());
				String url = account.getLink().toLowerCase(Locale.getDefault());
				
				if (searchOnly) {
					if (accName.contains(search) ||
					url.contains(search)) {
						items.add((SPItem)account);
					}
				}
				else {
					boolean find = false;
					// An app account matches when its lowercased link equals the source, when
					// either name is a prefix of the other, or when its link contains pkgName as
					// passed, without lowercasing.
					if (url.equals(sourceDir)) {
						find = true;
					}
					else if (appname.startsWith(accName)) {
						find = true;
					}
					else if (accName.startsWith(appname)) {
						find = true;
					}
					else if (url.contains(pkgName)) {
						find = true;
					}
					
					if (find) {
						items.add((SPItem)account);
					}
				}
			}
			
			// Checked before web accounts are added to the same list, so one app match wins at
			// once. The later check counts both kinds together.
			if (items.size() == 1) {
				if (submitItem(searchPattern, pkgName, items.get(0), autoDetect, isBrowser, true)) {
					return;
				}
				else {
					// submitItem returns false only for a web account already linked to this
					// package. importAll then empties the candidates later, so the full list is
					// shown instead.
					importAll = true;
				}
			}
			
			for (AccountWeb account : app.webAccounts) {
				String accName = account.getName().toString().toLowerCase(Locale.getDefault());
				if (searchOnly) {
					if (
						account.getName().toLowerCase(Locale.getDefault()).contains(search) ||
						account
							.getUrl()
							.toLowerCase(Locale.getDefault())
							.contains(
								search
							)
						) {
						items.add((SPItem)account);
					}
				}
				else {
					boolean find = false;
					// A web account matches when its URL matches the package's link form from
					// QuickAccessService.packageToLink, or the page URL, or when either name
					// contains the other.
					if (matchesUrl(account, packageUrl)) {
						find = true;
					}
					else {
						if (matchesUrl(account, weburl)) {
							find = true;
						}
						else {
							if (appname.contains(accName)) {
								find = true;
							}
							else {
								if (accName.contains(appname)) {
									find = true;
								}
							}
						}
					}
					
					if (find) {
						items.add((SPItem)account);
					}
				}
			}
			
			MiscMethods.log("CREATE LIST " + (System.currentTimeMillis()-time));
			time = System.currentTimeMillis();
			
			if (items.size() == 1) {
				if (submitItem(searchPattern, pkgName, items.get(0), autoDetect, isBrowser, true)) {
					return;
				}
				else {
					importAll = true;
				}
			}
		}
		else {
			for (AccountWeb account : app.webAccounts) {
				String accName = account.getName().toString().toLowerCase(Locale.getDefault());
				if (searchOnly) {
					if (
						account.getName().toLowerCase(Locale.getDefault()).contains(search) ||
						account
							.getUrl()
							.toLowerCase(Locale.getDefault())
							.contains(
								search
							)
						) {
						items.add((SPItem)account);
					}
				}
				else {
					boolean find = false;
					if (matchesUrl(account, packageUrl)) {
						find = true;
					}
					else {
						if (matchesUrl(account, weburl)) {
							find = true;
						}
						else {
							if (appname.contains(accName)) {
								find = true;
							}
							else {
								if (accName.contains(appname)) {
									find = true;
								}
							}
						}
					}
					
					if (find) {
						items.add((SPItem)account);
					}
				}
			}

			MiscMethods.log("CREATE LIST " + (System.currentTimeMillis()-time));
			time = System.currentTimeMillis();
			
			if (items.size() == 1) {
				if (submitItem(searchPattern, pkgName, items.get(0), autoDetect, isBrowser, true)) {
					return;
				}
				else {
					importAll = true;
				}
			}
			
			for (AccountApp account : app.appAccounts) {
				String accName = account.getName().toString().toLowerCase(Locale.getDefault());
				String url = account.getLink().toLowerCase(Locale.getDefault());
				
				if (searchOnly) {
					if (accName.contains(search) ||
					url.contains(search)) {
						items.add((SPItem)account);
					}
				}
				else {
					boolean find = false;
					if (url.equals(sourceDir)) {
						find = true;
					}
					else if (appname.startsWith(accName)) {
						find = true;
					}
					else if (accName.startsWith(appname)) {
						find = true;
					}
					else if (url.contains(pkgName)) {
						find = true;
					}
					if (find) {
						items.add((SPItem)account);
					}
				}
			}
			
			if (items.size() == 1) {
				if (submitItem(searchPattern, pkgName, items.get(0), autoDetect, isBrowser, true)) {
					return;
				}
				else {
					importAll = true;
				}
			}
			
		}
		
		
		// Clearing here means no candidate is preselected, so the empty-list handling below
		// decides what the user sees.
		if (importAll) {
			items.clear();
		}
		
		ArrayList<SPItem> tmpList = MiscMethods.sortSPItemsByName(items);
		items.clear();
		items.addAll(tmpList);
		tmpList.clear();
		
		// otherItems always becomes every web and app account, sorted by name. It is used as the
		// fallback list and to detect that nothing is stored at all.
		otherItems.clear();
		otherItems.addAll(app.webAccounts);
		otherItems.addAll(app.appAccounts);
		tmpList = MiscMethods.sortSPItemsByName(otherItems);
		otherItems.clear();
		otherItems.addAll(tmpList);
		
		if (items.isEmpty()) {
			MiscMethods.showToast(context, context.getString(R.string.no_results_found), false);	
			
			// With neither autoDetect nor a search text, the user is sent to QuickAccessService's
			// SHOW_SEARCH action instead of getting a full list.
			if (autoDetect || !TextUtils.isEmpty(searchPattern)) {
				items.addAll(otherItems);
			}
			else {
				context.startService(new Intent(context, QuickAccessService.class).setAction("SHOW_SEARCH"));
				return;
			}
		}
		
		otherItems.removeAll(items);
		
		if (items.isEmpty() && otherItems.isEmpty() && !TextUtils.isEmpty(searchPattern)) {
			MiscMethods.showToast(context, context.getString(R.string.no_results_found), false);
		}
		else if (items.isEmpty() && otherItems.isEmpty()) {
			MiscMethods.showAlert(2, context.getString(R.string.error), 
					context.getString(R.string.create_webacc_first), context);
		}
		else {
			MiscMethods.log("PROCESS RESULT " + (System.currentTimeMillis()-time));
			time = System.currentTimeMillis();
			
			final SPDialog dialog = new SPDialog(context);
			if (isShowOverWindow) {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			// Only items are listed, and otherItems is used only for the emptiness checks above.
			dialog.setTitle(R.string.show_all);
			
			final ArrayAdapter<SPItem> adapter = new ArrayAdapter<SPItem>(
					context, R.layout.simple_list_item, items) {
				public View getView(int position, View convertView, android.view.ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					
					TextView text = (TextView) v.findViewById(android.R.id.text1);
					
					Bitmap bitmap = MiscMethods.createBitmap(getItem(position).getIconData());
					if (bitmap != null) {
						text.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), bitmap), null, null, null);
					}
					else {
						if (getItem(position) instanceof AccountWeb) {
							text.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(
									R.drawable.webaccount_icon_small), null, null, null);
						}
						else {
							text.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(
									R.drawable.appaccount_icon_small), null, null, null);
						}
					}
					text.setText("  " + getItem(position).getName());
					
					return v;
				};
			};

			dialog.setItems(adapter, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, final int which, long arg3) {
					dialog.dismiss();
					
					SPItem acc = adapter.getItem(which);
					// A manual pick passes isAutoMatched false, so an already linked web account
					// is filled instead of being declined.
					submitItem(searchPattern, pkgName, acc, autoDetect, isBrowser, false);
				}
			});
			
			dialog.setNeutralButton(context.getString(R.string.search), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final SPDialog dialog = new SPDialog(context);
					if (isShowOverWindow) {
						dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					}
					dialog.setUseMaxWidth(true);
					
					dialog.setTitle(context.getString(R.string.search));
					
					AssetsFontEditText nameField = new AssetsFontEditText(context);
			        nameField.setBackgroundResource(R.drawable.edittext_grey_selector);
			        // The sentinel is shown as an empty field rather than as the literal word.
			        nameField.setText(searchPattern.equals(ALLACCS) ? "" : searchPattern);
			        nameField.setTextColor(Color.BLACK);
			        dialog.setView(nameField);
			        
			        dialog.setPositiveButton(context.getString(R.string.ok), new View.OnClickListener() {
							
						@Override
						public void onClick(View v) {
							getAllValues(nameField.getText().toString(), pkgName, autoDetect, isBrowser);
						}
					});
			        
					dialog.show();
				}
			});
			
			dialog.show();
			
			MiscMethods.log("PREPARATE DIALOG " + (System.currentTimeMillis()-time));
			time = System.currentTimeMillis();
		}
	}
	
	/**
	 * Decides how a chosen account is used. A web account outside a browser is filled directly
	 * only after it has been linked to this package once. Before that, the linking dialog opens.
	 * An already linked account that was auto-matched returns false, so the caller shows the full
	 * list. Every other case fills and returns true.
	 */
	private boolean submitItem(String searchPattern, String pkg, SPItem acc, boolean autoDetect, boolean isBrowser, boolean isAutoMatched) {
		if (acc instanceof AccountWeb && !isBrowser) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			
			// One preference flag per package and account, for example "lnkdapps_<pkg>_42" for
			// account id 42. saveNewAppAcc sets it.
			if (!sp.getBoolean("lnkdapps_" + pkg + "_" + acc.getId(), false)) {
				saveNewAppAcc(searchPattern, pkg, acc, autoDetect, isBrowser, isAutoMatched);
			}
			else {
				if (!isAutoMatched) {
					passCredentials(acc);
				}
				else {
					return false;
				}
			}
		}
		else {
			passCredentials(acc);
		}
		return true;
	}
	
	/**
	 * Offers to create an app account linked to a web account's logins. The preference flag is
	 * committed before the dialog shows, so the offer appears once per package and account,
	 * whatever the answer. Declining fills the web account when it was picked by hand, or reopens
	 * getAllValues when it was auto-matched. Accepting builds the app account and fills with it,
	 * or with the web account if building it fails.
	 */
	private void saveNewAppAcc(final String searchPattern, final String pkg, final SPItem acc, final boolean autoDetect, final boolean isBrowser, final boolean isAutoMatched) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("lnkdapps_" + pkg + "_" + acc.getId(), true).commit();
		
		final SPDialog dialog = new SPDialog(context);
		if (isShowOverWindow) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog.setUseMaxWidth(true);
		dialog.setTitle(R.string.add_new_linked_account);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		String title = acc.getName();
		String str = context.getString(R.string.appacc_will_be_linked_with_X_extended, title);
		
		SpannableString titleSpan = new SpannableString(str);
		int titleStart = str.indexOf(title);
		int titleEnd = titleStart + title.length();
		titleSpan.setSpan(new AssetsFontSpan(context, "roboto_light.ttf"), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleSpan.setSpan(new AssetsFontSpan(context, "roboto_medium.ttf"), titleStart, titleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		AssetsFontTextView messageView = new AssetsFontTextView(context);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		messageView.setTextColor(Color.BLACK);
		messageView.setText(titleSpan);
		
		layout.addView(messageView);
		dialog.setNeutralButton(context.getString(R.string.cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				if (!isAutoMatched) {
					passCredentials((SPItem) acc);
				}
				else {
					getAllValues(searchPattern, pkg, autoDetect, isBrowser);
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (!isAutoMatched) {
					passCredentials((SPItem) acc);		
				}
				else {
					getAllValues(searchPattern, pkg, autoDetect, isBrowser);
				}
			}
		});
		dialog.setPositiveButton(context.getString(R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SPItem item = saveLinkedAcc();
				passCredentials((SPItem) ((item == null) ? acc : item));
			}
			
			// Upper-cases only the first character. It returns "" for null or empty text and the
			// text unchanged when it already starts upper-case.
			private String capitalize(String s) {
				if (s == null || s.length() == 0) {
					return "";
				}
				char first = s.charAt(0);
				if (Character.isUpperCase(first)) {
					return s;
				} else {
					return Character.toUpperCase(first) + s.substring(1);
				}
			}
			
			// Builds the app account: a name from the page title and device, a link from the
			// handler URL, the comment of the web account, the favicon as icon, and then links to
			// every login of the web account. Each failure closes the database, reports the
			// problem and returns null.
			private AccountApp saveLinkedAcc() {
				SPDBManager spdbManager = new SPDBManager(context);
				if (spdbManager.open() != 0) {
					MiscMethods.showToast(context, context.getResources().getString(R.string.could_not_create_account), false);
					return null;
				}
				
				String link = null;
				String appName = handler.getTitle();
				
				AccountApp itemToSave = new AccountApp();	
				
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				String device;
				
				// The case-sensitive prefix test avoids repeating the maker. Manufacturer "acme"
				// with model "acme X1" gives "Acme X1", and with model "X1" it also gives "Acme
				// X1".
				if (model.startsWith(manufacturer)) {
					device = capitalize(model);
				}
				else {
					device = capitalize(manufacturer) + " " + model;
				}
				
				itemToSave.setName(appName + " - " + device);
				itemToSave.setUrl(itemToSave.convertToSPBDUrl(handler.getUrl()));
				itemToSave.setComment(((AccountWeb) acc).getComment());
				
				if (itemToSave.getName() == null || TextUtils.isEmpty(itemToSave.getName().trim())) {
					MiscMethods.showAlert(2, context.getResources().getString(R.string.cannot_save_account),
						context.getResources().getString(R.string.provide_name_for_account), context);
					spdbManager.close();
					
					return null;
				}

				link = itemToSave.getLink();
				if (link == null || TextUtils.isEmpty(link.trim())) {
					MiscMethods.showAlert(2, context.getResources().getString(R.string.cannot_save_account),
						context.getResources().getString(R.string.provide_url_for_account), context);
					spdbManager.close();
					
					return null;
				}
				
				// Linking needs at least one login on the source web account. None stops the save
				// with an alert.
				List<AccountLogin> logins = getAccountLogins((AccountWeb) acc);
				
				if(logins.size() == 0) {
					MiscMethods.showAlert(2, context.getResources().getString(R.string.cannot_save_account),
							context.getResources().getString(R.string.provide_login_for_account), context);
					spdbManager.close();
					
					return null;
				}
				
				WLong aID = new WLong();
				WLong iconID = new WLong();
				int result = 0;
				
				iconID.setValue(0);
				
				Bitmap bm = handler.getFavicon();
				if (bm != null) {
					int width = bm.getWidth();
					int height = bm.getHeight();
					float scaleWidth = 16.0F / (float) width;
					float scaleHeight = 16.0F / (float) height;
					// createa matrix for the manipulation
					Matrix matrix = new Matrix();
					// resize the bit map
					matrix.postScale(scaleWidth, scaleHeight);

					// recreate the new Bitmap
					Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0,
					  width, height, matrix, true);
					
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					// The scaled bitmap is recycled once its PNG bytes are written out.
					resizedBitmap.recycle();

					byte[] icon = outStream.toByteArray();

					if (icon != null)
					  if (spdbManager.spdb.Icon_Create(spdbManager.dbHandle, new WData(icon), icon.length, iconID) != 0)
						iconID.setValue(0l);
				}

				result = spdbManager.spdb.AccApp_CreateAccount(spdbManager.dbHandle, 
						itemToSave.getName(), itemToSave.getUrl(),
						3, iconID.getValue(), itemToSave.getComment(), 
						itemToSave.getGroupID(), aID, new WLong());

				if (result != 0) {
					spdbManager.close();
					MiscMethods.showToast(context, context.getResources().getString(R.string.could_not_create_account), false);
					return null;
				}
				
				// The id must be set before saveLogins, which reads fields and creates links
				// through item.getId().
				itemToSave.setId(aID.getValue());

				String loginsResult = saveLogins(spdbManager, itemToSave, logins);
				if (loginsResult != null) {
					MiscMethods.showAlert(1, context.getResources().getString(R.string.error_while_saving),
							loginsResult, context);
					spdbManager.close();
					return null;
				}
				else {
					result = itemToSave.load(spdbManager, aID.getValue());
					// Loaded only after every login was linked, then added to app.appAccounts.
					// Group counts are raised up the parent chain in appGroups, with the same stop
					// rules as for web groups.
					if (result == 0) {
						CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
						app.appAccounts.add(itemToSave);
						long gid = itemToSave.getGroupID();
						while (gid != 0) {
							long currentGid = gid;
							for (SPItemsGroup group : app.appGroups) {
								if (group.getId() == gid) {
									group.setItemsCount(group.getItemsCount() + 1);
									gid = group.getParentGroupID();
									break;
								}
							}
							if (gid == currentGid) {
								break;
							}
						}
					}
					
					MiscMethods.showToast(context, context.getResources().getString(R.string.account_created), false);
				}
				
				spdbManager.close();
				return itemToSave;
			}

			// Links each source login to the new account and sets up automatic submission. The
			// result is null on full success, or one error line per login that failed. Logins are
			// processed from last to first, and each in-memory copy is a clone whose accountID is
			// the new account.
			private String saveLogins(SPDBManager spdbManager, SPItem item, List<AccountLogin> loginListItems) {
				String result = "";

				CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
						
				boolean autoLoginSet = false;
				int loginsSavedNumber = 0;
				
				WLong submitFieldID = null;
				WLong loginIDFieldID = null;
				
				WLong fCount = new WLong();
				int retVal = spdbManager.spdb.Acc_GetAccountFieldCount(spdbManager.dbHandle, item.getId(), fCount);
				if (retVal == 0) {
					for (int i = 0; i < fCount.getValue(); i++) {
						WLong fid = new WLong();
						WLong fType = new WLong();
						WString fName = new WString();
						WString fValue = new WString();
						retVal = spdbManager.spdb.Acc_GetAccountField(spdbManager.dbHandle, item.getId(), i,
								fid, fType, fName, fValue, new WTimestamp(), new WTimestamp());
						if (retVal == 0) {
							if (fType.getValue() == 1879048194L) {
								submitFieldID = fid;
							}
							else if (fType.getValue() == 1879048195L) {
								loginIDFieldID = fid;
							}
						}
					}
				}
				
				int i = 0;
				for (int k = loginListItems.size() - 1; k >= 0; k--) {
					AccountLogin accLogin = ((AccountLogin)(loginListItems.get(k))).cloneLogin();
					String login = accLogin.getUsername();
					String pass = accLogin.getPassword();
					// A null username is treated as empty, so such logins get the "n - name" login
					// id.
					if (login == null) {
						login = "";
					}
					
					if (login != null) {
						long lID = accLogin.getId();
						String lDesc = accLogin.getDescription();
						WLong lid = new WLong();
						// i counts nameless logins only, so two nameless logins of "Mail" become 1
						// and 2 in "n - Mail".
						if (login.equals("")) {
							i++;
							lDesc = i + " - " + item.getName();
						}
						// The original login's id is linked to the new account, so lid and the
						// stored login id refer to the source login rather than to a new record.
						retVal = spdbManager.spdb.Acc_CreateLoginLink(
							spdbManager.dbHandle, lID, item.getId());
						lid.setValue(lID);
						
						if (retVal == 0) {
							accLogin.setAccountID(item.getId());
							app.logins.add(accLogin);
							MiscMethods.log("Linked login created");
						}
						else {
							MiscMethods.log((retVal != 0) ? "Cannt create linked login" : "Cannt load Linked login");
						}
						
						if (retVal != 0) {
							result += context.getResources().getString(R.string.could_not_save_login) + " " + ((accLogin.getUsername() == null || accLogin.getUsername().equals("")) ? login : accLogin.getUsername()) + ".\n";
						}
						else {
							loginsSavedNumber++;
							// Only the first successful link writes AutoSubmit "1" and the
							// login-id field. Later field ids are remembered from creation so they
							// are modified rather than created twice.
							if (!autoLoginSet) {
								if (submitFieldID != null) {
									retVal = spdbManager.spdb.Acc_ModifyAccountField(spdbManager.dbHandle, submitFieldID.getValue(), 1879048194L, "SPDB_ACCFLD_AutoSubmit", "1");
								}
								else {
									WLong sfid = new WLong();
									retVal = spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle, item.getId(), 1879048194L, "SPDB_ACCFLD_AutoSubmit", "1", sfid);
									if (retVal == 0) {
										submitFieldID = sfid;
									}
								}
								
								if (retVal == 0) {
									String loginID;
									if (login.equals("")) {
										loginID = i + " - " + item.getName();
									}
									else {
										loginID = ""+lid.getValue();
									}
									
									if (loginIDFieldID != null) {
										retVal = spdbManager.spdb.Acc_ModifyAccountField(spdbManager.dbHandle, loginIDFieldID.getValue(), 1879048195L, "SPDB_ACCFLD_AutoSubmitLoginID", loginID);
									}
									else {
										WLong lidfid = new WLong();
										retVal = spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle, item.getId(), 1879048195L, "SPDB_ACCFLD_AutoSubmitLoginID", loginID, lidfid);
										if (retVal == 0) {
											loginIDFieldID = lidfid;
										}
									}
									
									if (retVal == 0) {
										autoLoginSet = true;
									}
								}
							}
						}
					}
					else {
						result += context.getResources().getString(R.string.could_not_save_login_empty_username) + "\n";
					}
				}
				
				// After the loop, AutoSubmit is forced to "0" unless exactly one login was linked
				// with its fields in place. Two linked logins give "1" first and "0" at the end,
				// while one keeps "1".
				if (!autoLoginSet || (autoLoginSet && loginsSavedNumber > 1)) {
					if (submitFieldID != null) {
						retVal = spdbManager.spdb.Acc_ModifyAccountField(spdbManager.dbHandle, submitFieldID.getValue(), 1879048194L, "SPDB_ACCFLD_AutoSubmit", "0");
					}
					else {
						retVal = spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle, item.getId(), 1879048194L, "SPDB_ACCFLD_AutoSubmit", "0", new WLong());
					}
				}
				
				if (result.equals("")) {
					result = null;
				}
				
				return result;
			}
		});
		dialog.addWidgetView(layout);
		dialog.setContentPaddingTop(0);
		dialog.show();
	}
	
	/**
	 * Fills the single login of an account at once, or lets the user pick one. The fixed field id
	 * "stickyID0" and an empty next step are used, so no follow-up is queued.
	 */
	private void passCredentials(final SPItem acc) {
		final List<AccountLogin> logins = getAccountLogins((SPItem) acc);
		if (logins.size() == 1) {
			submitLogin(acc, "stickyID0", logins.get(0), "");
		}
		else {
			selectLogin((SPItem) acc, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3) {
					AccountLogin login = (AccountLogin)arg0.getAdapter().getItem(which);
					submitLogin((SPItem) acc, "stickyID0", login, "");
				}
			});
		}
	}
	
	/**
	 * Shows the account's logins in reverse order of app.logins, which is the same order
	 * saveLogins walks. Each row shows the username, or the description when the username is null
	 * or empty. The caller's listener reads the clicked login from the adapter.
	 */
	public void selectLogin(final SPItem item, AdapterView.OnItemClickListener itemClickListener) {
		final SPDialog dialog = new SPDialog(context);
		if (isShowOverWindow) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog.setTitle(R.string.select_login);
		final List<AccountLogin> logins = getAccountLogins((SPItem) item);
		AccountLogin[] loginItems = new AccountLogin[logins.size()];
		for (int i = 0; i < loginItems.length; i++) {
			loginItems[i] = logins.get(logins.size()-i-1);
		}

		final ArrayAdapter<AccountLogin> adapter = new ArrayAdapter<AccountLogin>(
				context, R.layout.simple_list_item, loginItems) {
			public View getView(int position, View convertView, android.view.ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				
				TextView text = (TextView) v.findViewById(android.R.id.text1);
				
				String t = getItem(position).getUsername();
				
				if (t == null || t.equals("")) {
					t = getItem(position).getDescription();
				}
				
				text.setText(t);
				return v;
			};
		};

		dialog.setItems(adapter, itemClickListener);
		dialog.show();
	}
	
	/**
	 * Picks a card for an identity, then either submits or continues to the bank picker. When the
	 * bank account is still needed and the identity has exactly one card, no card list is shown.
	 * An identity without cards gets an alert.
	 */
	private void selectCreditCard(final String jsID, final Identity identity, final boolean selectBankAccount) {
		MiscMethods.log("GET CC");
		CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
		
		if (selectBankAccount && identity.getCreditCardsCount() == 1) {
			IdentityCreditCard card = null;
			for (IdentityCreditCard cc : app.identityCreditCards) {
				if (cc.getIdentityID() == identity.getId()) {
					card = cc;
					break;
				}
			}
			selectBankAccount(jsID, identity, card);
			return;
		}
		
		List<SPItem> items = new ArrayList<SPItem>();
		for (IdentityCreditCard cc : app.identityCreditCards) {
			if (cc.getIdentityID() == identity.getId()) {
				items.add(cc);
			}
		}
		
		if (items.isEmpty()) {
			MiscMethods.showAlert(2, context.getString(R.string.error), 
					context.getString(R.string.create_creditcard_first), context);
		}
		else {
			final SPDialog dialog = new SPDialog(context);
			if (isShowOverWindow) {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			dialog.setTitle(context.getString(R.string.select_value));
			
			ExpandableListView list = new ExpandableListView(context);
			list.setChildDivider(new ColorDrawable(0));
			list.setGroupIndicator(null);
			list.setOnGroupClickListener(new OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// Group taps act at once and return true, so card groups never expand to show
					// their fields here.
					IdentityCreditCard item = (IdentityCreditCard) parent.getExpandableListAdapter().getGroup(groupPosition);
					if (selectBankAccount) {
						selectBankAccount(jsID, identity, item);
					}
					else {
						submitIdentity(jsID, identity, item, null);
					}
					dialog.dismiss();
					return true;
				}
			});
			
			final BaseExpandableListAdapter itemsAdapter = new AutofillListAdapter(items);
			list.setAdapter(itemsAdapter);
			
			AssetsFontTextView messageView = new AssetsFontTextView(context);
			messageView.setText(R.string.select_value);
			
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(messageView);
			layout.addView(list);
			
			dialog.addWidgetView(layout);
			dialog.setContentPaddingTop(0);
			dialog.show();
		}
	}
	
	/**
	 * Picks a bank account of the identity and submits it together with the card chosen before,
	 * which may be null. An identity without bank accounts gets an alert.
	 */
	private void selectBankAccount(final String jsID, final Identity identity, final IdentityCreditCard creditCard) {
		MiscMethods.log("GET BA");
		CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
		List<SPItem> items = new ArrayList<SPItem>();
		for (IdentityBankAccount ba : app.identityBankAccounts) {
			if (ba.getIdentityID() == identity.getId()) {
				items.add(ba);
			}
		}
		
		if (items.isEmpty()) {
			MiscMethods.showAlert(2, context.getString(R.string.error), 
					context.getString(R.string.create_bankaccount_first), context);
		}
		else {
			final SPDialog dialog = new SPDialog(context);
			if (isShowOverWindow) {
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			dialog.setTitle(context.getString(R.string.select_value));
			
			ExpandableListView list = new ExpandableListView(context);
			list.setChildDivider(new ColorDrawable(0));
			list.setGroupIndicator(null);
			list.setOnGroupClickListener(new OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					IdentityBankAccount item = (IdentityBankAccount) parent.getExpandableListAdapter().getGroup(groupPosition);
					submitIdentity(jsID, identity, creditCard, item);
					dialog.dismiss();
					return true;
				}
			});
			
			final BaseExpandableListAdapter itemsAdapter = new AutofillListAdapter(items);
			list.setAdapter(itemsAdapter);
			
			AssetsFontTextView messageView = new AssetsFontTextView(context);
			messageView.setText(R.string.select_value);
			
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(messageView);
			layout.addView(list);
			
			dialog.addWidgetView(layout);
			dialog.setContentPaddingTop(0);
			dialog.show();
		}
	}
	
	/**
	 * Lists an identity's non-empty fields as Property entries of key, label and value. This order
	 * is the child order in AutofillListAdapter, and getChild rebuilds the list on each call to
	 * index into it.
	 */
	private List<Property> getProperties(Identity ident) {
		ArrayList<Property> properties = new ArrayList<Property>();
		
		if (ident.getTitle() != null && !ident.getTitle().equals(""))
			properties.add(new Property(IDENTITY_PERSON_TITLE_ID, context.getString(R.string.title), ident.getTitle()));
		
		if (ident.getFirstName() != null && !ident.getFirstName().equals(""))
			properties.add(new Property(IDENTITY_PERSON_FIRST_NAME_ID, context.getString(R.string.first_name), ident.getFirstName()));
		
		if (ident.getMiddleName() != null && !ident.getMiddleName().equals(""))
			properties.add(new Property(IDENTITY_PERSON_MIDDLE_NAME_ID, context.getString(R.string.middle_name), ident.getMiddleName()));
		
		if (ident.getLastName() != null && !ident.getLastName().equals(""))
			properties.add(new Property(IDENTITY_PERSON_LAST_NAME_ID, context.getString(R.string.last_name), ident.getLastName()));
		
		if (ident.getFullName() != null && !ident.getFullName().equals(""))
			properties.add(new Property(IDENTITY_PERSON_FULL_NAME_ID, context.getString(R.string.full_name), ident.getFullName()));
		
		if (ident.getLanguage() != null && !ident.getLanguage().equals(""))
			properties.add(new Property(IDENTITY_PERSON_LANGUAGE_ID, context.getString(R.string.language), ident.getLanguage()));
		
		// The birthday is listed only when it is set and its stored-format value is non-zero. It
		// is passed to Date as a millisecond epoch value and formatted with the device's date
		// format.
		if (ident.getBirthDate() != null && WTimestamp.convertToWinValue(ident.getBirthDate()) != 0) {
			Date date = new Date(ident.getBirthDate());
			
			Calendar c = Calendar.getInstance();
			c.clear();
			c.setTime(date);
			
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			properties.add(new Property(IDENTITY_PERSON_BIRTHDAY_ID, context.getString(R.string.birthday), dateFormat.format(date)));
		}
		
		if (ident.getBirthPlace() != null && !ident.getBirthPlace().equals(""))
			properties.add(new Property(IDENTITY_PERSON_BIRTHPLACE_ID, context.getString(R.string.birthplace), ident.getBirthPlace()));
		
		if (ident.getHomePhone() != null && !ident.getHomePhone().equals(""))
			properties.add(new Property(IDENTITY_PERSON_PHONE_HOME_ID, context.getString(R.string.home_phone), ident.getHomePhone()));
		
		if (ident.getMobilePhone() != null && !ident.getMobilePhone().equals(""))
			properties.add(new Property(IDENTITY_PERSON_PHONE_CELL_ID, context.getString(R.string.mobile_phone), ident.getMobilePhone()));
		
		if (ident.getFax() != null && !ident.getFax().equals(""))
			properties.add(new Property(IDENTITY_PERSON_FAX_ID, context.getString(R.string.fax), ident.getFax()));
		
		if (ident.getWebsiteContact() != null && !ident.getWebsiteContact().equals(""))
			properties.add(new Property(IDENTITY_PERSON_WEB_ID, context.getString(R.string.website), ident.getWebsiteContact()));
		
		if (ident.getEmailContact() != null && !ident.getEmailContact().equals(""))
			properties.add(new Property(IDENTITY_PERSON_EMAIL_ID, context.getString(R.string.email), ident.getEmailContact()));
		
		if (ident.getCountry() != null && !ident.getCountry().equals(""))
			properties.add(new Property(IDENTITY_ADDRESS_COUNTRY_ID, context.getString(R.string.country), ident.getCountry()));
		
		if (ident.getState() != null && !ident.getState().equals(""))
			properties.add(new Property(IDENTITY_ADDRESS_STATE_ID, context.getString(R.string.state), ident.getState()));
		
		if (ident.getCity() != null && !ident.getCity().equals(""))
			properties.add(new Property(IDENTITY_ADDRESS_CITY_ID, context.getString(R.string.city), ident.getCity()));
		
		if (ident.getZip() != null && !ident.getZip().equals(""))
			properties.add(new Property(IDENTITY_ADDRESS_ZIP_ID, context.getString(R.string.zip), ident.getZip()));
		
		// The labels of both address lines include the value itself.
		if (ident.getAddressLine1() != null && !ident.getAddressLine1().equals(""))
			properties.add(new Property(IDENTITY_ADDRESS_LINE1_ID, context.getString(R.string.address) + " " + ident.getAddressLine1(), ident.getAddressLine1()));
		
		if (ident.getAddressLine2() != null && !ident.getAddressLine2().equals(""))
			properties.add(new Property(IDENTITY_ADDRESS_LINE2_ID, context.getString(R.string.address) + " " + ident.getAddressLine2(), ident.getAddressLine2()));
		
		if (ident.getFavLogin() != null && !ident.getFavLogin().equals(""))
			properties.add(new Property(IDENTITY_PERSON_FAVOURITE_LOGIN_ID, context.getString(R.string.favourite_login), ident.getFavLogin()));
		
		if (ident.getYahoo() != null && !ident.getYahoo().equals(""))
			properties.add(new Property(IDENTITY_PERSON_YAHOO_ID, context.getString(R.string.yahoo), ident.getYahoo()));
		
		if (ident.getMsn() != null && !ident.getMsn().equals(""))
			properties.add(new Property(IDENTITY_PERSON_MSN_ID, context.getString(R.string.msn), ident.getMsn()));
		
		if (ident.getAol() != null && !ident.getAol().equals(""))
			properties.add(new Property(IDENTITY_PERSON_AOL_ID, context.getString(R.string.aol), ident.getAol()));
		
		if (ident.getSkype() != null && !ident.getSkype().equals(""))
			properties.add(new Property(IDENTITY_PERSON_SKYPE_ID, context.getString(R.string.skype), ident.getSkype()));
		
		if (ident.getIcq() != null && !ident.getIcq().equals(""))
			properties.add(new Property(IDENTITY_PERSON_ICQ_ID, context.getString(R.string.icq), ident.getIcq()));
		
		if (ident.getSecurityQuestion() != null && !ident.getSecurityQuestion().equals(""))
			properties.add(new Property(IDENTITY_PERSON_SECURITY_QUESTION_ID, context.getString(R.string.security_question), ident.getSecurityQuestion()));
		
		if (ident.getSecurityAnswer() != null && !ident.getSecurityAnswer().equals(""))
			properties.add(new Property(IDENTITY_PERSON_SECURITY_ANSWER_ID, context.getString(R.string.security_answer), ident.getSecurityAnswer()));
		
		if (ident.getCompanyName() != null && !ident.getCompanyName().equals(""))
			properties.add(new Property(IDENTITY_BUSINESS_COMPANY_NAME_ID, context.getString(R.string.company), ident.getCompanyName()));
			
		if (ident.getDepartment() != null && !ident.getDepartment().equals(""))
			properties.add(new Property(IDENTITY_BUSINESS_DEPARTMENT_ID, context.getString(R.string.department), ident.getDepartment()));
			
		if (ident.getJobTitle() != null && !ident.getJobTitle().equals(""))
			properties.add(new Property(IDENTITY_BUSINESS_JOBTITLE_ID, context.getString(R.string.job_title), ident.getJobTitle()));
			
		if (ident.getWorkPhone() != null && !ident.getWorkPhone().equals(""))
			properties.add(new Property(IDENTITY_BUSINESS_PHONE_ID, context.getString(R.string.work_phone), ident.getWorkPhone()));
			
		if (ident.getWorkEmail() != null && !ident.getWorkEmail().equals(""))
			properties.add(new Property(IDENTITY_BUSINESS_EMAIL_ID, context.getString(R.string.work_email), ident.getWorkEmail()));
			
		if (ident.getWorkWebsite() != null && !ident.getWorkWebsite().equals(""))
			properties.add(new Property(IDENTITY_BUSINESS_WEB_ID, context.getString(R.string.work_website), ident.getWorkWebsite()));
			
		if (ident.getVatNumber() != null && !ident.getVatNumber().equals(""))
			properties.add(new Property(IDENTITY_BUSINESS_VAT_ID, context.getString(R.string.vat_number), ident.getVatNumber()));
			
		if (ident.getRegistationID() != null && !ident.getRegistationID().equals(""))
			properties.add(new Property(IDENTITY_BUSINESS_REGISTRATION_ID_ID, context.getString(R.string.registration_id), ident.getRegistationID()));
			
		if (ident.getIban() != null && !ident.getIban().equals(""))
			properties.add(new Property(IDENTITY_BUSINESS_IBAN_ID, context.getString(R.string.iban), ident.getIban()));
			
		if (ident.getCurrency() != null && !ident.getCurrency().equals(""))
			properties.add(new Property(IDENTITY_PERSON_CURRENCY_ID, context.getString(R.string.currency), ident.getCurrency()));
		
		return properties;
	}
	
	/**
	 * Same rules for a card. Expiration and valid-from dates are formatted like the birthday and
	 * skipped when their stored-format value is 0.
	 */
	private List<Property> getProperties(IdentityCreditCard creditCard) {
		ArrayList<Property> properties = new ArrayList<Property>();

		if (creditCard.getBank() != null && !creditCard.getBank().equals(""))
			properties.add(new Property(IDENTITY_CREDITCARD_BANK_ID, context.getString(R.string.bank), creditCard.getBank()));
		
		if (creditCard.getCustomerServicePhone() != null && !creditCard.getCustomerServicePhone().equals(""))
			properties.add(new Property(IDENTITY_CREDITCARD_CUSTOMER_SERVICE_PHONE_ID, context.getString(R.string.customer_service_phone), creditCard.getCustomerServicePhone()));
		
		if (creditCard.getExpiration() != null && WTimestamp.convertToWinValue(creditCard.getExpiration()) != 0) {
			Date date = new Date(creditCard.getExpiration());
			
			Calendar c = Calendar.getInstance();
			c.clear();
			c.setTime(date);
			
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			properties.add(new Property(IDENTITY_CREDITCARD_EXPIRATION_ID, context.getString(R.string.expiration), dateFormat.format(date)));
		}
		
		if (creditCard.getInternationalServicePhone() != null && !creditCard.getInternationalServicePhone().equals(""))
			properties.add(new Property(IDENTITY_CREDITCARD_INTERNATIONAL_SERVICE_PHONE_ID, context.getString(R.string.international_service_phone), creditCard.getInternationalServicePhone()));
		
		if (creditCard.getNumber() != null && !creditCard.getNumber().equals(""))
			properties.add(new Property(IDENTITY_CREDITCARD_NUMBER_ID, context.getString(R.string.number), creditCard.getNumber()));
		
		if (creditCard.getPin() != null && !creditCard.getPin().equals(""))
			properties.add(new Property(IDENTITY_CREDITCARD_PIN_ID, context.getString(R.string.pin), creditCard.getPin()));
		
		if (creditCard.getType() != null && !creditCard.getType().equals(""))
			properties.add(new Property(IDENTITY_CREDITCARD_TYPE_ID, context.getString(R.string.type), creditCard.getType()));
		
		if (creditCard.getUsername() != null && !creditCard.getUsername().equals(""))
			properties.add(new Property(IDENTITY_CREDITCARD_USERNAME_ID, context.getString(R.string.username), creditCard.getUsername()));
		
		if (creditCard.getValidationCode() != null && !creditCard.getValidationCode().equals(""))
			properties.add(new Property(IDENTITY_CREDITCARD_VALIDCODE_ID, context.getString(R.string.validation_code), creditCard.getValidationCode()));
		
		if (creditCard.getValidFrom() != null && WTimestamp.convertToWinValue(creditCard.getValidFrom()) != 0) {
			Date date = new Date(creditCard.getValidFrom());
			
			Calendar c = Calendar.getInstance();
			c.clear();
			c.setTime(date);
			
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			properties.add(new Property(IDENTITY_CREDITCARD_VALIDFROM_ID, context.getString(R.string.valid_from), dateFormat.format(date)));
		}
		
		return properties;
	}
	
	/**
	 * Same rules for a bank account, which has no dates.
	 */
	private List<Property> getProperties(IdentityBankAccount bankAccount) {
		ArrayList<Property> properties = new ArrayList<Property>();

		if (bankAccount.getAccountNumber() != null && !bankAccount.getAccountNumber().equals(""))
			properties.add(new Property(IDENTITY_BANKACCOUNT_NUMBER_ID, context.getString(R.string.number), bankAccount.getAccountNumber()));
		
		if (bankAccount.getAccountOwner() != null && !bankAccount.getAccountOwner().equals(""))
			properties.add(new Property(IDENTITY_BANKACCOUNT_OWNER_ID, context.getString(R.string.owner), bankAccount.getAccountOwner()));
		
		if (bankAccount.getAddress() != null && !bankAccount.getAddress().equals(""))
			properties.add(new Property(IDENTITY_BANKACCOUNT_ADDRESS_ID, context.getString(R.string.address), bankAccount.getAddress()));
		
		if (bankAccount.getBank() != null && !bankAccount.getBank().equals(""))
			properties.add(new Property(IDENTITY_BANKACCOUNT_BANK_ID, context.getString(R.string.bank), bankAccount.getBank()));
		
		if (bankAccount.getBranch() != null && !bankAccount.getBranch().equals(""))
			properties.add(new Property(IDENTITY_BANKACCOUNT_BRANCH_ID, context.getString(R.string.branch), bankAccount.getBranch()));
		
		if (bankAccount.getPhone() != null && !bankAccount.getPhone().equals(""))
			properties.add(new Property(IDENTITY_BANKACCOUNT_PHONE_ID, context.getString(R.string.phone), bankAccount.getPhone()));
		
		if (bankAccount.getPin() != null && !bankAccount.getPin().equals(""))
			properties.add(new Property(IDENTITY_BANKACCOUNT_PIN_ID, context.getString(R.string.pin), bankAccount.getPin()));
		
		if (bankAccount.getRoutingNumber() != null && !bankAccount.getRoutingNumber().equals(""))
			properties.add(new Property(IDENTITY_BANKACCOUNT_ROUTINGNUMBER_ID, context.getString(R.string.routing_number), bankAccount.getRoutingNumber()));
		
		if (bankAccount.getSwift() != null && !bankAccount.getSwift().equals(""))
			properties.add(new Property(IDENTITY_BANKACCOUNT_SWIFT_ID, context.getString(R.string.swift), bankAccount.getSwift()));
		
		return properties;
	}
	
	/**
	 * Linear scan of app.logins for the logins whose accountID equals the item's id, in list
	 * order. An account without logins gives an empty list, which callers may show as an empty
	 * picker.
	 */
	private List<AccountLogin> getAccountLogins(SPItem account) {
		CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
		List<AccountLogin> logins = new ArrayList<AccountLogin>();
		for (AccountLogin l : app.logins) {
			if (l.getAccountID() == account.getId()) {
				logins.add(l);
			}
		}
		return logins;
	}
	
	/**
	 * Expandable list whose groups are the given SPItems. Children are Property fields for
	 * identities, cards and bank accounts, and AccountLogin entries for web and app accounts.
	 * Children are recomputed on every call instead of cached, and a new row view is inflated each
	 * time.
	 */
	private class AutofillListAdapter extends BaseExpandableListAdapter {
		private List<SPItem> items;
		
		public AutofillListAdapter(List<SPItem> items) {
			this.items = items;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			SPItem item = (SPItem) getGroup(groupPosition);
			View v = LayoutInflater.from(context).inflate(R.layout.autofill_list_item, null);
			((TextView)v.findViewById(android.R.id.text1)).setText(item.getName());
			((CheckBox)v.findViewById(R.id.checkBox)).setChecked(isExpanded);
			
			// AccountApp is tested before AccountWeb, so an item that is both gets the app icon.
			if (item instanceof AccountApp) {
				((ImageView)v.findViewById(R.id.imageView)).setImageResource(R.drawable.appaccount_icon_small);
			}
			else if (item instanceof Identity) {
				((ImageView)v.findViewById(R.id.imageView)).setImageResource(R.drawable.autofill_icon_identities);
			}
			else if (item instanceof AccountWeb) {
				((ImageView)v.findViewById(R.id.imageView)).setImageResource(R.drawable.autofill_icon_web);
			}
			else if (item instanceof IdentityCreditCard) {
				((ImageView)v.findViewById(R.id.imageView)).setImageResource(R.drawable.autofill_icon_creditcard);
			}
			else if (item instanceof IdentityBankAccount) {
				((ImageView)v.findViewById(R.id.imageView)).setImageResource(R.drawable.autofill_icon_bankaccount);
			}

			return v;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are just positions, which matches hasStableIds returning false.
			return groupPosition;
		}

		@Override
		public int getGroupCount() {
			return items.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return items.get(groupPosition);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			SPItem item = (SPItem) getGroup(groupPosition);
			
			// Any other item type has no children.
			return (item instanceof Identity) ? getProperties((Identity)item).size() :
						(item instanceof AccountWeb) ? getAccountLogins((AccountWeb)item).size() :
						(item instanceof AccountApp) ? getAccountLogins((AccountApp)item).size() :
							(item instanceof IdentityCreditCard) ? getProperties((IdentityCreditCard)item).size() :
								(item instanceof IdentityBankAccount) ? getProperties((IdentityBankAccount)item).size() :
									0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(context).inflate(R.layout.autofill_child_list_item, null);
			Object item = getChild(groupPosition, childPosition);
			if (item instanceof Property) {
				((TextView)v.findViewById(android.R.id.text1)).setText(((Property)item).value);
			}
			else if (item instanceof AccountLogin) {
				((TextView)v.findViewById(android.R.id.text1)).setText(((AccountLogin)item).getUsername());
			}
			
			return v;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Object o = null;
			SPItem item = (SPItem) getGroup(groupPosition);
			if (item instanceof Identity) {
				o = getProperties((Identity)item).get(childPosition);
			}
			else if (item instanceof AccountWeb) {
				AccountWeb webItem = (AccountWeb) item;
				o = getAccountLogins(webItem).get(childPosition);
			}
			else if (item instanceof AccountApp) {
				AccountApp webItem = (AccountApp) item;
				o = getAccountLogins(webItem).get(childPosition);
			}
			else if (item instanceof IdentityCreditCard) {
				o = getProperties((IdentityCreditCard)item).get(childPosition);
			}
			else if (item instanceof IdentityBankAccount) {
				o = getProperties((IdentityBankAccount)item).get(childPosition);
			}
			return o;
		}
	}
	
	/**
	 * One selectable field. id is the JSON key sent as "type", title is the label returned by
	 * toString, and value is the text filled into the page.
	 */
	class Property {
		public String id;
		public String title;
		public String value;
		
		public Property(String id, String t, String v) {
			this.id = id;
			this.title = t;
			this.value = v;
		}
		
		public String toString() {
			return this.title;
		}
	}
	
	/**
	 * What the page host must provide. inject runs a javascript: URL in the page, the second form
	 * takes a delay, and the getters describe the current page.
	 */
	public static interface JSResponseHandler {
		void inject(String script);
		void inject(String script, long delay);
		String getUrl();
		String getTitle();
		Bitmap getFavicon();
	}
	
	/**
	 * Shows the password generator. OK builds settings from the form, generates a password and
	 * injects it for the given field id through sticky_generate_password. An empty length becomes
	 * 15, and an empty special-character string turns special symbols off.
	 */
	@JavascriptInterface
	public void getPwd(final String id) {
		final SPDialog dialog = new SPDialog(context);
		if (isShowOverWindow) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog.setTitle(context.getString(R.string.generate_password));
		View v = LayoutInflater.from(context).inflate(R.layout.password_generator, null);
		
		final EditText lengthEdit = (EditText) v.findViewById(R.id.lengthEdit);
		lengthEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		lengthEdit.setRawInputType(Configuration.KEYBOARD_12KEY);
		
		final CheckBox azCheck = (CheckBox) v.findViewById(R.id.azCheck);
		final CheckBox aZCheck = (CheckBox) v.findViewById(R.id.AZCheck);
		final CheckBox numCheck = (CheckBox) v.findViewById(R.id.numeralsCheck);
		final EditText specialEdit = (EditText) v.findViewById(R.id.specialEdit);
		final CheckBox similarCheck = (CheckBox) v.findViewById(R.id.excludeSimilarCheck);
		
		dialog.setView(v);
		dialog.setPositiveButton(context.getString(R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(lengthEdit.getText().toString())) {
					lengthEdit.setText("15");
				}
				
				TspGeneratePasswordSettings p = new TspGeneratePasswordSettings();
				p.PasswordLength = Integer.valueOf(lengthEdit.getText().toString());
				p.AZ = aZCheck.isChecked();
				p.AZSmall = azCheck.isChecked();
				p.Numerals = numCheck.isChecked();
				p.SpecialSymbols = true;
				p.SpecialSymbolsStr = specialEdit.getText().toString();
				if (p.SpecialSymbolsStr.equals("")) {
					p.SpecialSymbols = false;
				}
				p.ExcludeSimilarSymbols = similarCheck.isChecked();
				String pass = p.GeneratePassword();
				
				String json = "{\"generate\": {\"id\": \"" + jsonEscape(id) + "\", \"password\": \""+jsonEscape(pass)+"\" } }";
				handler.inject("javascript:sticky_generate_password('" + jsEscape(json) + "');");
			}
		});
		dialog.show();
	}
	
	/**
	 * Posts the given JSON, form-encoded as json=..., to a fixed debug endpoint on a background
	 * task. The task runs only when the resource flag debug_autofill_unknown_values is true. Any
	 * failure is shown afterwards in an error dialog naming the exception class.
	 */
	@JavascriptInterface
	public void send_unknown_input(final String json) {
		final AsyncTask<Void, Void, Object> postTask = new AsyncTask<Void, Void, Object>() {
			private HttpURLConnection createConnection(String link) throws Exception {
				URL url = new URL(MiscMethods.getIDNUrl(link)).toURI().normalize().toURL();
				HttpURLConnection conn;
				if (url.getProtocol().equalsIgnoreCase("https")) {
					conn = (HttpsURLConnection) url.openConnection();
				}
				else {
					conn = (HttpURLConnection) url.openConnection();
				}
				// 30000 ms connect timeout. No read timeout is set.
				conn.setConnectTimeout(30000);
				return conn;
			}
			
			@Override
			protected Object doInBackground(Void... params) {
				try {
					HttpURLConnection conn = createConnection("http://autofill-debug.example/post.php");
					conn.setRequestMethod("POST");

					String param = "json=" + URLEncoder.encode(json, "UTF-8");
					// After URL encoding the parameter is plain ASCII, so its byte count equals
					// the content length declared below.
					int postDataLength = param.getBytes().length;
					
					conn.setFixedLengthStreamingMode(postDataLength);
					
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);
					
					DataOutputStream wr = null;
					InputStream response = null;
					try {
						wr = new DataOutputStream(conn.getOutputStream());
						wr.writeBytes(param);
						wr.flush();
						response = conn.getInputStream();
					
						// A status other than 200 is turned into an exception. For error statuses,
						// getInputStream usually throws first, with the same result.
						if (conn.getResponseCode() != 200) {
							throw new IllegalStateException("Status code " + conn.getResponseCode());
						}
					
					} finally {
						if (wr != null) wr.close();
						if (response != null) response.close();
						conn.disconnect();
					}
					
					return null;
				} catch (Exception e) {
					e.printStackTrace();
					// Exceptions and Errors are returned instead of thrown, so onPostExecute on
					// the UI thread can report them. null means the post succeeded.
					return e;
				} catch (Error e) {
					e.printStackTrace();
					return e;
				}
			}
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (result != null && result instanceof Throwable) {
					Throwable e = (Throwable) result;
					e.printStackTrace();
					
					SPDialog d = new SPDialog(context);
					if (isShowOverWindow) {
						d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					}
					
					d.setStyle(SPDialog.STYLE_ERROR);
					d.setTitle("Error (Autofill DEBUG Mode)");
					d.setMessage("Cannot send autofill debug info: " + e.getClass());
					d.setNegativeButton("OK", null);
					d.show();
				}
			}
		};
		if (context.getResources().getBoolean(R.bool.debug_autofill_unknown_values)) {
			MiscMethods.executeTask(postTask);
		}
	}
	
	/**
	 * Handles a reported registration form. The JSON needs a "registration" object with "password"
	 * and arrays "above" and "under" of objects with "name". Distinct, non-empty names not already
	 * stored for the URL become candidates: one goes through saveData, and several open a picker.
	 * Any parsing error is only logged, and nothing is shown.
	 */
	@JavascriptInterface
	public void saveRegistration(String json, final String url) {
		MiscMethods.log("Save registration: " + url);
		
		try {
			JSONObject regJson = new JSONObject(json).getJSONObject("registration");
			
			final String pass = regJson.getString("password");
			final List<String> usernames = new ArrayList<String>();
			
			JSONArray aboveList = regJson.getJSONArray("above");
			for (int i = 0; i < aboveList.length(); i++) {
				String username = aboveList.getJSONObject(i).getString("name");
				// The duplicate check here is case-sensitive, while hasLogin compares usernames
				// ignoring case.
				if (!TextUtils.isEmpty(username) && !usernames.contains(username)) {
					if (!hasLogin(username, pass, url)) {
						usernames.add(username);
					}
				}
			}
			
			JSONArray underList = regJson.getJSONArray("under");
			for (int i = 0; i < underList.length(); i++) {
				String username = underList.getJSONObject(i).getString("name");
				if (!TextUtils.isEmpty(username) && !usernames.contains(username)) {
					if (!hasLogin(username, pass, url)) {
						usernames.add(username);
					}
				}
			}
			
			if (usernames.size() != 0) {
				if (usernames.size() == 1) {
					saveData(usernames.get(0), pass, url);
				}
				else {
					final SPDialog dialog = new SPDialog(context);
					if (isShowOverWindow) {
						dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					}
					LinearLayout layout = new LinearLayout(context);
					layout.setOrientation(LinearLayout.VERTICAL);
					
					final String title = handler.getTitle();
					// The number of matching accounts decides what a pick does. With none, an
					// account is created on the spot, as in showCreateAccDialog. With one,
					// updateOrAddLogin runs, and with several, showUpdateAccDialog.
					final List<AccountWeb> accounts = getAccountsForUrl(url);
					
					if (accounts.isEmpty()) {
						dialog.setTitle(context.getString(R.string.autofill_save_webacc_title));
						String str = context.getString(R.string.autofill_save_X_account_msg, title) + "\n\n" + context.getString(R.string.autofill_select_username_msg);
						
						SpannableString titleSpan = new SpannableString(str);
						int titleStart = str.indexOf(title);
						int titleEnd = titleStart + title.length();
						titleSpan.setSpan(new AssetsFontSpan(context, "roboto_light.ttf"), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						titleSpan.setSpan(new AssetsFontSpan(context, "roboto_medium.ttf"), titleStart, titleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						AssetsFontTextView messageView = new AssetsFontTextView(context);
						messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
				        messageView.setTextColor(Color.BLACK);
						messageView.setText(titleSpan);
						
				        layout.addView(messageView);
					}
					else {
						dialog.setTitle(context.getString(R.string.autofill_select_username_msg));
					}
			        
					// The adapter shows the candidate list itself, so position maps straight back
					// to a username.
					final ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(context, R.layout.simple_list_item, android.R.id.text1, usernames);
					ListView listView = new ListView(context);
					listView.setAdapter(itemsAdapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							dialog.dismiss();

							if (accounts.isEmpty()) {
								String login = itemsAdapter.getItem(position);
								
								SPDBManager spdbManager = new SPDBManager(context);
								int result = spdbManager.open();
								if (result == 0) {
									Bitmap bm = handler.getFavicon();
									WLong iconID = new WLong(0L);
									if (bm != null) {
										try {
											int width = bm.getWidth();
											int height = bm.getHeight();
											float scaleWidth = 16.0F / width;
											float scaleHeight = 16.0F / height;
											// createa matrix for the manipulation
											Matrix matrix = new Matrix();
											// resize the bit map
											matrix.postScale(scaleWidth, scaleHeight);

											// recreate the new Bitmap
											bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
											
											ByteArrayOutputStream stream = new ByteArrayOutputStream();
											bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
											byte[] icon = stream.toByteArray();
											stream.close();
						
											if (icon != null)
												if (spdbManager.spdb.Icon_Create(spdbManager.dbHandle, new WData(icon), icon.length, iconID) != 0)
													iconID.setValue(0L);
										}
										catch (Exception e) {
											e.printStackTrace();
											iconID.setValue(0);
										}
									}
									
									WLong aID = new WLong();
									result = spdbManager.spdb.AccWeb_CreateAccount(
										spdbManager.dbHandle, title, url, LinkCompare.getLinkCompare(spdbManager, url), 
										iconID.getValue(), "", 0, aID, new WLong());
									
									if (result == 0) {
										CyvaTroApp app = (CyvaTroApp) context.getApplicationContext();
										
										boolean loginResult = false;
										
										WLong lid = new WLong();
										result = spdbManager.spdb.Acc_CreateLogin(spdbManager.dbHandle, login, pass, "", 0, 
												new WTimestamp(WTimestamp.WIN_ZERO_TIMESTAMP).getValue(), aID.getValue(), lid);
										
										AccountLogin l = new AccountLogin();
										if (result == 0 && l.loadById(spdbManager, lid.getValue()) == 0) {
											l.setAccountID(aID.getValue());
											app.logins.add(l);
										}
										
										if (result == 0) {
											WLong sfid = new WLong();
											if (spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle, aID.getValue(), 1879048194L, "SPDB_ACCFLD_AutoSubmit", "1", sfid) == 0) {
												String loginID;
												if (login.equals("")) {
													loginID = "1 - " + title;
												}
												else {
													loginID = ""+lid.getValue();
												}
												
												WLong lidfid = new WLong();
												if (spdbManager.spdb.Acc_CreateAccountField(spdbManager.dbHandle, aID.getValue(), 1879048195L, "SPDB_ACCFLD_AutoSubmitLoginID", loginID, lidfid) == 0) {
													loginResult = true;
												}
											}
										}
										
										if (!loginResult) {
											MiscMethods.showAlert(1,
												context.getString(R.string.error_while_saving), context.getString(R.string.could_not_save_login), context);
										}
										
										AccountWeb itemToSave = new AccountWeb();
										result = itemToSave.load(spdbManager, aID.getValue());
										if (result == 0) {
											app.webAccounts.add(itemToSave);
											long gid = itemToSave.getGroupID();
											while (gid != 0) {
												long currentGid = gid;
												for (SPItemsGroup group : app.webGroups) {
													if (group.getId() == gid) {
														group.setItemsCount(group.getItemsCount() + 1);
														gid = group.getParentGroupID();
														break;
													}
												}
												if (gid == currentGid) {
													break;
												}
											} 
										}
										
										MiscMethods.showToast(context, context.getString(R.string.account_created), false);
									}
									else {
										MiscMethods.showToast(context, context.getString(R.string.could_not_create_account), false);
									}
								}
								else {
									MiscMethods.showToast(context, context.getString(R.string.could_not_create_account), false);
								}
								spdbManager.close();
							}
							else if (accounts.size() == 1) {
								updateOrAddLogin(accounts.get(0), itemsAdapter.getItem(position), pass);
							}
							else {
								showUpdateAccDialog(accounts, itemsAdapter.getItem(position), pass);
							}
						}
					});
					layout.addView(listView);
					
					dialog.addWidgetView(layout);
					dialog.setContentPaddingTop(0);
					dialog.show();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
