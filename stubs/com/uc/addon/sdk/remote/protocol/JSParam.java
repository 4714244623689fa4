/*
 * Stand-in for the UC browser's add-on SDK (com.uc.addon.sdk.remote.protocol, not served): the
 * script an add-on asks the host to run in a tab.
 */
package com.uc.addon.sdk.remote.protocol;

public class JSParam {
	public String javascript;
}
