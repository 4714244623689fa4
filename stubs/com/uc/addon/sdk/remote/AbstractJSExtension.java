/*
 * Stand-in for the UC browser's add-on SDK (com.uc.addon.sdk.remote, not served): an add-on's
 * JavaScript extension; the page's script reaches onInvoke (the host sends it as event 1700).
 */
package com.uc.addon.sdk.remote;

public abstract class AbstractJSExtension extends AbstractEventReceiver {
	@Override
	public void onEvent(int type, EventBase data) {
	}

	public abstract String onInvoke(int tabId, String method, String json);
}
