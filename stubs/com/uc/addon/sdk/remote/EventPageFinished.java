/*
 * Stand-in for the UC browser's add-on SDK (com.uc.addon.sdk.remote, not served): the event of a
 * page that finished loading in a tab.
 */
package com.uc.addon.sdk.remote;

public class EventPageFinished implements EventBase {
	public int id;
	public String url;
}
