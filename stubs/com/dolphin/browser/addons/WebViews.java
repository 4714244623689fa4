/*
 * Stand-in for the Dolphin browser's add-on SDK (com.dolphin.browser.addons, not served): the
 * host browser's web views, to which an add-on adds a page listener.
 */
package com.dolphin.browser.addons;

import android.os.RemoteException;

public interface WebViews {
	void addPageListener(PageListener listener) throws RemoteException;

	public interface PageListener {
		void onPageStarted(IWebView webview, String url);

		void onReceiveTitle(IWebView webview, String url);

		boolean onReceivedHttpAuthRequest(IWebView webview, IHttpAuthHandler handler, String url, String realm);

		void onPageFinished(IWebView webview, String url);
	}
}
