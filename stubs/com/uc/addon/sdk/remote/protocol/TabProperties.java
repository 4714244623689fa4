/*
 * Stand-in for the UC browser's add-on SDK (com.uc.addon.sdk.remote.protocol, not served): a tab's
 * id, URL and title.
 */
package com.uc.addon.sdk.remote.protocol;

public class TabProperties {
	public int id;
	public String url;
	public String title;
}
