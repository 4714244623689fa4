/*
 * Stand-in for the UC browser's add-on SDK (com.uc.addon.sdk.remote, not served): the base of an
 * add-on's event receiver. The browser is the host program: it finds an add-on by its manifest's
 * application meta-data, named after this class (and AbstractJSExtension for the add-on's JS
 * extension) with the add-on's class as value; it creates that class, attaches its context and
 * Browser, then sends events (type 2101 = page finished).
 */
package com.uc.addon.sdk.remote;

import android.content.Context;

public abstract class AbstractEventReceiver {
	private Context context;
	private Browser browser;

	/** Called by the host before it sends events. */
	public void attach(Context context, Browser browser) {
		this.context = context.getApplicationContext();
		this.browser = browser;
	}

	public Context getApplicationContext() {
		return context;
	}

	public Browser getBrowser() {
		return browser;
	}

	public abstract void onEvent(int type, EventBase data);
}
