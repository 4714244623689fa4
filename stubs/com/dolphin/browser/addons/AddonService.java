/*
 * Stand-in for the Dolphin browser's add-on SDK (com.dolphin.browser.addons, not served):
 * AddonService, the base of an add-on's service. The browser is the host program: when it binds,
 * it hands its Browser to the binder this service returns, and the add-on hears of it through
 * onBrowserConnected / onBrowserDisconnected.
 */
package com.dolphin.browser.addons;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class AddonService extends Service {

	/** The binder a host browser gets when it binds to the add-on. */
	public class AddonBinder extends Binder {
		private Browser browser;

		public void connect(Browser browser) {
			this.browser = browser;
			onBrowserConnected(browser);
		}

		public void disconnect() {
			if (browser != null) {
				Browser b = browser;
				browser = null;
				onBrowserDisconnected(b);
			}
		}
	}

	private final AddonBinder binder = new AddonBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		binder.disconnect();
		return super.onUnbind(intent);
	}

	protected abstract void onBrowserConnected(Browser browser);

	protected void onBrowserDisconnected(Browser browser) {
	}
}
