/*
 * Stand-in for the Custom Tabs sample's CustomTabActivityHelper (not served): only the members the
 * app calls. It binds to the browser's Custom Tabs service through com.android.support:customtabs,
 * keeps the client and session, and opens a Custom Tab or hands the URI to the fallback.
 */
package org.chromium.customtabsclient.shared;

import java.util.List;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

public class CustomTabActivityHelper {
	private CustomTabsSession mCustomTabsSession;
	private CustomTabsClient mClient;
	private CustomTabsServiceConnection mConnection;
	private ConnectionCallback mConnectionCallback;

	/** Opens the URI in a Custom Tab, or through the fallback when no browser offers them. */
	public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
		String packageName = CustomTabsHelper.getPackageNameToUse(activity);
		if (packageName == null) {
			if (fallback != null) {
				fallback.openUri(activity, uri);
			}
		} else {
			customTabsIntent.intent.setPackage(packageName);
			customTabsIntent.launchUrl(activity, uri);
		}
	}

	public void unbindCustomTabsService(Activity activity) {
		if (mConnection == null) return;
		activity.unbindService(mConnection);
		mClient = null;
		mCustomTabsSession = null;
		mConnection = null;
	}

	public CustomTabsSession getSession() {
		if (mClient == null) {
			mCustomTabsSession = null;
		} else if (mCustomTabsSession == null) {
			mCustomTabsSession = mClient.newSession(null);
		}
		return mCustomTabsSession;
	}

	public void setConnectionCallback(ConnectionCallback connectionCallback) {
		this.mConnectionCallback = connectionCallback;
	}

	public void bindCustomTabsService(Activity activity) {
		if (mClient != null) return;
		String packageName = CustomTabsHelper.getPackageNameToUse(activity);
		if (packageName == null) return;
		mConnection = new CustomTabsServiceConnection() {
			@Override
			public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
				mClient = client;
				mClient.warmup(0L);
				if (mConnectionCallback != null) mConnectionCallback.onCustomTabsConnected();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mClient = null;
				mCustomTabsSession = null;
				if (mConnectionCallback != null) mConnectionCallback.onCustomTabsDisconnected();
			}
		};
		// When the bind fails, this stub clears mConnection, so a later unbindCustomTabsService
		// returns early; the Custom Tabs sample ignores the result of bindCustomTabsService and
		// keeps the connection.
		if (!CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection)) {
			mConnection = null;
		}
	}

	public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
		if (mClient == null) return false;
		CustomTabsSession session = getSession();
		if (session == null) return false;
		return session.mayLaunchUrl(uri, extras, otherLikelyBundles);
	}

	public interface ConnectionCallback {
		void onCustomTabsConnected();

		void onCustomTabsDisconnected();
	}

	public interface CustomTabFallback {
		void openUri(Activity activity, Uri uri);
	}
}
