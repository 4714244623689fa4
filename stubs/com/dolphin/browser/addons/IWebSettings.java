/*
 * Stand-in for the Dolphin browser's add-on SDK (com.dolphin.browser.addons, not served): a web
 * view's settings, as the app sets them.
 */
package com.dolphin.browser.addons;

import android.os.RemoteException;

public interface IWebSettings {
	void setJavaScriptEnabled(boolean flag) throws RemoteException;
}
