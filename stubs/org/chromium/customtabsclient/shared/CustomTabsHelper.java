/*
 * Stand-in for the Custom Tabs sample's "shared" module (org.chromium.customtabsclient.shared,
 * not served): only the members the app calls, handing on to com.android.support:customtabs.
 */
package org.chromium.customtabsclient.shared;

import java.util.Arrays;

import android.content.Context;
import android.content.Intent;
import android.support.customtabs.CustomTabsClient;

public class CustomTabsHelper {
	private static final String EXTRA_CUSTOM_TABS_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE";

	/** The browser packages known to offer Custom Tabs (stable, beta, dev and local builds). */
	public static String[] getPackages() {
		return new String[] {"com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.google.android.apps.chrome"};
	}

	/** Asks the browser to keep this app alive while the Custom Tab is shown. */
	public static void addKeepAliveExtra(Context context, Intent intent) {
		Intent keepAliveIntent = new Intent().setClassName(context.getPackageName(), KeepAliveService.class.getCanonicalName());
		intent.putExtra(EXTRA_CUSTOM_TABS_KEEP_ALIVE, keepAliveIntent);
	}

	/** The installed package to open Custom Tabs with (the default browser first), or null. */
	static String getPackageNameToUse(Context context) {
		return CustomTabsClient.getPackageName(context, Arrays.asList(getPackages()));
	}
}
