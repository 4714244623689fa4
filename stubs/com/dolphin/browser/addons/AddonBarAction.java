/*
 * Stand-in for the Dolphin browser's add-on SDK (com.dolphin.browser.addons, not served): the
 * add-on's button in the host browser's add-on bar.
 */
package com.dolphin.browser.addons;

import android.graphics.Bitmap;
import android.os.RemoteException;

public interface AddonBarAction {
	void setIcon(Bitmap icon) throws RemoteException;

	void setTitle(String title) throws RemoteException;

	void setOnClickListener(OnClickListener listener) throws RemoteException;

	void show() throws RemoteException;
}
