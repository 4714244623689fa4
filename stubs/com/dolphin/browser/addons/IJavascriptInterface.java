/*
 * Stand-in for the Dolphin browser's add-on SDK (com.dolphin.browser.addons, not served): the
 * object an add-on adds to a page; the page's script calls invoke(method, args).
 */
package com.dolphin.browser.addons;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IJavascriptInterface extends IInterface {
	String invoke(String method, String args) throws RemoteException;

	public static abstract class Stub extends Binder implements IJavascriptInterface {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
