/*
 * Stand-in for the Dolphin browser's add-on SDK (com.dolphin.browser.addons, not served): the host
 * browser's tabs, as the app uses them.
 */
package com.dolphin.browser.addons;

import android.os.RemoteException;

public interface Tabs {
	ITab getCurrent() throws RemoteException;
}
