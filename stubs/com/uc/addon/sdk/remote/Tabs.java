/*
 * Stand-in for the UC browser's add-on SDK (com.uc.addon.sdk.remote, not served): the host
 * browser's tabs, as the app uses them.
 */
package com.uc.addon.sdk.remote;

import com.uc.addon.sdk.remote.protocol.JSParam;
import com.uc.addon.sdk.remote.protocol.TabProperties;

public interface Tabs {
	TabProperties getCurrentTab();

	void loadJavascript(int tabId, JSParam param, AbstractJSExtension extension);
}
