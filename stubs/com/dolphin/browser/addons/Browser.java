/*
 * Stand-in for the Dolphin browser's add-on SDK (com.dolphin.browser.addons, not served): the
 * host browser as an add-on sees it, with the parts the app uses. The host supplies each part.
 */
package com.dolphin.browser.addons;

public class Browser {
	public final Tabs tabs;
	public final AddonBarAction addonBarAction;
	public final WebViews webViews;

	public Browser(Tabs tabs, AddonBarAction addonBarAction, WebViews webViews) {
		this.tabs = tabs;
		this.addonBarAction = addonBarAction;
		this.webViews = webViews;
	}
}
