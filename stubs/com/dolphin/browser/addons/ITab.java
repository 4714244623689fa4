/*
 * Stand-in for the Dolphin browser's add-on SDK (com.dolphin.browser.addons, not served): a tab.
 */
package com.dolphin.browser.addons;

import android.os.RemoteException;

public interface ITab {
	IWebView getWebView() throws RemoteException;
}
