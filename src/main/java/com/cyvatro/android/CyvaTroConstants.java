/*
 * Holds string keys for SharedPreferences entries, the defaults paired with some of them, small
 * integer codes for account types, notifications, sync methods and sync progress, and a web URL
 * pattern. Every member is public static final. Values set from string or primitive literals are
 * compile-time constants, so they are inlined into the code that uses them, and changing one means
 * recompiling those users.
 */
package com.cyvatro.android;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Shared preference keys, default values and type codes; CyvaTroApp implements this
 * interface to use them unqualified.
 */
public interface CyvaTroConstants {
	/**
	 * Unlike the full keys around it, this value and the two REMEMBER_CHOICE_4APP keys end in a
	 * separator character, so they read as the start of a key rather than a complete one.
	 */
	public static final String PREF_ENABLE_FF_X = "enable_ff_";
    public static final String REMEMBER_CHOICE_BROWSERPKG = "remember_my_choice_browser";
    public static final String REMEMBER_CHOICE_BROWSER = "remember_my_choice";
    public static final String REMEMBER_CHOICE_4APPPKG = "remember_my_choice_apppackage-";
    public static final String REMEMBER_CHOICE_4APP = "remember_my_choice_app-";
    public static final String PREF_ALWAYS_IN_BAR = "show_af_in_bar";
    public static final String PREF_ENABLED_FFAPPS = "enabled_ff_apps";
    public static final String PREF_DETECT_URLS = "detect_urls";
    public static final String PREF_ENABLE_UCWEB = "enable_ucweb";
    public static final String PREF_ENABLE_FAB = "enable_fab";
    public static final String PREF_PHISHING_PROTECT = "protect_from_phishing";
    public static final String PREF_ENABLE_DOLPHIN = "enable_dolphin";
	public static final String PREF_ENABLE_AUTOFILL = "enable_autofillhelper";
	/**
	 * Names the private preferences file opened in CyvaTroApp.onCreate. The two LAST_* timestamps
	 * are read in CyvaTroApp.cache from the default shared preferences instead, which is a
	 * separate file, so a key must be read from the file it was written to.
	 */
	public static final String PREFERENCES_NAME = "sticky_password_settings";
	/**
	 * Read together with the literal voiceprint_protection key in CyvaTroApp.onCreate.
	 */
	public static final String APP_PROTECTION_PREFERENCES_TAG = "app_protection";
	public static final String AUTO_SYNC_PREFERENCES_TAG = "auto_sync";
	public static final String WIFI_ONLY_PREFERENCES_TAG = "wifi_only";
	public static final String PIN_PREFERENCES_TAG = "pin";
	public static final String PIN_PROTECTION_PREFERENCES_TAG = "pin_protection";
	public static final String FINGERPRINT_PROTECTION_PREFERENCES_TAG = "fingerprint_protection";
	public static final String SECURE_SCREEN_PREFERENCES_TAG = "secure_screen";
	public static final String AUTOFILL_VERSION_PREFERENCES_TAG = "autoFill_version_ffe";
	/**
	 * Stores epoch milliseconds; CyvaTroApp.cache treats 0 as never updated.
	 */
	public static final String LAST_AUTOFILL_UPDATE_PREFERENCES_TAG = "autoFill_updated_ffe";
	/**
	 * Epoch milliseconds of the last home call, 0 when absent, compared against one day in
	 * CyvaTroApp.cache.
	 */
	public static final String LAST_HOMECALL_PREFERENCES_TAG = "lastHomeCall";
	public static final String RATED_OR_REJECTED_PREFERENCES_TAG = "rated_or_rejected";
	public static final String RATING_DIALOG_START_DATE_PREFERENCES_TAG = "rating_dialog_start_date";
	public static final String SYNC_METHODS_PREFERENCES_TAG = "sync_methods";
	public static final String CONFIRM_LONG_CLICK_COPY_PREFERENCES_TAG = "confirm_long_click_copy";
	public static final String LOCKPATTERN_PREFERENCES_TAG = "lockpattern";
	public static final String LOCKPATTERN_PROTECTION_PREFERENCES_TAG = "lockpattern_protection";
	public static final String LISTING_TYPE_PREFERENCES_TAG = "listing_type";
	public static final String GROUP_VIEW_PREFERENCES_TAG = "group_view";
	public static final String TEXT_SIZE_PREFERENCES_TAG = "text_size";
	public static final String TUTORIAL_COMPLETED_PREFERENCES_TAG = "tutorial_completed";
	public static final String CRASH_DETECT = "crash_detect";
	public static final String FORCE_SYNC_MODE_PREFERENCES_TAG = "force_sync_mode";
	public static final String LOCK_HINT = "lock_hint";
	public static final String AUTOLOGOFF_DELAY_PREFERENCES_TAG = "autologoff_delay";
	public static final String LIFETIME_ACTIVATED_VERSION_TAG = "lifetime_activated_for_version";
	public static final String SDPB_CHANGED_EVENT = "SPDB_CHANGED_EVENT";
	public static final String DISPLAY_CHANGELOG_TAG = "display_changelog_on_start";
	public static final String CHANGELOG_DISPLAYED_VERSION_TAG = "changelog_displayed_for_version";
	
	/**
	 * Reset values written when voiceprint protection is cleared in CyvaTroApp.onCreate:
	 * app protection on, PIN, lock pattern and fingerprint off.
	 */
	public static final boolean APP_PROTECTION_DEFAULT_VALUE = true;
	public static final boolean AUTO_SYNC_DEFAULT_VALUE = true;
	public static final boolean WIFI_ONLY_DEFAULT_VALUE = false;
	/**
	 * A null default means getString reports an absent PIN as null. LOCKPATTERN_DEFAULT_VALUE and
	 * LISTING_TYPE_DEFAULT_VALUE follow the same rule.
	 */
	public static final String PIN_DEFAULT_VALUE = null;
	public static final boolean PIN_PROTECTION_DEFAULT_VALUE = false;
	public static final boolean FINGERPRINT_PROTECTION_DEFAULT_VALUE = false;
	public static final boolean SECURE_SCREEN_DEFAULT_VALUE = false;
	public static final String LOCKPATTERN_DEFAULT_VALUE = null;
	public static final boolean LOCKPATTERN_PROTECTION_DEFAULT_VALUE = false;
	public static final String LISTING_TYPE_DEFAULT_VALUE = null;
	public static final String TEXT_SIZE_DEFAULT_VALUE = "big";
	public static final boolean TUTORIAL_COMPLETED_DEFAULT_VALUE = false;
	
	public static final boolean GROUP_VIEW_DEFAULT_VALUE = true;
	
	/**
	 * Account type codes run 1 to 5 with no 0, each distinct; a new type needs an unused number.
	 */
	public static final int ACCOUNT_TYPE_WEB_ID = 1;
	public static final int ACCOUNT_TYPE_APP_ID = 2;
	public static final int ACCOUNT_TYPE_IDENTITY_ID = 3;
	public static final int ACCOUNT_TYPE_BOOKMARK_ID = 4;
	public static final int ACCOUNT_TYPE_SECURE_MEMO_ID = 5;
	
	/**
	 * Notifications posted with the same id replace one another, so each kind keeps its own id.
	 */
	public static final int NOTIFICATION_LOCK_ID = 0;
	public static final int NOTIFICATION_CLIPBOARD_ID = 1;
	/**
	 * The sync method codes are 0 to 2. The default refers to SYNC_METHODS_CLOUD, value 1, so it
	 * follows that constant if it changes.
	 */
	public static final int SYNC_METHODS_NO_SYNC = 0;
	public static final int SYNC_METHODS_CLOUD = 1;
	public static final int SYNC_METHODS_LOCAL = 2;
	public static final int SYNC_METHODS_DEFAULT_VALUE = SYNC_METHODS_CLOUD;
	
	/**
	 * These codes 1 to 3 are distinct from each other. The same numbers appear as other codes in
	 * this interface, so a value is only meaningful together with its group.
	 */
	public static final int SYNC_PROGRESS_CODE = 1;
	public static final int SYNC_SET_MAX_PROGRESS_CODE = 2;
	public static final int SYNC_FINISHED_CODE = 3;
	/**
	 * 0 is free and 1 is subscribed; AUTOLOGOFF_DELAY_DEFAULT_VALUE below is 0.
	 */
	public static final int CYVATRO_ACCOUNT_TYPE_FREE_ID = 0;
	public static final int CYVATRO_ACCOUNT_TYPE_SUBSCRIBED_ID = 1;
	public static final int AUTOLOGOFF_DELAY_DEFAULT_VALUE = 0;
	
	/**
	 * A compile-time false flag: javac treats a branch guarded by if on this constant as always
	 * false. ALLWAYS_RENEW_TOKEN below behaves the same way.
	 */
	public static final boolean PHONEXIA_SDK_ENABLED = false;
	public static final boolean CRASH_DETECT_DEFAULT_VALUE = false;

	/**
	 * Reuses Android's Patterns.WEB_URL as one shared Pattern; each use calls matcher() to get its
	 * own Matcher.
	 */
	public static final Pattern WEB = Patterns.WEB_URL;

	public static final boolean ALLWAYS_RENEW_TOKEN = false;
}
