/*
 * Stand-in for the UC browser's add-on SDK (com.uc.addon.sdk.remote, not served): the host browser
 * as an add-on sees it, with the parts the app uses. The host supplies each part.
 */
package com.uc.addon.sdk.remote;

public class Browser {
	public final Tabs tabs;
	public final Util util;

	public Browser(Tabs tabs, Util util) {
		this.tabs = tabs;
		this.util = util;
	}
}
