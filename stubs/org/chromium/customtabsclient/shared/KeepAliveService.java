/*
 * Stand-in for the Custom Tabs sample's KeepAliveService (not served): the service a browser
 * binds to, through CustomTabsHelper.addKeepAliveExtra, to keep the app's process alive.
 */
package org.chromium.customtabsclient.shared;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class KeepAliveService extends Service {
	private static final Binder binder = new Binder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
