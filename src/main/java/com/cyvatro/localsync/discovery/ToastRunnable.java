/*
 * Holds a message and, when run, shows it as a toast through MiscMethods.showToast on the
 * application context with the flag set to true.
 */
package com.cyvatro.localsync.discovery;

import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.misc.MiscMethods;

class ToastRunnable implements Runnable {
	final Discovery discovery;
	final String msg;
    ToastRunnable(Discovery _discovery, String _msg) {
    	discovery = _discovery;
    	msg = _msg;
    }
    public void run() {
    	MiscMethods.showToast(CyvaTroApp.getAppContext().getApplicationContext(), msg, true);
    }
}
