/*
 * Stand-in for the Dolphin browser's add-on SDK (com.dolphin.browser.addons, not served): a tab's
 * web view, with the members the app calls.
 */
package com.dolphin.browser.addons;

import android.graphics.Bitmap;
import android.os.RemoteException;

public interface IWebView {
	void loadUrl(String url) throws RemoteException;

	String getUrl() throws RemoteException;

	String getTitle() throws RemoteException;

	Bitmap getFavicon() throws RemoteException;

	IWebSettings getWebSettings() throws RemoteException;

	void addJavascriptInterface(IJavascriptInterface object, String name) throws RemoteException;
}
